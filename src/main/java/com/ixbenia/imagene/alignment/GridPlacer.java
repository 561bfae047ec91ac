package com.ixbenia.imagene.alignment;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.image.ImageSet;

/**
 * Places a grid on images; subclasses estimate the spot positions, the caller decides
 * cancellation and is told before each placement step.
 */
public abstract class GridPlacer {

	/**
	 * Returns the spot positions: row 0 the x, row 1 the y coordinates.
	 */
	public abstract double[][] estimate(Grid grid, ImageSet images) throws AbortException, GridException;

	/**
	 * The number of progress steps estimate takes for the grid.
	 */
	public abstract int countCells(Grid grid);

	protected boolean isCanceled() {
		return false;
	}

	protected void onBeforePlace() {
	}

	/**
	 * Only forwards to isCanceled, so either spelling gives the same answer.
	 */
	protected boolean isCancelled() {
		return isCanceled();
	}

	/**
	 * Each progress step runs onBeforePlace, which does nothing unless a subclass overrides it.
	 */
	protected void updateProgress() {
		onBeforePlace();
	}
}
