/*
 * Computes a chosen set of spot statistics from the signal values and off (background) values that
 * a FlagContext supplies, plus a roundness score for the spot's border. The constructor's switches
 * fix an ordered list of option codes. getNames and computeScores both walk that list, so the name
 * at position i labels the score at position i. Mean, median, window mode, area, total and
 * standard deviation come in signal/background pairs, while shape regularity stands alone.
 */
package com.ixbenia.imagene.spot;

import app.intlist.IntArrayList;

import com.ixbenia.math.ArrayStats;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.util.BorderAnalysis;

/**
 * Basic measurements for a spot, including mean/median/mode/stdev of signal/background,
 * area, total and shape regularity.
 */
public class BasicMeasurements implements Scorer {

    /**
     * Display names; the static block places each one at the index of its option code.
     */
    public static final String signalMeanLabel = "Signal Mean";
    public static final String backgroundMeanLabel = "Background Mean";
    public static final String signalMedianLabel = "Signal Median";
    public static final String backgroundMedianLabel = "Background Median";
    public static final String signalModeLabel = "Signal Mode";
    public static final String backgroundModeLabel = "Background Mode";
    public static final String signalAreaLabel = "Signal Area";
    public static final String backgroundAreaLabel = "Background Area";
    public static final String signalTotalLabel = "Signal Total";
    public static final String backgroundTotalLabel = "Background Total";
    public static final String signalStdevLabel = "Signal Stdev";
    public static final String backgroundStdevLabel = "Background Stdev";
    public static final String shapeRegularityLabel = "Shape Regularity";
    
    /**
     * Option codes double as indices into OPTION_NAMES, so OPTION_COUNT must stay one past the
     * largest code for the static table to hold them all.
     */
    private static final int SIGNAL_MEAN_OPTION = 0;
    private static final int BACKGROUND_MEAN_OPTION = 1;
    private static final int SIGNAL_MEDIAN_OPTION = 2;
    private static final int BACKGROUND_MEDIAN_OPTION = 3;
    private static final int SIGNAL_MODE_OPTION = 4;
    private static final int BACKGROUND_MODE_OPTION = 5;
    private static final int SIGNAL_AREA_OPTION = 6;
    private static final int BACKGROUND_AREA_OPTION = 7;
    private static final int SIGNAL_TOTAL_OPTION = 8;
    private static final int BACKGROUND_TOTAL_OPTION = 9;
    private static final int SIGNAL_STDEV_OPTION = 10;
    private static final int BACKGROUND_STDEV_OPTION = 11;
    private static final int SHAPE_REGULARITY_OPTION = 12;
    private static final int OPTION_COUNT = 13;
    
    private static final String[] OPTION_NAMES = new String[OPTION_COUNT];
    
    static {
        OPTION_NAMES[SIGNAL_MEAN_OPTION] = signalMeanLabel;
        OPTION_NAMES[BACKGROUND_MEAN_OPTION] = backgroundMeanLabel;
        OPTION_NAMES[SIGNAL_MEDIAN_OPTION] = signalMedianLabel;
        OPTION_NAMES[BACKGROUND_MEDIAN_OPTION] = backgroundMedianLabel;
        OPTION_NAMES[SIGNAL_MODE_OPTION] = signalModeLabel;
        OPTION_NAMES[BACKGROUND_MODE_OPTION] = backgroundModeLabel;
        OPTION_NAMES[SIGNAL_AREA_OPTION] = signalAreaLabel;
        OPTION_NAMES[BACKGROUND_AREA_OPTION] = backgroundAreaLabel;
        OPTION_NAMES[SIGNAL_TOTAL_OPTION] = signalTotalLabel;
        OPTION_NAMES[BACKGROUND_TOTAL_OPTION] = backgroundTotalLabel;
        OPTION_NAMES[SIGNAL_STDEV_OPTION] = signalStdevLabel;
        OPTION_NAMES[BACKGROUND_STDEV_OPTION] = backgroundStdevLabel;
        OPTION_NAMES[SHAPE_REGULARITY_OPTION] = shapeRegularityLabel;
    }
    
    /**
     * Chosen option codes, kept in the order the constructor added them; that order sets the
     * layout of both names and scores.
     */
    private IntArrayList options = new IntArrayList();
    private double threshold;

    /**
     * Each switch except useShape adds a signal code and then its background code. For example,
     * useMedian and useShape alone give codes 2, 3 and 12, the names Signal Median, Background
     * Median and Shape Regularity, and three scores per spot. With every switch false, names and
     * scores are both empty.
     */
    public BasicMeasurements( boolean useSignalMean, boolean useMedian, boolean useMode, boolean useArea,
                        boolean useTotal, boolean useStdev, boolean useShape, double theThreshold ) {
        if (useSignalMean) {
            options.add(SIGNAL_MEAN_OPTION);
            options.add(BACKGROUND_MEAN_OPTION);
        }
        if (useMedian) {
            options.add(SIGNAL_MEDIAN_OPTION);
            options.add(BACKGROUND_MEDIAN_OPTION);
        }
        if (useMode) {
            options.add(SIGNAL_MODE_OPTION);
            options.add(BACKGROUND_MODE_OPTION);
        }
        if (useArea) {
            options.add(SIGNAL_AREA_OPTION);
            options.add(BACKGROUND_AREA_OPTION);
        }
        if (useTotal) {
            options.add(SIGNAL_TOTAL_OPTION);
            options.add(BACKGROUND_TOTAL_OPTION);
        }
        if (useStdev) {
            options.add(SIGNAL_STDEV_OPTION);
            options.add(BACKGROUND_STDEV_OPTION);
        }
        if (useShape) {
            options.add(SHAPE_REGULARITY_OPTION);
        }
        threshold = theThreshold;
    }

    public float[] computeScores( FlagContext context ) {
        // One slot per chosen option; slots that are skipped below for empty input stay 0.
        float[] extra = new float[options.getSize()];
        // The median and mode helpers need ascending order, and these arrays reach them here
        // without any sorting, so their order has to come from the context.
        float[] signals = context.getSelectedValues();
        float[] backgrounds = context.getOffValues();
        new RegionStats(context);
        for (int i = 0; i < options.getSize(); i++) {
            switch (options.get(i)) {
            case SIGNAL_MEAN_OPTION:
                // Mean and stdev guard against empty input and leave the slot at 0, while median
                // and mode return NaN for it.
                if (signals.length > 0) {
                    extra[i] = ArrayUtils.sum(signals) / signals.length;
                }
                break;
            case BACKGROUND_MEAN_OPTION:
                if (backgrounds.length > 0) {
                    extra[i] = ArrayUtils.sum(backgrounds) / backgrounds.length;
                }
                break;
            case SIGNAL_MEDIAN_OPTION:
                extra[i] = median(signals);
                break;
            case BACKGROUND_MEDIAN_OPTION:
                extra[i] = median(backgrounds);
                break;
            case SIGNAL_MODE_OPTION:
                // Signal mode searches only windows that start near the median, while background
                // mode below searches the whole range.
                extra[i] = peakWindowMean(signals);
                break;
            case BACKGROUND_MODE_OPTION:
                extra[i] = modeWindowMean(backgrounds);
                break;
            case SIGNAL_AREA_OPTION:
                // Area is the count of values in the region.
                extra[i] = signals.length;
                break;
            case BACKGROUND_AREA_OPTION:
                extra[i] = backgrounds.length;
                break;
            case SIGNAL_TOTAL_OPTION:
                extra[i] = ArrayUtils.sum(signals);
                break;
            case BACKGROUND_TOTAL_OPTION:
                extra[i] = ArrayUtils.sum(backgrounds);
                break;
            case SIGNAL_STDEV_OPTION: 
                if (signals.length > 0) {
                    extra[i] = (float) ArrayStats.stdDev(signals);
                }
                break;
            case BACKGROUND_STDEV_OPTION: 
                if (backgrounds.length > 0) {
                    extra[i] = (float) ArrayStats.stdDev(backgrounds);
                }
                break;
            case SHAPE_REGULARITY_OPTION:
                extra[i] = (float) BorderAnalysis.computeRoundness(context);
                break;
            // Reached only if options held a code with no case; the constructor never adds one.
            default: throw new IllegalArgumentException("Illegal option " + options.get(i) + " in BasicMeasurements");
            }
        }
        return extra;
    }

    /**
     * Compute the median. Pre-condition: list is sorted in ascending order.
     */
    private static final float median( float[] list ) {
        // For example, {1, 2, 3, 4} gives (2 + 3) / 2 = 2.5, {1, 5, 9} gives 5, and an empty list
        // gives NaN.
        if (list.length == 0) {
            return Float.NaN;
        } else if (list.length % 2 == 0) {
            return (list[list.length / 2 - 1] + list[list.length / 2]) / 2;
        } else {
            return list[list.length / 2];
        }
    }
    
    /**
     * Compute the mode, by finding the densest 1/8 range of values,
     * starting the search near the median.
     * Pre-condition: list is sorted in ascending order.
     */
    private static float peakWindowMean( float[] list ) {
        if (list.length == 0) {
            return Float.NaN;
        }
        // The window width is one eighth of the value span plus one, so values 0 to 15 give a
        // width of 2. It is always positive because the list is sorted.
        double size = (list[list.length - 1] - list[0] + 1) / 8.0f;
        double middle = list[list.length / 2];
        int lower = 0;
        // Moves to the first value that lies within half a window below the upper median. It never
        // passes that median itself, so lower stays in range.
        while (list[lower] + size / 2 < middle) {
            lower++;
        }
        int maxStart = 0, maxEnd = 0;
        int maxSize = 0;
        int upper = 0;
        for (int i = lower; i < list.length; i++) {
            // upper only moves forward, catching up from 0 on the first pass. The window for i
            // counts values from list[i] up to, but not including, list[i] plus the width, so it
            // always contains list[i].
            while (upper < list.length && list[upper] < list[i] + size) {
                upper++;
            }
            // Strict greater-than keeps the first densest window. Trace for 0 to 15: middle is 8,
            // lower stops at 7, every window holds 2 values, so the window 7, 8 wins and the
            // result is 7.5.
            if (upper - i > maxSize) {
                maxStart = i; maxEnd = upper; maxSize = upper - i;
            }
        }
        float total = 0;
        for (int i = maxStart; i < maxEnd; i++) {
            total += list[i];
        }
        // maxSize is at least 1 for a non-empty list, so this division is defined.
        return total / maxSize;
    }
    
    
    /**
     * Compute the mode, by finding the densest 1/8 range of values.
     * Pre-condition: list is sorted in ascending order.
     */
    private static final float modeWindowMean( float[] list ) {
        if (list.length == 0) {
            return Float.NaN;
        }
        // Same width rule as peakWindowMean, but every start index is tried.
        float size = (list[list.length - 1] - list[0] + 1) / 8.0f;
        int maxStart = 0, maxEnd = 0;
        int maxSize = 0;
        int start = 0;
        int end = 0;
        for (start = 0; start < list.length; start++) {
            // For example, 1, 1, 1, 5, 9 gives a width of 1.125. The window at start 0 reaches
            // values below 2.125, holds three 1s and wins, so the result is 1.
            while (end < list.length && list[end] < list[start] + size) {
                end++;
            }
            if (end - start > maxSize) {
                maxStart = start; maxEnd = end; maxSize = end - start;
            }
        }
        float total = 0;
        for (int i = maxStart; i < maxEnd; i++) {
            total += list[i];
        }
        return total / maxSize;
    }

    /**
     * Nothing to set up; every score comes from the context passed to computeScores.
     */
    public void prepare() {
    }

    public String[] getNames() {
        // Names follow the options order, so names[i] labels score i; AbstractMeasurer reads this
        // once to size its property dimension.
        String[] names = new String[options.getSize()];
        for (int i = 0; i < options.getSize(); i++) {
            names[i] = OPTION_NAMES[options.get(i)];
        }
        return names;
    }

}
