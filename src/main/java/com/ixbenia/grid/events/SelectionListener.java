/*
 * Listener told of a Grid's selection change, with an isFieldChange flag.
 */
package com.ixbenia.grid.events;

import com.ixbenia.grid.Grid;

import java.util.EventListener;

public interface SelectionListener extends EventListener {

	public void onSelectionChanged(Grid grid, boolean isFieldChange);
	
}
