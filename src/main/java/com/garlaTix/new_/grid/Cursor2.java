package com.garlaTix.new_.grid;

/**
 *	For reading and writing data.
 */
public interface Cursor2 {

    /**
     * Index-addressed reads and writes of doubles and boolean flags.
     */
    double getValue(int index);

    int size();

    boolean isKnown(int index);

    void setValue(int index, double d);

    void clearValue(int index);

    void setFlagged(int index, boolean value);

    boolean isFlagged(int index);

    void setPresent(int index, boolean value);

    /**
     * Distinct from isKnown; the interface alone does not fix how the two relate.
     */
    boolean isPresent(int index);
}
