package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.swing.ControlType;

import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

/** Job 2: quality and control flags computed by the quantification run. */
class QualityFlagsTest {

	@Test
	void saturatedSpotIsFlaggedAndTheControlCvTestFails() throws Exception {
		int[] s = DrawnSlide.signals(1000, 100);
		s[3] = 65535;
		DataSession session = DrawnSlide.session(s, DrawnSlide.signals(1000, 100));
		Grid grid = session.getGrid();
		String[] ids = { "ctl1", "g2", "g3", "g4", "ctl2", "g6", "g7", "g8", "ctl3", "g10", "g11", "g12" };
		grid.setInfo(GridDataSet.load(new Grid.SpotIndex(grid), ids, new ResourceRef("ids")));
		session.getSource().setFlagL(true);
		session.getSource().setFlagS(true);
		ControlType control = new ControlType();
		control.setName("Controls");
		DefaultListModel patterns = new DefaultListModel();
		patterns.addElement("ctl*");
		control.setPatterns(patterns);
		control.setIfCvAlert(true);
		control.setVarThresh(0.05);
		session.getSource().insertSpotCategory(0, control);

		Snapshot out = SampleRun.quantify(session);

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
		// backgrounds differ a little from spot to spot, and a bright stripe runs down spot 6's
		WritableRaster r = (WritableRaster) session.getImageData().getImage(0).getRaster();
		int[] level = { 0, 6, -4, 3, -6, 2, 5, -3, -2, 4, -5, 1 };
		int half = DrawnSlide.PITCH / 2;
		for (int y = 0; y < DrawnSlide.H; y++)
			for (int x = 0; x < DrawnSlide.W; x++) {
				int k = Math.min((x + half - DrawnSlide.FIRST) / DrawnSlide.PITCH, DrawnSlide.COLS - 1)
						+ DrawnSlide.COLS * Math.min((y + half - DrawnSlide.FIRST) / DrawnSlide.PITCH, DrawnSlide.ROWS - 1);
				r.setSample(x, y, 0, r.getSample(x, y, 0) + level[k] + (k == 6 && x < 86 ? 80 : 0));
			}
		session.getSource().setFlagValue(0.99);

		Snapshot out = SampleRun.quantify(session);

		int contaminated = Arrays.asList(SpotQualityFlags.getDefaultLabels()).indexOf("Background contamination present");
		for (int k = 0; k < 12; k++)
			assertEquals(k == 6 ? 1 : 0, out.measures[0].flags[contaminated][k], "contaminated " + k);
	}
}
