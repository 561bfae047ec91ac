package com.garlaTix.new_.grid;

/**
 *	For reading and writing data.
 */
public interface Cursor2 {

    /**
     * Index-addressed reads and writes of doubles and boolean flags.
     */
    double readDouble(int index);

    int count();

    boolean hasValue(int index);

    void writeDouble(int index, double d);

    void clear(int index);

    void setFlag(int index, boolean value);

    boolean getFlag(int index);

    void writeFlag(int index, boolean value);

    /**
     * Distinct from hasValue; the interface alone does not fix how the two relate.
     */
    boolean isNull(int index);
}
