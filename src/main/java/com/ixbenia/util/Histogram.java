package com.ixbenia.util;

/**
 * Counts and extremes of unsigned byte data.
 */
public final class Histogram {

    private Histogram() {
    }

    /** One count per unsigned byte value, 256 in all. */
    public static int[] countBytes(byte[] x) {
        return ArrayUtils.histogram(x);
    }

    /** Index of the first largest unsigned byte; -1 for an empty array. */
    public static int maxIndex(byte[] x) {
        int best = -1;
        for (int i = 0; i < x.length; i++) {
            if (best < 0 || (0xff & x[i]) > (0xff & x[best])) {
                best = i;
            }
        }
        return best;
    }

    /** Index of the first smallest unsigned byte; -1 for an empty array. */
    public static int minIndex(byte[] x) {
        int best = -1;
        for (int i = 0; i < x.length; i++) {
            if (best < 0 || (0xff & x[i]) < (0xff & x[best])) {
                best = i;
            }
        }
        return best;
    }
}
