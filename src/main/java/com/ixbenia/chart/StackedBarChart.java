/*
 * Holds a matrix of values, indexed by series and then column, along with the column edges and one
 * colour per series, and paints each column as a stack of filled rectangles. getExtent reports the
 * x span of the edges and a y range from 0 to the tallest column sum.
 */
package com.ixbenia.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class StackedBarChart {


    private double[][] values;
    private double[] bounds;
    private Color[] colors;
    
    
    public StackedBarChart(double[][] values, Color[] colors) {
        setData(values, colors);
    }

    public StackedBarChart(double[][] values, double[] bounds, Color[] colors) {
        setDataWithBounds(values, bounds, colors);
    }
    
    public void setData(double[][] values, Color[] colors) {
        // The default edges are 0 to n, so n columns get unit widths; for example, two columns
        // give edges {0, 1, 2}.
        double[] bounds = new double[values[0].length+1];
        for (int i=0; i<bounds.length; i++) bounds[i] = i;
        setDataWithBounds(values, bounds, colors);
    }

    public void setDataWithBounds(double[][] values, double[] bounds, Color[] colors) {
        this.values = values;
        this.bounds = bounds;
        this.colors = colors;
    }
    
    public double[] getBounds() {return bounds;}
    public double[][] getValues() {return values;}
    public void setValues(double[][] values) {this.values = values;}
    public void setColors(Color[] colors) {this.colors = colors;}
    public Color[] getColors() {return colors;}
    
    public void draw(Graphics2D g, AffineTransform at) {
        g.setStroke(new BasicStroke(0));    
        Rectangle2D rect = new Rectangle2D.Double(0, 0, 0, 0);
        // Column i spans bounds[i] to bounds[i+1], and each series stacks on the running sum. For
        // example, values {{2,3},{1,0}} give column 0 a rectangle from y 0 to 2, then one from 2
        // to 3.
        for (int i=0; i<values[0].length; i++) {
            double sum = 0;
            for (int series=0; series<values.length; series++) {
                rect.setRect(bounds[i], sum, bounds[i+1]-bounds[i], values[series][i]);
                // Only positive values are filled, but every value still shifts the stack, so a
                // negative value lowers the segments above it.
                if (values[series][i]>0) {
                    g.setColor(colors[series]);
                    g.fill(rect);
                }
                sum += values[series][i];
            }
        }
    }
    
    public Rectangle2D getExtent() {
        
        double minx = bounds[0];
        double maxx = bounds[bounds.length-1];
        
        double maxy = 0, miny = 0;
        //the y extent is the largest stacked sum
        for (int i=0; i<values[0].length; i++) {
            double sum = 0;
            for (int series=0; series<values.length; series++) {
                sum += values[series][i];
            }
            if (sum>maxy)  maxy=sum;
        } 
        
        return new Rectangle2D.Double(minx, miny, maxx-minx, maxy-miny);
    }

    
}
