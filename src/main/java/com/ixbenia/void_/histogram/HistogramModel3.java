package com.ixbenia.void_.histogram;

import java.util.Stack;

import javax.swing.JPanel;

class HistogramModel3 extends ViewerModel implements ValueModel {
    
    LabeledMatrix matrix;
    
    private int columnCount;

    private boolean logScale=false;        // indicates whether to use logScale as of last compute
    HistogramModel3.Range range;  // current range last set by user
    private Stack rangeStack = new Stack();
    private Settings settings = new Settings();
    
    // booleans for: for each data point, whether it is in range & a positive number.
    // number in-range & positive =  countIncluded().
    public boolean[][] included;
    private boolean[][] valid;
    private boolean[][] inRange;
    
    //-------------------------------------------------
    // Constructor
    //-------------------------------------------------
    public HistogramModel3(LabeledMatrix matrix) {
        this.matrix = matrix;
        columnCount = matrix.getColumnCount();
    }
    
    public HistogramModel3(LabeledMatrix matrix, JPanel panel) {
        this(matrix);
        this.panel = panel;
    }
    
    public double getMax() {
        return range.getMax();
    }
    
    public double getMin() {
        return range.getMin();
    }
    
    /**
     * An out-of-bounds index returns false instead of throwing; only the first 10 such errors are
     * printed, across all instances.
     */
    public boolean isIncluded(int index) {         
        boolean included_index = false;
        try { 
            included_index = included[index / columnCount][index % columnCount];
        } catch (ArrayIndexOutOfBoundsException ex) {
            if (errorCount < 10) {   // only print so many of these!
                if (included==null) {
                    System.out.println("HistogramAV.isIncluded:  included==null");
                } else {
                    System.out.println("HistogramAV.isIncluded:  index= " + index +
                        ", numOfConditions= " + columnCount +
                        "; 'included' has dim " + included.length + " by " +
                        (included.length>0 ? included[0].length : 0));
                }
                ex.printStackTrace();
                errorCount++;
            }
        }
        return included_index;
    } 
    
    // counts the number of elements that are neither missing nor negative, and in range
    public int countIncluded() { 
        int count = 0;
        int rowCount = rowCount();
        for (int i=0;  i < rowCount;  i++) {
            for (int j = 0;  j < columnCount;  j++) {
                if (included[i][j]) count++;
            }
        }
        return count;
    }
        
    public String[] getConditionNames() {
        return matrix.getColumnLabels();
    }
    
    public String[] getRowLabels() {
        return matrix.getRowLabels();
    }
        
    public LabeledMatrix getSource() { return matrix; }
    
    
    // resizes the arrays and copies the labels into the model's matrix
    @Override
    protected boolean allocate() throws Exception {
        
        int numOfElements=0;
        
        int rowCount = rowCount();
        boolean changed = resize(rowCount, columnCount);
        
        if (changed) {
            included = new boolean[rowCount][columnCount];
            valid = new boolean[rowCount][columnCount];
            inRange = new boolean[rowCount][columnCount];
            
            getSource();
            LabeledMatrix copy = matrixCopy;
            
            for (int c = 0;  c < columnCount;  c++) {
                copy.setColumnLabel(c, getConditionNames()[c]);
            }
            
            String[] rowLabels = getRowLabels();
            for (int r = 0;  r < rowCount;  r++) {
                copy.setRowLabel(r, rowLabels[r]);
            }
        }
                
        return changed;
    }
    
    // Copies the source values into the model's matrix, in log scale if set,
    // then resets the range to the whole data or reapplies the last pushed range.
    @Override
    protected boolean postLoad() {
        
        LabeledMatrix source = getSource();
        LabeledMatrix copy = matrixCopy;
        
        int rowCount = source.getRowCount();
        
        // --------------------------------
        // convert to log if necessary, and initialize 'valid'
        // --------------------------------
        
        for (int r = 0;  r < rowCount;  r++) {
            for (int c = 0;  c < columnCount;  c++) {
                double value = source.getValue(r,c);
                // Double.MAX_VALUE marks a missing value; it is stored as NaN and is not valid.
                if (value == Double.MAX_VALUE) value = Double.NaN;  // treat missing values as NaN
                valid[r][c] = !Double.isNaN(value);
                // In log scale, zero and negative values are marked invalid and are not written to
                // the copy, so the copy keeps its earlier value there.
                if (logScale) {
                    if (value > 0) value = log10(value);
                    else valid[r][c] = false;  // only log 'valid' values
                }
                if (valid[r][c]) { 
                    copy.setValue(r, c, value);
                }
            }
        }
        
        // --------------------------------
        // set 'range' and mark all valid elements as included
        // --------------------------------
        
        if (rangeStack.empty()) {
            if (rowCount>0) {
                for (int r = 0;  r < rowCount;  r++) {
                    for (int c = 0;  c < columnCount;  c++) {     
                        inRange[r][c] = true;
                        included[r][c] = valid[r][c];
                    }
                }
                double[] minMax = LabeledMatrix.getRange(copy, valid);
                // No valid values gives a default range of 0 to 1.
                if (minMax==null) {
                    range = new Range(0,1);
                } else if (minMax[0] == minMax[1]) {
                    range = new Range(minMax[0]-.25, minMax[0]+.25);
                } else {
                    range = new Range(minMax[0], minMax[1]);
                }
            }
            
        } else {
            applyRange();
        }
        
        return true;
    }
    
    /**
     * The current range is saved so popRange can return to it.
     */
    void pushRange(double min, double max) {
        rangeStack.push(range);
        range = new Range(min, max);
        applyRange();
        postEvent();
    }
    
    // marks the elements inside the current range as included
    void applyRange() {
        LabeledMatrix matrix = this.matrixCopy;
        int rows_cols = rowCount();  // assume valid rows == rows in matrix
        
        // min & max in log scale, iff logScale==true
        double min = range.getMin();
        double max = range.getMax();
        
        for (int i=0;  i < rows_cols;  i++) {
            for (int j = 0;  j < columnCount;  j++) {
                // A NaN value fails both comparisons and is never in range.
                inRange[i][j] = (min <= matrix.getValue(i,j)) &&
                    (matrix.getValue(i,j) <= max);
                included[i][j] = inRange[i][j] && valid[i][j];
            }
        }
    }
    
    Settings getSettings() { return settings; }
    
    boolean isLogScale() { return logScale; }
    
    /**
     * Changing the scale redoes the conversion; ranges already on the stack keep the values they
     * were built with.
     */
    void setLogScale(boolean b) {
        if (logScale != b) {  
            logScale = b;
            postLoad();
            postEvent();
        }
    }
    
    void popRange() {
        if (!rangeStack.empty()) {
            range = (HistogramModel3.Range) rangeStack.pop();
            applyRange();
            postEvent();
        } else {
            // Popping with nothing saved only beeps.
            LabeledMatrix.beep2();
        }
    }
    
    boolean hasPositiveIncluded() {  
        double value;
        LabeledMatrix source = matrixCopy;
        int rows = rowCount();  // assume valid rows == rows in matrix
        for (int j = 0;  j < columnCount;  j++) {
            for (int i=0;  i < source.getColumnLength(j);  i++) {
                if (included[i][j] &&
                (value = source.getValue(i,j)) > 0) 
                    return true;
            }
        }
        return false;        
    }
    
    double getValue(int index) {
        int row    = index / columnCount;
        int column = index % columnCount;
        return getValue(row, column);
    }
    
    @Override
    public int dataSize() {
        return rowCount() * columnCount;
    }
    
    private static int errorCount=0;  // to suppress output
    
    /**
     * Display choices of the histogram window kept with its data.
     */
    static class Settings {
        private boolean showMarkers = false;
        
        void setShowMarkers(boolean b) { showMarkers = b; }
    }
    
    /**
     * Keeps each bound in both linear and log form; getMin and getMax return whichever matches the
     * model's scale at the time of the call.
     */
    private class Range {
        
        double rawMin, rawMax;      // min and max values in linear (non-log) scale
        double logMin, logMax;
        
        public Range(double lo, double hi) { 
            // In log mode the given bounds are log values, e.g. lo = 2 gives rawMin = 100.
            if (logScale) {
                rawMin = ViewerModel.pow10(lo);
                rawMax = ViewerModel.pow10(hi);
                logMin = lo;
                logMax = hi;
            } else {
                rawMin = lo;
                rawMax = hi;
                if (rawMin > 0) {
                    logMin = ViewerModel.log10(rawMin);
                    logMax = ViewerModel.log10(rawMax);
                } else if (rawMin <= 0 && rawMax > 0) {
                    // we've been asked to show from a negative number
                    // find the smallest positive in the range
                    LabeledMatrix source = matrixCopy;
                    int rows = source.getRowCount();
                    double minValue = Double.MAX_VALUE;
                    for (int i = 0;  i < rows;  i++) {  
                        for (int j = 0;  j < columnCount;  j++) {
                            if ( included[i][j] && 
                            (source.getValue(i,j) > 0) &&
                            (source.getValue(i,j) < minValue) ) {
                                minValue = source.getValue(i,j);
                            }
                        }
                    }
                    logMin = ViewerModel.log10(minValue);
                    logMax = ViewerModel.log10(rawMax);
                    // events, if any, are posted by higher level code
                }
            }
        }
        
        double getMin() { return logScale ? logMin : rawMin; }
        double getMax() { return logScale ? logMax : rawMax; }
    }
}
