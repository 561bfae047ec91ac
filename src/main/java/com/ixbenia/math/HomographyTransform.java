/*
 * Maps 2-d points through a bilinear function x' = h0·x + h1·y + h2·xy + h3 (and likewise for y'),
 * fitted exactly to four point pairs. invertSystem inverts the 4x4 matrix whose columns are (x, y,
 * xy, 1) for the four input points. setPoints stores the four output points as a 2x4 matrix, and
 * computeHomography multiplies the two into the 2x4 coefficient matrix, so both must have run
 * first. The forward mapping evaluates the coefficients directly, while the inverse solves a
 * quadratic in y and then back-substitutes for x; both throw CurveException on non-finite results.
 */
package com.ixbenia.math;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

/**
 * Bilinear transformation of 2-d coordinates (terms x, y, x*y and 1), defined by four point correspondences.
 */

public class HomographyTransform extends Transform {


	// requires exactly four points, and the system built from them must be invertible

	double[][] sourcePoints;

	/**
	 * inverseMatrix is the inverse of systemMatrix and is reused when only the output points
	 * change.
	 */
	double[][] inverseMatrix, systemMatrix;

	/**
	 * Row 0 holds the x' coefficients and row 1 the y' coefficients, for x, y, xy and 1; mapping
	 * the unit square onto itself yields [[1,0,0,0],[0,1,0,0]].
	 */
	double[][] homography;

	boolean ready = true;

	public HomographyTransform(double[] x0, double[] y0, double[] x1, double[] y1) throws CurveException {
		// The input corners are inverted first, so computeHomography finds both matrices set.
		invertSystem(x0, y0);
		setPoints(x1, y1);
		computeHomography();
	}

  @Override
  public void transform(double[] x, double[] y, double[] xOut, double[] yOut) throws CurveException {
    double xVal, yVal;
		  
    final double[][] h = homography;
    for (int i = 0; i < x.length; i++) {
      xVal = x[i];
      yVal = y[i];
      xOut[i] = (h[0][0]*xVal + h[0][1]*yVal + h[0][2]*xVal*yVal + h[0][3]);
      yOut[i] = (h[1][0]*xVal + h[1][1]*yVal + h[1][2]*xVal*yVal + h[1][3]);
    }
    checkFinite(xOut);
    checkFinite(yOut);
  }

  @Override
  public void inverseTransform(double[] x, double[] y, double[] xOut, double[] yOut) throws CurveException {

  double H00 = homography[0][0];
  double H01 = homography[0][1];
  double H02 = homography[0][2];
  double H04 = homography[0][3];
  double H10 = homography[1][0];
  double H11 = homography[1][1];
  double H12 = homography[1][2];
  double H14 = homography[1][3];

  double xVal, yVal;

    // Substituting x = (x' - H01·y - H04) / (H00 + H02·y) into the y' equation gives a quadratic
    // in y; a, b and c are the parts of its coefficients that do not depend on the point.
    double a = -H11*H02 + H12*H01;
    double b = (H10*H01 - H00*H11 + H12*H04 - H02*H14);
    double c = (H10*H04 - H14*H00);
    
    for (int i = 0; i < x.length; i++) {
      xVal = x[i];
      yVal = y[i];
      // The per-point terms in x' and y' are added to b and c here.
      yOut[i] = solveQuadratic(a, (H02*yVal - H12*xVal + b), (H00*yVal - H10*xVal + c));
      // A zero denominator yields an infinite or NaN x, which checkFinite then rejects.
      double denom = (H00 + H02*yOut[i]);
      xOut[i] = (xVal - H01*yOut[i] - H04)/denom;
    }
    checkFinite(xOut);
    checkFinite(yOut);
  }

  // returns the root that tends to the linear solution -c/b as a approaches zero
  private final double solveQuadratic( double a, double b, double c ) throws CurveException {

    // A zero a makes the equation linear; if b is also zero, there is no unknown left to solve
    // for.
    if( a==0 ) {
      if( b == 0 )
      {
        System.err.println( "bad quadratic" );
        throw new CurveException( c + "=0 has no solution" );
      }
      else
        return -c/b;
    }
    double bs = b*b - 4 *a*c;
    double as2 = 2 * a;
    
    if( bs < 0 )
      throw new CurveException( "No real roots" );
    else
    {
      bs = Math.sqrt( bs );
      // The root whose numerator does not add -b and the root term with matching sign is the one
      // near -c/b.
      double plusvalue = ( -b+bs )/as2;
      double minusvalue = ( -b-bs )/as2;
        // Example: a = 1, b = 3, c = 2 gives roots -1 and -2; b is non-negative, so -1 is
        // returned, the root nearer -c/b ≈ -0.67.
        return ( b >= 0 ) ? plusvalue : minusvalue;

    }
  }


	/**
	 * Replaces the four output points and recomputes the coefficients; it does not map the given
	 * arrays.
	 */
	@Override
	public void transform(double[] x1, double[] y1) {
		setPoints(x1, y1);
		computeHomography();

	}

	/**
	 * Replaces the four input points and re-inverts the system, throwing CurveException if they
	 * give a singular matrix.
	 */
	@Override
	public void inverseTransform(double[] x0, double[] y0) throws CurveException {
		invertSystem(x0, y0);
		computeHomography();
	}


	private void setPoints(double[] x, double[] y) {
		if (x.length == 4 && y.length == 4) {
			sourcePoints = new double[][] { {x[0], x[1], x[2], x[3] }, { y[0], y[1], y[2], y[3] }, };
		}
		else throw new IllegalArgumentException("Requires exactly 4 points");
	}

	private void invertSystem(double[] x, double[] y) throws CurveException {
		if (x.length == 4 && y.length == 4) {
			systemMatrix = new double[][] {
				{x[0], x[1], x[2], x[3] },
				{y[0], y[1], y[2], y[3] },
				{x[0]*y[0], x[1]*y[1], x[2]*y[2], x[3]*y[3] },
				{1, 1, 1, 1 }
			};

			try {
				inverseMatrix = DoubleMatrix.inverse(systemMatrix);
			}
			catch (MathException e) {
				throw new CurveException("Matrix not invertible");
			}
		}
		else throw new IllegalArgumentException("Requires exactly 4 points");
	}

	private void computeHomography() {
		homography = DoubleMatrix.multiply(sourcePoints, inverseMatrix);
		for (int i = 0; i < homography.length; i++) {
			for (int j = 0; j < homography[i].length; j++) {
				// Any coefficient whose magnitude is below 1e-6 is set to exactly zero.
				if (Math.abs(homography[i][j]) < 1.0e-6) homography[i][j] = 0;
			}
		}
	}


  /**
   * Renders each row as tab-separated values followed by a newline.
   */
  private static String matrixToString(double[][] data) {
    StringBuffer sb = new StringBuffer(100);
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[i].length; j++) {
        sb.append((data[i][j]) + "\t");
      }
      sb.append('\n');
    }
    return sb.toString();
  }

   // maps the points in xOut/yOut, in place, from the quadrilateral with corners xVals/yVals onto the unit square
   public static void mapToUnitSquare(double[] xVals, double[] yVals, double[] xOut, double[] yOut) throws CurveException {
		// The unit-square corners (0,0), (1,0), (1,1), (0,1) are the inputs and the quadrilateral
		// corners the outputs, so the inverse mapping carries quadrilateral points onto the
		// square.
		new HomographyTransform(new double[] { 0, 1, 1, 0 }, new double[] { 0, 0, 1, 1 }, xVals, yVals).inverseTransformInPlace(xOut, yOut);
	}

  private void inverseTransformInPlace(double[] x, double[] y) throws CurveException {

  double H00 = homography[0][0];
  double H01 = homography[0][1];
  double H02 = homography[0][2];
  double H04 = homography[0][3];
  double H10 = homography[1][0];
  double H11 = homography[1][1];
  double H12 = homography[1][2];
  double H14 = homography[1][3];

  double xVal, yVal;

    double a = -H11*H02 + H12*H01;
    double b = (H10*H01 - H00*H11 + H12*H04 - H02*H14);
    double c = (H10*H04 - H14*H00);
    
    for (int i = 0; i < x.length; i++) {
      // Both coordinates are read before either is overwritten, because solving for y needs the
      // original x and y.
      xVal = x[i];
      yVal = y[i];

      y[i] = solveQuadratic(a, (H02*yVal - H12*xVal + b), (H00*yVal - H10*xVal + c));

      double denom = (H00 + H02*y[i]);
      x[i] = (xVal - H01*y[i] - H04)/denom;
    }

    checkFinite(x);
    checkFinite(y);
  }

}
