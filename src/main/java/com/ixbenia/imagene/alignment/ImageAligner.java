/*
 * Aligns two rasters in two ways, both built on correlation. alignImages works on rows 0 and 1 of
 * each raster's samples. It takes lag-2 differences, rescales each series with normalizeSeries,
 * and cross-correlates the warp against the template to find an integer x and y shift, then stores
 * the translated template transform on the warp. estimateTransform instead tiles the query into
 * windows and hill-climbs a correlation surface for each one. It then fits a score-weighted
 * rotation plus translation to the matched window centres. All methods are static, and the private
 * constructor blocks instantiation.
 */
package com.ixbenia.imagene.alignment;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.chart.LineChart;
import com.ixbenia.chart.ZoomablePanel;
import com.ixbenia.math.Correlator;
import com.ixbenia.math.ImageGrid;
import com.ixbenia.signal.CrossCorrelator;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.WritableRaster;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import java.awt.image.DataBufferDouble;
import javax.swing.JFrame;

public class ImageAligner {
	private ImageAligner() {}
	
	/**
	 * Row 0 of the samples drives the x offset and row 1 drives the y offset. The warp's transform
	 * is replaced by the result, which is also returned.
	 */
	public static AffineTransform alignImages(BaseRasterWarp template, BaseRasterWarp warp) {
		double[][] templateRaw = rowDifferences(template.getSamples());
		double[][] warpRaw = rowDifferences(warp.getSamples());

		double[][] templateNormed = normalizeRows(templateRaw);
		double[][] warpNormed = normalizeRows(warpRaw);

		// Subtracting the warp length minus one re-centres the peak index, so index length-1 gives
		// an offset of zero.
		int xOffset = CrossCorrelator.peakLag(Correlator.correlate(warpNormed[0], templateNormed[0])) - warpNormed[0].length + 1;
		int yOffset = CrossCorrelator.peakLag(Correlator.correlate(warpNormed[1], templateNormed[1])) - warpNormed[1].length + 1;
		
		// The shift is applied on top of a copy of the template's transform, so the warp ends up
		// positioned relative to the template.
		AffineTransform result = new AffineTransform(template.getTransform());
		
		result.translate(xOffset, yOffset);
		
		warp.setTransform(result);
		
		return result;
	}

	/**
	 * Opens a window that plots x in red and y in blue on a zoomable line chart.
	 */
	private static void showPlot(String label, double[] x, double[] y) {
		LineChart chart = new LineChart(new double[][] { x, y }, new Color[] { Color.red, Color.blue});
		JFrame window = new JFrame(label);
		window.getContentPane().add(new ZoomablePanel(chart));
		window.pack();
		window.show();
	}

	/**
	 * Only rows 0 and 1 are processed, and any further rows are dropped.
	 */
	private static double[][] rowDifferences(double[][] data)
	{
		return new double[][] { 
				lag2Differences(data[0]),
				lag2Differences(data[1]) 
		};
	}

	/**
	 * Each output value is data[i] - data[i-2], so the result is two elements shorter than the
	 * input. For example, {1, 3, 6, 10} gives {5, 7}, and an input shorter than two elements gives
	 * a negative array size.
	 */
	private static double[] lag2Differences(double[] data)
	{
		double[] diff = new double[data.length - 2];

		for (int i = 2; i < data.length; i++)
		{
			diff[i-2] = data[i] - data[i-2];
		}

		return diff;
	}

	private static double[][] normalizeRows(double[][] data)
	{
		return new double[][] { 
				normalizeSeries(data[0]),
				normalizeSeries(data[1]) 
		};
	}

	/**
	 * Caps each run of same-sign values so its peak magnitude does not exceed a reference level
	 * called goal. Runs that are already at or below goal are left unchanged.
	 */
	private static double[] normalizeSeries(double[] data)
	{
		double[] normalized = new double[data.length];
		// Holds the eight largest run peaks in ascending order, so localMax[0] is the smallest of
		// them. When fewer than eight runs are recorded, localMax[0] stays zero.
		double[] localMax = new double[8];

		// O(n*m)
		for (int i = 0; i < data.length; i++)
		{
			if (Math.abs(data[i]) > localMax[0])
			{
				// The scan first walks to the end of the current same-sign run and keeps its
				// largest magnitude. Only that peak enters localMax, not every sample in the run.
				double newMax = Math.abs(data[i]);
				double sign = data[i];
				
				while (i < data.length && sign * data[i] > 0)
				{
					if (Math.abs(data[i]) > Math.abs(newMax))
					{
						newMax = Math.abs(data[i]);
						sign = data[i];
					}
			
					i++;
				}
				
				localMax[0] = newMax;
				
				// Bubbles the new value upward until the array is ascending again.
				int j = 1;
				while (j < localMax.length && localMax[j] < localMax[j-1])
				{
					double tmp = localMax[j];
					localMax[j] = localMax[j-1];
					localMax[j-1] = tmp;
					j++;
				}
			}
		}
		
		// Uses the eighth-largest run peak as the cap. If it is zero, every nonzero run gets a
		// scale factor of zero.
		double goal = localMax[0];
		
		for (int i = 0; i < normalized.length; i++) 
		{
			int start = i;
			double localScale = 0;
			while (i < data.length && data[start] * data[i] > 0)
			{
				if (Math.abs(data[i]) > localScale)
				{
					localScale = Math.abs(data[i]);
				}
				
				i++;
			}
			
			// For example, with goal 2 the run {1, 4, 3} has localScale 4, so its scale is 0.5 and
			// it becomes {0.5, 2, 1.5}.
			double scaleFactor = 1;
			if (localScale > goal)
			{
				scaleFactor = goal / localScale;
			}
			
			i = start;
			while (i < data.length && data[start] * data[i] > 0)
			{
				normalized[i] = scaleFactor * data[i];
				i++;
			}
			// Stepping back one lets the for-loop's i++ land on the first sample of the next run.
			// A zero sample forms no run and leaves normalized at 0.
			if (i > start) i--;
		}
		
		return normalized;
	}

	/**
	 * Uses windows of 100 by 100 in the query. Each is searched over shifts of up to 20 pixels in
	 * the template, and the matched centres feed a least-squares fit.
	 */
	private static AffineTransform estimateTransform(BaseRasterWarp template, BaseRasterWarp query) {
		int windowSize = 100;
		int searchRadius = 20;
		
		Rectangle2D queryRegion = query.getBounds();
		
		// For example, a width of 250 gives 3 columns with window origins 0, 100 and 200 and
		// centres 50, 150 and 250.
		int xsamples = (int)Math.ceil(queryRegion.getWidth()/windowSize);
		int ysamples = (int)Math.ceil(queryRegion.getHeight()/windowSize);
		
		double[][] sampleX = new double[xsamples][ysamples];
		double[][] sampleY = new double[xsamples][ysamples];
		double[][] matchX = new double[xsamples][ysamples];
		double[][] matchY = new double[xsamples][ysamples];
		double[][] scores = new double[xsamples][ysamples];
		
		// The search region is the target window grown by searchRadius on every side, 140 by 140
		// here.
		Rectangle searchSpace = new Rectangle(0, 0, windowSize + 2*searchRadius, windowSize + 2*searchRadius);
		Rectangle targetWindow = new Rectangle(0, 0, windowSize, windowSize);
		Point shift = new Point();

		try {
			// Writes one tab-separated line per window: the sample centre, the matched centre and
			// the score. If the file cannot be opened, the sampling loop is skipped and every
			// score stays zero.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("C:\\scores.txt")));
			System.err.println("xsamples=" + xsamples);
			System.err.println("ysamples=" + ysamples);
			
			for (int x = 0; x < xsamples; x++) {
				targetWindow.x = x*windowSize;
				searchSpace.x = targetWindow.x - searchRadius;

				for (int y = 0; y < ysamples; y++) {
					targetWindow.y = y*windowSize;
					searchSpace.y = targetWindow.y - searchRadius;

					sampleX[x][y] = targetWindow.x+windowSize/2;
					sampleY[x][y] = targetWindow.y+windowSize/2;

					WritableRaster targetRaster = query.getRegion(targetWindow);
					WritableRaster searchRaster = template.getRegion(searchSpace);

					scores[x][y] = hillClimbCorrelation(targetRaster, searchRaster, shift, searchRadius);
					
					// shift is filled in by hillClimbCorrelation and moves the window centre to
					// its best match.
					matchX[x][y] = sampleX[x][y] + shift.x; 
					matchY[x][y] = sampleY[x][y] + shift.y;
					
					out.println(sampleX[x][y] + "\t" + sampleY[x][y] + "\t" + matchX[x][y] + "\t" + matchY[x][y] + "\t" + scores[x][y]);
				}
			}

			out.flush();
			out.close();
		} catch(IOException e) {
			System.err.println("whoops");
		}
		
		// These are score-weighted sums for the model x' = a*x + b*y + tx, y' = -b*x + a*y + ty.
		// The four rows of the system below are its normal equations for a, b, tx and ty.
		double x2y2 = 0;
		double x = 0;
		double y = 0;
		double xp = 0;
		double yp = 0;
		double xpxypy = 0;
		double ypxmxpy = 0;
		double count = 0;

		for (int rx = 0; rx < xsamples; rx++) {
			for (int ry = 0; ry < ysamples; ry++) {
				x += scores[rx][ry] * sampleX[rx][ry];
				y += scores[rx][ry] * sampleY[rx][ry];
				x2y2 += scores[rx][ry] * (sampleX[rx][ry] * sampleX[rx][ry] + sampleY[rx][ry] * sampleY[rx][ry]);
				xp += scores[rx][ry] * matchX[rx][ry];
				yp += scores[rx][ry] * matchY[rx][ry];
				count += scores[rx][ry];
				
				xpxypy += scores[rx][ry] * (matchX[rx][ry] * sampleX[rx][ry] + matchY[rx][ry] * sampleY[rx][ry]);
				ypxmxpy += scores[rx][ry] * (sampleY[rx][ry] * matchX[rx][ry] - sampleX[rx][ry] * matchY[rx][ry]);
			}
		}
		
		System.err.println("x2y2=" + x2y2);
		System.err.println("x=" + x);
		System.err.println("y=" + y);
		System.err.println("xp=" + xp);
		System.err.println("yp=" + yp);
		System.err.println("xpxypy=" + xpxypy);
		System.err.println("ypxmxpy=" + ypxmxpy);
		System.err.println("count=" + count);
		
		// weighted least-squares system for a similarity transform
		double[][] system = {
			{ x2y2, 0, x, y },
			{ 0, x2y2, y, -x }, 
			{ x, y, count, 0 },
			{ y, -x, 0, count },
		};
		
		// The right-hand sides are the weighted sums of x'x + y'y, y*x' - x*y', x' and y'.
		double[] soln = { xpxypy, ypxmxpy, xp, yp };
		
		AffineTransform result = new AffineTransform(query.getTransform());
		
		try {
			// On success x4 holds a, b, tx and ty. If the solver throws, the returned transform is
			// the unchanged copy of the query's transform.
			double[] x4 = DoubleMatrix.solve(system, soln);
			System.err.println("" + x4[0] + "\t" + x4[1] + "\t" + x4[2] + "\t" + x4[3]); 

			// divide out the scale so only rotation and translation remain
			double scale = Math.sqrt(x4[0] * x4[0] + x4[1] * x4[1]);
			double cos = x4[0] / scale;
			double sin = x4[1] / scale;
			double tx = x4[2] / scale;
			double ty = x4[3] / scale;

			// The argument order is m00, m10, m01, m11, m02, m12, which gives x' = cos*x + sin*y +
			// tx and y' = -sin*x + cos*y + ty. The result is applied after the query's own
			// transform.
			result.preConcatenate(new AffineTransform(cos, -sin, sin, cos, tx, ty));
		} catch (MathException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Runs a greedy ascent over integer shifts in [-searchRadius, searchRadius], starting at (0,
	 * 0). It writes the final shift into shift and returns the correlation there.
	 */
	private static double hillClimbCorrelation(WritableRaster targetRaster, WritableRaster searchRaster, Point shift, int searchRadius) {
		ImageGrid target = new ImageGrid(((DataBufferDouble)targetRaster.getDataBuffer()).getData(), targetRaster.getWidth(), targetRaster.getHeight());
		ImageGrid search = new ImageGrid(((DataBufferDouble)searchRaster.getDataBuffer()).getData(), searchRaster.getWidth(), searchRaster.getHeight());
		
		// This is the position of the target inside the search raster. When the search region
		// starts searchRadius before the target, it equals searchRadius.
		int xOfs = targetRaster.getMinX() - searchRaster.getMinX();
		int yOfs = targetRaster.getMinY() - searchRaster.getMinY();
		
		// A cache indexed by shift plus searchRadius, in which 0 means not yet computed. A
		// correlation that is exactly zero is therefore recomputed whenever it is visited again.
		double[][] corrs = new double[2*searchRadius+1][2*searchRadius+1];
		int x = 0, y = 0;
		
		corrs[x+searchRadius][y+searchRadius] = crossCorrelation(target, search, xOfs+x, yOfs+y);
		
		boolean localMaximum;
		int newX, newY;
		double max;
		do {
			// neighbours are compared with the current position's value; a zero entry has not been computed yet
			max = corrs[x + searchRadius][y + searchRadius];
			newX = x;
			newY = y;

			if (x < searchRadius) { 
				if (corrs[x + 1 + searchRadius][y + searchRadius] == 0) {
					corrs[x + 1 + searchRadius][y + searchRadius] = crossCorrelation(target, search, xOfs + x + 1, yOfs + y);
				}

				if (corrs[x + 1 + searchRadius][y + searchRadius] > max) {
					newX = x + 1;
					newY = y;
				}
			}

			if (x > -searchRadius) { 
				if (corrs[x - 1 + searchRadius][y + searchRadius] == 0) {
					corrs[x - 1 + searchRadius][y + searchRadius] = crossCorrelation(target, search, xOfs + x - 1, yOfs + y);
				}

				if (corrs[x - 1 + searchRadius][y + searchRadius] > max) {
					newX = x - 1;
					newY = y;
				}
			}

			if (y < searchRadius) { 
				if (corrs[x + searchRadius][y + 1 + searchRadius] == 0) {
					corrs[x + searchRadius][y + 1 + searchRadius] = crossCorrelation(target, search, xOfs + x, yOfs + y + 1);
				}
				
				if (corrs[x + searchRadius][y + 1 + searchRadius] > max) {
					newX = x;
					newY = y + 1;
				}
			}

			if (y > -searchRadius) { 
				if (corrs[x + searchRadius][y - 1 + searchRadius] == 0) {
					{
						corrs[x + searchRadius][y - 1 + searchRadius] = crossCorrelation(target, search, xOfs + x, yOfs + y - 1);
					}
				}

				if (corrs[x + searchRadius][y - 1 + searchRadius] > max) {
					newX = x;
					newY = y - 1;
				}
			}

			// The climb stops when no in-range neighbour beats the current position.
			localMaximum = x == newX && y == newY;
			
			x = newX;
			y = newY;
		}
		while (!localMaximum);

		shift.x = x;
		shift.y = y;

		return corrs[x + searchRadius][y + searchRadius]; 
	}

	/**
	 * Returns the unnormalised sum of products of the target with the search grid, with the search
	 * grid read at the given offset.
	 */
	private static double crossCorrelation(ImageGrid target, ImageGrid search, int xOfs, int yOfs) {
		double sum = 0;
		
		for (int y = 0; y < target.height; y++)
			for (int x = 0; x < target.width; x++) {
				sum += target.get(x, y) * search.get(xOfs + x, yOfs + y);
			}
		
		return sum;
	}
}
