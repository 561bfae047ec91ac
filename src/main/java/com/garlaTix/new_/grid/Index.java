package com.garlaTix.new_.grid;

import java.util.List;
import java.util.Set;

/**
 *	Represents an index which can be used to look up a set of entries.
 *
 * @see Metadata
 */
public interface Index {

    /**
     *
     * @param field
     * @return List of values
     */
    List indicesOf(FieldInfo field);

    /**
     *
     * @return a Set of keys contained within the index
     */
    Set groups();
}
