/*
 * Element-wise arithmetic on double arrays. Each method writes into a caller-supplied result array
 * or, when that is null, into a new array of x's length. The result may be x itself, because each
 * element is read before the same index is written.
 */
package com.ixbenia.math;

/**
 * Makes vector operations convenient.
 */

public class VectorOps {

  public static double[] addScalar(double[] x, double scalar, double[] result) {
    if (result == null) result = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      result[i] = x[i] + scalar;
    }
    return result;
   }

   public static double[] addScalar(double[] x, double scalar) {
     return addScalar(x, scalar, null);
   }

   /**
    * y must be at least as long as x; any extra elements of y are ignored.
    */
   public static double[] add(double[] x, double[] y, double[] result) {
    if (result == null) result = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      result[i] = x[i] + y[i];
    }
    return result;
   }

  public static double[] multiplyScalar(double[] x, double scalar, double[] result) {
    if (result == null) result = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      result[i] = x[i] * scalar;
    }
    return result;
   }

   public static double[] multiplyScalar(double[] x, double scalar) {
     return multiplyScalar(x, scalar, null);
   }

   public static double[] multiply(double[] x, double[] y, double[] result) {
    if (result == null) result = new double[x.length];
    for (int i = 0; i < x.length; i++) {
      result[i] = x[i] * y[i];
    }
    return result;
   }

}
