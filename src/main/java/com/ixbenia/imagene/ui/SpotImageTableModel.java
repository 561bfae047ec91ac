/*
 * Backs a Swing table that, for one selected grid location, shows one row per spot result with the
 * image name, three rendered views of the spot and a histogram chart of its pixel values.
 * createRenderers builds segmentation and measurement objects from the ImageConfig and rebuilds
 * them whenever the config fires a change. buildIcons then asks SpotImageFactory for the spot
 * results and caches icons, padded pixel values and class masks, which getValueAt reads. Every
 * icon shares one AffineTransform, so setScale resizes them all in place. Table structure is
 * re-fired after each rebuild, and while no spot is selected or building failed, the table
 * collapses to a single message cell.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.chart.Chart;
import com.ixbenia.chart.LineElement;
import com.ixbenia.grid.GridLocation;
import com.ixbenia.i18n.Terms;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.TransformedImageIcon;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.selection.SelectionState;
import com.ixbenia.imagene.spot.BasicMeasurements;
import com.ixbenia.imagene.spot.CutoffFilter;
import com.ixbenia.imagene.spot.FlagContext;
import com.ixbenia.imagene.spot.Scorer;
import com.ixbenia.imagene.spot.FlagRule;
import com.ixbenia.imagene.spot.SpotImageFactory;
import com.ixbenia.imagene.spot.ThresholdSegmenter;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.math.ArrayStats;
import com.ixbenia.util.IndexOps;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

public class SpotImageTableModel extends AbstractTableModel implements SelectionState {

    private FlagRule imageParams;
    private Scorer spotRenderer;
    private ImageConfig dataSource;
    private ImageSet spots;
    private GridLocation selectedSpot;
    /**
     * Rows by view: index 0 holds the indexed original, 1 the mask and 2 the composite image. It
     * is null while no spot is selected or after a build failed, which getRowCount, getColumnCount
     * and getValueAt all test for.
     */
    private TransformedImageIcon[][] icons;
    private ChangeListener changeListener;
    private int iconHeight;
    private int[] columnWidths;
    /**
     * Headers in column order: name, the three icon columns in icons order, then the histogram
     * that getValueAt returns for column 4.
     */
    private String[] columnNames = {
            Terms.lookup(SettingsKeys.MEASURE_KEY, "Name"),
            Terms.lookup(SettingsKeys.MEASURE_KEY, "Original"),
            Terms.lookup(SettingsKeys.MEASURE_KEY, "Segmented"),
            Terms.lookup(SettingsKeys.MEASURE_KEY, "Composite"),
            Terms.lookup(SettingsKeys.MEASURE_KEY, "Histogram")
    };

    /**
     * Shared by every icon; setScale mutates it in place, and icons built later start from the
     * current scale.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * Per row, the spot's pixel values followed by 30 summary entries from computeLevels;
     * spotMasks holds the aligned class labels, so index k of both describes the same sample.
     */
    private float[][] spotValues;
    private int[][] spotMasks;
    private int mode;

    private final static int MODE_COMPOSITE = 3;

    /**
     * Class labels 3, 4 and 5 for the appended mean, median and dense-peak entries, which
     * buildHistogram keeps apart and colours blue, yellow and cyan.
     */
    private final static int[] MASK_CLASS_VALUES = {MODE_COMPOSITE, MODE_COMPOSITE + 1, MODE_COMPOSITE + 2};

    private final static int MODE_SIMPLE = 1;
    private final static int MODE_NONE = 0;

    private final static int MODE_SEGMENTED = 2;

    /**
     * Marks mask entries that buildHistogram leaves out entirely.
     */
    private final static int MISSING_VALUE = Integer.MAX_VALUE;


    public SpotImageTableModel(ImageSet spots, ImageConfig imageConfig, int mode) {
        this.spots = spots;
        this.dataSource = imageConfig;
        this.mode = mode;
        // dataSource must be assigned before this call; renderers are built before any icons, and
        // icons stay null until a spot is selected.
        registerListener();
        createRenderers();
    }

    public void setFlags(boolean[] flags) {
        updateColumnWidths();
        fireTableStructureChanged();
    }

    public boolean[] getFlags() {
        return new boolean[0];
    }

    private void registerListener() {
        changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                reloadAll();
            }
        };
        dataSource.addChangeListener(changeListener);
    }

    public void setScale(double scale) {
        // The scale is applied to both axes; without icons only the transform changes, and the new
        // scale takes effect at the next buildIcons.
        transform.setToScale(scale, scale);
        if (icons != null) {
            //resize the icons
            for (int i = 0; i < icons.length; i++) {
                // Every row has three icons, so the first row's length bounds each inner loop.
                for (int j = 0; j < icons[0].length; j++) {
                    icons[i][j].updateSize(transform);
                }
            }
            //redraw
            updateColumnWidths();
            fireTableStructureChanged();
        }
    }

    public int getRowHeight() {
        // 80 pixels is the height of the single message row shown while icons is null.
        if (icons == null)
            return 80;
        else
            return iconHeight;
    }

    public int[] getColumnWidths() {
        // With icons null the table has one column, so only the 200-pixel name width matters.
        if (icons == null)
            return new int[] { 200, 0, 0, 0, 0};
        else
            return columnWidths;
    }

    public void unregisterListener() {
        // The config keeps a reference to this model through the listener until this is called.
        dataSource.removeChangeListener(changeListener);
    }

    public void setSelectedSpot(GridLocation spot) {
        // Setting null clears icons and shows the no-spot message.
        selectedSpot = spot;
        buildIcons();
        fireTableStructureChanged();
    }

    public void refreshIcons() {
        buildIcons();
        fireTableStructureChanged();
    }

    public void refreshSelection() {
        buildIcons();
        fireTableStructureChanged();
    }

    public void reloadAll() {
        // Runs on every config change: renderers first, because buildIcons passes them to
        // SpotImageFactory.
        createRenderers();
        buildIcons();
        fireTableStructureChanged();
    }


    private void createRenderers() {
        try {
            int segMode;
            // A non-negative mode forces the choice: only MODE_COMPOSITE selects the
            // ThresholdSegmenter, and any other value selects the CutoffFilter. A negative mode
            // defers to the config's auto-segmentation flag.
            if (mode >= 0) segMode = mode;
            else if (dataSource.isAutoSegmentation()) segMode = MODE_COMPOSITE;
            else segMode = MODE_SIMPLE;

            if (segMode == MODE_COMPOSITE) {
                // ImageConfig holds no threshold method or scoring mode: no refinement and a zero
                // threshold, as QuantificationTask measures.
                imageParams = new ThresholdSegmenter(
                    false, false,
                    (float)dataSource.getBackgroundBuffer(),
                    (float)dataSource.getBackgroundWidth(),
                    (float)dataSource.getSignalLow(),
                    (float)dataSource.getSignalHigh(),
                    (float)dataSource.getBackgroundLow(),
                    (float)dataSource.getBackgroundHigh()
                );
            } else {
                imageParams = new CutoffFilter(
                    (float)dataSource.getBackgroundBuffer(),
                    (float)dataSource.getBackgroundWidth(),
                    (float)dataSource.getSignalLow(),
                    (float)dataSource.getSignalHigh(),
                    (float)dataSource.getBackgroundLow(),
                    (float)dataSource.getBackgroundHigh()
                );
            }

            spotRenderer = new BasicMeasurements(
	        			    	dataSource.isMeanEnabled(),
			                    dataSource.isMedianEnabled(),
			                    dataSource.isModeEnabled(),
			                    dataSource.isAreaEnabled(),
			                    dataSource.isTotalEnabled(),
			                    dataSource.isStdevEnabled(),
			                    true,
			                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
            // On failure both renderers become null, and buildIcons then passes those nulls on to
            // SpotImageFactory.
            imageParams = null;
            spotRenderer = null;
        }
    }

    /**
     * Concatenates the two arrays; each appended double is truncated to an int before being stored
     * as a float, so a mean of 12.7 becomes 12.0.
     */
    private float[] appendValues(float[] values, double[] moreValues) {
        float[] arr = new float[values.length + moreValues.length];
        for (int i = 0; i < values.length; i++) {
            arr[i] = values[i];
        }
        for (int i = 0; i < moreValues.length; i++) {
            arr[values.length + i] = (int)moreValues[i];
        }
        return arr;
    }

    /**
     * Copies the mask and appends three runs of length entries labelled 3, 4 and 5 in turn,
     * matching the mean, median and peak runs from computeLevels; with length 10 the array grows
     * by 30.
     */
    private int[] appendMasks(int[] values, int length) {
        int[] arr = new int[values.length + length * 3];
        for (int i = 0; i < values.length; i++) {
            arr[i] = values[i];
        }
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < length; i++) {
                arr[values.length + (j * length) + i] = MASK_CLASS_VALUES[j];
            }
        }
        return arr;
    }

    /**
     * Expects values sorted ascending and non-empty: the median is read straight from index
     * length/2 (the upper middle for even sizes), and an empty array makes that read throw.
     * Returns mean, median and dense peak, each repeated length times in that order.
     */
    private double[] computeLevels(float[] values, int length) {
        double mean = ArrayStats.mean(values);
        double median = values[values.length / 2];
        double peak = findDensePeak(values);
        double[] arr = new double[length * 3];
        for (int i = 0; i < length; i++) {
            arr[i] = mean;
            arr[i + length] = median;
            arr[i + length * 2] = peak;
        }
        return arr;
    }


    private void buildIcons() {
        try {
            if (selectedSpot == null) {
                icons = null;
                updateColumnWidths();
            } else {
                List spotImages = SpotImageFactory.createAll(spots, selectedSpot, imageParams, spotRenderer);
                // Each row's name cell reads spots.getImage(i) at the same index, so the factory's
                // result order is taken as the image-set order.
                icons = new TransformedImageIcon[spotImages.size()][3];
                spotValues = new float[spotImages.size()][];
                spotMasks = new int[spotImages.size()][];
                for (int i = 0; i < spotImages.size(); i++) {
                    FlagContext spot = (FlagContext)spotImages.get(i);
                    float[] values = spot.getPixelValues();
                    // Each summary level is repeated ten times, so it shows as a group of ten
                    // identical samples in the histogram.
                    int extra = 10;
                    // computeLevels and findDensePeak need sorted input, hence the sorted copy;
                    // the unsorted values keep their original order, so index i still matches
                    // entry i of the flags.
                    double[] moreValues = computeLevels(IndexOps.sortedCopy(spot.getPixelValues()), extra);
                    spotValues[i] = appendValues(values, moreValues);
                    // Entries for which the spot's contains test is true are relabelled
                    // MISSING_VALUE and later skipped by the histogram.
                    spotMasks[i] = appendMasks(fillMask(spot, spot.getFlags(), MISSING_VALUE), extra);
                    icons[i][0] = new TransformedImageIcon(spot.toIndexedImage(), transform);
                    icons[i][1] = new TransformedImageIcon(spot.toMaskImage(), transform);
                    icons[i][2] = new TransformedImageIcon(spot.toCompositeImage(), transform);
                }
                updateColumnWidths();
            }
        } catch (Exception e) {
            // Any failure while building, including an empty pixel array, leaves icons null, so
            // getValueAt reports bad parameter settings.
            icons = null;
            updateColumnWidths();
            e.printStackTrace();
        }
    }

    /**
     * Treats the mask as rows of getWidth() entries: index i maps to x = i % width and y = i /
     * width, so with width 20, index 45 is (5, 2). Writes value into the given array and returns
     * that same array.
     */
    private static int[] fillMask(FlagContext imageState, int[] mask, int value) {
        int rowSize = imageState.getWidth();
        for (int i = 0; i < mask.length; i++) {
            if (imageState.contains(i % rowSize, i / rowSize))
                mask[i] = value;
        }
        return mask;
    }


    // Mean of the most populated window of sorted values, searched from around the median upwards.
    private double findDensePeak(float[] values) {
        // Window width is an eighth of the value range plus one, so it is never zero; values
        // 1,2,2,2,3,9,9,9 give (8 + 1) / 8 = 1.125.
        double width = ((values[values.length - 1] - values[0]) + 1.0F) / 8.0F;
        double median = values[values.length / 2];
        int start = 0;
        int end = 0;
        int largest = 0;
        int bestStart = 0, bestEnd = 0;
        while ((values[start] + width / 2.0) < median) start++;
        // The skip loop stops at index length/2 at the latest, since the value there equals the
        // median. In the example the median is 3, so start becomes 4; windows from 4 and 5 then
        // hold 1 and 3 values, giving [5, 8) and a peak of 9.
        for (int i = start; i < values.length; i++) {
            while ((end < values.length) && (values[end] < values[i] + width)) end++;
            // end only moves forward, which works because values are sorted; it always passes i,
            // since every value is below itself plus a positive width.
            int size = end - i;
            if (size > largest) {
                largest = size;
                bestStart = i;
                bestEnd = end;
            }
        }
        double sum = 0.0;
        for (int i = bestStart; i < bestEnd; i++) {
            sum += values[i];
        }
        // largest is at least 1, as the first window holds its own start value.
        return sum / largest;
    }


    /**
     * Every icon column takes the first icon's width and every row the first icon's height; the
     * name column is fixed at 80. With icons null or empty, nothing is changed.
     */
    private void updateColumnWidths() {
        if ((icons == null) || (icons.length == 0)) return;
        columnWidths = new int[5];
        iconHeight = icons[0][0].getIconHeight();
        int iconWidth = icons[0][0].getIconWidth();
        columnWidths[0] = 80;
        for (int i = 1; i < columnWidths.length; i++) {
            columnWidths[i] = iconWidth;
        }
    }


    @Override
    public Class getColumnClass(int index) {
        // Column 0 and the single message column report String; every other column reports Icon.
        if ((icons == null) || (index == 0)) return String.class;
        else if (index > icons[0].length) return Icon.class;
        else return Icon.class;
    }

    @Override
    public String getColumnName(int position) {
        return columnNames[position];
    }


    public int getRowCount() {
        // One row is kept while icons is null, so the status message has a cell to appear in.
        if (icons == null) return 1;
        else return icons.length;
    }


    public int getColumnCount() {
        // Three icon columns plus the name and histogram columns make five.
        if ((icons == null) || (icons.length == 0)) return 1;
        else return icons[0].length + 2;
    }


    public Object getValueAt(int i, int j) {
        // Checks run in this order, so a missing selection wins over a failed build; column 4
        // builds a new chart on every call from the cached values and masks.
        if (selectedSpot == null) return Terms.lookup(SettingsKeys.MEASURE_KEY,"No_spot_selected");
        else if (icons == null) return Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Bad_parameter_settings");
        else if (j == 0) return spots.getImage(i).getFullName();
        else if (j == 4) return buildHistogram(spotValues[i], spotMasks[i], spotValues.length / 15);
        else return icons[i][j - 1];
    }


    /**
     * Sorts samples into seven classes by mask label: 0 and 1 keep their own class, and 3 to 6
     * keep theirs. MISSING_VALUE is dropped, and any other label, including 2, falls into class 2.
     * Values are indexed one to one with the mask, so values must be at least as long as mask.
     */
    private Chart buildHistogram(float[] values, int[] mask, int obviousPrefixLength) {
        int[] classCounts = new int[7];
        int[] byClass = new int[mask.length];
        for (int i = 0; i < mask.length; i++) {
            switch (mask[i]) {
                case 0:
                    classCounts[0]++;
                    byClass[i] = 0;
                    break;
                case 1:
                    classCounts[1]++;
                    byClass[i] = 1;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    classCounts[mask[i]]++;
                    byClass[i] = mask[i];
                    break;
                case MISSING_VALUE:
                    byClass[i] = MISSING_VALUE;
                    break;
                default:
                    classCounts[2]++;
                    byClass[i] = 2;
            }
        }
        // classCounts sizes the arrays on the first pass and is then reset to serve as each
        // class's fill cursor on the second.
        double[][] vals = new double[7][];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = new double[classCounts[i]];
            classCounts[i] = 0;
        }
        for (int i = 0; i < byClass.length; i++) {
            if (byClass[i] == MISSING_VALUE) continue;
            vals[byClass[i]][classCounts[byClass[i]]] = values[i];
            classCounts[byClass[i]]++;
        }
        for (int i = 0; i < vals.length; i++) {
            Arrays.sort(vals[i]);
        }
        // Classes 1 and 0 get density lines: ten quantile bins, or one bin per value when a class
        // has fewer than five. Each class needs at least one value, because sampleQuantiles and
        // the position step read its first and second quantile points.
        int buckets = (vals[1].length < 5)? vals[1].length : 10;
        double[] qpoints = sampleQuantiles(vals[1], buckets);
        int preCount = (vals[0].length < 5)? vals[0].length : 10;
        double[] preQPoints = sampleQuantiles(vals[0], preCount);
        // Quantiles are taken before the log, so they are picked by raw rank; log(1 + v) keeps
        // order, so the transformed points still bound the same bins.
        for (int i = 0; i < vals.length; i++) {
            logTransform(vals[i]);
        }
        logTransform(qpoints);
        logTransform(preQPoints);
        double[] heights = computeBinWeights(qpoints, vals[1].length);
        double[] preHeights = computeBinWeights(preQPoints, vals[0].length);
        double[] positions = new double[qpoints.length];
        // Each bin's height is drawn at its midpoint; point 0 sits half a first bin left of the
        // lowest value and carries height 0, so the line starts from zero.
        for (int i = 1; i < qpoints.length; i++) {
            positions[i] = (qpoints[i] + qpoints[i - 1]) / 2;
        }
        positions[0] = qpoints[0] - (qpoints[1] - qpoints[0]) / 2;
        double[] prePositions = new double[preQPoints.length];
        for (int i = 1; i < preQPoints.length; i++) {
            prePositions[i] = (preQPoints[i] + preQPoints[i - 1]) / 2;
        }
        prePositions[0] = preQPoints[0] - (preQPoints[1] - preQPoints[0]) / 2;
        Color[] colors = new Color[7];
        colors[0] = Color.green;
        colors[1] = Color.red;
        colors[2] = Color.black;
        colors[3] = Color.blue;
        colors[4] = Color.yellow;
        colors[5] = Color.cyan;
        colors[6] = Color.magenta;
        // Array index is class index, so colors[k] paints vals[k]: green for 0, red for 1, and
        // blue, yellow and cyan for the summary levels.
        Chart hist = new Chart(vals, colors, 200);
        hist.addLine(new LineElement(positions, heights, Color.orange));
        hist.addLine(new LineElement(prePositions, preHeights, Color.white));
        return hist;
    }

    /**
     * Gives every bin an equal area of count / bins / 100 and divides it by the bin's width,
     * floored at 0.01 so tied quantiles do not divide by zero. For 100 values in 10 bins the area
     * is 0.1, and a bin 0.05 wide gets height 2.
     */
    private double[] computeBinWeights(double[] qpoints, int count) {
        double area = (1.0 * count / (qpoints.length - 1)) * 0.01;
        double[] heights = new double[qpoints.length];
        heights[0] = 0.0;
        for (int i = 1; i < heights.length; i++) {
            heights[i] = area / Math.max(qpoints[i] - qpoints[i - 1], 0.01);
        }
        return heights;
    }


    /**
     * Reads boundaries from a sorted array: point 0 is the minimum, and point i is the value at
     * rank round(i * n / buckets). For 25 values in 10 buckets, ranks step by 2.5, so point 1 is
     * index 2 and point 10 is index 24, the maximum.
     */
    private static double[] sampleQuantiles(double[] values, int buckets) {
        double[] qpoints = new double[buckets + 1];
        qpoints[0] = values[0];
        double qsize = values.length / (1.0 * buckets);
        for (int i = 1; i <= buckets; i++) {
            qpoints[i] = values[(int)Math.round(i * qsize) - 1];
        }
        return qpoints;
    }

    /**
     * Transforms in place, so callers see their own array changed; 0 maps to 0.
     */
    private void logTransform(double[] vals) {
        for (int i = 0; i < vals.length; i++) {
            vals[i] = Math.log(1 + vals[i]);
        }
    }


    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }


}
