/*
 * Computes five quality measurements for every spot on each channel and writes them into the
 * SpotQualityFlags object. scoreAll builds a one-use instance, then allocateArrays precomputes the
 * tables that computeAllScores reads: per-cell summed-area tables of spot scale values, per-cell
 * background means, and per-metagrid intensity bins of near-equal size. Three measurements are one
 * minus a t-test p-value. These compare a spot with the rest of its cell outside a window around
 * it, with the background of the metagrid's most typical cell, and with the variances of spots in
 * the same intensity bin. The other two are area and perimeter terms scaled by 100, and a callback
 * reports progress.
 */
package com.ixbenia.imagene.spot;

import VisualNumerics.math.Statistics;

import com.ixbenia.math.ArrayStats;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.Grid;
import com.ixbenia.util.ArrayUtils;

import java.util.Arrays;

public class SpotScorer  {

    /**
     * Indexed by channel, metagrid, cell row and cell column; holds the mean of that cell's
     * background samples. medianNeighbours uses it to choose the cell closest to the metagrid
     * median.
     */
    private float[][][][] cellValues;
    /**
     * Per channel and metagrid, binCount - 1 intensity cut points (offset plus scale) between
     * consecutive bins of ranked spots. A spot belongs to the first bin whose threshold exceeds
     * its intensity.
     */
    private float[][][] binThresholds;
    /**
     * Number of ranked spots in each bin. A bin starts at the position equal to the sum of the
     * counts before it.
     */
    private int[][][] binCounts;

    // running 2D prefix sums per channel, so window totals are read in constant time
    private float[][] sums;
    /**
     * Same summed-area layout as sums but over squared values, so windowPValue gets a variance
     * without another pass over the spots.
     */
    private float[][] sumsOfSquares;
    /**
     * Only a default; allocateArrays replaces it before any bin array is sized.
     */
    private int binCount = 100;

    /**
     * Per channel and metagrid, getOrder(position) gives the offset, counted from the metagrid's
     * base offset, of the spot at that position. Both the bin thresholds and neighbourValues read
     * spots through it.
     */
    RankIndex[][] indexes = null;

    private SpotQualityFlags countMatrix;

    private Grid grid;
    /**
     * Run once per spot and channel pair while scoring.
     */
    Runnable callback;

    /**
     * allocateArrays has to run before computeAllScores, since scoring reads the prefix sums, bins
     * and cell means that allocation fills. Results are only visible through countMatrix.
     */
    static void scoreAll(Grid grid, SpotQualityFlags countMatrix, Runnable callback)
    {
        SpotScorer processor = new SpotScorer(grid, countMatrix, callback);
        processor.allocateArrays();
        processor.computeAllScores();
    }

    private SpotScorer(Grid grid, SpotQualityFlags countMatrix, Runnable callback)
    {
        this.countMatrix = countMatrix;
        this.grid = grid;
        this.callback = callback;
    }

    /**
     * Returns 0 for a null sample array or fewer than two samples. t is clamped at zero, so a
     * value at or below the scaled mean gives t = 0, and 2 * (1 - tCdf(0)) is 1, because a t
     * distribution's CDF is one half at zero. Only values above the mean give a p-value under 1.
     */
    private float pValueFromSamples(float[] samples, float sampleValue, float c) {
        if(samples != null)
        {
            if(samples.length > 1)
            {
                float scaledMean = (1+c) * ArrayUtils.sum(samples) / samples.length;
                double stdDev = ArrayStats.stdDev(samples);
                double t = Math.max((sampleValue - (double) scaledMean) / stdDev, 0.0);
                return 2 * (1 - (float) Statistics.tCdf(t, samples.length - 1));
            }
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Two-sided form: uses |value - mean| / stdDev with n - 1 degrees of freedom. Any (1 + c)
     * scaling must already be applied to mean by the caller. If n is 1 or less the result is 0, so
     * the caller's 1 - p measurement becomes 1.
     */
    private float pValueFromStats(int n, float mean, float stdDev, float sampleValue, float c) {
        if(n > 1)
        {

            float t = Math.abs((sampleValue - (mean))/stdDev);
            return 2*(1-(float) Statistics.tCdf(t, n - 1));
        }
        else
            return 0;
    }

    /**
     * Tests the spot's scale value against all other spots in its cell that lie outside a window
     * around it. The window is at most width + 1 by height + 1 positions and is clamped to the
     * cell's edges.
     */
    private float windowPValue(int ch, int s, int width, int height, float c)
    {
        float v = countMatrix.getScaleAt(ch, s);

        // Position of the spot within its cell in row-major order; with 12 columns, arrayIndex 27
        // gives row 2 and column 3.
        int arrayIndex = s - grid.getSpotCell(s).getStartIndex();
        int row = arrayIndex / grid.getMetaGridForSpot(s).getCols();
        int col = arrayIndex - row * grid.getMetaGridForSpot(s).getCols();

        // The window runs from width/2 before the spot to width - width/2 after it. With width 3
        // and col 5 that is columns 4 to 7, so the window is one wider than width.
        int col0 = Math.max(col - width / 2, 0);
        int col1 = Math.min(col + (width - width / 2), grid.getMetaGridForSpot(s).getCols() - 1);
        int row0 = Math.max(row - height / 2, 0);
        int row1 = Math.min(row + (height - height / 2), grid.getMetaGridForSpot(s).getRows() - 1);

        countMatrix.findSpotIndex(s);
        int startRow = grid.getSpotCell(s).getRow();
        int startCol = grid.getSpotCell(s).getCol();

        float sum = 0;
        float mean;
        float stdDev, stdErr;

        int n = 0;

        // These are totals over the cell minus totals over the window, so both sums cover only
        // spots outside the window.
        float sumV = windowSum(ch, grid.getSpotCell(s), col0, row0, col1, row1);
        float sumV2 = windowSumSquares(ch, grid.getSpotCell(s), col0, row0, col1, row1);

        int area = windowArea(col0, row0, col1, row1, -1, -1);
        // n counts the spots outside the window, matching the sums above. windowArea gets -1, -1
        // so that no position is taken out of the area.
        n = grid.getSpotCell(s).getColCount() * grid.getSpotCell(s).getRowCount() - area;

        float returnValue;

        // Sample variance from the two sums: for values 1, 2 and 3, (14 - 36/3) / 2 = 1.
        mean = (1+c) * sumV / n;
        float var = (sumV2 - (sumV * sumV / n))/(n - 1);
        stdDev = (float)Math.sqrt(var);

        float pValue = pValueFromStats(n, mean, stdDev, v, c);

        returnValue = Math.min(pValue, (float)1.0);

        return returnValue;
    }

    /**
     * Tests the spot's scale value against the background samples of the metagrid cell whose mean
     * background is closest to the median of the other cells. It returns 0 when medianNeighbours
     * yields no samples.
     */
    private float cellPValue(int ch, int s, float c)
    {
        float v = countMatrix.getScaleAt(ch, s);
        int arrayIndex = s - grid.getSpotCell(s).getStartIndex();

        int row = arrayIndex / grid.getMetaGridForSpot(s).getCols();
        int col = arrayIndex - row * grid.getMetaGridForSpot(s).getCols();

        countMatrix.findSpotIndex(s);

        int startRow = grid.getSpotCell(s).getRow();
        int startCol = grid.getSpotCell(s).getCol();

        float sum = 0;
        float mean, stdDev, stdErr;

        int n = 0;

        float pValue = -1;

        boolean tooBright = false;

        float pValueResult = 0;

        if(pValue < -0.00001)
        {
            float[] samples = medianNeighbours(ch, grid.getSpotCell(s));

            if(samples != null)
            {
                // Only the mean is scaled by (1 + c); the standard deviation comes from the raw
                // samples.
                float mean2 = (1+c) * ArrayUtils.sum(samples) / samples.length;
                stdDev = (float) ArrayStats.stdDev(samples);

                n = samples.length;
                pValueResult = pValueFromStats(n, mean2, stdDev, v, c);
            }
            else
                tooBright = true;
        }

        return tooBright ? 0 : Math.min(pValueResult, (float)1.0);
    }

    /**
     * Compares the spot's signal variance, its squared signal standard deviation, with the squared
     * signal standard deviations of the other spots in the same intensity bin. It uses the
     * one-sided clamped test in pValueFromSamples.
     */
    private float neighbourhoodPValue(int ch, int s, float c)
    {
        float v2 = countMatrix.getSignalStdev(ch, s) *
                countMatrix.getSignalStdev(ch, s);

        int arrayIndex = s - grid.getSpotCell(s).getStartIndex();

        int row = arrayIndex / grid.getMetaGridForSpot(s).getCols();
        int col = arrayIndex - row * grid.getMetaGridForSpot(s).getCols();

        float result = pValueFromSamples(neighbourValues(ch, s), v2, c);

        return Math.min(result, (float)1.0);
    }

    /**
     * Normalised spot area, capped at 1 so that the stored 100 * (1 - area) never goes below 0.
     */
    private float spotProbability(int ch, int s) {
        float v = countMatrix.getNormalizedSpotArea(ch, s);
        return Math.min(v, (float)1.0);
    }

    private float rawProbability(int ch, int s) {
        return countMatrix.getOpenPerimeter(ch, s);
    }

    private void notifyProgress()
    {
        callback.run();
    }

    /**
     * Writes five measurements per spot and channel into slots 0 to 4 of countMatrix. The three
     * p-value measurements are stored as 1 - p, so larger means less like the comparison group.
     * All calls pass c = 0, so no means are scaled.
     */
    private void computeAllScores() {

        for(int s = 0; s < countMatrix.getGroupCount(); s++) {
            float minV = 1;
            for(int ch=0; ch < countMatrix.getDepth(); ch++) {
                // window is a quarter of the block in each dimension, between 1 and 6
                int width = Math.max(1, Math.min(6, grid.getMetaGridForSpot(s).getCols() / 4)); 
                // For example, 16 columns give a width of 4, 30 columns give 6 (7 clamped), and 3
                // columns give 1 (0 raised).
                int height = Math.max(1, Math.min(6, grid.getMetaGridForSpot(s).getRows() / 4));

                countMatrix.setMeasurement(ch, s, 0,
                        1 - windowPValue(ch, s, width, height, 0));
                // The median-cell comparison needs at least one other cell in the metagrid. With a
                // single cell, slot 1 copies slot 0 instead, and medianNeighbours is never asked
                // to work on an empty set.
                if(grid.getMetaGridForSpot(s).getMetaRows() > 1 ||
                   grid.getMetaGridForSpot(s).getMetaCols() > 1 )
                    countMatrix.setMeasurement(ch, s, 1,
                            1 - cellPValue(ch, s, 0));
                else
                    countMatrix.setMeasurement(ch, s, 1,
                            countMatrix.getMeasurement(ch, s, 0));
                countMatrix.setMeasurement(ch, s, 2,
                        1 - neighbourhoodPValue(ch, s, 0));
                countMatrix.setMeasurement(ch, s, 3,
                        100*(1 - spotProbability(ch, s)));
                countMatrix.setMeasurement(ch, s, 4,
                        100*rawProbability(ch, s));
                //record spot index in count matrix
                countMatrix.recordSpot(ch, s, countMatrix.getSpot());

                // The last pair skips its call because the call after the loops covers it, so the
                // callback runs once per pair in total.
                if(s == countMatrix.getGroupCount() - 1 && ch == countMatrix.getDepth() - 1)
                    continue;
                notifyProgress();
            }
        }
        notifyProgress();
    }

    /**
     * Fills every precomputed table for every channel and metagrid. The spots of a metagrid are
     * taken as consecutive indexes from its base offset, one cell after another, each cell a
     * blockHeight by blockWidth run in row-major order.
     */
    private void allocateArrays()
    {
        int metaGridCount = grid.getMetaGrids().size();

        cellValues = new float[countMatrix.getDepth()][metaGridCount][][];
        binThresholds = new float[countMatrix.getDepth()][metaGridCount][];
        binCounts = new int[countMatrix.getDepth()][metaGridCount][];

        sums = new float[countMatrix.getDepth()][];
        sumsOfSquares = new float[countMatrix.getDepth()][];

        // Aims at about ten spots per bin, limited to between 1 and 100 bins: 450 spots give 45
        // bins, 5000 give 100 and 5 give 1.
        binCount = Math.max(Math.min(100, grid.getSpotIndexes().length/10), 1);
        indexes = new RankIndex[countMatrix.getDepth()][metaGridCount];
        Object[][][] data = new Object[countMatrix.getDepth()][metaGridCount][];

        for(int c = 0; c < countMatrix.getDepth(); c++) {
            sums[c] = new float[grid.getSpotCount()];
            sumsOfSquares[c] = new float[grid.getSpotCount()];
            for (int s = 0; s < metaGridCount; s++) {
                int count = 0;
                int firstMetaGridIndex = grid.getMetaGrid(s).getBaseOffset();

                cellValues[c][s] = new float[rowCount(s)][colCount(s)];
                binThresholds[c][s] = new float[binCount - 1];
                binCounts[c][s] = new int[binCount];
                // Holds each spot's intensity, offset plus scale, as a Float object in the same
                // order as the spots. The RankIndex is built from it.
                data[c][s] = new Object[rowCount(s) * colCount(s) *
                        blockHeight(s) * blockWidth(s)];

                for (int row = 0; row < rowCount(s); row++)
                    for (int col = 0; col < colCount(s); col++) {
                        cellValues[c][s][row][col] = (float) ArrayStats.mean(countMatrix.getBackgroundMeanOutside(c,
                                grid.getMetaGrid(s).getCell(row, col), -2, 0, -1, 0));

                        for (int y = 0; y < blockHeight(s); y++) {
                            for (int x = 0; x < blockWidth(s); x++) {
                                data[c][s][count] = new Float(countMatrix.getOffsetAt(c, firstMetaGridIndex + count) +
                                        countMatrix.getScaleAt(c, firstMetaGridIndex + count));

                                // Inclusive summed-area recurrence S(x, y) = S(x-1, y) + S(x, y-1)
                                // - S(x-1, y-1) + v. Because x and y restart for each cell, every
                                // cell gets its own table, and entries to the left or above are
                                // always filled before they are read.
                                if (x > 0) {
                                    sums[c][firstMetaGridIndex + count] += sums[c][firstMetaGridIndex + count - 1];
                                    sumsOfSquares[c][firstMetaGridIndex + count] += sumsOfSquares[c][firstMetaGridIndex + count - 1];
                                }
                                if (y > 0) {
                                    sums[c][firstMetaGridIndex + count] += sums[c][firstMetaGridIndex + count - blockWidth(s)];
                                    sumsOfSquares[c][firstMetaGridIndex + count] += sumsOfSquares[c][firstMetaGridIndex + count - blockWidth(s)];
                                }
                                if (x > 0 && y > 0) {
                                    sums[c][firstMetaGridIndex + count] -= sums[c][firstMetaGridIndex + count - blockWidth(s) - 1];
                                    sumsOfSquares[c][firstMetaGridIndex + count] -= sumsOfSquares[c][firstMetaGridIndex + count - blockWidth(s) - 1];
                                }
                                float countMatrixValue = countMatrix.getScaleAt(c, firstMetaGridIndex + count);
                                // NaN or infinite scale values add nothing, so one bad spot does
                                // not spoil every total after it.
                                if (!Float.isNaN(countMatrixValue) && !Float.isInfinite(countMatrixValue)) {
                                    sums[c][firstMetaGridIndex + count] += countMatrixValue;
                                    sumsOfSquares[c][firstMetaGridIndex + count] += countMatrixValue * countMatrixValue;
                                }
                                count++;
                            }
                        }
                    }
                indexes[c][s] = new RankIndex(data[c][s], count, true);

                // Every bin gets count / binCount spots, and the earliest bins take one more from
                // the remainder. With 200 spots and 100 bins each bin holds 2.
                Arrays.fill(binCounts[c][s], count / binCount);
                for (int n = 0; n < count % binCount - 1; n++)
                    binCounts[c][s][n]++;

                // Threshold b is the intensity of the spot at position sum, the first position
                // after bin b. With bins of 2, threshold 0 comes from position 2.
                int sum = 0;
                for (int b = 0; b < binCount; b++) {
                    sum += binCounts[c][s][b];
                    if (b < binCount - 1) {
                        binThresholds[c][s][b] = countMatrix.getOffsetAt(c, firstMetaGridIndex + indexes[c][s].getOrder(sum)) +
                                countMatrix.getScaleAt(c, firstMetaGridIndex + indexes[c][s].getOrder(sum));
                    }
                }

            }
        }
    }

    private int rowCount(int s)
    {
        return grid.getMetaGrid(s).getMetaRows();
    }

    private int colCount(int s)
    {
        return grid.getMetaGrid(s).getMetaCols();
    }

    public int blockHeight(int s) {
        return grid.getMetaGrid(s).getRows();
    }

    public int blockWidth(int s) {
        return grid.getMetaGrid(s).getCols();
    }

    private int groupOf(int s)
    {
        return grid.findMetaGridIndex(s);
    }

    /**
     * Returns the squared signal standard deviations of the other spots in s's intensity bin, or
     * null when that bin holds one spot or none. The bin is the first one whose threshold is above
     * s's intensity, and the last bin when no threshold is.
     */
    public float[] neighbourValues(int ch, int s) {

        int count = 0;
        int metaGridOfS = groupOf(s);
        int firstMetaGridIndex = grid.getMetaGrid(groupOf(s)).getBaseOffset();
        boolean found = false;
        int firstIndex = 0;
        float [] values = null;
        int b;
        // firstIndex is advanced even in the iteration that finds the bin, but the loop then stops
        // and that value is not read again.
        for (b = 0; b < binCount - 1 && !found; b++) {
            if (countMatrix.getOffsetAt(ch, s) + countMatrix.getScaleAt(ch, s) < binThresholds[ch][metaGridOfS][b]) {
                if (binCounts[ch][metaGridOfS][b] > 1) {
                    values = new float[binCounts[ch][metaGridOfS][b]];
                    int valueIndex = 0;
                    for (int i = 0; i < binCounts[ch][metaGridOfS][b]; i++) {
                        int ss = indexes[ch][metaGridOfS].getOrder(firstIndex + i) + firstMetaGridIndex;
                        if (ss != s) {
                            if (valueIndex > values.length - 1)
                                System.out.println("Counter= " + valueIndex);
                            values[valueIndex] = countMatrix.getSignalStdev(ch, ss);
                            values[valueIndex] = values[valueIndex] * values[valueIndex];
                            valueIndex++;
                        }
                    }
                    // s was among the bin's spots, so the array is cut down to the entries
                    // actually filled.
                    if (valueIndex < binCounts[ch][metaGridOfS][b]) {
                        float[] tmp = new float[valueIndex];
                        System.arraycopy(values, 0, tmp, 0, valueIndex);
                        values = tmp;
                    }
                    found = true;
                }
                else {
                    values = null;
                    found = true;
                }
            }
            firstIndex += binCounts[ch][metaGridOfS][b];
        }
        // Here b has reached binCount - 1 and firstIndex has passed all earlier bins, so this
        // reads the top bin. With binCount 1 it is the whole metagrid.
        if (!found) {
            if (binCounts[ch][metaGridOfS][b] > 1) {
                values = new float[binCounts[ch][metaGridOfS][b]];
                int valueIndex = 0;
                for (int i = 0; i < binCounts[ch][metaGridOfS][b]; i++) {
                    int ss = indexes[ch][metaGridOfS].getOrder(firstIndex + i) + firstMetaGridIndex;
                    if (ss != s) {
                        values[valueIndex] = countMatrix.getSignalStdev(ch, ss);
                        values[valueIndex] = values[valueIndex] * values[valueIndex];
                        valueIndex++;
                    }
                }
                if (valueIndex < binCounts[ch][metaGridOfS][b]) {
                    float[] tmp = new float[valueIndex];
                    System.arraycopy(values, 0, tmp, 0, valueIndex);
                    values = tmp;
                }
            }
            else {
                values = null;
            }
        }
        return values;
    }

    /**
     * Picks the cell of the metagrid, other than the given one, whose background mean is closest
     * to the median of those other cells, and returns that cell's background samples. The data
     * array assumes the given cell is one of the metagrid's cells.
     */
    public float[] medianNeighbours(int ch, SubGrid cell)
    {
        float value = 0;
        int metaGridOfS = groupOf(cell.getStartIndex());
        double[] data = new double[rowCount(metaGridOfS) * colCount(metaGridOfS) - 1];
        int count = 0;
        for (int row = 0; row < rowCount(metaGridOfS); row++)
            for (int col = 0; col < colCount(metaGridOfS); col++) {
                if (row != cell.getRow() || col != cell.getCol()) {
                    data[count] = cellValues[ch][metaGridOfS][row][col];
                    count++;
                }
            }

        float m = (float)Statistics.median(data);

        float closest = 1E10F;
        int row1 = 0;
        int col1 = 0;
        // The comparison is a strict less-than, so on a tie the first such cell in row-major order
        // is kept. The 1E10 start value lets the first candidate always win.
        for (int row = 0; row < rowCount(metaGridOfS); row++) {
            for (int col = 0; col < colCount(metaGridOfS); col++) {
                if(row != cell.getRow() || col != cell.getCol())
                    if( Math.abs(m - cellValues[ch][metaGridOfS][row][col]) < closest) {
                        closest =  Math.abs(m -cellValues[ch][metaGridOfS][row][col]);
                        row1 = row;
                        col1 = col;
                    }
            }
        }

        return countMatrix.getBackgroundMeanOutside(ch, cell.getGrid().getCell(row1, col1), 0, -2, 0, -1);
    }


    /**
     * Summed-area lookup for the inclusive rectangle x0..x1, y0..y1 within one cell, using
     * cell.getColCount() as the row stride. That stride must equal the block width the table was
     * built with. With stride 10 and columns 2 to 4, rows 1 to 3, it reads S at indexes 34, 31, 4
     * and 1.
     */
    private float rectSum(int ch, SubGrid cell, int x0, int y0, int x1, int y1, int _x, int _y)
    {
        int index = _y * cell.getColCount() + _x;
        int leftUpIndex = y0 * cell.getColCount() + x0;
        int rightUpIndex = y0 * cell.getColCount() + x1;
        int leftDownIndex = y1 * cell.getColCount() + x0;
        int rightDownIndex = y1 * cell.getColCount() + x1;
        int n = (x1 - x0 + 1) * (y1 - y0 + 1);

        float sum = sums[ch][cell.getStartIndex() + rightDownIndex];
        if (x0 > 0)
            sum -= sums[ch][cell.getStartIndex() + leftDownIndex - 1];

        if (y0 > 0)
            sum -= sums[ch][cell.getStartIndex() + rightUpIndex - cell.getColCount()];

        if (x0 > 0 && y0 > 0)
            sum += sums[ch][cell.getStartIndex() + leftUpIndex - cell.getColCount() - 1];

        // Optionally removes one position (_x, _y) from the total; passing -1, -1 removes nothing.
        if (_x >= x0 && _x <= x1 && _y >= y0 && _y <= y1)
            sum -= countMatrix.getScaleAt(ch, cell.getStartIndex() + index);

        return sum;
    }


    /**
     * Inclusive area, one less when (_col, _row) falls inside: columns 3 to 5 by rows 2 to 4 give
     * 9, or 8 when excluding (4, 3).
     */
    public int windowArea(int col0, int row0, int col1, int row1, int _col, int _row) {
        int area = (col1 - col0 + 1) * (row1 - row0 + 1);
        if (_col >= col0 && _col <= col1 && _row >= row0 && _row <= row1)
            area--;
        return area;
    }

    /**
     * Same lookup as rectSum over the squared-value table; an excluded position subtracts its
     * squared scale value.
     */
    public float rectSumSquares(int ch, SubGrid cell, int x0, int y0, int x1, int y1, int _x, int _y)
    {
        int index = _y * cell.getColCount() + _x;
        int leftUpIndex = y0 * cell.getColCount() + x0;
        int rightUpIndex = y0 * cell.getColCount() + x1;
        int leftDownIndex = y1 * cell.getColCount() + x0;
        int rightDownIndex = y1 * cell.getColCount() + x1;
        int n = (x1 - x0 + 1) * (y1 - y0 + 1);

        float sumSquares = sumsOfSquares[ch][cell.getStartIndex() + rightDownIndex];
        if (x0 > 0)
            sumSquares -= sumsOfSquares[ch][cell.getStartIndex() + leftDownIndex - 1];

        if (y0 > 0)
            sumSquares -= sumsOfSquares[ch][cell.getStartIndex() + rightUpIndex - cell.getColCount()];

        if (x0 > 0 && y0 > 0)
            sumSquares += sumsOfSquares[ch][cell.getStartIndex() + leftUpIndex - cell.getColCount() - 1];

        if (_x >= x0 && _x <= x1 && _y >= y0 && _y <= y1)
            sumSquares -= countMatrix.getScaleAt(ch, cell.getStartIndex() + index) *
                    countMatrix.getScaleAt(ch, cell.getStartIndex() + index);

        return sumSquares;
    }

    /**
     * Returns the total of the cell outside the window. If the window is empty or reaches outside
     * the cell, it returns the total of the whole cell instead.
     */
    public float windowSum(int ch, SubGrid cell, int col0, int row0, int col1, int row1)
    {
        if (col0 < 0 || row0 < 0 || col1 < col0 || col1 >= cell.getColCount() ||
                row1 < row0 || row1 >= cell.getRowCount()) {
            return rectSum(ch, cell, 0, 0, cell.getColCount() - 1, cell.getRowCount() - 1, -1, -1);
        }
        else {
            float sumAllUp = rectSum(ch, cell, 0, 0, cell.getColCount() - 1, cell.getRowCount() - 1, -1, -1);
            float sumWindowUp = rectSum(ch, cell, col0, row0, col1, row1, -1, -1);
            return sumAllUp - sumWindowUp;
        }
    }

    /**
     * Squared-value counterpart of windowSum with the same rule for a window that is empty or out
     * of range.
     */
    public float windowSumSquares(int ch, SubGrid cell, int col0, int row0, int col1, int row1)
    {
        if (col0 < 0 || row0 < 0 || col1 < col0 || col1 >= cell.getColCount() ||
                row1 < row0 || row1 >= cell.getRowCount())
            return rectSumSquares(ch, cell, 0, 0, cell.getColCount() - 1, cell.getRowCount() - 1, -1, -1);
        else {
            float sumSquaresAllUp = rectSumSquares(ch, cell, 0, 0, cell.getColCount() - 1, cell.getRowCount() - 1, -1, -1);
            float sumSquaresWindowUp = rectSumSquares(ch, cell, col0, row0, col1, row1, -1, -1);
            return sumSquaresAllUp - sumSquaresWindowUp;
        }
    }

}
