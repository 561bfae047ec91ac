/*
 * Runs ParallelFeatureTask on the test thread over every spot of a drawn slide, in two tests. One
 * moves the spot positions a few pixels first and checks they return to the drawn centres within
 * 1.5 pixels. The other sets a diameter range and checks the found diameters match the drawn ones
 * within one pixel.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.DataSession;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 6: spots displaced inside their cells move back onto the drawn spots. */
class ParallelFeatureTaskTest {

	@Test
	void displacedSpotsMoveBackOntoTheDrawnSpots() throws Exception {
		DataSession session = DrawnSlide.session(DrawnSlide.signals(1000, 100), DrawnSlide.signals(800, 50));
		Grid grid = session.getGrid();
		double[] xs = grid.getXs(), ys = grid.getYs();
		// up to four pixels off
		for (int i = 0; i < xs.length; i++) {
			// x moves by (i % 3) - 1, plus 3 on even spots or -3 on odd ones, and y by (i % 4) -
			// 2; spot 1 moves by (-3, -1) and spot 2 by (4, 0).
			xs[i] += (i % 3) - 1 + (i % 2 == 0 ? 3 : -3);
			ys[i] += (i % 4) - 2;
		}
		grid.setPositionsAll(xs, ys);
		// A true entry for every spot selects all of them for adjustment.
		boolean[] all = new boolean[grid.getSpotCount()];
		Arrays.fill(all, true);

		// as AutoAdjustSpotsAction's worker runs it
		new ParallelFeatureTask(session, all).run();

		for (int k = 0; k < grid.getSpotCount(); k++) {
			assertEquals(DrawnSlide.FIRST + DrawnSlide.PITCH * (k % DrawnSlide.COLS), grid.getX(k), 1.5, "x " + k);
			assertEquals(DrawnSlide.FIRST + DrawnSlide.PITCH * (k / DrawnSlide.COLS), grid.getY(k), 1.5, "y " + k);
		}
	}

	@Test
	void spotSizesAreFoundWithinTheDiameterRange() throws Exception {
		DataSession session = DrawnSlide.session(DrawnSlide.signals(1000, 100), DrawnSlide.signals(800, 50));
		Grid grid = session.getGrid();
		// The range 12 to 22 brackets the drawn diameter of 16 on both sides.
		grid.getMetaGrid(0).setMinDiam(12);
		grid.getMetaGrid(0).setMaxDiam(22);
		boolean[] all = new boolean[grid.getSpotCount()];
		Arrays.fill(all, true);

		new ParallelFeatureTask(session, all).run();

		// the grid keeps radii; the drawn spots are 2 * RADIUS across
		double[] radii = grid.getWidths();
		for (int k = 0; k < grid.getSpotCount(); k++)
			assertEquals(2 * DrawnSlide.RADIUS, 2 * radii[k], 1, "diameter " + k);
	}
}
