/*
 * Static statistics helpers for numeric arrays, plus least-squares solvers that build normal
 * equations and pass them to DoubleMatrix.solve. The mean feeds variance, variance feeds standard
 * deviation, and both feed the coefficient of variation; median sorts a copy of its input. The
 * three solvers follow one pattern: for n basis functions sampled at the data points, they fill an
 * n-by-n matrix of basis products and an n-vector of basis-data products, then solve. Any
 * MathException becomes a CurveException with the same message.
 */
package com.ixbenia.math;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import com.ixbenia.util.Summation;

import java.util.Arrays;

public class ArrayStats {

	private ArrayStats() { }

  public static double mean(double[] vals) {
    double sum = Summation.sum(vals);
    return sum/vals.length;
  }

  public static double mean(int[] vals) {
    return Summation.sum(vals)/vals.length;
  }

  public static double mean(float[] vals) {
    return Summation.sum(vals)/vals.length;
  }

  /**
   * Population variance: the sum of squared deviations from the mean is divided by n, not n - 1,
   * so {1, 3} gives ((1-2)² + (3-2)²) / 2 = 1.
   */
  public static double variance(double[] vals) {
    double m = mean(vals);
    double sum = 0;
    for (int i = 0; i < vals.length; i++) {
      sum += (vals[i] - m) * (vals[i] - m);
    }
    return sum / vals.length;
  }

  public static double variance(int[] vals) {
    double m = mean(vals);
    double sum = 0;
    for (int i = 0; i < vals.length; i++) {
      sum += (vals[i] - m) * (vals[i] - m);
    }
    return sum / vals.length;
  }

  public static double variance(float[] vals) {
    double m = mean(vals);
    double sum = 0;
    for (int i = 0; i < vals.length; i++) {
      sum += (vals[i] - m) * (vals[i] - m);
    }
    return sum / vals.length;
  }

  public static double stdDev(double[] vals) {
    return Math.sqrt(variance(vals));
  }

  /**
   * Standard deviation divided by the mean, so a zero mean gives an infinite or NaN result.
   */
  public static double coefficientOfVariation(double[] vals) {
    return stdDev(vals)/mean(vals);
  }

  public static double stdDev(int[] vals) {
   return Math.sqrt(variance(vals));
 }

  public static double stdDev(float[] vals) {
   return Math.sqrt(variance(vals));
 }

  public static double median(double[] vals0) {
   // Sorting a copy leaves the caller's array in its original order.
   double[] vals = new double[vals0.length];
   System.arraycopy(vals0, 0, vals, 0, vals.length);
   Arrays.sort(vals);
   if (vals.length == 0) return Double.NaN;

   // Even lengths average the two middle values, so sorted {1, 2, 4, 9} gives (2 + 4) / 2 = 3; odd
   // lengths take the middle element.
   return vals.length % 2 == 0 ? (vals[(vals.length / 2) - 1] + vals[vals.length / 2]) / 2 : vals[vals.length / 2];
}
  public static double median(float[] vals0) {
   float[] vals = new float[vals0.length];
   System.arraycopy(vals0, 0, vals, 0, vals.length);
   Arrays.sort(vals);
   if (vals.length == 0) return Double.NaN;

   // The two middle floats are summed and halved in float arithmetic before the result is widened
   // to double.
   return vals.length % 2 == 0 ? (vals[(vals.length / 2) - 1] + vals[vals.length / 2]) / 2 : vals[vals.length / 2];
}


  /**
   * Each basis[i] holds one basis function sampled at every data point, so basis[i][k] pairs with
   * data[k]. Entry i of the returned coefficients weights basis[i] in the fit that minimises the
   * squared residual.
   */
  public static double[] solveLeastSquares(double[][] basis, double[] data)
		  throws CurveException
  {
	  double[][] bTwoB = new double[basis.length][basis.length];
	  double[] bTyVector = new double[basis.length];

	  for (int i = 0; i < basis.length; ++i)
      {
        for (int k = 0; k < data.length; ++k)
		  {
            // Builds entry i of the basis matrix times the data vector.
            bTyVector[i] += data[k] * basis[i][k];
		  }
              
		  for (int j = 0; j < bTwoB.length; ++j)
		  {
			  for (int k = 0; k < data.length; ++k)
			  {
				  // Fills the whole symmetric matrix, computing [i][j] and [j][i] separately.
				  bTwoB[i][j] += basis[i][k] * basis[j][k];
			  }
		  }
      }

	  try {
		  return DoubleMatrix.solve(bTwoB, bTyVector);
	  }
	  catch (MathException e) {
		  throw new CurveException(e.getMessage());
	  }
  }

  /**
   * Same normal equations, but every product for data point k is scaled by weights[k], so weights
   * must be at least as long as data.
   */
  public static double[] solveWeightedLeastSquares(double[][] basis, double[] data, double[] weights)
		  throws CurveException
  {
	  double[][] bTwoB = new double[basis.length][basis.length];
	  double[] bTyVector = new double[basis.length];

	  for (int i = 0; i < basis.length; ++i)
      {
        for (int k = 0; k < data.length; ++k)
		  {
            bTyVector[i] += weights[k] * data[k] * basis[i][k];
		  }
              
		  for (int j = 0; j < bTwoB.length; ++j)
		  {
			  for (int k = 0; k < data.length; ++k)
			  {
				  bTwoB[i][j] += weights[k] * basis[i][k] * basis[j][k];
			  }
		  }
      }

	  try {
		  return DoubleMatrix.solve(bTwoB, bTyVector);
	  }
	  catch (MathException e) {
		  throw new CurveException(e.getMessage());
	  }
  }

  // weighted least squares using only the data points at the given indices
    public static double[] solveSubsetLeastSquares(double[][] basis, double[] data, double[] weights, int[] indices)
		  throws CurveException
  {
	  double[][] bTwoB = new double[basis.length][basis.length];
	  double[] bTyVector = new double[basis.length];

     for (int i = 0; i < basis.length; ++i)
      {    
        // Only the listed indices contribute to the sums, so an index listed twice counts that
        // point twice.
        for (int k = 0; k < indices.length; ++k) {
          int index = indices[k];
          bTyVector[i] += weights[index] * data[index] * basis[i][index];
        }
              
		  for (int j = 0; j < bTwoB.length; ++j)
		  {
        for (int k = 0; k < indices.length; ++k) {
          int index = indices[k];
				  bTwoB[i][j] += weights[index] * basis[i][index] * basis[j][index];
			  }
		  }
      }

	  try {
		  return DoubleMatrix.solve(bTwoB, bTyVector);
	  }
	  catch (MathException e) {
		  throw new CurveException(e.getMessage());
	  }
  }



}
