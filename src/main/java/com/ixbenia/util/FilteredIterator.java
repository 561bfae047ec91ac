/*
 * Wraps a source iterator with a one-element lookahead. The constructor and each next() call run
 * advance, which reads the source until an element passes the filter. So the source is read one
 * match ahead of the caller, and the filter first runs during construction.
 */
package com.ixbenia.util;

import com.ixbenia.util.ArrayOps.ObjectPredicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of another iterator that pass a predicate.
 */
public class FilteredIterator implements Iterator {

    private final Iterator source;
    private final ObjectPredicate filter;
    private Object next;
    private boolean hasNext;

    public FilteredIterator(Iterator source, ObjectPredicate filter) {
        this.source = source;
        this.filter = filter;
        advance();
    }

    private void advance() {
        hasNext = false;
        while (source.hasNext()) {
            Object candidate = source.next();
            if (filter.test(candidate)) {
                next = candidate;
                hasNext = true;
                return;
            }
        }
        // Clearing next drops the reference to the last element once the source is used up.
        next = null;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public Object next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        // The result is kept before advance overwrites next.
        Object result = next;
        advance();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
