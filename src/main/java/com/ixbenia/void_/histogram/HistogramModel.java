/*
 * Builds a box-plot model from the columns of a LabeledMatrix: postLoad copies each column into
 * defaultMatrix, optionally log-transformed, and creates one SeriesStats per column centered at x
 * = column + 1. All series share one inRange array indexed by the columns' values laid end to end,
 * so column j's entries start after the lengths of columns 0..j-1. A current view rectangle plus a
 * stack of earlier views drives zooming; pushView, popView and updateCurrentView recompute which
 * points fall inside the view and notify listeners. allocate must run before postLoad, which must
 * run before any view getter.
 */
package com.ixbenia.void_.histogram;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Stack;

class HistogramModel extends ViewerModel implements Extent, ChartModel {
    private String[] names;
    private SeriesStats[] series;
    /**
     * Earlier views saved by pushView; while it is empty, updateFullView rebuilds the default
     * view.
     */
    private Stack viewStack = new Stack();
    private int seriesCount;
    private int groupCount;
    private boolean logScale = false;
    private boolean enabled = true;
    ArrayList entries;

    public boolean[] inRange, seriesActive;
    private boolean[] fullInRange;
    public boolean hasVisible;
    private static int errorCount = 0;

    /**
     * Only column labels are read from source here; the flag arrays, series and views are created
     * later by allocate and postLoad.
     */
    public HistogramModel(LabeledMatrix source) {
        names = source.getColumnLabels();
        seriesCount = names.length;
        groupCount = seriesCount;
        fullView = null;
        currentView = null;
        percentRange[0] = 25;
        percentRange[1] = 75;
    }

    public BoxStats[] getSeries() {
        return series;
    }

    public int[] getPercentRange() {
        return percentRange;
    }

    /**
     * Delegates to currentView, which stays null until updateFullView runs from postLoad.
     */
    public double getLeft() {
        return currentView.getLeft();
    }

    public double getBottom() {
        return currentView.getBottom();
    }

    public double getWidth() {
        return currentView.getWidth();
    }

    public double getHeight() {
        return currentView.getHeight();
    }

    public Rectangle2D getCurrentRect() {
        return currentView.toRectangle();
    }

    public double getFullLeft() {
        return fullView.getLeft();
    }

    public double getFullBottom() {
        return fullView.getBottom();
    }

    public double getFullWidth() {
        return fullView.getWidth();
    }

    public double getFullHeight() {
        return fullView.getHeight();
    }

    public Rectangle2D getFullRect() {
        return fullView.toRectangle();
    }

    /**
     * An out-of-range index yields false; the stack trace is printed for at most ten such errors,
     * counted across all instances because errorCount is static.
     */
    public boolean isInRange(int i) {
        boolean value = false;
        try {
            value = inRange[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            if (errorCount < 10) {
                if (inRange == null) {
                }
                e.printStackTrace();
                errorCount++;
            }
        }
        return value;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Counts over the first dataSize() entries, so inRange must hold at least that many.
     */
    public int countInRange() {
        int inRangeCount = 0;
        int size = dataSize();
        for (int i = 0; i < size; i++) {
            if (inRange[i]) {
                inRangeCount++;
            }
        }
        return inRangeCount;
    }

    public String[] getNames() {

        return names;
    }

    public LabeledMatrix getSource() {
        return matrix;
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public int getSize() {
        return dataSize();
    }

    public boolean isFiltered() {
        return false;
    }

    @Override
    protected boolean allocate() throws Exception {
        int count = 0;
        int size = dataSize();
        // The flag arrays are only created, and labels copied, when initMatrix reports success.
        boolean recomputeOK = initMatrix(size,
                getSource().getValues());
        if (recomputeOK) {
            inRange = new boolean[size];
            fullInRange = new boolean[size];
            LabeledMatrix source = getSource();
            LabeledMatrix dest = defaultMatrix;
            for (int j = 0; j < seriesCount; j++) {
                dest.setColumnLabel(j, names[j]);
            }
            String[] oldGeneNames = source.getRowLabels();
            // Requires the source to have at least size row labels.
            for (int i = 0; i < size; i++) {
                dest.setRowLabel(i, oldGeneNames[i]);
            }
        }
        return recomputeOK;
    }

    @Override
    protected boolean postLoad() {
        LabeledMatrix source = getSource();
        LabeledMatrix dest = defaultMatrix;
        groupCount = seriesCount;
        // start is the offset of the current column in the shared inRange array, advanced by each
        // column's length.
        int count = 0, start = 0;
        int[] temp = null;
        if (seriesCount != 1 || series == null) {
            // With seriesCount == 1 the series array is only created here when none exists yet,
            // so a previously built array is reused.
            series = new SeriesStats[seriesCount];
        }
        seriesActive = new boolean[groupCount];
        for (int j = 0; j < seriesCount; j++) {
            int length = source.getColumnLength(j);
            count = -1;
            double[] values = new double[length];
            int[] indices = new int[length];
            for (int i = 0; i < length; i++) {
                double value = source.getValue(i, j);
                if (Double.isNaN(value)) {
                    // NaN becomes Double.MAX_VALUE so it sorts to the end, where BoxStats treats
                    // it as an invalid entry.
                    value = Double.MAX_VALUE;
                }
                if (logScale) {
                    if (value > 0) {
                        inRange[i + start] = true;
                        // MAX_VALUE is kept as is so the missing-value marker survives the log
                        // transform; non-positive values are stored untransformed.
                        double shown = value == Double.MAX_VALUE ? value : logValue(value);
                        dest.setValue(i, j, shown);
                        values[i] = shown;
                        indices[i] = i + start;
                    } else {
                        inRange[i + start] = false;
                        dest.setValue(i, j, value);
                        values[i] = value;
                        indices[i] = i + start;
                    }
                } else {
                    inRange[i + start] = true;
                    dest.setValue(i, j, value);
                    values[i] = value;
                    indices[i] = i + start;
                }
            }
            // Column j is centered at x = j + 1; the constructor sorts values and indices and
            // writes this column's positions in inRange.
            series[j] = new SeriesStats(values, j + 1, indices,
                    inRange, percentRange);
            seriesActive[j] = true;
            start += length;
        }
        hasVisible = true;
        updateFullView();
        return true;
    }

    void updateFullView() {
        if (viewStack.empty()) {
            LabeledMatrix dm = defaultMatrix;
            int rows = dm.getRowCount();
            int columns = dm.getColumnCount();
            // Marks for each row and column whether that cell lies within the column's length, so
            // cells past a shorter column's end are passed as false.
            boolean[][] selectedRows = new boolean[rows][columns];
            for (int i = 0; i < rows; i++) {
                fullInRange[i] = inRange[i];
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (i < dm.getColumnLength(j)) {
                        selectedRows[i][j] = true;
                    } else {
                        selectedRows[i][j] = false;
                    }
                }
            }
            double[] yRange = LabeledMatrix.getRange(dm,
                    selectedRows);
                    if (yRange == null) {
                yRange = new double[2];
                yRange[0] = -1;
                yRange[1] = 1;
            }
            double xStart = 0;
            // x runs from 0 to groupCount + 1 so the boxes centered at 1..groupCount keep one unit
            // clear at each side.
            double xEnd = groupCount + 1;
            // Adds a 5% margin on each side: a range of 0..10 gives 10.5 on top and -0.5 at the
            // bottom; with no range the data span falls back to -1..1.
            double yStart = yRange[0] - .05 * (yRange[1] - yRange[0]);
            double yEnd = yRange[1] + .05 * (yRange[1] - yRange[0]);
            // Arguments are left, top, right, bottom; fullView keeps the first view built and is
            // not replaced on later calls.
            currentView = new ViewRect(xStart, yEnd, xEnd, yStart);
            if (fullView == null) {
                fullView = currentView;
            }
        } else {
            updateCurrentView();
        }
    }

    void updateCurrentView() {
        LabeledMatrix dm = defaultMatrix;
        int rows = getRowCount();
        double left = currentView.getLeft();
        double right = left + currentView.getWidth();
        double bottom = currentView.getBottom();
        double top = bottom + currentView.getHeight();

        boolean intersects = false;
        // If no box overlaps the view, the per-point ranges below are left as they are and every
        // series is marked inactive.
        for (int i = 0; i < groupCount; i++) {
            if (series[i].intersects(currentView.toRectangle())) {
                intersects = true;
                break;
            }
        }
        hasVisible = intersects;
        int start = 0;
        for (int j = 0; j < groupCount; j++) {
            if (intersects) {
                // The single-series path locates group j's rows in column 0 through startIndex and
                // lengths.
                if (seriesCount == 1) {
                    for (int i = 0; i < lengths[j]; i++) {
                        double value =
                                dm.getValue(startIndex[j] + i, 0);
                        // A point is in view when its value lies between bottom and top and its
                        // column center j + 1 lies between left and right; e.g. with left 0.5 and
                        // right 1.5 only column 0 qualifies.
                        fullInRange[startIndex[j] + i] =
                                bottom <= value && value <= top &&
                                left <= j + 1 && j + 1 <= right;
                        inRange[startIndex[j] + i] = fullInRange[startIndex[j] + i];
                    }
                } else {
                    for (int i = 0; i < dm.getColumnLength(j); i++) {
                        double value = dm.getValue(i, j);
                        fullInRange[i + start] = bottom <= value &&
                                value <= top &&
                                left <= j + 1 && j + 1 <= right;
                        inRange[i + start] = fullInRange[i + start];
                    }
                }
            } else {
                // seriesActive is only set back to true by postLoad, so a series cleared here
                // stays inactive under later views.
                seriesActive[j] = false;
            }
            start += dm.getColumnLength(j);
        }
    }

    void setLogScale(boolean b) {
        // Setting the same value again does nothing; a change rebuilds all series from the source
        // and notifies listeners.
        if (logScale != b) {
            logScale = b;
            postLoad();
            fireModelChanged();
        }
    }

    boolean isLogScale() {
        return logScale;
    }

    /**
     * The model holds its own display options (log scale).
     */
    HistogramModel getOptions() {
        return this;
    }

    boolean hasPositiveValue() {
        int count = 0;
        LabeledMatrix dataMatrix = defaultMatrix;
        dataSize();
        count = 0;
        // Scans defaultMatrix and stops at the first value above zero.
        for (int j = 0; j < seriesCount; j++) {
            for (int i = 0; i < dataMatrix.getColumnLength(j); i++) {
                if (dataMatrix.getValue(i, j) > 0) {
                    return true;
                }
                count++;
            }
        }
        return false;
    }

    /**
     * Arguments are left, top, right, bottom; the replaced view is pushed so popView can restore
     * it.
     */
    void pushView(double left, double top, double right, double bottom) {
        viewStack.push(currentView);
        currentView = new ViewRect(left, top, right, bottom);
        updateCurrentView();
        fireModelChanged();
    }

    void popView() {
        // Popping with no saved view only beeps and leaves the view as is.
        if (!viewStack.empty()) {
            currentView = (ViewRect) viewStack.pop();
            updateCurrentView();
            fireModelChanged();
        } else {
            LabeledMatrix.beep2();
        }
    }

    void setNames(String[] names) {
        this.names = names;
        try {
            // Any exception from allocate is ignored and postLoad still runs; names must have at
            // least seriesCount entries, as allocate copies that many labels.
            allocate();
        } catch (Exception e) {
        }
        postLoad();
        fireModelChanged();
    }

    void setPercentile(int keySlice, int newPercentile) {
        // keySlice 0 is the lower percentile and 1 the upper; e.g. setPercentile(1, 90) makes the
        // 90th percentile the top of every box.
        percentRange[keySlice] = newPercentile;
        for (int i = 0; i < series.length; i++) {
            series[i].setPercentages(percentRange);
        }
        fireModelChanged();
    }


    boolean isEnabled() {
        return true;
    }

    ViewRect fullView;
    ViewRect currentView;
    private int bins;
    /**
     * Read only by the single-series path of updateCurrentView.
     */
    int[] startIndex, lengths;
    /**
     * Lower and upper percentile in whole percents, held by reference by every series.
     */
    int[] percentRange = new int[2];


    @Override
    public int getRowCount() {
        return matrix.getRowCount();
    }

    /**
     * Adds nothing to BoxStats; the model's shared inRange array is passed as its flags.
     */
    protected class SeriesStats extends BoxStats {
        public SeriesStats(double[] values, double center, int[] indices,
                           boolean[] inRange, int[] percentRange) {
            super(values, center, indices, inRange, percentRange);
        }
    }

    public class IndexedSorter {
        public int[] keys;
        public int[] indices;

        public IndexedSorter(int[] keys, int[] indices) {
            this.keys = keys;
            this.indices = indices;
        }

        // in-place merge sort of keys, keeping indices aligned; end is inclusive
        void sortRange(int start, int end) {
            int m = start;
            int n = end;
            if (start >= end) {
                return;
            } // pre-sorted
            int mid = (start + end) / 2;
            sortRange(start, mid);
            sortRange(mid + 1, end);
            end = mid;
            start = mid + 1;
            // Same insertion merge as BoxStats.DoubleSorter but on int keys; the <= test keeps the
            // left element first on ties, so equal keys keep their order. E.g. [2|1] moves 1 to
            // the front giving [1,2].
            for (; m <= end && start <= n; m++) {
                if (keys[m] <= keys[start]) {
                    continue;
                }
                int toMove = keys[start]; // towards left
                int indexToMove = indices[start];
                for (int k = start - 1; k >= m; k--) {
                    keys[k + 1] = keys[k];
                    indices[k + 1] = indices[k];
                }
                keys[m] = toMove;
                indices[m] = indexToMove;
                end++;
                start++;
            }
        }

        int[] sort() {
            sortRange(0, keys.length - 1);
            return keys;
        }
    }

    /**
     * Stores the four given edges and derives left, width, bottom and height from the range
     * PieZoomModel.paddedRange returns for each axis.
     */
    private class ViewRect {
        private double xStart;
        private double yEnd;
        private double xEnd;
        private double yStart;
        private double left;
        private double width;
        private double bottom;
        private double height;

        public ViewRect(double xStart, double yEnd, double xEnd,
                        double yStart) {
            this.xStart = xStart;
            this.yEnd = yEnd;
            this.xEnd = xEnd;
            this.yStart = yStart;
            double[] xRange = PieZoomModel.paddedRange(this.xStart, this.xEnd);
            left = xRange[0];
            width = xRange[1] - left;
            double[] yRange = PieZoomModel.paddedRange(this.yStart, this.yEnd);
            bottom = yRange[0];
            height = yRange[1] - bottom;
        }

        double getLeft() {
            return left;
        }

        double getBottom() {
            return bottom;
        }

        double getWidth() {
            return width;
        }

        double getHeight() {
            return height;
        }

        Rectangle2D.Double toRectangle() {
            // Builds a new rectangle on each call, so changes to it do not alter the view.
            return new Rectangle2D.Double(getLeft(), getBottom(), getWidth(),
                    getHeight());
        }
    }

}
