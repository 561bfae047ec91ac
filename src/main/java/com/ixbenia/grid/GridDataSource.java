/*
 * Declares a source that supplies an array of indices together with the grid they belong to.
 */
package com.ixbenia.grid;

public interface GridDataSource {

	public int[] getIndices();
	public Grid getGrid();

}
