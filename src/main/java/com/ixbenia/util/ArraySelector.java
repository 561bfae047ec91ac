package com.ixbenia.util;

/**
 * Picks the entries of an array at given indices.
 */
public final class ArraySelector {

    private ArraySelector() {
    }

    /** The entries of values at indices, in the order of indices. */
    public static double[] select(double[] values, int[] indices) {
        // Indices may repeat or come in any order; one out of range throws.
        return ArrayUtils.gather(values, indices);
    }
}
