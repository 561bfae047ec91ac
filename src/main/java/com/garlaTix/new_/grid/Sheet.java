package com.garlaTix.new_.grid;

/**
 * Adds the Row and Metadata members of Dataset alongside the Table accessors.
 */
public interface Sheet extends Table, Dataset { // extends Dataset takes care of metadata.

    double getAuxValue(int i);

    void setAuxValue(int i, double d);

    void setDirty(boolean state);

    boolean isDirty();

    boolean hasAuxValues();
}
