/*
 * Public mutable double holder whose narrowing accessors use plain Java casts, so intValue of 3.9
 * is 3.
 */
package com.ixbenia.math;

public class MutableDouble
{
    public double value;
    
    public MutableDouble()
    {
    }
    
    public MutableDouble(double value)
    {
        this.value = value;
    }

    /**
     * (byte)300.0 gives 44: the double becomes int 300, then keeps its low eight bits.
     */
    public byte byteValue()
    {
        return (byte)value;
    }

    public double doubleValue()
    {
        return value;
    }

    public float floatValue()
    {
        return (float)value;
    }

    public int intValue()
    {
        return (int)value;
    }

    public long longValue()
    {
        return (long)value;
    }

    public short shortValue()
    {
        return (short)value;
    }
}
