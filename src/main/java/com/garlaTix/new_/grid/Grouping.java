package com.garlaTix.new_.grid;

import java.util.Collection;

/**
 *	Returns the collection of entries selected for a field and record.
 */
public interface Grouping {

    /**
     * Returns a raw Collection, so callers cast its elements themselves.
     */
    Collection getNeighbors(int field, int recordNumber);
}
