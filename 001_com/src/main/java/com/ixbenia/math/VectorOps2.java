package com.ixbenia.math;

public class VectorOps2
{
    /**
     * The result has u's length, so v must be at least as long as u.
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
     * Both arrays are changed in place, each through VectorOps.addScalar with its own scalar.
     */
    public static void
    scaleInPlace(double uScale, double vScale, double[] u, double[] v)
    {
        VectorOps.addScalar(u, uScale, u);
        VectorOps.addScalar(v, vScale, v);
    }
}
