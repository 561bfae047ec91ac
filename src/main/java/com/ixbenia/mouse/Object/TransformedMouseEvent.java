package com.ixbenia.mouse.Object;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Wraps a MouseEvent together with a copy of a transform and the event point
 * mapped back through the inverse of that transform.
 */
public class TransformedMouseEvent {

    private AffineTransform transform;
    private MouseEvent event;
    private Point2D transformedPoint;
    private Point2D screenPoint;

    public TransformedMouseEvent(MouseEvent event, AffineTransform transform) {
        // Copied so later changes to the caller's transform do not alter this event's stored
        // transform or its meaning.
        this.transform = (AffineTransform) transform.clone();
        this.event = event;
        // Event coordinates are component-relative pixels, so a translate of (10, 20) maps a click
        // at (15, 25) to (5, 5).
        screenPoint = new Point2D.Double(this.event.getX(), this.event.getY());
        transformedPoint = new Point2D.Double();
        // A singular transform, such as scale 0, leaves the transformed point at its default (0,
        // 0) instead of throwing.
        try {
            transformedPoint = this.transform.inverseTransform(screenPoint, transformedPoint);
        } catch (NoninvertibleTransformException e) {
        }
    }

    /**
     * @return MouseEvent.getClickCount()
     */
    public int getClickCount() {
        return event.getClickCount();
    }

    /**
     * @return the x of the transformed point
     */
    public double getTransformedX() {
        return transformedPoint.getX();
    }

    /**
     * @return the y of the transformed point
     */
    public double getTransformedY() {
        return transformedPoint.getY();
    }

    /**
     * @return TransformedPoint
     */
    public Point2D getTransformedPoint() {
        // Returns the stored instance, so callers that mutate it change what later getters report.
        return transformedPoint;
    }

    /**
     * @return the transform
     */
    public AffineTransform getTransform() {
        // Returns the internal copy; changing it does not recompute the transformed point.
        return transform;
    }

    /**
     * Delegates to the wrapped MouseEvent.
     */
    public boolean isPopupTrigger() {
        return event.isPopupTrigger();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     */
    public int getX() {
        return event.getX();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     */
    public int getY() {
        return event.getY();
    }

    /**
     * @return the untransformed event point
     */
    public Point2D getScreenPoint() {
        return screenPoint;
    }

    /**
     * Delegates to the wrapped MouseEvent.
     */
    public long getWhen() {
        return event.getWhen();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     */
    public int getModifiers() {
        return event.getModifiers();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isLeftButton() {
        // Tested against the modifier mask, so a button reads as down for whichever buttons the
        // modifiers report, not only the button that triggered the event.
        return (event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0;

    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isMiddleButton() {
        return (event.getModifiers() & MouseEvent.BUTTON2_MASK) != 0;
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isRightButton() {
        // BUTTON3_MASK shares its value with META_MASK, so a meta-modified left click also reports
        // true here.
        return (event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0;
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isAltDown() {
        return event.isAltDown();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isControlDown() {
        return event.isControlDown();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isMetaDown() {
        return event.isMetaDown();
    }

    /**
     * Delegates to the wrapped MouseEvent.
     *
     * @return boolean
     */
    public boolean isShiftDown() {
        return event.isShiftDown();
    }
}
