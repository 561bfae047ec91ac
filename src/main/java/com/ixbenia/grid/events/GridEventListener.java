/*
 * Listener interface that receives GridEvent notifications through onGridEvent.
 */
package com.ixbenia.grid.events;

import java.util.EventListener;

public interface GridEventListener extends EventListener {

	public void onGridEvent(GridEvent e);
	
}
