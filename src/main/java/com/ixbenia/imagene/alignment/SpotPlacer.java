package com.ixbenia.imagene.alignment;

import com.ixbenia.image.ImageSet;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public abstract class SpotPlacer {


	public interface SpotSampler {
		public void next(double[] score);

		public boolean hasNext();
	}

	public abstract void placeAt(ImageSet bestImage, double colOffset, double rowOffset);

	public abstract void placeInRegion(ImageSet bestImage, double colOrigin, double rowOrigin, Rectangle2D.Double region);

	public abstract void placeInRegionScored(ImageSet bestImage, double colOrigin,
			double rowOrigin, Rectangle2D.Double region, double[] scores);

	public abstract SpotSampler sampler(Shape usedShape);

	public abstract double[] getScores();

	/**
	 * Searches a square about 1e60 wide, which in effect puts no limit on the region.
	 */
	public double[][] findSpots(int nSpots) {
		return findBestSpots(new Rectangle2D.Double(-1e30, -1e30, 1e60, 1e60), nSpots);
	}

	/**
	 * Collects up to nSpots samples for the provided used shape. Returned as a 3 by nSpots matrix,
	 * trimmed when fewer samples are available.
	 */
	public double[][]  findBestSpots(Shape usedShape, int nSpots) {
		// Zero spots is treated as an error and reported as an all-blank region, never returned as
		// an empty matrix.
		if (nSpots == 0) {
			throw new RuntimeException("All spots in Region are labeled as blank.  Unable to place grid.");
		}
		System.err.println("looking for the best " + nSpots +"spots");
		double[] tmp = new double[3];
		// Row 0 holds the first sampler value, row 1 the second and row 2 the score.
		double[][] result = new double[3][nSpots];

		SpotSampler sampler = sampler(usedShape);
		int pos = 0;
		while ((pos < nSpots) && sampler.hasNext()) {
			sampler.next(tmp);
			result[0][pos] = tmp[0];
			result[1][pos] = tmp[1];
			result[2][pos] = tmp[2];
			pos++;
		}

		// When the sampler runs out early, each row is cut down to the number of samples actually
		// found.
		if (pos < nSpots) {
			System.err.println("only found " + pos);
			// trim array down to size, too small
			double[][] trimmed = result;
			result = new double[3][pos];
			for (int i = 0; i < 3; i++) {
				System.arraycopy(trimmed[i], 0, result[i], 0, pos);
			}
		}

		// debug output
		double[] scores = result[2];
		double pvs = scores.length > 0 ? scores[0] : 0;
		// Prints 100 evenly spaced scores; for example, with 250 scores step 40 reads index 100.
		// If nothing was found, scores is empty and nothing is printed.
		for (int i = 0; i < 100 && scores.length > 0; i++) {
			int index = i * scores.length / 100;
			double sd = scores[index];
			System.out.println("score at " + (i + 1) + "% :" + sd + " slope:" + (pvs - sd));
			pvs = sd;
		}
		return result;
	}


}
