/*
 * Runs QuantificationTask directly on DrawnSlide sessions and checks its Snapshot: per-channel
 * Signal and Background columns, the Empty spot flag, donut measures for ring-shaped spots, and
 * cancellation. Each test sets source options, calls run() on the test thread, then reads failure
 * and output.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.imagene.DataSession;

import java.awt.image.WritableRaster;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 1: quantification of a drawn two-channel slide, as MeasureAction's worker runs it. */
class QuantificationTaskTest {

	/**
	 * Finds a column by name in channel 0's names, or -1 if absent; the tests reuse that index for
	 * both channels, so they rely on each channel listing its columns in the same order.
	 */
	static int column(Snapshot s, String name) {
		return Arrays.asList(s.measures[0].names).indexOf(name);
	}

	@Test
	void measuresSignalAndBackgroundPerSpotAndFlagsTheEmptySpot() throws Exception {
		int[] s0 = DrawnSlide.signals(1000, 100), s1 = DrawnSlide.signals(500, 50);
		// Spot 5 gets no signal in either channel, so its signal columns should drop to the
		// background level and it should be the only spot flagged empty.
		s0[5] = 0;
		s1[5] = 0;
		DataSession session = DrawnSlide.session(s0, s1);
		session.getSource().setEmptyThreshold(0.5);
		// The empty anonymous subclass keeps the task's own hooks, and run() does the whole
		// quantification synchronously here.
		QuantificationTask task = new QuantificationTask(session) { };
		task.run();
		assertNull(task.failure);
		Snapshot out = task.output;
		int mean = column(out, "Signal Mean"), median = column(out, "Signal Median");
		int bgMean = column(out, "Background Mean"), bgMedian = column(out, "Background Median");
		int[][] drawn = { s0, s1 };
		// Expected background per channel, checked within 2 at every spot; signal columns are
		// checked within 5.
		int[] background = { 100, 200 };
		for (int ch = 0; ch < 2; ch++)
			for (int k = 0; k < 12; k++) {
				float[][] v = out.measures[ch].values;
				assertEquals(k == 5 ? background[ch] : drawn[ch][k], v[mean][k], 5, "mean " + ch + "/" + k);
				assertEquals(k == 5 ? background[ch] : drawn[ch][k], v[median][k], 5, "median " + ch + "/" + k);
				assertEquals(background[ch], v[bgMean][k], 2);
				assertEquals(background[ch], v[bgMedian][k], 2);
			}
		int empty = Arrays.asList(SpotQualityFlags.getDefaultLabels()).indexOf("Empty spot");
		for (int k = 0; k < 12; k++)
			assertEquals(k == 5 ? 1 : 0, out.measures[0].flags[empty][k], "empty flag " + k);
		assertEquals(2, session.getGrid().getSpotIndexes()[5] % 10);
	}

	@Test
	void ringShapedSpotsGetADonutRegularityBetweenZeroAndOne() throws Exception {
		// a dark hole of radius 5 in every drawn spot of radius 8 makes it a ring; fixed rings
		// with the dimmest half of the signal ignored, as the Segmentation panel sets them
		DataSession session = DrawnSlide.session(DrawnSlide.signals(1000, 0), DrawnSlide.signals(1000, 0));
		for (int ch = 0; ch < 2; ch++) {
			WritableRaster r = (WritableRaster) session.getImageData().getImage(ch).getRaster();
			// Each of the 12 spot centres sits at column k % COLS and row k / COLS on the PITCH
			// lattice starting at FIRST, and a disc of radius 5 around it is set to 100.
			for (int k = 0; k < 12; k++)
				for (int dy = -5; dy <= 5; dy++)
					for (int dx = -5; dx <= 5; dx++)
						if (dx * dx + dy * dy <= 25)
							r.setSample(DrawnSlide.FIRST + DrawnSlide.PITCH * (k % DrawnSlide.COLS) + dx,
									DrawnSlide.FIRST + DrawnSlide.PITCH * (k / DrawnSlide.COLS) + dy, 0, 100);
		}
		session.getSource().setEmptyThreshold(0.5);
		session.getSource().setAutoSegmentation(false);
		session.getSource().setSignalLow(0.5);
		Snapshot out = SampleSlide.quantify(session);
		int donut = column(out, "If Donut"), regularity = column(out, "Shape Regularity Donut");
		for (int k = 0; k < 12; k++) {
			assertEquals(1, out.measures[0].values[donut][k], "donut " + k);
			float v = out.measures[0].values[regularity][k];
			assertTrue(v >= 0 && v <= 1, "donut regularity " + k + " = " + v);
		}
	}

	@Test
	void cancellingStopsTheRun() throws Exception {
		final int[] steps = new int[1];
		final boolean[] finished = new boolean[1];
		QuantificationTask task = new QuantificationTask(DrawnSlide.session(DrawnSlide.signals(1000, 0), DrawnSlide.signals(1000, 0))) {
			// Cancellation is reported once three step units are counted; the asserts expect the
			// run to stop there, leave output null, record CancelledError and still call finish.
			protected boolean isCancelled() {
				return steps[0] >= 3;
			}

			protected void onStep(int n) {
				steps[0] += n;
			}

			protected void finish() {
				finished[0] = true;
			}
		};
		task.run();
		assertTrue(task.failure instanceof QuantificationTask.CancelledError);
		assertNull(task.output);
		assertEquals(3, steps[0]);
		assertTrue(finished[0]);
	}
}
