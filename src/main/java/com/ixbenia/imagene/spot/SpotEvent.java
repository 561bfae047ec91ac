/*
 * An event whose source is the Snapshot it belongs to, also returned by getOwner.
 */
package com.ixbenia.imagene.spot;

import java.util.EventObject;

public class SpotEvent extends EventObject {

    Snapshot owner;

    public SpotEvent(Snapshot owner) {
        super(owner);
        this.owner = owner;
    }

    public Snapshot getOwner() {
        return this.owner;
    }

}
