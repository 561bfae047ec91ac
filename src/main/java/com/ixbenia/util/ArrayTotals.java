package com.ixbenia.util;

/**
 * Totals over int arrays such as image histograms.
 */
public final class ArrayTotals {

    /** Fixed-point total that rescale gives an array. */
    public static final int SCALE = 65536;

    private ArrayTotals() {
    }

    public static long sum(int[] a) {
        return ArrayUtils.sumLong(a);
    }

    /**
     * Scales the counts in place so that they total SCALE (rounded down), keeping their
     * proportions; an all-zero array is left as it is.
     */
    public static void rescale(int[] a) {
        long total = sum(a);
        if (total == 0) {
            return;
        }
        for (int i = 0; i < a.length; i++) {
            // The long product cannot overflow; for {1,1,1} the total is 3 and each entry becomes
            // 21845, which sums to 65535.
            a[i] = (int) (a[i] * (long) SCALE / total);
        }
    }
}
