/*
 * Builds a chart icon with one LineElement per row of y values, each paired with a row of x values
 * and a colour, then fits the icon's bounds around all the lines. The single-series constructors
 * wrap their arrays as one-row matrices. Series given without x values are plotted against their
 * indices 0, 1, 2 and so on.
 */
package com.ixbenia.chart;

import java.awt.Color;
import java.util.Arrays;

public class LineChart extends ChartIcon {
    private LineElement[] elements2;

    public LineChart(double[] sample1) {
        this(sample1, Color.blue);
    }

    public LineChart(double[] sample1, Color color) {
        this(fillRows(indices(sample1.length), 1), 
            fillRows(sample1, 1),
            new Color[] {color});
    }

    public LineChart(double[] x, double[] y, Color color) {
        this(fillRows(x, 1), fillRows(y, 1), new Color[] {color});
        
    }

    public LineChart(double[][] x, double[][] y, Color[] colors) {

        elements2 = new LineElement[y.length];
        for (int i=0; i<elements2.length; i++) {
            elements2[i] = new LineElement();
            elements2[i].setPoints(x[i], y[i]);
            elements2[i].setColor(colors[i]);
            addElement(elements2[i]);
        }
        // This runs after every element has been added, so the fitted bounds cover the union of
        // all line extents.
        fitBounds();
    }
    
    public LineChart(double[][] y, Color[] colors) {
        this(indexRows(y), y, colors);
    }
    
    private static double[][] fillRows(double[] array, int rows) {
        double[][] arr = new double[rows][];
        // Every row holds the same array reference, not a copy.
        Arrays.fill(arr, array);
        return arr;
    }
    
    private static double[][] indexRows(double[][] array) {
        double[][] arr = new double[array.length][];
        for (int i=0; i<array.length; i++) {
            arr[i] = indices(array[i].length);    
        } 
        return arr;
    }
    
    private static double[] indices(int length) {
        double[] arr = new double[length];
        for (int i=0; i<arr.length; i++) arr[i] = i;
        return arr;
    }
}
