/*
 * Holds a vector of doubles with a presence flag and a flagged mark for each entry, with NaN
 * standing for an unknown value. The values, presence and flags sit in parallel arrays read with
 * the same index, and both boolean arrays take their length from the array given to the
 * constructor.
 */
package com.ixbenia.data;

import com.garlaTix.new_.grid.Cursor2;

public class FlaggedValueVector implements Cursor2
{
    private double[] values = null;

    private boolean[] present = null;

    private boolean[] flagged = null;

    /**
     * values must be non-null here because its length sizes the flag arrays; every entry starts
     * not present and not flagged.
     */
    public FlaggedValueVector(double[] values)
    {
        this.values = values;
        this.present = new boolean[values.length];
        this.flagged = new boolean[values.length];
        for (int i = 0; i < values.length; i++)
        {
            present[i] = false;
            flagged[i] = false;
        }
    }

    public int size()
    {
        return values == null ? 0 : values.length;
    }

    /**
     * Known means the stored number is not NaN, so clearValue makes an entry unknown; present and
     * flagged do not depend on this.
     */
    public boolean isKnown(int index)
    {
        return !Double.isNaN(this.values[index]);
    }

    public void setValue(int index, double value)
    {
        this.values[index] = value;
    }

    public void clearValue(int index)
    {
        this.values[index] = Double.NaN;
    }

    public void setFlagged(int index, boolean value)
    {
        this.flagged[index] = value;
    }

    public boolean isFlagged(int index)
    {
        return this.flagged[index];
    }

    public void setPresent(int index, boolean value)
    {
        this.present[index] = value;
    }

    public boolean isPresent(int index)
    {
        return present[index];

    }

    /**
     * Replaces only the value array; present and flagged keep their original length.
     */
    protected void setValues(double[] values)
    {
        this.values = values;
    }

    public double getValue(int index)
    {
        return values[index];
    }
}
