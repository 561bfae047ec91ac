package com.ixbenia.image.event;

import java.util.EventListener;

/**
 * Listener that receives ImageEvents.
 */
public interface ImageEventListener extends EventListener
{
	void eventOccurred(ImageEvent event);
}
