/*
 * Extends each two-point correspondence to three points by adding a point derived from the first
 * two, and hands the result to a CubicCurve, which does all mapping. The two-array methods rebuild
 * the derived points for the second or first side and pass them to the cubic's matching method.
 */
package com.ixbenia.math;

public class QuadraticCurve extends Transform
{
    private CubicCurve cubic;
    
    /**
     * Three-point versions of both sides, reused on each update and passed to the cubic.
     */
    double[] firstX = new double[3];
    double[] firstY = new double[3];
    double[] secondX = new double[3];
    double[] secondY = new double[3];

    public QuadraticCurve(
        double[] firstX, double[] firstY,
        double[] secondX, double[] secondY)
    throws CurveException
    {
        deriveControlPoints(firstX, firstY, this.firstX, this.firstY);
        deriveControlPoints(secondX, secondY, this.secondX, this.secondY);

        cubic = new CubicCurve(this.firstX, this.firstY, this.secondX, this.secondY);
    }

    @Override
    public void transform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        cubic.transform(xes, yes, xes2, yes2);
    }

    @Override
    public void inverseTransform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        cubic.inverseTransform(xes, yes, xes2, yes2);
    }

    @Override
    public void transform(double[] xes, double[] yes)
    {
        deriveControlPoints(xes, yes, secondX, secondY);
        cubic.transform(secondX, secondY);
    }

    @Override
    public void inverseTransform(double[] xes, double[] yes)
    throws CurveException
    {
        deriveControlPoints(xes, yes, firstX, firstY);
        cubic.inverseTransform(firstX, firstY);
    }


    // Copies the two points and adds a third one: the offset from the first
    // to the second point, turned a quarter turn about the first point.
    private static void deriveControlPoints(
        double[] origX, double[] origY,
        double[] viewX, double[] viewY)
    {
        viewX[0] = origX[0];
        viewX[1] = origX[1];
        viewY[0] = origY[0];
        viewY[1] = origY[1];

        // For points (0,0) and (2,1) the offset is (2,1) and the added point is (-1,2); only the
        // first two input points are read.
        double secondDx = origX[1] - origX[0];
        double secondDy = origY[1] - origY[0];

        viewX[2] = origX[0] - secondDy;
        viewY[2] = origY[0] + secondDx;
    }
}
