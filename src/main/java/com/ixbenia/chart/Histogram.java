/*
 * Bins one or more series of numbers into shared equal-width bins and draws the per-series counts
 * as a stacked bar chart. setValues copies and sorts each series and finds the overall minimum and
 * maximum. computeBinEdges then places the edges, and computeCounts tallies each series before
 * buildRenderer rebuilds the chart. draw and getBounds2D are passed on to that chart. Changing the
 * bin count reruns edges and counts on the stored values.
 */
package com.ixbenia.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * draw an arbitraty number of histograms
 */
public class Histogram implements Plottable {

    private StackedBarChart renderer;
    private double[][] values;
    private double[][] counts;
    private double[] binEdges;
    private Color[] colors;
    private double minValue;
    private double maxValue;
    private boolean autoBinning = true;
    private int binCount = 20;

    public Histogram(double[] values) {
        colors = new Color[1];
        colors[0] = Color.black;
        double[][] vals = new double[1][values.length];
        vals[0] = values;
        setValues (vals);
    }

    public Histogram(double[][] values, Color[] colors) {
        this.colors = colors;
        setValues(values);
    }

    public int getBinCount() {
        return binCount;
    }

    public void setBinCount(int binCount) {
        this.binCount = binCount;
        this.autoBinning = true;
        computeBinEdges();
        computeCounts();
    }

    public void setValues(double[][] values) {
        this.values = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Each series is cloned before the in-place sort below, so the caller's arrays keep
            // their order.
            this.values[i] = values[i].clone();
        }
        for (int i = 0; i < this.values.length; i++) {
            Arrays.sort(this.values[i]);
        }

        minValue = Double.POSITIVE_INFINITY;
        maxValue = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < this.values.length; i++) {
            // Empty series are skipped; after sorting, the first and last entries are each series'
            // min and max.
            if (this.values[i].length > 0) {
                if (this.values[i][0] < minValue) {
                    minValue = this.values[i][0];
                }
                if (this.values[i][this.values[i].length - 1] > maxValue) {
                    maxValue = this.values[i][this.values[i].length - 1];
                }
            }
        }
        if (autoBinning) {
            computeBinEdges();
        }
        computeCounts();
    }

    private void computeBinEdges() {
        double di = (maxValue - minValue) / (double) binCount;
        // binCount bins need binCount - 1 inner edges; with min 0, max 10 and 5 bins, di is 2 and
        // the edges are 2, 4, 6, 8. A bin count of 0 makes this array size negative and throws.
        binEdges = new double[binCount - 1];
        for (int i = 0; i < binEdges.length; i++) {
            binEdges[i] = minValue + (di * (double) (i + 1));
        }
        counts = new double[values.length][];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = new double[binCount];
        }
    }

    private void computeCounts() {
        for (int i = 0; i < counts.length; i++) {
            Arrays.fill(counts[i], 0);
        }
        for (int i = 0; i < values.length; i++) {
            int bin = 0;
            for (int j = 0; j < values[i].length; j++) {
                // Because each series is sorted, the bin index only moves forward. A value equal
                // to an edge goes to the upper bin, and the maximum lands in the last bin, which
                // has no upper edge.
                while (bin < binEdges.length && values[i][j] >= binEdges[bin]) {
                    ++bin;
                }
                ++counts[i][bin];
            }
        }
        buildRenderer();
    }

    private void buildRenderer() {
        renderer = new StackedBarChart(counts, padEdges(binEdges), colors);
    }

    private double[] padEdges(double[] edges) {
        double[] newEdges = new double[edges.length + 2];
        newEdges[0] = minValue;
        newEdges[newEdges.length - 1] = maxValue;
        System.arraycopy(edges, 0, newEdges, 1, edges.length);
        return (newEdges);
    }

    public void draw(Graphics2D g, AffineTransform tx) {
        renderer.draw(g, tx);
    }

    public Rectangle2D getBounds2D() {
        return (renderer.getExtent());
    }
}
