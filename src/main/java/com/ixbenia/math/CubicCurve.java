package com.ixbenia.math;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

/**
 * Affine transformation of 2-d coordinates (terms x, y and 1), defined by three point
 * correspondences: the first points map onto the second.
 */
public class CubicCurve extends Transform
{
    // requires exactly three points on each side, not on one line

    double[][] targetPoints;

    /**
     * inverseMatrix is the inverse of the 3x3 system built from the start points; the map is
     * targetPoints * inverseMatrix.
     */
    double[][] inverseMatrix;

    double[][] affine;

    public CubicCurve(
        double[] firstX, double[] firstY,
        double[] secondX, double[] secondY)
    throws CurveException
    {
        // invertSystem must run before computeAffine, which multiplies targetPoints by
        // inverseMatrix and needs both set.
        invertSystem(firstX, firstY);
        setPoints(secondX, secondY);
        computeAffine();
    }

    @Override
    public void transform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        final double[][] a = affine;
        for (int i = 0; i < xes.length; i++)
        {
            double x = xes[i];
            double y = yes[i];
            xes2[i] = a[0][0]*x + a[0][1]*y + a[0][2];
            yes2[i] = a[1][0]*x + a[1][1]*y + a[1][2];
        }
        checkFinite(xes2);
        checkFinite(yes2);
    }

    @Override
    public void inverseTransform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        final double[][] a = affine;
        double det = a[0][0]*a[1][1] - a[0][1]*a[1][0];
        // A zero determinant gives non-finite values, which checkFinite rejects.
        for (int i = 0; i < xes.length; i++)
        {
            double x = xes[i] - a[0][2];
            double y = yes[i] - a[1][2];
            // Applies the inverse of the 2x2 linear part after the translation has been
            // subtracted.
            xes2[i] = ( a[1][1]*x - a[0][1]*y)/det;
            yes2[i] = (-a[1][0]*x + a[0][0]*y)/det;
        }
        checkFinite(xes2);
        checkFinite(yes2);
    }

    /**
     * Replaces the end points and refits. Nothing is transformed here.
     */
    @Override
    public void transform(double[] xes, double[] yes)
    {
        // Reuses the stored inverseMatrix, so only the end points change.
        setPoints(xes, yes);
        computeAffine();
    }

    /**
     * Replaces the start points and refits.
     */
    @Override
    public void inverseTransform(double[] xes, double[] yes)
    throws CurveException
    {
        invertSystem(xes, yes);
        computeAffine();
    }

    private void setPoints(double[] x, double[] y)
    {
        // A wrong count throws IllegalArgumentException, not CurveException.
        if ((x.length != 3)||(y.length != 3))
        {
            throw new IllegalArgumentException("Requires exactly 3 points");
        }
        targetPoints = new double[][] { {x[0], x[1], x[2]}, {y[0], y[1], y[2]} };
    }

    private void invertSystem(double[] x, double[] y)
    throws CurveException
    {
        if ((x.length != 3)||(y.length != 3))
        {
            throw new IllegalArgumentException("Requires exactly 3 points");
        }
        // The row of ones yields the translation column. Three start points on one line make this
        // matrix singular, and that surfaces as CurveException.
        double[][] systemMatrix = new double[][] {
            {x[0], x[1], x[2]},
            {y[0], y[1], y[2]},
            {1, 1, 1}
        };
        try
        {
            inverseMatrix = DoubleMatrix.inverse(systemMatrix);
        }
        catch (MathException e)
        {
            throw new CurveException("Matrix not invertible");
        }
    }

    private void computeAffine()
    {
        // A 2x3 times 3x3 product. Row 0 holds the coefficients of x, y and 1 for output x, and
        // row 1 holds them for output y.
        affine = DoubleMatrix.multiply(targetPoints, inverseMatrix);
    }
}
