/*
 * Builds a session with two one-row fields of four spots and fills the mean, median and mode
 * signal rows of both channels from a fixed array, with channel 1 doubled. It runs Normalizer with
 * the chosen log, method and scope and compares the normalized signal means against values worked
 * out by hand. Background rows stay zero and background correction is set to None, so results
 * depend only on the signal values.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imaging.config.ImageConfig;

import org.junit.jupiter.api.Test;

/** Job 3: normalization of known spot values, as NormalizeAction runs it on the grid's measures. */
class NormalizerTest {

	/**
	 * Even indices are signal rows and odd ones background rows; the fill loop below writes only
	 * the even ones.
	 */
	static final String[] NAMES = { "Signal Mean", "Background Mean", "Signal Median", "Background Median",
			"Signal Mode", "Background Mode" };
	// two fields of four spots; channel 1 is channel 0 times two
	static final double[] SIGNAL = { 100, 200, 400, 800, 300, 600, 1200, 2400 };

	static float[][] normalize(boolean log, String method, String scope) {
		return normalize(SIGNAL, log, method, scope);
	}

	/**
	 * The same GridSettings object is renamed between the two calls, so field A is created before
	 * it becomes B; field B is placed lower, at offset 60.
	 */
	static float[][] normalize(double[] signal, boolean log, String method, String scope) {
		DataSession session = new DataSession();
		GridSettings p = new GridSettings();
		p.setRows(1);
		p.setCols(4);
		p.setName("A");
		session.getGrid().addGrid(new SubgridLayout(p).createPoints(20, 20, 20, 20));
		p.setName("B");
		session.getGrid().addGrid(new SubgridLayout(p).createPoints(20, 20, 20, 60));
		float[][][] data = new float[2][NAMES.length][signal.length];
		for (int ch = 0; ch < 2; ch++)
			for (int f = 0; f < NAMES.length; f += 2)
				for (int k = 0; k < signal.length; k++)
					data[ch][f][k] = (float) (signal[k] * (ch + 1));
		// Feature names are mapped to column indices before the flags object that reads them is
		// built.
		SpotFeatures.mapFeatureIndices(NAMES);
		// The id array has one null entry per spot.
		session.getGrid().setRenderer(new SpotQualityFlags(session, data, NAMES, new String[signal.length]));

		ImageConfig config = session.getSource();
		config.getTakeLogModel().setSelected(log);
		config.getLogBaseModel().setSelectedItem("Base 2");
		config.getPercentileModel().setSelectedItem("50 % (median)");
		config.getBackgroundScopeModel().setSelectedItem("None");
		config.getCorrectionModel().setSelectedItem(method);
		config.getScopeModel().setSelectedItem(scope);
		// lowess fits over all eight spots (the default fifth of them is too few for a fit)
		config.getSmoothingFractionModel().setValue(1.0);
		Normalizer normalizer = new Normalizer(session.getGrid().getRenderer(), config);
		try {
			normalizer.normalize();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Only each channel's normalized signal-mean row is returned.
		float[][] out = new float[2][];
		for (int ch = 0; ch < 2; ch++)
			out[ch] = normalizer.getSignalMeanRow2(ch);
		return out;
	}

	static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	@Test
	void logTransformMasksNonPositiveValues() {
		// With log base 2, 8 gives 3 and 1 gives 0, while 0 and -1 have no logarithm and come out
		// as NaN instead of failing.
		float[][] n = normalize(new double[] {8, 0, -1, 1, 300, 600, 1200, 2400}, true, "None", "Global");
		assertEquals(3, n[0][0], 1e-4);
		assertEquals(0, n[0][3], 1e-4);
		assertTrue(Float.isNaN(n[0][1]) && Float.isNaN(n[0][2]));
		for (int k = 4; k < SIGNAL.length; k++)
			assertEquals(log2(SIGNAL[k]), n[0][k], 1e-4);
	}

	@Test
	void subtractMedianGloballyAndPerField() {
		float[][] global = normalize(true, "Subtract percentile", "Global");
		float[][] field = normalize(true, "Subtract percentile", "SubGrid");
		// median of the log values: between 400 and 600 overall, 250 and 1000.5 per field
		double all = (log2(400) + log2(600)) / 2, a = (log2(200) + log2(400)) / 2, b = (log2(600) + log2(1200)) / 2;
		for (int k = 0; k < SIGNAL.length; k++) {
			// Per field, spot 0 gives log2(100) minus the mean of log2(200) and log2(400), which
			// is log2(100) + 1.5, so the result is -1.5.
			assertEquals(log2(SIGNAL[k]) - all, global[0][k], 1e-4);
			assertEquals(log2(SIGNAL[k]) - (k < 4 ? a : b), field[0][k], 1e-4);
		}
	}

	@Test
	void divideByMedian() {
		// Without log, the global median of the eight values is (400 + 600) / 2 = 500, so spot 0
		// becomes 100 / 500 = 0.2.
		float[][] n = normalize(false, "Divide by percentile", "Global");
		for (int k = 0; k < SIGNAL.length; k++)
			assertEquals(SIGNAL[k] / 500, n[0][k], 1e-4);
	}

	@Test
	void lowessRemovesTheDyeBias() {
		float[][] n = normalize(true, "Lowess", "Global");
		// channel 1 is one log2 unit above channel 0: both meet half way
		for (int k = 0; k < SIGNAL.length; k++) {
			// Channel 1 is log2(2) = 1 higher everywhere, so removing the bias raises channel 0 by
			// 0.5 and lowers channel 1 by 0.5.
			assertEquals(log2(SIGNAL[k]) + 0.5, n[0][k], 1e-3, "spot " + k);
			assertEquals(n[0][k], n[1][k], 1e-3, "spot " + k);
		}
	}
}
