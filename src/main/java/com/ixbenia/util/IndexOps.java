package com.ixbenia.util;

import java.util.Arrays;

/**
 * Index helpers used by the spot segmentation: sorted copies and the position of the largest
 * entry.
 */
public final class IndexOps {

    private IndexOps() { }

    /**
     * A sorted copy; the argument is left unchanged.
     */
    public static float[] sortedCopy (float[] x) {
        float[] y = x.clone();
        // Arrays.sort on floats puts -0.0 before 0.0 and every NaN at the end.
        Arrays.sort(y);
        return y;
    }

    /**
     * Position of the largest entry, the first one on ties; -1 for an empty array.
     */
    public static int argMax (int[] x) {
        int best = -1;
        for (int i=0; i<x.length; i++) {
            if (best < 0 || x[i] > x[best]) best = i;
        }
        return best;
    }
}
