// Stand-in for the commercial numerics library's DoubleMatrix (not available):
// solve, inverse and multiply, handed on to commons-math3.
package VisualNumerics.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.SingularMatrixException;

public final class DoubleMatrix {
	private DoubleMatrix() {
	}

	private static DecompositionSolver solver(double[][] a) throws MathException {
		DecompositionSolver solver = new LUDecomposition(new Array2DRowRealMatrix(a)).getSolver();
		if (!solver.isNonSingular()) throw new MathException("Matrix is singular");
		return solver;
	}

	/** Solves a x = b. */
	public static double[] solve(double[][] a, double[] b) throws MathException {
		try {
			return solver(a).solve(new ArrayRealVector(b)).toArray();
		} catch (SingularMatrixException e) {
			throw new MathException(e.getMessage());
		}
	}

	public static double[][] inverse(double[][] a) throws MathException {
		try {
			return solver(a).getInverse().getData();
		} catch (SingularMatrixException e) {
			throw new MathException(e.getMessage());
		}
	}

	public static double[][] multiply(double[][] a, double[][] b) {
		return new Array2DRowRealMatrix(a).multiply(new Array2DRowRealMatrix(b)).getData();
	}
}
