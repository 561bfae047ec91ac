package com.ixbenia.chart;

import java.awt.Color;

/**
 * A histogram icon: one stacked histogram of several value classes, each in its own color, with
 * lines drawn over it. The view is fitted to the histogram and the lines.
 */
public class Chart extends ChartIcon {

    /**
     * @param values one array of values per class
     * @param colors one color per class
     * @param binCount the number of histogram bins
     */
    public Chart(double[][] values, Color[] colors, int binCount) {
        // Colors pair with the value arrays by index; setBinCount then rebuilds the edges and
        // counts from the values already stored.
        Histogram histogram = new Histogram(values, colors);
        histogram.setBinCount(binCount);
        addElement(histogram);
        fitBounds();
    }

    public void addLine(LineElement line) {
        addElement(line);
        fitBounds();
    }
}
