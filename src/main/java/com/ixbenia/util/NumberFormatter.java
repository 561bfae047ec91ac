/*
 * Shortens a double's decimal text to a limited number of digits by cutting (never rounding) its
 * string form, restores the sign, and right-pads with spaces to a minimum width. Numbers below one
 * keep maxPrecision digits counted from the first non-zero fraction digit, other plain numbers
 * keep maxPrecision + 1 characters but never lose integer digits, and scientific forms keep
 * maxPrecision mantissa digits before the exponent. The toX converters cast their argument to
 * Number, so any other type throws ClassCastException.
 */
package com.ixbenia.util;

public class NumberFormatter {

    private NumberFormatter() {
    }

    public int toInt(Object o) {
        return ((Number)o).intValue();
    }
    
    public double toDouble(Object o) {
        return ((Number)o).doubleValue();
    }
    
    public long toLong(Object o) {
        return ((Number)o).longValue();
    }
    
    public short toShort(Object o) {
        return ((Number)o).shortValue();
    }
    
    public byte toByte(Object o) {
        return ((Number)o).byteValue();
    }

    public static String format(double value, int maxPrecision) {
        return formatPadded(value, maxPrecision, 0);
    }

    public static String formatPadded(double value, int maxPrecision, int width) {
        // Works on the absolute value so the minus sign is added once at the end and never counted
        // in the cut.
        String str = Double.toString(Math.abs(value));
        int idx = str.indexOf('.');
        if (idx >= 0) {
            int idx2 = str.indexOf('E');
            if (idx2 < 0) {
                // For values below one the leading fraction zeros are skipped; for 0.00123456 with
                // maxPrecision 3, idx2 stops at 4 and the cut at 7 gives "0.00123".
                if (idx == 0
                        || (idx == 1 && str.charAt(0) == '0')) {
                    // Skip leading zeros after the decimal point
                    for (idx2 = idx + 1; idx2 < str.length() && str.charAt(idx2) == '0'; idx2++);
                    if (str.length() - idx2 > maxPrecision) {
                        str = str.substring(0, Math.min(str.length(), Math.max(idx+1, idx2 + maxPrecision)));
                    }
                } else {
                    // For 123.456 with maxPrecision 4 the cut at 5 gives "123.4"; with
                    // maxPrecision 2 the idx + 1 floor of 4 keeps "123." with its point.
                    str = str.substring(0, Math.min(str.length(), Math.max(idx+1, maxPrecision + 1)));
                }
            } else {
                if (idx2 - idx > maxPrecision) {
                    // For 1.23456E-4 with maxPrecision 2 the mantissa is cut to "1.23" and "E-4"
                    // is appended back.
                    str = str.substring(0, maxPrecision + 2) + str.substring(idx2, str.length());
                }
            }
        }
        StringBuffer buf = new StringBuffer(Math.max(width, str.length()));
        if (value < 0) {
            buf.append('-');
        }
        buf.append(str);
        
        // Pads only; a width shorter than the text does not truncate it, and format passes width 0
        // so it never pads.
        while (buf.length() < width) {
            buf.append(' ');
        }
        
        return buf.toString();
    }
}
