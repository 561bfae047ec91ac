/*
 * Event object for grid-level events; it carries only its source.
 */
package com.ixbenia.grid.events;

import java.util.EventObject;

public class GridEvent extends EventObject {

	public GridEvent(Object source) {
		super(source);
	}
}
