// Stand-in for the commercial numerics library's Statistics (not available):
// median and the normal and Student t distribution functions, handed on to commons-math3.
package VisualNumerics.math;

import java.util.Arrays;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

public final class Statistics {
	private Statistics() {
	}

	public static double median(double[] x) {
		double[] sorted = x.clone();
		Arrays.sort(sorted);
		int n = sorted.length;
		if (n == 0) return Double.NaN;
		return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
	}

	public static double normalCdf(double x) {
		return new NormalDistribution().cumulativeProbability(x);
	}

	public static double tCdf(double t, double degreesOfFreedom) {
		return new TDistribution(degreesOfFreedom).cumulativeProbability(t);
	}
}
