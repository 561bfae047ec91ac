/*
 * A contract for objects whose selection is a boolean flag array.
 */
package com.ixbenia.imagene.selection;

public interface SelectionState {

    public void setFlags(boolean[] flags);
    public boolean[] getFlags();

}
