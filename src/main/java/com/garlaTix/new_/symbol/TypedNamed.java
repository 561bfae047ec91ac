package com.garlaTix.new_.symbol;

/**
 *    A symbol that has both a name and type.
 */
public interface TypedNamed extends Typed {
}
