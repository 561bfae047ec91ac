/*
 * Rectangular area read through its left and bottom edges, width and height.
 */
package com.ixbenia.void_.histogram;

public interface Extent {
    public abstract double getLeft();

    public abstract double getBottom();

    public abstract double getWidth();

    public abstract double getHeight();
}
