/*
 * Translates points by the offset from one start point to one end point. The two-array methods
 * replace the end or start point and recompute that offset. The four-array methods then add or
 * subtract it.
 */
package com.ixbenia.math;

public class LinearCurve extends Transform
{
    double endX;
    double endY;
    double startX;
    double startY;
    /**
     * Cached end minus start, refreshed by computeDeltas after either point changes.
     */
    double deltaX;
    double deltaY;

    public LinearCurve(
        double[] firstX, double[] firstY,
        double[] secondX, double[] secondY)
    throws CurveException
    {
        // Both points must be stored before computeDeltas reads them.
        storeStart(firstX, firstY);
        storeEnd(secondX, secondY);
        computeDeltas();
    }

    @Override
    public void transform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        // Start (1,2) and end (4,6) give offset (3,4), so (0,0) maps to (3,4); the output arrays
        // must be at least as long as xes.
        for (int i = 0; i < xes.length; i++)
        {
            xes2[i] = xes[i] + deltaX;
            yes2[i] = yes[i] + deltaY;
        }

        checkFinite(xes2);
        checkFinite(yes2);
    }

    @Override
    public void inverseTransform(
        double[] xes, double[] yes, double[] xes2, double[] yes2)
    throws CurveException
    {
        // Subtracting the same offset undoes transform.
        for (int i = 0; i < xes.length; i++)
        {
            xes2[i] = xes[i] - deltaX;
            yes2[i] = yes[i] - deltaY;
        }

        checkFinite(xes2);
        checkFinite(yes2);
    }

    @Override
    public void transform(double[] xes, double[] yes)
    {
        storeEnd(xes, yes);
        computeDeltas();
    }

    @Override
    public void inverseTransform(double[] xes, double[] yes)
    throws CurveException
    {
        storeStart(xes, yes);
        computeDeltas();
    }

    private void storeEnd(double[] xes, double[] yes)
    {
        if ((xes.length != 1)||(yes.length != 1))
        {
            throw new IllegalArgumentException("Requires exactly 1 point");
        }

        endX = xes[0];
        endY = yes[0];
    }

    private void storeStart(double[] xes, double[] yes)
    throws CurveException
    {
        if ((xes.length != 1)||(yes.length != 1))
        {
            throw new IllegalArgumentException("Requires exactly 1 point");
        }

        startX = xes[0];
        startY = yes[0];
    }

    private void computeDeltas()
    {
        deltaX = endX - startX;
        deltaY = endY - startY;
    }
}
