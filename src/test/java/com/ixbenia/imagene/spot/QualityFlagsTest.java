/*
 * Quantifies drawn slides through SampleSlide and checks the per-spot quality flags the run
 * produces. The cases are a saturated spot, a contaminated background, and a clean slide on
 * default settings that raises no failure flag. SpotQualityFlags.computeControlFlags is also
 * checked, both on a run's output with a control type matched by id pattern and directly on
 * hand-built flag and mean arrays. levelBackgrounds shifts each spot's local background by a few
 * levels before quantifying.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.swing.ControlType;
import com.ixbenia.swing.ObservableListModel;

import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

/** Job 2: quality and control flags computed by the quantification run. */
class QualityFlagsTest {

	@Test
	void saturatedSpotIsFlaggedAndTheControlCvTestFails() throws Exception {
		int[] s = DrawnSlide.signals(1000, 100);
		// 65535 is the top of the 16-bit range, and DrawnSlide adds no noise there, so spot 3
		// stays at full scale.
		s[3] = 65535;
		DataSession session = DrawnSlide.session(s, DrawnSlide.signals(1000, 100));
		Grid grid = session.getGrid();
		// Spots 0, 4 and 8 get ids that match the ctl* pattern below, so the control type covers
		// three spots.
		String[] ids = { "ctl1", "g2", "g3", "g4", "ctl2", "g6", "g7", "g8", "ctl3", "g10", "g11", "g12" };
		grid.setInfo(GridDataSet.load(new Grid.SpotIndex(grid), ids, new ResourceRef("ids")));
		session.getSource().setPoorFlagEnabled(true);
		session.getSource().setSaturationFlag(true);
		ControlType control = new ControlType();
		control.setName("Controls");
		DefaultListModel patterns = new DefaultListModel();
		patterns.addElement("ctl*");
		control.setPatterns(patterns);
		control.setIfCvAlert(true);
		control.setVarThresh(0.05);
		// Inserted at index 0, so its results come back as tests[0].
		session.getSource().insertSpotCategory(0, control);

		Snapshot out = SampleSlide.quantify(session);

		String[] labels = SpotQualityFlags.getDefaultLabels();
		int[][] flags = out.measures[0].flags;
		int saturated = Arrays.asList(labels).indexOf("Saturated spot");
		for (int k = 0; k < 12; k++)
			assertEquals(k == 3 ? 1 : 0, flags[saturated][k], "saturated " + k);
		assertEquals(3, grid.getSpotIndexes()[3] % 10);
		// spots in the control type carry its number in the control row
		assertEquals(1, flags[Arrays.asList(labels).indexOf("Control")][8]);

		boolean[][] tests = SpotQualityFlags.computeControlFlags(out.measures[0].flagNames, flags,
				out.measures[0].names, out.measures[0].values, session.getSource().getControlSpots());
		assertArrayEquals(new boolean[] { false, false, true }, tests[0]);
	}

	@Test
	void spotWithAContaminatedBackgroundIsFlagged() throws Exception {
		int[] s = DrawnSlide.signals(1000, 100);
		DataSession session = DrawnSlide.session(s, s);
		// spot 6's background has a bright stripe down its left side
		levelBackgrounds(session, 0, 80);
		session.getSource().setBackgroundThreshold(0.99);

		Snapshot out = SampleSlide.quantify(session);

		int contaminated = Arrays.asList(SpotQualityFlags.getDefaultLabels()).indexOf("Background contamination present");
		for (int k = 0; k < 12; k++)
			assertEquals(k == 6 ? 1 : 0, out.measures[0].flags[contaminated][k], "contaminated " + k);
	}

	@Test
	void cleanSlideWithDefaultSettingsGetsNoFailureFlags() throws Exception {
		DataSession session = DrawnSlide.session(DrawnSlide.signals(1000, 100), DrawnSlide.signals(500, 50));
		// Levelling both channels without a stripe keeps the backgrounds varied but adds no
		// contamination.
		levelBackgrounds(session, 0, 0);
		levelBackgrounds(session, 1, 0);

		Snapshot out = SampleSlide.quantify(session);

		String[] labels = SpotQualityFlags.getDefaultLabels();
		for (int ch = 0; ch < 2; ch++)
			for (int f = 0; f < labels.length; f++)
				if (f > 0 && !labels[f].equals(SpotQualityFlags.SELECTED_SPOT_LABEL))
					assertEquals(0, Arrays.stream(out.measures[ch].flags[f]).sum(), labels[f] + " on channel " + ch);
		// The grid's spot indexes must also sum to zero after the run.
		assertEquals(0, Arrays.stream(session.getGrid().getSpotIndexes()).sum());
	}

	@Test
	void controlTypeFailsWhenMoreThanItsAllowedPercentageIsBelowTheMinimum() {
		ControlType positive = new ControlType();
		positive.setMinExpression(500);
		positive.setMinValueEnabled(true);
		positive.setMinValue(30);
		ObservableListModel types = new ObservableListModel();
		types.addElement(positive);
		String[] labels = SpotQualityFlags.getDefaultLabels();
		int[][] flags = new int[labels.length][];
		// Row 0 marks which spots belong to the type: the first four do, and the fifth does not.
		flags[0] = new int[] { 1, 1, 1, 1, 0 };
		// Against the 500 minimum, 900, 800 and 700 pass, 100 falls below, and 50 lies outside the
		// type.
		float[][] means = { { 900, 800, 700, 100, 50 } };
		String[] names = { "Signal Mean" };
		// one of the type's four spots below its minimum is 25 %, within the 30 % allowed
		assertFalse(SpotQualityFlags.computeControlFlags(labels, flags, names, means, types)[0][0]);
		means[0][2] = 300;
		// With 300, two of the four spots are below 500, which is 50 % and over the 30 % allowed.
		assertTrue(SpotQualityFlags.computeControlFlags(labels, flags, names, means, types)[0][0]);
	}

	/**
	 * Moves each spot's background a few levels, as real backgrounds differ from spot to spot, and
	 * adds a stripe of the given height down the left side of spot 6's.
	 */
	private static void levelBackgrounds(DataSession session, int channel, int stripe) {
		// Writes straight into the raster the channel's image returns.
		WritableRaster r = (WritableRaster) session.getImageData().getImage(channel).getRaster();
		int[] level = { 0, 6, -4, 3, -6, 2, 5, -3, -2, 4, -5, 1 };
		int half = DrawnSlide.PITCH / 2;
		for (int y = 0; y < DrawnSlide.H; y++)
			for (int x = 0; x < DrawnSlide.W; x++) {
				// Each pixel goes to the nearest spot cell by (x + 18 - FIRST) / PITCH, clamped to
				// the last column and row; x = 60 gives 53 / 36 = 1, column 1.
				int k = Math.min((x + half - DrawnSlide.FIRST) / DrawnSlide.PITCH, DrawnSlide.COLS - 1)
						+ DrawnSlide.COLS * Math.min((y + half - DrawnSlide.FIRST) / DrawnSlide.PITCH, DrawnSlide.ROWS - 1);
				// Spot 6 is in column 2 and row 1, so its cell spans x = 79..114, and x < 88 is
				// its left side.
				r.setSample(x, y, 0, r.getSample(x, y, 0) + level[k] + (k == 6 && x < 88 ? stripe : 0));
			}
	}
}
