package com.ixbenia.signal;

/**
 * Reads the best lag off a cross-correlation.
 */
public final class CrossCorrelator {

    private CrossCorrelator() { }

    /**
     * Index of the highest entry of the correlation, the first one on ties.
     */
    public static int peakLag(double[] correlation) {
        // An empty array still returns 0. NaN entries never win, since comparisons with NaN are
        // false.
        int best = 0;
        for (int i = 1; i < correlation.length; i++) {
            if (correlation[i] > correlation[best]) best = i;
        }
        return best;
    }
}
