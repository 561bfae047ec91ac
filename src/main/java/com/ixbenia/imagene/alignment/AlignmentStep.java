package com.ixbenia.imagene.alignment;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.image.ImageSet;

/**
 * A strategy for grid alignment. Implementations compute a score
 * matrix for an individual grid against a set of images and score
 * individual grids.
 */
public abstract class AlignmentStep {
	/**
	 * Score matrix of one grid against the images; may throw AlignmentException or GridException.
	 */
	public abstract double[][] computeScores(Grid individualGrid, ImageSet images) throws AlignmentException, GridException;
	
	public abstract int scoreGrid(Grid individualGrid);
	
	/**
	 * Tells whether the step is ready; reset returns it to its starting state.
	 */
	protected abstract boolean isReady();
	
	protected abstract void reset();
}
