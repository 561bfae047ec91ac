/*
 * A plottable polyline in data coordinates, built from paired x and y arrays and drawn in one
 * colour onto graphics that already carry the view transform.
 */
package com.ixbenia.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class LineElement implements Plottable {
    private GeneralPath path;
    private Color color = Color.black;

    public LineElement() {
        path = new GeneralPath();
    }

    public LineElement(double[] x, double[] y, Color color) {
        setPoints(x, y);
        setColor(color);
    }
    
    public void setPoints(double[] x, double[] y) {
        GeneralPath path = new GeneralPath();
        // An empty x array gives an empty path. The y array must be at least as long as x, and
        // coordinates are narrowed to float.
        if (x.length>0) path.moveTo((float)(x[0]), (float)(y[0]));
        for (int i=1; i<x.length; i++) path.lineTo((float)(x[i]), (float)(y[i]));
        setPath(path);
    }

    public void setPath(GeneralPath path) {this.path = path;}

    public Color getColor() {return color;}

    public void setColor(Color color) {this.color = color;}

    public void draw(Graphics2D g, AffineTransform viewTransform) {
        // A width of 0 draws the thinnest line, whatever scale the transform applies.
        g.setStroke(new BasicStroke(0));
        g.setColor(color);
        g.draw(path);
    }

    public Rectangle2D getBounds2D() {return path.getBounds2D();}
}
