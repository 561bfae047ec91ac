package com.garlaTix.values;

import java.text.DecimalFormat;

/**
 * Wraps a double so that non-finite values sort last and printing switches to a
 * mantissa-and-exponent form.
 */
public class SortableDouble implements Comparable {

    private double value = 0d;

    public double getValue() { return value; }

    final static DecimalFormat threeDecimalFormat = new DecimalFormat("#.###");

    final static DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
    final static DecimalFormat fourDecimalFormat = new DecimalFormat("#.####");


    public SortableDouble(double x) {
        value = x;
    }

    public String toString() {
        return format(value);
    }


    private static boolean isNotFinite(double v) {
        return (Double.isNaN(v) || Double.isInfinite(v));
    }

    /**
       Compare method for sorting and searching.
       Compares own value to the other value.
       <li><code>NaN</code>s and infinite values are considered equal to each other and sort to the end of sorted arrays.
       If the other object is not a SortableDouble, the string forms are compared.
    */
    public int compareTo(Object other_obj) {
        try {
            double other = ((SortableDouble)other_obj).getValue();

            boolean this_is_notfinite = isNotFinite(value);
            boolean other_is_notfinite = isNotFinite(other);

            // NaN and both infinities compare equal to each other, so -Infinity also sorts after
            // every finite value.
            if (this_is_notfinite && other_is_notfinite) {
                return 0;
            } else if (this_is_notfinite) {
                return 1;
            } else if (other_is_notfinite) {
                return -1;
            } else if (value < other) {
                return -1;
            } else if (value > other) {
                return 1;
            } else {
                return 0;
            }
        } catch (ClassCastException cce) {
            // A null argument throws NullPointerException from getValue, which this catch does not
            // handle.
            return toString().compareTo(other_obj.toString());
        }
    }


    /** Formats to a string with three decimals.
        This convenience method is invoked by toString().
    */
    public static java.lang.String format(double value) {
        return formatWithFormat(value, threeDecimalFormat);
    }

    /** Internal method for computing the base ten logarithm. */
    static double log10(double x) throws ArithmeticException {
        // Range check...
        if (x <= 0) {
            throw new ArithmeticException("range exception");
        }
        // Uses the change of base, ln x / ln 10. Callers pass the absolute value of a nonzero
        // number, so the range check does not fire from formatWithFormat.
        return java.lang.Math.log(x) / java.lang.Math.log(10d);
    }


    /** Formats with specified pattern.
        See java.text.DecimalFormat for explanation of patterns.
        @see java.text.DecimalFormat
        @see java.text.DecimalFormatSymbols
    */
    public static java.lang.String formatWithPattern(double value, java.lang.String pattern) {
        return formatWithFormat(value, new DecimalFormat(pattern));
    }


    public static java.lang.String formatWithFormat(double value, DecimalFormat decimalFormat) {

        // The sign of an infinity is dropped; both give "Inf".
        if (Double.isInfinite(value)) {
            return "Inf";
        } else if (Double.isNaN(value)) {
            return "NaN";
        }

        // Zero has no logarithm; format it directly.
        if (value == 0d) {
            return decimalFormat.format(value);
        }

        // The exponent is the floor of log10 |value|. For 0.00042 it is floor(-3.38) = -4, giving
        // "4.2e-4"; for 12500 it is 4, giving "1.25e4".
        int log_of_value = (int) Math.floor(log10(java.lang.Math.abs(value)));

        // The floor makes 0.005 give exponent -3, so it prints as "5e-3".
        if (java.lang.Math.abs(log_of_value) >= 3) {
            // Condition for scientific notation: < 0.001 or >= 1000

            // Scale by the exponent: while log10 value is large, scale down; small, scale up...
            if (log_of_value < 0) {
                for (int i=log_of_value; i<0; i++) {
                    value *= 10;
                }
            } else {
                for (int i=0; i<log_of_value; i++) {
                    value /= 10;
                }
            }
            // Scaling keeps the sign, so negative values print with a negative mantissa.
            return decimalFormat.format(value) + "e" + log_of_value;
        } else {
            // Has enough digits to left span. Simple.
            return decimalFormat.format(value);
        }

    }

}
