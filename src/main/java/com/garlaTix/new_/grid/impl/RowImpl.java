package com.garlaTix.new_.grid.impl;

import com.garlaTix.new_.symbol.Named;
import com.garlaTix.new_.symbol.TypedNamed;
import com.garlaTix.new_.symbol.impl.TypedName;

/**
 * A TypedName under a Row-package name; it inherits the non-null checks on name and type.
 */
public class RowImpl extends TypedName implements TypedNamed {
    public RowImpl() { super(); }
    /**
     * @param name the name of an entity
     * @param type the type of the entity
     */
    public RowImpl(String name, Named type) {
        super(name, type);
    }
}
