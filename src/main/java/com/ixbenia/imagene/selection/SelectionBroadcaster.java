/*
 * Keeps an ordered list of SelectionState listeners and, on request, copies one listener's flags
 * to all the others so they share a single selection. The list is untyped, so each entry is cast
 * back to SelectionState when read.
 */
package com.ixbenia.imagene.selection;

import java.util.ArrayList;

public class SelectionBroadcaster {

    private ArrayList listeners = new ArrayList();

    public SelectionBroadcaster() {
    }

    public void addListener(SelectionState listener) {
        listeners.add(listener);
    }

    public void removeListener(SelectionState listener) {
        listeners.remove(listener);
    }

    public boolean hasListener(SelectionState listener) {
        if ( listeners.indexOf(listener) >= 0 ) {
            return true;
        }
        return false;
    }

    public void syncOthers(SelectionState source) {
        for( int i=0; i<listeners.size(); i++ ) {
            SelectionState other = (SelectionState)listeners.get(i);
            // Compared by reference, so only the source object itself is skipped; a listener added
            // twice gets the flags twice.
            if ( other != source ) {
                other.setFlags(source.getFlags());
            }
        }
    }
}
