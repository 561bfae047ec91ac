/*
 * Checked exception the curve transforms declare, carrying only a message string.
 */
package com.ixbenia.math;

public class CurveException extends Exception
{
    public CurveException(String msg)
    {
        super(msg);
    }
}
