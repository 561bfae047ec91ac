/*
 * Polygon area from summing trapezoids under each edge, the last vertex joining the first; the
 * absolute value lets vertices run either way round.
 */
package com.ixbenia.math;

public class PolygonArea
{
    public static double area(double[] xes, double[] yes)
    {
        double area = 0;
        for (int i = 0; i < xes.length; i++)
        {
             int nextIndex = (i == xes.length - 1)?
                  0:
                  (i + 1);

            area += (yes[nextIndex] + yes[i]) * (xes[nextIndex] - xes[i]) / 2;
        }

        return (area >= 0)?area:-area;
    }
}
