/*
 * Read access to a sequence of cells by position. The key, label, metadata and field-info lookups
 * declare UnsupportedOperationException, so an implementation may decline any of them while still
 * giving size and cellAt.
 */
package com.garlaTix.new_.grid;

import com.garlaTix.new_.symbol.Labeled;
import com.garlaTix.new_.symbol.Named;
import com.garlaTix.new_.symbol.Tag;
import com.garlaTix.new_.symbol.TypedNamed;

public interface Row {

    int size();

    TypedNamed cellAt(int index);

    TypedNamed[] sortedKeys() throws UnsupportedOperationException;

    int keyCount() throws UnsupportedOperationException;

    int[] rowsFor(TypedNamed key) throws UnsupportedOperationException;

    Named metadata() throws UnsupportedOperationException;

    Tag fieldInfo() throws UnsupportedOperationException;

    Labeled[] getLabels() throws UnsupportedOperationException;

    TypedNamed[] cellsFor(Labeled label) throws UnsupportedOperationException;

}
