package com.ixbenia.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * An icon that paints its plottable elements, scaled from its bounds to the icon size.
 *
 */
public class ChartIcon
    implements Icon {

    private int height;
    private int width;
    protected Rectangle2D bounds = new Rectangle2D.Double(0, 0, 10, 10);
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ArrayList elements = new ArrayList();

    /**
     * Creates a new chart icon.
     *
     */
    public ChartIcon() {
        height = 50;
        width = 50;
    }

    /**
     * Implementation of Icon.paintIcon
     *
     * @param c the component whose size is used for the icon
     * @param g the graphics to paint on
     * @param x not used
     * @param y not used
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // draw on icon g
        Graphics2D g2d = (Graphics2D) g;

        // The icon size follows the component on every paint, overwriting any size set with
        // setIconWidth or setIconHeight.
        height = c.getHeight();
        width = c.getWidth();

        g2d.clearRect(0, 0, width, height);

        AffineTransform at = g2d.getTransform();
        AffineTransform viewTransform = getViewTransform();
        g2d.transform(viewTransform);

        for (int i=0; i<elements.size(); i++)
            getElement(i).draw(g2d, viewTransform);

        // The caller's transform is restored, so elements' own transforms do not leak out.
        g2d.setTransform(at); //return back to start...
    }

    /**
     * Sets the width of this icon
     *
     * @param x the width to set
     */
    public void setIconWidth(int x) {
        this.width = x;
    }

    /**
     * returns the width of this icon
     */
    public int getIconWidth() {
        return width;
    }

    /**
     * Sets the height of this icon
     *
     * @param y the height to set
     */
    public void setIconHeight(int y) {
        this.height = y;
    }

    /**
     * returns the height of this icon
     */
    public int getIconHeight() {
        return height;
    }

    public void addElement(Plottable element) {
        elements.add(element);
    }

    //property change listeners
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(pcl);
    }

    public double getMinX() {
        return bounds.getMinX();
    }

    public double getMaxX() {
        return bounds.getMaxX();
    }

    public double getMinY() {
        return bounds.getMinY();
    }

    public double getMaxY() {
        return bounds.getMaxY();
    }

    public void setMinX(double x) {
        setRect(x, bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
    }

    public void setMaxX(double x) {
        setRect(bounds.getMinX(), bounds.getMinY(), x, bounds.getMaxY());
    }

    public void setMinY(double y) {
        setRect(bounds.getMinX(), y, bounds.getMaxX(), bounds.getMaxY());
    }

    public void setMaxY(double y) {
        setRect(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), y);
    }

    public void setRect(double x, double y, double x2, double y2) {
        // Takes two corners, not a width and height. If x2 is less than x, the width is negative.
        bounds.setRect(x, y, x2 - x, y2 - y);
    }

    /**
     * Returns a copy of the bounds of this icon.
     *
     * @return the bounds set for this icon
     */
    public Rectangle2D getBounds() {
        return (Rectangle2D) bounds.clone();
    }

    /**
     * Sets the bounds used for this icon.  These are used to set the affine transform
     * by default.
     *
     * @param bounds the bounds of this icon
     */
    public void setBounds(Rectangle2D bounds) {
        setRect(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(),
                bounds.getMaxY());
    }

    public void fitBounds() {
        if (elements.size()==0) return;
        // The first bounds are copied into a new rectangle so that add does not change the
        // element's own bounds object.
        Rectangle2D r = getElement(0).getBounds2D();
        r = new Rectangle2D.Double(r.getMinX(), r.getMinY(),
                                   r.getWidth(), r.getHeight());
        for (int i=1; i<elements.size(); i++)
            r.add(getElement(i).getBounds2D());
        // A zero width or height is padded to 2 units centered on the data, so getViewTransform
        // does not divide by zero. For example, a single point at (3,5) gets bounds x 2 to 4 and y
        // 4 to 6.
        if (r.getWidth()==0) r = new Rectangle2D.Double(r.getMinX()-1, r.getMinY(),
                                                        2, r.getHeight());
        if (r.getHeight()==0) r = new Rectangle2D.Double(r.getMinX(), r.getMinY()-1,
                                                        r.getWidth(), 2);
        setBounds(r);
    }


    private Plottable getElement(int i) {
        return (Plottable) elements.get(i);
    }

    /**
     * Maps bounds to icon pixels with y flipped. minX goes to 0 and maxY goes to 0, so larger y is
     * drawn higher. For example, bounds 0 to 10 on a 50-pixel icon give a scale of 5.
     */
    public AffineTransform getViewTransform() {
        double ax = getIconWidth() / bounds.getWidth();
        double bx = -ax * bounds.getMinX();

        double ay = - getIconHeight() / bounds.getHeight();
        double by = -ay * bounds.getMaxY();

        return new AffineTransform(ax, 0, 0, ay, bx, by);
    }
}
