/*
 * Estimates the image position of every spot in a grid made of subgrids and returns them as
 * parallel x and y arrays. estimate detects candidate spots and drops weak ones. It then finds a
 * global rotation that squares the spots up with the axes, and splits each axis into subgrid bands
 * by finding edges in a histogram. Each band box is refined on its own: a local rotation, an
 * evenly spaced lattice of profile peaks, and a correlation of the expected spot pattern against
 * the observed lattice cells give the spot coordinates. Subgrids whose fit fails are interpolated
 * from fitted neighbours, everything is rotated back at the end, and checkAbort runs between
 * stages so cancellation and progress happen as work proceeds.
 */
package com.ixbenia.imagene.Object;

import com.ixbenia.chart.LineChart;
import com.ixbenia.chart.ZoomablePanel;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridException;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imaging.config.WildcardIndex;
import com.ixbenia.imagene.alignment.AbortException;
import com.ixbenia.imagene.alignment.CornerDetector;
import com.ixbenia.imagene.alignment.GridPlacer;
import com.ixbenia.imagene.alignment.ProfilePair;
import com.ixbenia.imagene.alignment.ShapeOverlay;
import com.ixbenia.imagene.alignment.SmoothedSignal;
import com.ixbenia.util.Sorting;
import app.intlist.ArrayOps;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

/**
 * Object to estimate the grid parameters given a set of
 * spots.
 *
 */
public abstract class GridFitter extends GridPlacer {

    private static final boolean debugEnabled = false;
    /**
     * Because this is null, the clear call and every drawing helper here skip their work, so
     * plotting has no effect on the results.
     */
    public static final ShapeOverlay plotter = null;

    public static boolean isDebugEnabled(){
        return debugEnabled;
    }

    /**
     * Configuration used by findNonBlankIndices to map gene IDs to spot categories when deciding
     * which spots are blank.
     */
    ImageConfig table;

    public GridFitter(ImageConfig t) {
        table = t;
    }

    /**
     * The output is double[2][cellCount] holding x and y. The subgrid with index i owns the n
     * consecutive slots starting at n*i, where n is rows*columns of one subgrid, ordered row by
     * row inside it.
     */
    @Override
    public double[][] estimate(
            Grid grid,
            ImageSet images
    ) throws AbortException, GridException {
        if (plotter != null) plotter.clear();
        // The second argument holds the positions of spots whose name or category reads as blank
        // or empty, as computed by findNonBlankIndices.
        GridPlacement placement = new GridPlacement(
                grid,
                findNonBlankIndices(grid.getGeneIDs(), table)
        );
        checkAbort();
        // The returned rows are x, y and a signal value per detected spot; only the first two rows
        // are rotated later.
        double[][] shiftedSpotList =
                fitProfile(
                        images,
                        placement.gridCenter,
                        placement.minSeparation(),
                        placement.emptyCellCount()
                );
        // Each checkAbort either throws AbortException on cancellation or reports one unit of
        // progress, so these five back-to-back calls advance progress five units at once.
        checkAbort();
        checkAbort();
        checkAbort();
        checkAbort();
        checkAbort();

        shiftedSpotList = cutLowIntensity(shiftedSpotList, placement.gridCenter);//x,y,sourceSignal

        // Searches from -10 to +10 degrees and returns radians. The chosen angle is the one whose
        // rotated x and y profiles give the highest total energy.
        final double rotation = estimateRotation(shiftedSpotList, placement.gridCenter);

        // Rotating in place works because rotatePoints reads both coordinates of a point before
        // writing either; the signal row is left untouched.
        rotatePoints(shiftedSpotList, shiftedSpotList, rotation);
        // Band edges along x come from the x coordinates and the number of subgrid columns, which
        // is the second index of gridIndex. The result has one more entry than there are bands,
        // with -infinity and +infinity at the ends, so every point falls in some band.
        double[] bx = computeGridBounds(
                shiftedSpotList[0],
                placement.gridIndex[0].length,
                placement.extentY(),
                placement.minSpacingX,
                placement.spacingY
        );
        // Same for y, using the subgrid row count from the first index of gridIndex; so bx is
        // later indexed by the second gridIndex index and by by the first.
        double[] by = computeGridBounds(
                shiftedSpotList[1],
                placement.gridIndex.length,
                placement.extentX(),
                placement.minSpacingY,
                placement.spacingX
        );

        checkAbort();
        drawGuides(bx, by, rotation);

        double[][] gridSpotList =
                new double[2][placement.cellCount];
        // n is the spot count of one subgrid; arraycopy below needs gridSpotList to hold n slots
        // for every subgrid index up to the largest one.
        int n = placement.rows * placement.columns;
        // Marks the subgrids fitted directly; fillSubgrids uses only these as neighbours.
        boolean[][] estimated =
                new boolean[placement.gridIndex.length][placement.gridIndex[0].length];
        for (int x = 0; x < placement.gridIndex.length; x++) {
            for (int y = 0; y < placement.gridIndex[x].length; y++) {
                final int i = placement.gridIndex[x][y];
                try {
                    // The box is half-open in x and closed in y. refineSubgrid gets a fresh copy
                    // of the points inside it, so shiftedSpotList itself is not changed.
                    double[][] contiguous = refineSubgrid(
                            selectPointsInBox(shiftedSpotList, bx[y], bx[y + 1], by[x], by[x + 1]), placement, i);
                    System.arraycopy(contiguous[0], 0, gridSpotList[0], n * i, n);
                    System.arraycopy(contiguous[1], 0, gridSpotList[1], n * i, n);
                    estimated[x][y] = true;
                } catch (FitException e) {
                    // A FitException only skips this subgrid, which is interpolated later; any
                    // other exception ends the whole estimate.
                    System.out.println(e.getMessage());
                }
                checkAbort();
            }
        }
        // Throws a RuntimeException when a missing subgrid has no usable fitted neighbours in its
        // subgrid row or column.
        fillSubgrids(placement, estimated, gridSpotList);

        // Subgrid-local rotations were already undone inside refineSubgrid, so undoing the global
        // rotation brings all points back to image coordinates.
        rotatePoints(gridSpotList, gridSpotList, -rotation);

        return gridSpotList;
    }

    // subgrids that could not be fitted are interpolated from fitted neighbours
    private static void fillSubgrids(GridPlacement placement, boolean[][] estimated, double[][] gsub) {
        // estimated is never set for filled subgrids, so each fill uses only directly fitted
        // neighbours and the outcome does not depend on the loop order.
        for (int x = 0; x < placement.gridIndex.length; x++) {
            for (int y = 0; y < placement.gridIndex[x].length; y++) {
                if (estimated[x][y]) continue;
                final int[] cols = findFilledColumns(estimated, x, y);
                final int[] rows = findFilledRows(estimated, x, y);

                estimateSubgrid(placement, x, y, cols, rows, gsub);
            }
        }
    }

    /**
     * gsub[1] is filled from neighbours in the same subgrid row (same first index), falling back
     * to exactly two neighbours in the same column; gsub[0] works the other way round. One
     * neighbour is copied and two are fitted linearly. If there is no neighbour on the main axis
     * and fewer than two on the fallback axis, a RuntimeException stops the estimate.
     */
    private static void estimateSubgrid(
        GridPlacement placement,
        final int x,
        final int y,
        final int[] cols,
        final int[] rows,
        double[][] gsub
    ) {
        final int n = placement.rows * placement.columns;
        // Offsets are slot starts in the flat arrays: subgrid index times spots per subgrid.
        final int i = placement.gridIndex[x][y] * n;

        int[] colIndices = new int[cols.length];
        for (int k = 0; k < colIndices.length; k++) {
            colIndices[k] = placement.gridIndex[x][cols[k]] * n;
        }

        int[] rowIndices = new int[rows.length];
        for (int k = 0; k < rowIndices.length; k++) {
            rowIndices[k] = placement.gridIndex[rows[k]][y] * n;
        }

        if (cols.length > 0) {
            interpolateAxis(y, i, cols, colIndices, n, gsub[1]);
        } else if (rows.length == 2) {
            interpolateAxis(x, i, rows, rowIndices, n, gsub[1]);
        } else {
            System.err.println("unable to estimate y for subgrid " + (x + 1) + " " + (y + 1));
            throw new RuntimeException("Unable to estimate subgrid");
        }

        if (rows.length > 0) {
            interpolateAxis(x, i, rows, rowIndices, n, gsub[0]);
        } else if (cols.length == 2) {
            interpolateAxis(y, i, cols, colIndices, n, gsub[0]);
        } else {
            System.err.println("unable to estimate x for subgrid " + (x + 1) + " " + (y + 1));
            throw new RuntimeException("Unable to estimate subgrid");
        }
    }

    // linear interpolation between two neighbours, or a copy of the single neighbour
    private static void interpolateAxis(
            int target,
            int i,
            int[] neighbors,
            int[] indices,
            int n,
            double[] data
    ) {
        // Evaluates the straight line through the two neighbours at target, which also
        // extrapolates when both neighbours lie on one side. For example, neighbours 1 and 2 with
        // values 100 and 150 give slope 50, and target 0 gets 100 - 50*1 = 50.
        if (neighbors.length == 2) {
            double d = (neighbors[1] - neighbors[0]);
            for (int k = 0; k < n; k++) {
                double m = data[indices[1] + k] - data[indices[0] + k];
                data[i + k] = m / d * target + (data[indices[0] + k] - m / d * neighbors[0]);
            }
        } else {
            // With one neighbour, each spot coordinate is copied unchanged.
            for (int k = 0; k < n; k++) {
                data[i + k] = data[indices[0] + k];
            }
        }
    }

    /**
     * Looks outward at distance 1, 2 and so on in the same subgrid column, checking the lower
     * index before the higher, and stops after two fitted subgrids; both may lie on the same side.
     * For x = 0 with subgrids 1 and 3 fitted and 2 not, it returns {1, 3}. The result has zero,
     * one or two entries.
     */
    private static int[] findFilledRows(boolean[][] estimated, final int x, final int y) {
        int[] rows = new int[2];
        int n = 0;
        for (int k = 1; n < 2 && (x - k >= 0 || x + k < estimated.length); k++) {
            if (x - k >= 0 && estimated[x - k][y]) {
                rows[n++] = x - k;
            }
            if (n < 2 && x + k < estimated.length && estimated[x + k][y]) {
                rows[n++] = x + k;
            }
        }
        if (n == 2) {
            return rows;
        } else if (n == 1) {
            return new int[]{rows[0]};
        } else {
            return new int[]{};
        }
    }

    /**
     * The width is taken from estimated[0], which matches every row of the rectangular array built
     * in estimate.
     */
    private static int[] findFilledColumns(boolean[][] estimated, final int x, final int y) {
        int[] columns;
        int n;
        columns = new int[2];
        n = 0;
        // This is the same search along a row.
        for (int k = 1; n < 2 && (y - k >= 0 || y + k < estimated[0].length); k++) {
            if (y - k >= 0 && estimated[x][y - k]) {
                columns[n++] = y - k;
            }
            if (n < 2 && y + k < estimated[0].length && estimated[x][y + k]) {
                columns[n++] = y + k;
            }
        }
        if (n == 2) {
            return columns;
        } else if (n == 1) {
            return new int[]{columns[0]};
        } else {
            return new int[]{};
        }
    }

    /**
     * Uses two passes, one to count and one to copy, so the result arrays have the exact size. A
     * point on a shared y boundary falls in both neighbouring boxes, while a point on an x
     * boundary goes only to the right-hand box. Only x and y are copied; the signal row is
     * dropped.
     */
    private static double[][] selectPointsInBox(
            double[][] all,
            double left,
            double right,
            double top,
            double bottom
    ) {
        int n = 0;
        double[] x = all[0];
        double[] y = all[1];
        for (int i = 0; i < x.length; i++) {
            if (left <= x[i] && x[i] < right && top <= y[i] && y[i] <= bottom) {
                n++;
            }
        }
        double[] xp = new double[n];
        double[] yp = new double[n];
        n = 0;
        for (int i = 0; i < x.length; i++) {
            if (left <= x[i] && x[i] < right && top <= y[i] && y[i] <= bottom) {
                xp[n] = x[i];
                yp[n] = y[i];
                n++;
            }
        }
        return new double[][]{xp, yp};
    }

    /**
     * x values are padded by start and end, y values by targetStart and targetEnd, each at its own
     * spacing.
     */
    private static double[][] slicePoints(
            double[][] orig,
            int start,
            int end,
            int targetStart,
            int targetEnd
    ) {
        return new double[][]{
                padProfile(orig[0], start, end),
                padProfile(orig[1], targetStart, targetEnd)
        };
    }

    /**
     * Extends the array by start entries before it and end entries after it, continuing the step
     * of the first two entries; {10, 20, 30} with start 2 and end 1 gives {-10, 0, 10, 20, 30,
     * 40}. With both zero the input array itself is returned; any padding needs at least two
     * entries.
     */
    private static double[] padProfile(double[] x, int start, int end) {
        if (start == 0 && end == 0) return x;
        double[] newX = new double[x.length + start + end];
        System.arraycopy(x, 0, newX, start, x.length);
        double spacing = (x[1] - x[0]);
        for (int i = start - 1; i >= 0; i--) {
            newX[i] = newX[i + 1] - spacing;
        }
        for (int i = start + x.length; i < newX.length; i++) {
            newX[i] = newX[i - 1] + spacing;
        }
        return newX;
    }

    /**
     * Fits one subgrid from its box of points and returns its n spot positions in the frame of the
     * incoming points. The points are squared up by a local rotation searched within one degree,
     * and lattice lines are laid out along each axis. Observed points are matched to lattice
     * cells, and the expected spot pattern is correlated against those cells to find where the
     * subgrid starts on the lattice. Throws FitException when the pattern is blank or larger than
     * the observed lattice.
     */
    private static double[][] refineSubgrid(
            double[][] sgp,
            GridPlacement placement,
            int i
    ) {
        // Spot indices for subgrid i; buildSpotMatrix reduces them modulo n and clears those cells
        // of the expected pattern.
        int[] coord = placement.subgridIndicesOf(i);

        //square up observed grid
        double sgRot = estimateRotationRange(sgp, placement.gridCenter, 0);
        // sgp is a fresh array from selectPointsInBox, so rotating it in place leaves the caller's
        // points alone.
        rotatePoints(sgp, sgp, sgRot);

        //find peaks
        double[][] peaks = projectProfiles(placement, sgp, i);

        //fit profile
        double[][] profile =
                matchProfiles(peaks, sgp, Math.max(3.0, placement.gridCenter / 3));

        //build spot matrix
        double[][] spotMatrix = buildSpotMatrix(placement, coord);

        // bounds holds the column offset and row offset of the cropped pattern inside the
        // matched-cell matrix. These are followed by the counts of blank leading and trailing
        // columns, then blank leading and trailing rows, cut from the pattern.
        int[] bounds = cropBlankMargins(spotMatrix, profile);

        //pad out profile
        peaks = slicePoints(peaks, bounds[2], bounds[3], bounds[4], bounds[5]);

        //take points in profile
        double[][] spots = new double[2][placement.rows * placement.columns];
        // Padding the peak lists by the cropped margins lets bounds[0] plus an uncropped pattern
        // column index peaks[0] directly. Uncropped column c sits at c - sy0 + offset in the
        // unpadded list and gains sy0 from the front padding; rows work the same way with
        // peaks[1].
        int xConst = placement.scaledRows() / placement.rows;
        int xPre = placement.xStaggerShift();
        int xPost = placement.xStaggerBase();
        int yConst = placement.scaledColumns() / placement.columns;
        int yPre = placement.yStaggerShift();
        int yPost = placement.yStaggerBase();
        // Spot (x, y) takes its x coordinate from the same lattice column, and its y from the same
        // lattice row, that buildSpotMatrix gave it, so the stagger shifts follow the same parity
        // rule. Results are stored row by row.
        for (int x = 0; x < placement.rows; x++) {
            for (int y = 0; y < placement.columns; y++) {
                spots[0][x * placement.columns + y] =
                        peaks[0][bounds[0] + yConst * y + (x % 2 == 0 ? yPre : yPost)];
                spots[1][x * placement.columns + y] =
                        peaks[1][bounds[1] + xConst * x + (y % 2 == 0 ? xPre : xPost)];
            }
        }
        // Undoes the local rotation so the spots return to the globally rotated frame of
        // shiftedSpotList.
        rotatePoints(spots, spots, -sgRot);
        return spots;
    }

    /**
     * Builds the expected occupancy on the scaled lattice: 1 where a spot of this subgrid sits and
     * 0 elsewhere. Row positions step by scaledRows / rows (integer division) plus a shift chosen
     * by column parity. Column positions step by scaledColumns / columns plus a shift chosen by
     * row parity, which gives the staggered layout.
     */
    private static double[][] buildSpotMatrix(GridPlacement placement, int[] coord) {
        int xConst = placement.scaledRows() / placement.rows;
        int xPre = placement.xStaggerShift();
        int xPost = placement.xStaggerBase();
        int yConst = placement.scaledColumns() / placement.columns;
        int yPre = placement.yStaggerShift();
        int yPost = placement.yStaggerBase();
        double[][] mtx = new double[placement.scaledRows()][placement.scaledColumns()];
        for (int x = 0; x < placement.rows; x++) {
            for (int y = 0; y < placement.columns; y++) {
                int posx = xConst * x + (y % 2 == 0 ? xPre : xPost);
                int posy = yConst * y + (x % 2 == 0 ? yPre : yPost);
                mtx[posx][posy] = 1;
            }
        }
        final int n = placement.rows * placement.columns;
        // Cells named by coord are cleared afterwards. The modulo maps each index into the range 0
        // to n-1, and a repeated index just clears the same cell again.
        for (int i = 0; i < coord.length; i++) {
            int set = coord[i] % (n);
            int x = set / placement.columns;
            int y = set % placement.columns;
            int posx = xConst * x + (y % 2 == 0 ? xPre : xPost);
            int posy = yConst * y + (x % 2 == 0 ? yPre : yPost);
            mtx[posx][posy] = 0;
        }
        return mtx;
    }

    /**
     * Profiles are built with window ceil(gridCenter / 2). x peaks use scaledColumns lines at
     * spacing scaledSpacingY, and y peaks use scaledRows lines at scaledSpacingX. Both returned
     * lists are ascending, which findMatches needs for its binary search.
     */
    private static double[][] projectProfiles(GridPlacement placement, double[][] shiftedSpotList, int i) {
        ProfilePair pair = new ProfilePair(
                shiftedSpotList[0],
                shiftedSpotList[1],
                (int) Math.ceil(placement.gridCenter / 2));
        double[] peaksX = findPeakShift(pair.getXProfile(), placement.scaledColumns(), placement.scaledSpacingY());
        double[] peaksY = findPeakShift(pair.getYProfile(), placement.scaledRows(), placement.scaledSpacingX());

        return new double[][]{peaksX, peaksY};
    }

    /**
     * Comb search: for each start j, sums len samples spaced gridCenter apart, dropping teeth past
     * the end, where len is three quarters of dim above 8 and dim - 1 otherwise. It keeps the
     * first j with the largest positive sum, and shift stays 0 if no sum is positive. The comb is
     * then extended to cover the whole signal: 100 samples, spacing 10 and best j = 23 give start
     * -2, stop 8 and positions 3, 13, ..., 103 before signal.offset is added.
     */
    private static double[] findPeakShift(SmoothedSignal signal, final int dim, final double gridCenter) {
        double[] p = signal.values;
        int len = dim > 8 ? dim * 3 / 4 : dim - 1;
        double maxVal = 0;
        int shift = 0;
        for (int j = 0; j < p.length; j++) {
            double val = 0;
            for (int i = 0; i < len && j + (int) Math.round(gridCenter * i) < p.length; i++) {
                val += p[j + (int) Math.round(gridCenter * i)];
            }
            if (val > maxVal) {
                shift = j;
                maxVal = val;
            }
        }
        int start = -(int) Math.round(shift / gridCenter);
        int stop = (int) Math.round((p.length - shift - 1) / gridCenter);
        double[] peaksX = new double[stop - start + 1];
        for (int i = start; i <= stop; i++) {
            peaksX[i - start] = shift + (int) Math.round(gridCenter * i) + signal.offset;
        }
        return peaksX;
    }

    /**
     * Asks CornerDetector for spots with a minimum separation of three quarters of
     * minimumSeparation; numberSpots is passed on as the count for findSpots.
     */
    private static double[][] fitProfile(
            ImageSet images,
            double gridCenter,
            double minimumSeparation,
            int numberSpots
    ) {
        CornerDetector plc = new CornerDetector();
        plc.placeAt(images, gridCenter, 0.75 * minimumSeparation);
        return plc.findSpots(numberSpots);
    }

    private static double median(double[] x) {
        return Sorting.selectDouble2(x, x.length / 2);
    }

    /**
     * Splits one axis into n bands. Coordinates are binned into unit-wide histogram cells, offset
     * by shift so the edge windows fit, and prefix sums give the window counts. The first
     * selectPeaks call favours positions with few points in the halfHeight bins before them and
     * many in the halfWidth bins after them (band starts); the second favours the reverse (band
     * ends). placeGrid then pairs starts with ends and puts a boundary between each pair of
     * consecutive bands.
     */
    private static double[] computeGridBounds(
            double[] points,
            int n,
            double extentY,
            double minX,
            double minimumSeparation
    ) {
        // A single band needs no boundaries, because the whole line belongs to it.
        if (n == 1) {
            return new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        }

        // halfWidth is half the band extent. halfHeight is half of the smaller of extentY and
        // minX, but not below minimumSeparation; both are rounded. For example, extentY 200, minX
        // 30 and minimumSeparation 10 give halfWidth 100, halfHeight 15 and shift 100.
        int halfWidth = (int) Math.round(extentY / 2);
        int halfHeight = (int) Math.round(Math.max(1 * minimumSeparation, Math.min(extentY / 2, minX / 2)));
        int shift = Math.max(halfWidth, halfHeight);
        double minDim = ArrayOps.min(points);
        double maxDim = ArrayOps.max(points);

        // The histogram spans the data plus shift bins on each side, rounded up.
        int[] x = new int[(int) Math.ceil((maxDim - (minDim - shift) + shift))];
        for (int p = 0; p < points.length; p++) {
            x[(int) Math.round(points[p] - minDim + shift)]++;
        }
        int[] cumul = prefixSums(x);
        int[] xPeaks = selectPeaks(n, cumul, halfHeight, -1d / halfHeight, halfWidth, 1d / halfWidth, extentY);
        int[] yPeaks = selectPeaks(n, cumul, halfWidth, 1d / halfWidth, halfHeight, -1d / halfHeight, extentY);
        // minDim - shift converts bin indices back into coordinates.
        return placeGrid(xPeaks, yPeaks, extentY, minDim - shift, n);
    }

    /**
     * xPeaks are band starts and yPeaks are band ends, both listed strongest first. Each start is
     * paired with the strongest end lying more than dim/2 and less than 3*dim/2 after it; with dim
     * 100, a start at 50 accepts ends in (100, 200). Ranking pairs by the worse of their two ranks
     * keeps the dim1 pairs whose start and end are both strong. Fewer than dim1 pairs throws
     * IllegalArgumentException, which estimate does not catch.
     */
    private static double[] placeGrid(int[] xPeaks, int[] yPeaks, final double dim, final double shift, final int dim1) {
        int[] sup = new int[xPeaks.length];
        Arrays.fill(sup, -1);
        int[] sortIdx = new int[xPeaks.length];
        Arrays.fill(sortIdx, Integer.MAX_VALUE);

        for (int i = 0; i < xPeaks.length; i++) {
            for (int j = 0; j < yPeaks.length; j++) {
                if (xPeaks[i] + dim / 2 < yPeaks[j] && yPeaks[j] < xPeaks[i] + 3 * dim / 2) {
                    sup[i] = j;
                    sortIdx[i] = Math.max(i, j);
                    break;
                }
            }
        }

        int[] matchSort = Sorting.argsortInt(sortIdx);
        if (matchSort.length < dim1 || matchSort[dim1 - 1] == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Grid Placement Failed");
        }

        double[] y2 = new double[dim1];
        double[] xVal = new double[dim1];
        for (int i = 0; i < dim1; i++) {
            y2[i] = xPeaks[matchSort[i]];
            xVal[i] = yPeaks[sup[matchSort[i]]];
        }
        // Starts and ends are sorted separately, so band k uses the k-th start and the k-th end in
        // order rather than the pairs found above.
        Arrays.sort(y2);
        Arrays.sort(xVal);

        double[] out = new double[dim1 + 1];
        out[0] = Double.NEGATIVE_INFINITY;
        out[dim1] = Double.POSITIVE_INFINITY;
        // Interior boundary i lies midway between the end of band i-1 and the start of band i,
        // shifted back into coordinates.
        for (int i = 1; i < dim1; i++) {
            out[i] = shift + (xVal[i - 1] + y2[i]) / 2;
        }
        return out;
    }

    /**
     * Computes an edge response at each position from two prefix-sum window counts: weight pmid3
     * on the w1 bins before and pmid2 on the w2 bins after. Positions without full windows stay at
     * negative infinity. Non-maximum suppression then picks positions strongest first and blocks
     * the bins from p - round(dim1/2) up to, but not including, p + round(dim1/2). Every position
     * ends up either picked or blocked, so the list runs down to weak and negative-infinity picks.
     */
    private static int[] selectPeaks(
            int dim,
            int[] x,
            int w1,
            double pmid3,
            int w2,
            double pmid2,
            final double dim1
    ) {
        double[] y = new double[x.length];
        Arrays.fill(y, Double.NEGATIVE_INFINITY);
        for (int i = w1; i + w2 < x.length; i++) {
            y[i] = pmid3 * (x[i] - x[i - w1]) + pmid2 * (x[i + w2] - x[i]);
        }

        int[] sortedPeaks = Sorting.argsortDouble(y);
        boolean[] used = new boolean[y.length];
        List<Integer> peakList = new ArrayList();
        final double r = dim1 * 0.5;
        final int ir = (int) Math.round(r);
        // strongest responses first, suppressing neighbours within half a spacing
        for (int i = sortedPeaks.length - 1; i >= 0; i--) {
            if (used[sortedPeaks[i]]) continue;
            int p = sortedPeaks[i];
            peakList.add(p);
            int min = Math.max(0, p - ir);
            int max = Math.min(sortedPeaks.length, p + ir);
            for (int j = min; j < max; j++) {
                used[j] = true;
            }
        }
        int[] peaks = new int[peakList.size()];
        for (int i = 0; i < peaks.length; i++) peaks[i] = peakList.get(i);
        return peaks;
    }

    /**
     * cumul[k] is the sum of the first k counts, so cumul[b] - cumul[a] counts bins a to b-1.
     */
    private static int[] prefixSums(int[] x) {
        int[] cumul = new int[x.length + 1];
        cumul[0] = 0;
        for (int i = 0; i < x.length; i++) {
            cumul[i + 1] = cumul[i] + x[i];
        }
        return cumul;
    }

    /**
     * Coarse search over ±10 degrees with profile window ceil(gridCenter / 6).
     */
    private static double estimateRotation(double[][] points, double gridCenter) {
        return findBestRotation(points, (int) Math.ceil(gridCenter / 6), 0, 10, false);
    }

    /**
     * A narrower search of ±1 degree around start.
     */
    private static double estimateRotationRange(
            double[][] points,
            double gridCenter,
            double start
    ) {
        return findBestRotation(points, (int) Math.ceil(gridCenter / 6), start, 1, false);
    }

    // coarse search in half-degree steps, then a fine search around the best coarse angle
    private static double findBestRotation(double[][] points, int win, double rmid, double steps, boolean debugInfo) {
        // rot is scratch space and points is never modified; each candidate angle is scored on a
        // rotated copy.
        double[][] rot = new double[2][points[0].length];
        double degrees = Math.PI / 180;
        double angle = 0;
        double best = Double.NEGATIVE_INFINITY;
        // Coarse pass: angles from rmid - steps degrees up to, but not including, rmid + steps
        // degrees in half-degree increments, all in radians; with steps 10 that is 40 angles.
        for (double rx = rmid - degrees * steps; rx < rmid + degrees * steps; rx += degrees / 2) {
            rotatePoints(points, rot, rx);
            double r = new ProfilePair(rot[0], rot[1], win).getTotalEnergy();
            if (r > best) {
                best = r;
                angle = rx;
            }
        }
        double rbest = angle;
        // rot is refreshed here only for the debug displays below, and both callers pass false.
        rotatePoints(points, rot, rbest);

        if (debugInfo) {
            showProfiles("Original Profile",
                    new ProfilePair(points[0], points[1], win));
        }

        if (debugInfo) {
            showProfiles("After rotation " + rbest,
                    new ProfilePair(rot[0], rot[1], win));
        }

        // Fine pass: 1/40 degree increments within half a degree of the coarse winner. best
        // carries over from the coarse pass, so the coarse angle is kept unless a fine angle
        // strictly beats it.
        for (double rx = angle - degrees / 2; rx < angle + degrees / 2; rx += degrees / 40) {
            rotatePoints(points, rot, rx);
            double r = new ProfilePair(rot[0], rot[1], win).getTotalEnergy();
            if (r > best) {
                best = r;
                rbest = rx;
            }
        }

        rotatePoints(points, rot, rbest);

        if (debugInfo) {
            showProfiles("Final rotation " + rbest,
                    new ProfilePair(rot[0], rot[1], (int) Math.ceil(win / 2.0)));
        }

        return rbest;
    }

    /**
     * Rotates each point by theta radians about the origin, counterclockwise with y pointing up;
     * only rows 0 and 1 are read and written. Source and destination may be the same arrays,
     * because both coordinates of a point are read before either is written.
     */
    private static void rotatePoints(double[][] x, double[][] y, double theta) {
        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        for (int i = 0; i < x[0].length; i++) {
            double x1 = x[0][i];
            double y1 = x[1][i];
            y[0][i] = cosTheta * x1 - sinTheta * y1;
            y[1][i] = sinTheta * x1 + cosTheta * y1;
        }
    }

    /**
     * Returns the indices of names flagged as blank. An input of all "" returns an empty array
     * without consulting the configuration, while a null entry is not "" and so leads to a lookup.
     */
    private static int[] findNonBlankIndices(String[] names, ImageConfig table) {
        if (allEmpty(names)) return new int[0];
        WildcardIndex cfg = table.getConfigHandler();
        int[] indices = cfg.lookupAll(names);
        boolean[] isBlankMask = new boolean[names.length];
        for (int i = 0; i < isBlankMask.length; i++) {
            // && binds tighter than ||, so a name that reads as blank is flagged outright.
            // Otherwise the category is checked only when the lookup gave something other than
            // defaultIndex.
            isBlankMask[i] = isBlankName(names[i]) || indices[i] != cfg.defaultIndex && isBlankColumn(table, indices[i]);
        }
        return trueIndices(isBlankMask);
    }

    /**
     * Uses two passes so the result has the exact size; {false, true, true} gives {1, 2}.
     */
    private static int[] trueIndices(boolean[] isBlankMask) {
        int n = 0;
        for (int i = 0; i < isBlankMask.length; i++) {
            if (isBlankMask[i]) n++;
        }
        int[] outIndices = new int[n];
        n = 0;
        for (int i = 0; i < isBlankMask.length; i++) {
            if (isBlankMask[i]) outIndices[n++] = i;
        }
        return outIndices;
    }

    private static boolean allEmpty(String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (!"".equals(names[i])) return false;
        }
        return true;
    }

    /**
     * Case and surrounding spaces are ignored, so " Blank-3" and "EMPTY" both count.
     */
    private static boolean isBlankName(String name) {
        if (name == null) return true;
        name = name.trim().toLowerCase();
        return "".equals(name) || name.startsWith("blank") || name.startsWith("empty");
    }

    /**
     * Applies the same prefix test to the category name of the looked-up index.
     */
    private static boolean isBlankColumn(ImageConfig table, int i) {
        String c = table.getSpotCategory(i).getName().trim().toLowerCase();
        return c.startsWith("blank") || c.startsWith("empty");
    }

    private static void showProfiles(String title,
                                     ProfilePair profilePair) {
        showFrame("X " + title, profilePair.getXProfile().values);
        showFrame("Y " + title, profilePair.getYProfile().values);
    }

    /**
     * Infinite entries are overwritten in place with the smallest finite value, which changes the
     * caller's profile array; if every entry is infinite they all become positive infinity.
     */
    private static void showFrame(String title, double[] data) {
        double minVal = Double.POSITIVE_INFINITY;
        for (int i = 0; i < data.length; i++) {
            if (!Double.isInfinite(data[i]) && data[i] < minVal)
                minVal = data[i];
        }
        for (int i = 0; i < data.length; i++) {
            if (Double.isInfinite(data[i])) data[i] = minVal;
        }
        LineChart chart1 = new LineChart(data);
        JFrame frame1 = new JFrame(title);
        frame1.getContentPane().add(new ZoomablePanel(chart1));
        frame1.pack();
        frame1.show();
    }

    @Override
    public int countCells(Grid p) {
        int countCells = 6;
        for (StaggeredGrid m : (List<StaggeredGrid>) p.getMetaGrids()) {
            countCells += m.getMetaRows() * m.getMetaCols();
        }
        return countCells;
    }

    /**
     * Each call either throws on cancellation or reports one unit of progress, so the number of
     * calls decides how far progress advances.
     */
    private void checkAbort() throws AbortException {
        if (isCancelled()) {
            throw new AbortException();
        } else {
            updateProgress();
        }
    }

    /**
     * Treats each consecutive pair of entries as the two endpoints of a segment, so the arrays
     * need an even length.
     */
    private static void drawLines(double[] x, double[] y) {
        if (plotter != null) {
            plotter.setColor(Color.YELLOW);
            for (int i = 0; i < x.length; i += 2) {
                plotter.addLine(x[i], y[i], x[i + 1], y[i + 1]);
            }
        }
    }

    // keeps the leading spots down to half the intensity of the spot at the 10% position
    private static double[][] cutLowIntensity(double[][] shiftedSpotList, double gridCenter) {
        double[] signal = shiftedSpotList[2];
        // The threshold is half the signal at position length/10; 200 spots with signal[20] = 80
        // give 40. Only the trailing run below the threshold is removed, and lower values before
        // the last qualifying spot are kept. An empty list fails on this index.
        double targetSize = signal[signal.length / 10] / 2;
        System.out.println("cut threshold: " + targetSize);
        int last = signal.length - 1;
        // Walks back from the end while values are below the threshold; adding one turns the
        // stopping index into the count to keep.
        for (; signal[last] < targetSize; last--) ;
        last = last + 1;
        // Copies into new arrays instead of trimming in place, so the caller's arrays stay intact.
        double[][] fewerSpotList = new double[3][last];

        System.arraycopy(shiftedSpotList[0], 0, fewerSpotList[0], 0, last);
        System.arraycopy(shiftedSpotList[1], 0, fewerSpotList[1], 0, last);
        System.arraycopy(shiftedSpotList[2], 0, fewerSpotList[2], 0, last);

        drawProfile(
                fewerSpotList[0],
                fewerSpotList[1],
                fewerSpotList[2],
                gridCenter / 2, 0);

        // diff is the number of dropped spots, printed together with its fraction of the total.
        int diff = shiftedSpotList[0].length - last;
        System.out.println("" + diff + " of " + shiftedSpotList[0].length + " cut (" + diff * 1d / shiftedSpotList[0].length + ")");

        return fewerSpotList;
    }

    /**
     * Draws two circles per spot, at size and half size. They are blue up to index target and grey
     * from there on.
     */
    private static void drawProfile(double[] x, double[] y, double[] signal, double size, int target) {
        if (plotter != null) {
            plotter.setColor(new Color(0f, 0f, 1f));
            for (int i = 0; i < x.length; i++) {
                if (i == target) plotter.setColor(new Color(0.5f, 0.5f, 0.5f));
                plotter.addOval(x[i], y[i], size * 1);
                plotter.addOval(x[i], y[i], size / 2);
            }
        }
    }

    /**
     * Marks lattice cells that an observed point lies close to. The cell at the matched row of
     * profiles[1] and column of profiles[0] is set to 1 when the point is within energy of that
     * lattice crossing. The matrix is sized rows by columns in that order, which is how correlate
     * and refineSubgrid index it.
     */
    private static double[][] matchProfiles(
            double[][] profiles,
            double[][] laplaceProfile,
            double energy
    ) {

        int[] ypeak = findMatches(profiles[0], laplaceProfile[0], energy);
        int[] xpeak = findMatches(profiles[1], laplaceProfile[1], energy);
        double[][] profile = new double[profiles[1].length][profiles[0].length];
        // Squared distance is compared with energy squared, so energy is a plain distance;
        // findMatches gets the same value as its per-axis tolerance.
        double engSq = energy * energy;
        for (int i = 0; i < ypeak.length; i++) {
            if (ypeak[i] >= 0 && xpeak[i] >= 0 && squaredDistance(
                    profiles[0][ypeak[i]],
                    profiles[1][xpeak[i]],
                    laplaceProfile[0][i],
                    laplaceProfile[1][i])
                    <= engSq) {
                profile[xpeak[i]][ypeak[i]] = 1;
            }
        }

        return profile;
    }

    // index of the nearest peak within tolerance of each point, or -1
    private static int[] findMatches(double[] peaks, double[] points, double sqTol) {
        // Needs peaks in ascending order. The right neighbour is tested before the left, so when
        // both are within tolerance the right one wins even if it is farther: peaks {10, 20},
        // point 14 and tolerance 7 give index 1.
        int[] results = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            int index = Arrays.binarySearch(peaks, points[i]);
            if (index >= 0) {
                results[i] = index;
            } else {
                int right = -index - 1;
                if (right == peaks.length) {
                    if (points[i] - peaks[right - 1] < sqTol) {
                        results[i] = right - 1;
                    } else {
                        results[i] = -1;
                    }
                } else if (peaks[right] - points[i] < sqTol) {
                    results[i] = right;
                } else if (right > 0 && points[i] - peaks[right - 1] < sqTol) {
                    results[i] = right - 1;
                } else {
                    results[i] = -1;
                }
            }
        }
        return results;
    }

    private static double squaredDistance(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Crops all-zero leading and trailing rows and columns off the expected pattern, fails with
     * FitException if nothing is left, and correlates the cropped pattern with the observed cells.
     * Returns the column offset, the row offset, the leading and trailing blank columns, then the
     * leading and trailing blank rows.
     */
    private static int[] cropBlankMargins(double[][] mtx, double[][] prof) {
        int sx0 = 0;
        for (int i = 0; i < mtx.length; i++) {
            boolean blank = true;
            for (int j = 0; j < mtx[i].length; j++) {
                if (mtx[i][j] != 0) {
                    blank = false;
                    break;
                }
            }
            if (blank) sx0++;
            else break;
        }
        int sx1 = 0;
        for (int i = mtx.length - 1; i >= 0; i--) {
            boolean blank = true;
            for (int j = 0; j < mtx[i].length; j++) {
                if (mtx[i][j] != 0) {
                    blank = false;
                    break;
                }
            }
            if (blank) sx1++;
            else break;
        }
        int sy0 = 0;
        for (int i = 0; i < mtx[0].length; i++) {
            boolean blank = true;
            for (int j = 0; j < mtx.length; j++) {
                if (mtx[j][i] != 0) {
                    blank = false;
                    break;
                }
            }
            if (blank) sy0++;
            else break;
        }
        int sy1 = 0;
        for (int i = mtx[0].length - 1; i >= 0; i--) {
            boolean blank = true;
            for (int j = 0; j < mtx.length; j++) {
                if (mtx[j][i] != 0) {
                    blank = false;
                    break;
                }
            }
            if (blank) sy1++;
            else break;
        }
        int w = mtx.length - sx0 - sx1;
        int h = mtx[0].length - sy0 - sy1;
        // An all-zero pattern counts every row as both leading and trailing, so w goes negative
        // and this branch throws.
        if (w <= 0 || h <= 0) {
            throw new FitException("Subgrid is entirely blank");
        }
        if (sx0 != 0 || sx1 != 0 || sy0 != 0 || sy1 != 0) {
            double[][] prt = new double[w][h];
            for (int i = 0; i < prt.length; i++) {
                for (int j = 0; j < prt[i].length; j++) {
                    prt[i][j] = mtx[i + sx0][j + sy0];
                }
            }
            mtx = prt;
        }
        int[] corr = correlate(mtx, prof);
        return new int[]{
                corr[0],
                corr[1],
                sy0,
                sy1,
                sx0,
                sx1
        };
    }

    // offset of the best overlap of the expected spot matrix within the observed profile
    private static int[] correlate(double[][] mtx, double[][] prof) {
        // Tries every offset at which the pattern fits inside the profile and sums the products of
        // overlapping cells, so the cost grows with offsets times pattern size. A pattern larger
        // than the profile in either direction throws FitException.
        int ir = prof.length - mtx.length + 1;
        int ic = prof[0].length - mtx[0].length + 1;
        if(ic<1 || ir<1) throw new FitException("Expected vs actual spots mismatch");
        int[] cor = new int[]{0, 0};
        double max = Double.NEGATIVE_INFINITY;
        for (int m = 0; m < ir; m++) {
            for (int n = 0; n < ic; n++) {
                double corr = 0;
                for (int x = 0; x < mtx.length; x++) {
                    for (int y = 0; y < mtx[0].length; y++) {
                        corr += mtx[x][y] * prof[x + m][y + n];
                    }
                }
                // >= lets the last maximal offset in scan order win ties, meaning the larger row
                // and then the larger column. The result is ordered column first, then row.
                if (corr >= max) {
                    cor[0] = n;
                    cor[1] = m;
                    max = corr;
                }
            }
        }
        return cor;
    }

    /**
     * Unchecked, so it can leave refineSubgrid without being declared; estimate catches it per
     * subgrid and falls back to interpolation.
     */
    private static class FitException extends RuntimeException {
        FitException(String msg) {
            super(msg);
        }
    }

    /**
     * Builds a vertical segment from 0 to 10000 at each interior x boundary and a horizontal one
     * at each interior y boundary, skipping the infinite ends. The segments are then rotated back
     * into image orientation before drawing.
     */
    private static void drawGuides(double[] bx, double[] by, double rotation) {

        double[] compareLineX = new double[2 * (bx.length - 2)];
        double[] compareLineY = new double[compareLineX.length];
        for (int i = 1; i < bx.length - 1; i++) {
            compareLineX[2 * i - 2] = bx[i];
            compareLineX[2 * i - 1] = bx[i];

            compareLineY[2 * i - 2] = 0;
            compareLineY[2 * i - 1] = 10000;
        }
        rotatePoints(
                new double[][]{compareLineX, compareLineY},
                new double[][]{compareLineX, compareLineY},
                -rotation);
        drawLines(compareLineX, compareLineY);

        compareLineX = new double[2 * (by.length - 2)];
        compareLineY = new double[compareLineX.length];
        for (int i = 1; i < by.length - 1; i++) {
            compareLineX[2 * i - 2] = 0;
            compareLineX[2 * i - 1] = 10000;

            compareLineY[2 * i - 2] = by[i];
            compareLineY[2 * i - 1] = by[i];
        }
        rotatePoints(
                new double[][]{compareLineX, compareLineY},
                new double[][]{compareLineX, compareLineY},
                -rotation);
        drawLines(compareLineX, compareLineY);
    }
}
