/*
 * Declares operations for resetting, releasing and querying the state of implementing objects.
 */
package com.ixbenia.util;

public interface Resettable {

    public void reset();

    public boolean isReady();

    public int getCount();

    public void release();

    public String getLabel();

    public int getIndex();


}
