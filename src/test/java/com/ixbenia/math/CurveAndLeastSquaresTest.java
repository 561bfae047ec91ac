/*
 * Tests the curve classes through assertMaps, which maps points forward and back and compares both
 * within EPS, and tests the ArrayStats least-squares solvers on a line fit with an outlier and on
 * a dependent basis.
 */
package com.ixbenia.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CurveAndLeastSquaresTest {

	private static final double EPS = 1e-9;

	/**
	 * Output arrays are sized from x0 and reused for the inverse pass, so all four inputs must
	 * share that length.
	 */
	private static void assertMaps(Transform t, double[] x0, double[] y0, double[] x1, double[] y1) throws CurveException {
		double[] xo = new double[x0.length], yo = new double[x0.length];
		t.transform(x0, y0, xo, yo);
		assertArrayEquals(x1, xo, EPS);
		assertArrayEquals(y1, yo, EPS);
		t.inverseTransform(x1, y1, xo, yo);
		assertArrayEquals(x0, xo, EPS);
		assertArrayEquals(y0, yo, EPS);
	}

	@Test
	void factoryCurvesMapControlPointsExactly() throws CurveException {
		double[] x0 = {0, 10, 0, 10}, y0 = {0, 0, 10, 10};
		// rotation by 90 degrees, scale 2, shift (5, -3); then a skewed quadrilateral
		double[] x1 = {5, 5, -15, -15}, y1 = {-3, 17, -3, 17};
		double[] qx = {1, 12, 2, 15}, qy = {1, 2, 11, 14};
		// Only the first n pairs go in, so the factory gets one, two and three points; with two,
		// (10, 0) must reach (5, 17), that is (0, 20) after rotating and scaling, plus the shift.
		for (int n = 1; n <= 3; n++) {
			double[] a = java.util.Arrays.copyOf(x0, n), b = java.util.Arrays.copyOf(y0, n);
			double[] c = java.util.Arrays.copyOf(x1, n), d = java.util.Arrays.copyOf(y1, n);
			Transform t = CurveFactory.create(a, b, c, d);
			assertMaps(t, a, b, c, d);
		}
		Transform h = CurveFactory.create(x0, y0, qx, qy);
		assertTrue(h instanceof HomographyTransform);
		assertMaps(h, x0, y0, qx, qy);
	}

	@Test
	void quadraticCurveMapsBothPointsAfterMovingEnds() throws CurveException {
		QuadraticCurve q = new QuadraticCurve(new double[] {0, 4}, new double[] {0, 0}, new double[] {1, 1}, new double[] {1, 5});
		// New targets (2, 2) and (2, -2) replace (1, 1) and (1, 5), and (0, 0) and (4, 0) must now
		// map onto them.
		q.transform(new double[] {2, 2}, new double[] {2, -2});
		assertMaps(q, new double[] {0, 4}, new double[] {0, 0}, new double[] {2, 2}, new double[] {2, -2});
	}

	@Test
	void cubicCurveRejectsCollinearStartPoints() {
		assertThrows(CurveException.class, () -> new CubicCurve(
				new double[] {0, 1, 2}, new double[] {0, 1, 2}, new double[] {0, 1, 0}, new double[] {0, 0, 1}));
	}

	@Test
	void leastSquaresFitsLineAndWeightedSubsetIgnoresOutlier() throws CurveException {
		// y = 3 + 2x sampled at x = 0..4, basis {1, x}
		double[][] basis = {{1, 1, 1, 1, 1}, {0, 1, 2, 3, 4}};
		double[] data = {3, 5, 7, 9, 11};
		assertArrayEquals(new double[] {3, 2}, ArrayStats.solveLeastSquares(basis, data), EPS);
		// The line gives 11 at x = 4; with 100 there, a zero weight or solving only rows 0, 2 and
		// 3 must still return 3 + 2x.
		double[] outlier = {3, 5, 7, 9, 100};
		double[] weights = {1, 1, 1, 1, 0};
		assertArrayEquals(new double[] {3, 2}, ArrayStats.solveWeightedLeastSquares(basis, outlier, weights), EPS);
		assertArrayEquals(new double[] {3, 2},
				ArrayStats.solveSubsetLeastSquares(basis, outlier, new double[] {1, 1, 1, 1, 1}, new int[] {0, 2, 3}), EPS);
	}

	@Test
	void leastSquaresOnDependentBasisThrowsCurveException() {
		// The second basis row is twice the first, so the system has no unique solution.
		double[][] basis = {{1, 2, 3}, {2, 4, 6}};
		assertThrows(CurveException.class, () -> ArrayStats.solveLeastSquares(basis, new double[] {1, 2, 3}));
	}
}
