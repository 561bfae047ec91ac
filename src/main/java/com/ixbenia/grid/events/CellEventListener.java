/*
 * Callback interface that receives CellEvent notifications through onCellEvent.
 */
package com.ixbenia.grid.events;

public interface CellEventListener {

	public void onCellEvent(CellEvent e);
	
}
