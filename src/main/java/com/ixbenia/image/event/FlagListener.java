package com.ixbenia.image.event;

import java.util.EventListener;

/**
 * Listener that is told about a changed boolean value.
 */
public interface FlagListener extends EventListener
{
	/**
	 * Called with the new value. No source object is passed.
	 */
	void onToggle(boolean value);
}
