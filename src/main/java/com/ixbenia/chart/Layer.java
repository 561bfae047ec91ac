/*
 * Contract for a toggleable drawing layer that paints itself under a view transform, reports its
 * content bounds and keeps toggle listeners.
 */
package com.ixbenia.chart;

import com.ixbenia.mouse.ToggleSource;
import com.ixbenia.mouse.Object.ToggleListener;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

public interface Layer extends ToggleSource {

    /**
     * clipBounds and observer are handed to implementations; ShapeLayer ignores both.
     */
    public void draw(Graphics2D g, AffineTransform viewTransform, java.awt.Rectangle clipBounds, ImageObserver observer) throws NoninvertibleTransformException;
    public void addListener(ToggleListener listener);
    public void removeListener(ToggleListener listener);
    
    // returns the bounds of the layer's contents
    public Rectangle2D getBounds();
}
