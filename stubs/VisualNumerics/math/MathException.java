// Stand-in for the commercial numerics library's MathException (not available):
// thrown by the DoubleMatrix stand-in when a matrix is singular.
package VisualNumerics.math;

public class MathException extends Exception {
	public MathException(String message) {
		super(message);
	}
}
