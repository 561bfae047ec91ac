package com.ixbenia.util;

/**
 * Element-wise comparisons that give boolean masks, and the positions where a mask is true.
 */
public final class ArrayOps {

    /**
     * A test on one object, used to filter elements.
     */
    public static interface ObjectPredicate {
        boolean test(Object obj);
    }

    private ArrayOps() { }

    /**
     * Positions of the true entries, in ascending order.
     */
    public static int[] trueIndices (boolean[] mask) {
        // Counting first sizes the result exactly; an empty or all-false mask gives an empty
        // array.
        int count=0;
        for (int i=0; i<mask.length; i++) {
            if (mask[i]) count++;
        }
        int[] result = new int[count];
        int j=0;
        for (int i=0; i<mask.length; i++) {
            // j never passes count, because both passes test the same entries.
            if (mask[i]) result[j++]=i;
        }
        return result;
    }

    public static boolean[] equalBooleanScalar (boolean[] x, boolean value) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            result[i] = x[i]==value;
        }
        return result;
    }

    public static boolean[] equalIntScalar (int[] x, int value) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            result[i] = x[i]==value;
        }
        return result;
    }

    public static boolean[] lessThanIntScalar (int[] x, int value) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            // The comparison is strict, so an entry equal to value gives false.
            result[i] = x[i]<value;
        }
        return result;
    }

    /**
     * Null entries match only a null value.
     */
    public static boolean[] equalObjectScalar (Object[] x, Object value) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            // equals(null) is false for a non-null entry, so a null value marks only the null
            // entries.
            result[i] = x[i]==null ? value==null : x[i].equals(value);
        }
        return result;
    }

    /**
     * Null entries match only a null value.
     */
    public static boolean[] equalIgnoreCaseScalar (String[] x, String value) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            // For a null value, equalsIgnoreCase is false on every non-null entry.
            result[i] = x[i]==null ? value==null : x[i].equalsIgnoreCase(value);
        }
        return result;
    }

    /**
     * Compares x[i] with y[i] for every position of x; y must be at least as long.
     */
    public static boolean[] equalInts (int[] x, int[] y) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            result[i] = x[i]==y[i];
        }
        return result;
    }

    /**
     * Compares x[i] with y[i] for every position of x; y must be at least as long.
     */
    public static boolean[] equalFloats (float[] x, float[] y) {
        boolean[] result = new boolean[x.length];
        for (int i=0; i<x.length; i++) {
            // Float == treats NaN as unequal to itself and 0.0f as equal to -0.0f.
            result[i] = x[i]==y[i];
        }
        return result;
    }
}
