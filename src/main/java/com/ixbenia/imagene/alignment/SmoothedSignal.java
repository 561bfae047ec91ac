/*
 * Builds a weighted density over a 1-D coordinate range. Each data value adds a copy of a kernel,
 * scaled by its weight, into values, and values[k] corresponds to coordinate offset + k. The
 * static helpers find peaks in any series: localMaxima marks window maxima, peakCenters reduces
 * them to indices, findValleys brackets each peak, and refinePeakCenter re-centres it. smooth
 * replaces values with a box-filtered copy.
 */
package com.ixbenia.imagene.alignment;

import java.util.Arrays;

public class SmoothedSignal {
	public double[] values;
	public int offset;
	
	public SmoothedSignal() {
	}
	
	public SmoothedSignal(double[] data, int dev) {
		this(data, null, dev);
	}

	public SmoothedSignal(double[] data, double[] weights, double[] kernel) {
		if (weights == null) {
			weights = new double[data.length];
			Arrays.fill(weights, 1);
		}
		
		// The padding uses ceil(len/2), while accumulate centres with floor(len/2). For example,
		// data {3.2, 7.8} with a kernel of length 5 gives offset 0 and 11 slots, and the kernels
		// land in slots 1-5 and 6-10.
		int kernelOffset = (int)Math.ceil(kernel.length / 2.0);
		
		offset = findMinimum(data) - kernelOffset;
		values = new double[findMaximum(data) - offset + kernelOffset];
		
		accumulate(data, weights, kernel);
	}
	
	public SmoothedSignal(double[] data, double[] weights, int dev) {
		this(data, weights, gaussianKernel(dev));
	}

	private static double[] gaussianKernel(int dev) {
		// Has length dev, with its peak of 1 at index dev/2. For dev 4 the values are about 0.018,
		// 0.368, 1 and 0.368.
		double[] kernel = new double[dev];
		
		for (int i = 0; i < dev; i++) {
			kernel[i] = Math.exp(-(dev/2.0-i)*(dev/2.0-i)*4/dev);
			
			if (Double.isNaN(kernel[i])) {
				kernel[i] = 0;
			}	
		}

		return kernel;
	}

	private void accumulate(double[] data, double[] weights, double[] kernel) {
		int kernelOffset = kernel.length / 2;
		
		for(int i = 0; i < data.length; i++) {
			// The data value is rounded to the nearest slot, so the kernel centre falls within
			// half a unit of it.
			int kernelStart = (int)Math.round(data[i] - offset - kernelOffset);
			
			for(int j = 0; j < kernel.length; j++) {
				values[kernelStart+j] += weights[i] * kernel[j];
			}
		}
	}

	private int findMinimum(double[] data) {
		double min = Double.POSITIVE_INFINITY;
		
		for(int i = 0; i < data.length; i++) {
			if (data[i] < min)
				min = data[i];
		}
		
		return (int)Math.floor(min);
	}

	private int findMaximum(double[] data) {
		double max = Double.NEGATIVE_INFINITY;
		
		for(int i = 0; i < data.length; i++) {
			if (data[i] > max)
				max = data[i];
		}
		
		return (int)Math.ceil(max);
	}	

	/**
	 * Needs at least one peak, because findValleys reads peaks[0]. Peak i is bracketed by valleys
	 * i and i+1.
	 */
	public static int[] findPeaks(double[] data, int eps)
	{
		int[] peaks = peakCenters(data, eps);
		int[] valleys = findValleys(data, peaks);
		int[] peakCenters = new int[peaks.length];

		for (int i = 0; i < peaks.length; i++)
		{
			peakCenters[i] = refinePeakCenter(data, peaks[i], valleys[i], valleys[i+1]);
		}

		return peakCenters;
	}

	private static int[] findValleys(double[] data, int[] peaks)
	{
		int[] valleys = new int[peaks.length + 1];

		valleys[0] = minIndexBetween(data, 0, peaks[0]);
		for (int i = 1; i < peaks.length; i++)
		{
			valleys[i] = minIndexBetween(data, peaks[i-1], peaks[i]);
		}
		valleys[valleys.length-1] = minIndexBetween(data, peaks[peaks.length-1], data.length-1);

		return valleys;
	}

	private static int minIndexBetween(double[] data, int start, int end)
	{
		int min = start;
		
		for (int i = start+1; i <= end; i++)
		{
			if (data[i] < data[min])
				min = i;
		}

		return min;
	}

	private static int refinePeakCenter(double[] data, int maxIpos, int valleyLeft, int valleyRight)
	{
		if (valleyLeft > maxIpos || maxIpos > valleyRight)
		{
			throw new IllegalArgumentException();
		}

		if (maxIpos == valleyLeft || maxIpos == valleyRight)
		{
			System.err.println("peak and valley equal: " + maxIpos);
		}

		double dev = Math.min(data[maxIpos] - data[valleyLeft], 
				data[maxIpos] - data[valleyRight]);

		// For example, a peak of 10 with valleys 2 and 4 gives dev 6 and threshold 8.2. The walk
		// then stops at the first sample on each side that is at or below 8.2.
		double threshold = data[maxIpos] - 0.3 * dev;

		int start = maxIpos;
		while (start > valleyLeft && data[start] > threshold)
			start--;

		int end = maxIpos;
		while (end < valleyRight && data[end] > threshold)
			end++;

		// If either side fails to move off the peak, the raw peak index is kept instead of the
		// midpoint.
		if (end == maxIpos || start == maxIpos)
		{
			System.err.println("(" + start + ", " + maxIpos + ", " + end + ")");
			return maxIpos;
		}
		else
			return (start+end)/2;
	}

	/**
	 * Keeps data[i] only if nothing within eps/2 on either side is strictly greater, and otherwise
	 * stores 0. Equal values on a plateau are all kept, and a kept value of 0 looks the same as a
	 * suppressed one.
	 */
	private static double[] localMaxima(double[] data, int eps)
	{
		double[] maxima = new double[data.length];

		for(int i = 0; i < data.length; i++)
		{
			int end = Math.min(eps / 2 + i, data.length - 1);

			maxima[i] = data[i];

			for (int j = Math.max(0, i-eps / 2); j <= end; j++)
				if (data[j] > data[i])
				{
					maxima[i] = 0;
					break;
				}
		}

		return maxima;	
	}

	public void smooth(int eps) {
		double[] data = new double[values.length];

		for(int i = 0; i < values.length; i++)
		{
			int start = Math.max(0, i - eps/2);
			// The window is [i - eps/2, i - eps/2 + eps), clipped to the array, and is averaged
			// over however many slots remain. With eps 4 at i = 10 it covers 8 to 11.
			int end = Math.min(values.length, i-(eps/2)+eps);

			data[i] = 0;
			for (int j = start; j < end; j++)
				data[i] += values[j];
			data[i] /= (end - start);
		}

		values = data;
	}

	public static int[] peakCenters(double[] data, int eps)
	{
		double[] maxima = localMaxima(data, eps);
		// Allows at most 2n/eps peaks, and eps must be nonzero.
		int[] tmpCenters = new int[2 * maxima.length / eps];
		int count = 0;

		int i = 0;
		while (i < maxima.length)
		{
			// find non-zero
			while (i < maxima.length && maxima[i] == 0)
				i++;
			
			if (i == maxima.length) break;

			// find extents of this interval
			int j = i;
			while (j < maxima.length && maxima[j] == maxima[i])
				j++;

			// j is exclusive, so equal maxima at 4, 5 and 6 give i = 4 and j = 7, and a centre of
			// 5.
			tmpCenters[count] = (i + j)/2;
			count++;
			i = j;
		}

		int[] centers = new int[count];
		System.arraycopy(tmpCenters, 0, centers, 0, count);
		return centers;
	}

	public double sumOfSquares() {
		double result = 0;
		for (int i = 0; i < this.values.length; i++) 
			result += (this.values[i] * this.values[i]);
		return result;
	}
	
	public int length() {
		return this.values.length;
	}
}
