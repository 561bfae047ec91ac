/*
 * Adds array elements in index order into a double accumulator, for double, int and float arrays;
 * an empty array gives 0.
 */
package com.ixbenia.util;

/**
 * Sums of array elements, added up in double precision.
 */
public final class Summation {

    private Summation() { }

    public static double sum (double[] a) {
        double sum=0d;
        for (int i=0; i<a.length; i++) {
            sum = sum+a[i];
        }
        return sum;
    }

    /**
     * The total is kept as a double, so it can pass the int range without wrapping, but it is no
     * longer exact past 2^53.
     */
    public static double sum (int[] a) {
        double sum=0d;
        for (int i=0; i<a.length; i++) {
            sum = sum+a[i];
        }
        return sum;
    }

    public static double sum (float[] a) {
        double sum=0d;
        for (int i=0; i<a.length; i++) {
            sum = sum+a[i];
        }
        return sum;
    }
}
