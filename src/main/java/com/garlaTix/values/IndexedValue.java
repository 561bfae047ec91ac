package com.garlaTix.values;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The <code>IndexedValue</code> class provides an interface for sorting
    an array of <code>Comparable</code>s and later finding the value in
    the original array in <i>O(log n)</i> time.

    <p> The algorithm requires <i>O(n)</i> space.</p>
 */

public class IndexedValue implements Comparable  {
    /** The value of this IndexedValue */
    public Comparable value;
    /**
       The original index into the array of sorted values.
    */
    public int index;

    /** We may save a user-defined Comparator to use in comparisons. */
    Comparator comparator = null;


    /** Prints a message to standard output. */
    void verbose(String log_msg_string) {
        System.out.println(log_msg_string);
    }


    /** Constructor method; warns when the value is null. */
    public IndexedValue(Comparable v, int i) {
        // Only this constructor warns; sortValues uses the three-argument one, so null values go
        // in silently.
        if (v == null) {
            verbose("SortableValueIndex <init>:  Warning v==null (i="+i+")");
        }
        value = v;
        index = i;
    }

    /** Constructor method with Comparator arg, called by sortValues. */
    public IndexedValue(Comparable v, int i, Comparator comparator_arg) {
        value = v;
        index = i;
        comparator = comparator_arg;
    }


    /** Converts an array to an IndexedValue[] and sorts it. */
    public static IndexedValue[] sortValues(Comparable[] _object_collection) {
        return sortValues(_object_collection, null);
    }


    /** Converts a <code>List</code> to an IndexedValue[] and sorts it. */
    public static IndexedValue[] sortValues(List _object_collection) {
        return IndexedValue.sortValues(_object_collection, null);
    }

    /** Transforms an object array to an array of indexed values and
        sorts the input with the user-provided comparator.

        Code that uses this API may later search into the objects
        through calls to indexOf.

        @return null if the input is null or empty.
    */
    public static IndexedValue[] sortValues(Comparable[] _object_collection, Comparator comparator_arg) {

        IndexedValue[] sorted_values = null;

        // Null or empty input yields null, which indexOf cannot accept.
        if ((_object_collection == null) || (_object_collection.length == 0)) {
            ;
        } else {
            int data_length = _object_collection.length;
            sorted_values = new IndexedValue[data_length];

            for (int i=0; i<data_length; i++) {
                sorted_values[i] = new IndexedValue(_object_collection[i], i, comparator_arg);
            }

            // Ties on value are broken by original index, so the order is fixed: {3,1,3} sorts to
            // (1,#1),(3,#0),(3,#2).
            java.util.Arrays.sort(sorted_values);
        }

        return sorted_values;
    }


    /** Converts a <code>List</code> to an IndexedValue[] and sorts it.
        The elements must be <code>Comparable</code>s.

        NULL Comparables are tolerated.

        @return null if the input is null or empty.
     */
    public static IndexedValue[] sortValues(List an_object_collection, Comparator comparator_arg) {
        IndexedValue[] sorted_values = null;
        if ((an_object_collection == null) || (an_object_collection.size() == 0)) {
            ;
        } else {
            int data_length = an_object_collection.size();
            sorted_values = new IndexedValue[data_length];

            Iterator an_object_iter = an_object_collection.iterator();
            Object an_object;
            int i=0;
            // Stops at the first of size() elements or the iterator's end.
            while ((i < data_length) && (an_object_iter.hasNext())) {
                an_object = an_object_iter.next();
                // A null element passes the cast; a non-Comparable element throws
                // ClassCastException.
                sorted_values[i] = new IndexedValue((Comparable)an_object, i, comparator_arg);
                i++;
            }

            java.util.Arrays.sort(sorted_values);
        }
        return sorted_values;
    }


    /** Searches an input object in the sorted array and
        returns its position in the sorted array.

        The search object is permitted to be null.

        @return <code>-1</code> if not found, else <i>>=0</i>
    */
    public static int indexOf(IndexedValue[] sorted_array, Comparable v) {
        // The array must be non-empty, because its first element supplies the comparator. The
        // key's index -1 is below every real index, so the key never compares equal to an element.
        IndexedValue sv_key = new IndexedValue(v, -1, sorted_array[0].comparator);
        // The result is a position in the sorted array; the original position is
        // sorted_array[result].index.
        int the_index = Arrays.binarySearch(sorted_array,
                                            sv_key);
        if (the_index < 0) {
            // The key's index -1 places it before equal values; check the insertion point.
            the_index = -the_index - 1;
            if ((the_index >= sorted_array.length) ||
                (sorted_array[the_index].compareValue(v) != 0)) {
                the_index = -1;
            }
        }
        return the_index;
    }

    /** Compares the value; without a comparator, null sorts before non-null values. */
    public int compareValue(Comparable other) {
        // Each element uses its own stored comparator, so all elements should share one.
        if (comparator == null) {
            if (value == null) {
                if (other == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (other == null) {
                    return 1;
                } else {
                    return value.compareTo(other);
                }
            }
        } else {
            // With a comparator, nulls are passed to it unchanged.
            return comparator.compare(value, other);
        }
    }


    /** Compare method for sorting and searching. Compares the values first,
        then the original indices. Objects that are not IndexedValues compare as equal.
     */
    public int compareTo(Object other_object) {
        if (other_object instanceof IndexedValue) {
            Comparable other = ((IndexedValue)other_object).value;
            int other_index = ((IndexedValue)other_object).index;

            int the_value_comparison  = compareValue(other);
            if (the_value_comparison != 0) {
                return the_value_comparison;
            } else {
                // Equal values are ordered by their original index.
                if (index < other_index) {
                    return -1;
                } else if (index > other_index) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

}
