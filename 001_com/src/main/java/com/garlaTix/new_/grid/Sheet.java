package com.garlaTix.new_.grid;

/**
 * Adds the Row and Metadata members of Dataset alongside the Table accessors.
 */
public interface Sheet extends Table, Dataset { // extends Dataset takes care of metadata.

    double getNumber(int i);

    void setNumber(int i, double d);

    void setVisible(boolean state);

    boolean isDirty();

    boolean isEmpty();
}
