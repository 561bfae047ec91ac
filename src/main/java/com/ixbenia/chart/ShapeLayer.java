/*
 * Holds one shape and outlines it in a single colour, either scaled with the view transform or
 * kept at pixel size at a translated offset. It also sends toggle events out to its listeners.
 */
package com.ixbenia.chart;

import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Drawing layer that holds a single shape and draws it in a given colour.
 */
public class ShapeLayer implements Layer {

    Shape shape;
    Color color = Color.orange;
    List listeners;
    /**
     * Used only when transformed is false: a point in data coordinates, mapped through the view
     * transform to place the unscaled shape.
     */
    java.awt.geom.Point2D offset = new java.awt.geom.Point2D.Double();
    boolean transformed = true;

    public ShapeLayer(Shape shape, Color color, boolean transformed) {
        this.shape = shape;
        this.color = color;
        this.transformed = transformed;
        listeners = new ArrayList();
    }

    public ShapeLayer(Shape shape, Color color) {
        this(shape, color, true);
    }

    /**
     * Leaves shape null, so draw paints nothing and getBounds returns null until setShape is
     * called.
     */
    public ShapeLayer() {
        listeners = new ArrayList();
    }

    public void setOffset (java.awt.geom.Point2D offset) {
        this.offset = offset;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    public void draw(Graphics2D g, AffineTransform viewTransform, java.awt.Rectangle clipBounds, ImageObserver arg0) throws NoninvertibleTransformException {
        if (shape != null) {

            Shape s;
            g.setColor(color);
            GeneralPath tmpCircle =  new GeneralPath(shape);

            if (transformed) {
                s = tmpCircle.createTransformedShape(viewTransform);
            } else {
                // Only the offset is mapped, so the shape keeps its pixel size; with offset (2,
                // 3), scale 10 and translation (5, 5), the shape is drawn shifted by (25, 35).
                java.awt.geom.Point2D trans = viewTransform.transform(offset, null);
                AffineTransform panTrans = AffineTransform.getTranslateInstance (trans.getX(), trans.getY());
                s = tmpCircle.createTransformedShape(panTrans);
            }
            g.draw(s);
        }
    }

    public void addListener(ToggleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ToggleListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // Every registered listener receives the same event, with this layer as its source, in the
        // order the listeners were added.
        ToggleEvent ev = new ToggleEvent(this);
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ((ToggleListener) iter.next()).onToggle(ev);
        }
    }

    public Rectangle2D getBounds() {
        if (shape == null) {
            return null;
        }
        // These are the bounds of the raw shape, ignoring offset and the transformed flag.
        return shape.getBounds2D();
    }
}
