/*
 * Contract for a chart element that draws under a transform and reports its bounds.
 */
package com.ixbenia.chart;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface Plottable {

    public void draw (Graphics2D g, AffineTransform tx);
    public Rectangle2D getBounds2D ();
}
