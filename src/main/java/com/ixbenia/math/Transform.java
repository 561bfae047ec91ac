/*
 * Abstract base for invertible 2-d point mappings: subclasses map coordinate arrays forward or
 * back into output arrays, or use a two-array form, and share checkFinite to reject NaN or
 * infinite values with a CurveException.
 */
package com.ixbenia.math;

/**
 * Simple class for doing transformations of 2-d coordinates.
 */

public abstract class Transform {

  public abstract void transform(double[] x, double[] y, double[] xOut, double[] yOut) throws CurveException;
  public abstract void inverseTransform(double[] x, double[] y, double[] xOut, double[] yOut) throws CurveException;
  
  public abstract void transform(double[] x, double[] y);
  public abstract void inverseTransform(double[] x, double[] y) throws CurveException;

  protected void checkFinite(double[] vals) throws CurveException {
    for (int i = 0; i < vals.length; i++) {
      if (Double.isNaN(vals[i]) || Double.isInfinite(vals[i])) throw new CurveException("Bad transform value");
    }
  }
}
