package com.ixbenia.image.event;

import java.util.EventListener;

/**
 * Listener that receives FlagEvents.
 */
public interface StateListener extends EventListener
{
	/**
	 * Read the event's mask through its isFlag methods.
	 */
	void onStateChange(FlagEvent event);
}
