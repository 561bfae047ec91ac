package com.ixbenia.math;

/**
 * Full cross-correlation of two series.
 */
public final class Correlator {

    private Correlator() { }

    /**
     * Entry k is the sum over n of a[n] * b[n + k - (a.length - 1)], for k from 0 to
     * a.length + b.length - 2; terms outside b count as 0. Entry a.length - 1 is lag 0.
     */
    public static double[] correlate(double[] a, double[] b) {
        double[] result = new double[a.length + b.length - 1];
        for (int k = 0; k < result.length; k++) {
            int lag = k - (a.length - 1);
            double sum = 0;
            // Starting n at max(0, -lag) keeps the index into b at or above 0. Example: lengths 3
            // and 2 give 4 entries; k = 0 is lag -2, so only a[2]*b[0] is summed.
            for (int n = Math.max(0, -lag); n < a.length && n + lag < b.length; n++) {
                sum += a[n] * b[n + lag];
            }
            result[k] = sum;
        }
        return result;
    }
}
