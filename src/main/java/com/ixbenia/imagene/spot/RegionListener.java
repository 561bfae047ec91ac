package com.ixbenia.imagene.spot;

import java.util.EventListener;

/**
* Listener notified of region changes.
*/
public interface RegionListener extends EventListener {
   /**
    * Called with the SpotEvent describing the change.
    */
   void regionChanged(SpotEvent e);
}
