/*
 * Element-wise helpers for double arrays.
 */
package com.ixbenia.math;

public class VectorOps2
{
    /**
     * The result takes u's length, so v must be at least that long; a=2, b=-1, u={1,2}, v={3,4}
     * gives {-1,0}.
     */
    public static double[] linearCombination(
        double a, double b, double[] u, double[] v)
    {
        double[] result = new double[u.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = a*u[i] + b*v[i];
        }

        return result;
    }

    /**
     * Both arrays are changed in place, each multiplied by its own scalar.
     */
    public static void
    scaleInPlace(double uScale, double vScale, double[] u, double[] v)
    {
        for (int i = 0; i < u.length; i++)
        {
            u[i] *= uScale;
        }
        for (int i = 0; i < v.length; i++)
        {
            v[i] *= vScale;
        }
    }
}
