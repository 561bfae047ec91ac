/*
 * Builds a Transform of a kind chosen by point count, either from two matched point lists or from
 * one list matched against a fixed set of reference points.
 */
package com.ixbenia.math;

public class CurveFactory
{
    /**
     * Reference x and y coordinates indexed by point count; for four points they form the unit
     * square corners (0,0), (1,0), (1,1), (0,1).
     */
    private static final double[][] basisRightFlags = new double[][] { {}, {0}, {0,1}, {0,1,1}, {0,1,1,0} };
    private static final double[][] basisLeftFlags  = new double[][] { {}, {0}, {0,0}, {0,0,1}, {0,0,1,1} };

    public static final Transform create(
        double[] firstX, double[] firstY,
        double[] secondX, double[] secondY)
    throws CurveException
    {
        // Only the length of firstX picks the kind, so zero points or more than four land in the
        // default branch.
        switch (firstX.length)
        {
            case 1:
                return new LinearCurve(firstX, firstY, secondX, secondY);
            case 2:
                return new QuadraticCurve(firstX, firstY, secondX, secondY);
            case 3:
                return new CubicCurve(firstX, firstY, secondX, secondY);
            case 4:
                return new HomographyTransform(firstX, firstY, secondX, secondY);
            default:
                throw new IllegalArgumentException("Wrong length for create");
        }
    }

    /**
     * Maps the reference points onto the caller's points; createFromFirst pairs them the other way
     * round.
     */
    public static final Transform createFromSecond(
        double[]  secondX, double[]  secondY)
    throws CurveException
    {
        if ((secondX == null) || (secondX.length >= basisRightFlags.length))
            throw new IllegalArgumentException("Bad parameter for transform");

        int len = secondX.length;
        return create(basisRightFlags[len], basisLeftFlags[len], secondX, secondY);
    }

    public static final Transform createFromFirst(
        double[] firstX, double[] firstY)
    throws CurveException
    {
        if ((firstX == null) || (firstX.length >= basisRightFlags.length))
            throw new IllegalArgumentException("Bad parameter for transform");

        int len = firstX.length;
        return create(firstX, firstY, basisRightFlags[len], basisLeftFlags[len]);
    }
}
