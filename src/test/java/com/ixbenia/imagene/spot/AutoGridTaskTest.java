/*
 * Moves a grid that sits on the drawn spots by a 2 degree rotation about (80, 60) followed by a
 * (4, 3) shift. It then runs AutoGridTask on the test thread and checks that no failure is
 * recorded and that every spot comes back within 1.5 pixels of its drawn centre.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.DataSession;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/** Job 5: a grid placed off by a few pixels and a small rotation is fitted onto the drawn spots. */
class AutoGridTaskTest {

	@Test
	void gridIsFittedOntoTheSpots() throws Exception {
		DataSession session = DrawnSlide.session(DrawnSlide.signals(1000, 100), DrawnSlide.signals(800, 50));
		Grid grid = session.getGrid();
		double[] xs = grid.getXs(), ys = grid.getYs();
		AffineTransform off = AffineTransform.getRotateInstance(Math.toRadians(2), 80, 60);
		// preConcatenate makes the shift apply after the rotation, so each point is rotated first
		// and then moved by (4, 3).
		off.preConcatenate(AffineTransform.getTranslateInstance(4, 3));
		// Each position is transformed in place through a two-element array, and all are written
		// back together with setPositionsAll.
		for (int i = 0; i < xs.length; i++) {
			double[] p = { xs[i], ys[i] };
			off.transform(p, 0, p, 0, 1);
			xs[i] = p[0];
			ys[i] = p[1];
		}
		grid.setPositionsAll(xs, ys);

		// as AutoGridAlignAction's worker runs it
		AutoGridTask task = new AutoGridTask(grid, session.getImageData(), session.getSource()) {
			protected boolean isCanceled() {
				return false;
			}
		};
		task.run();
		assertNull(task.getFailure());
		for (int k = 0; k < grid.getSpotCount(); k++) {
			// Spot k is in column k % 4 and row k / 4; spot 5 is expected at (25 + 36, 25 + 36) =
			// (61, 61).
			assertEquals(DrawnSlide.FIRST + DrawnSlide.PITCH * (k % DrawnSlide.COLS), grid.getX(k), 1.5, "x " + k);
			assertEquals(DrawnSlide.FIRST + DrawnSlide.PITCH * (k / DrawnSlide.COLS), grid.getY(k), 1.5, "y " + k);
		}
	}
}
