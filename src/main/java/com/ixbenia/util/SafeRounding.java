package com.ixbenia.util;

/**
 * Rounding of doubles to whole numbers.
 */
public final class SafeRounding {

    private SafeRounding() { }

    /**
     * Rounds half up, as Math.round; NaN gives 0 and values outside the long range clamp to it.
     */
    public static long roundDoubleToLong (double value) {
        // For example 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }
}
