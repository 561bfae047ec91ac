/*
 * Event object for cell events; it carries only its source.
 */
package com.ixbenia.grid.events;

import java.util.EventObject;

public class CellEvent extends EventObject {

	public CellEvent(Object source) {
		super(source);
	}
}
