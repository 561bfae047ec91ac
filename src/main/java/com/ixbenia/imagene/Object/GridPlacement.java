package com.ixbenia.imagene.Object;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.util.Sorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the layout of a grid whose subgrids all share the same rows,
 * columns and staggering, and derives spacing and subgrid placement
 * quantities from it.
 */
public class GridPlacement {
    /** No stagger */
    public static final int SQUARE = 0;
    /** Particular stagger arrays */
    public static final int STAGGER_ROW_A = 1;
    public static final int STAGGER_ROW_B = 2;
    public static final int STAGGER_COL_A = 3;
    public static final int STAGGER_COL_B = 4;
    
    private final boolean staggeredX, staggeredY;
    
    /** Number of rows in a subgrid. */
    public final int rows;
    /** Number of columns in a subgrid. */
    public final int columns;
    /** Mean of the maximum and minimum spot diameters. */
    public final double gridCenter;
    /** Estimated spacing between adjacent rows of spots. */
    public final double spacingX;
    /** Estimated spacing between adjacent columns of spots. */
    public final double spacingY;
    /** Smallest median horizontal gap between horizontally adjacent subgrids. */
    public final double minSpacingX;
    /** Smallest median vertical gap between vertically adjacent subgrids. */
    public final double minSpacingY;
    /** Minimum diameter of a spot */
    public final double subgridWidth;
    /**
     * Sorted cell indices supplied by the caller, used to select the cells
     * that belong to each subgrid.
     */
    public final int[] subgridOrder;
    /** Total number of subgrids */
    public final int subgridCount;
    /** Total number of spots (not necessarily filled) in the grid */
    public final int cellCount;
    /**
     * Staggering style: one of SQUARE, STAGGER_ROW_A, STAGGER_ROW_B,
     * STAGGER_COL_A, or STAGGER_COL_B.
     */
    public final int staggerType;
    /**
     * Maps quantized {@code (row, column)} subgrid positions to subgrid
     * indices, or -1 where no subgrid lies.
     */
    public final int[][] gridIndex;
    
    /** Prepare an indexed representation of the grid specified. */
    public GridPlacement(Grid grid, int[] subgridOrder) {
        StaggeredGrid metagrid = grid.getMetaGrid(0);
        rows = metagrid.rows;
        columns = metagrid.cols;
        staggerType = metagrid.getStaggerType();
        this.subgridWidth = metagrid.getMinDiam();
        this.gridCenter = (metagrid.getMaxDiam() + subgridWidth)/2;
        
        // ensure all subgrids are of the same shape and count them
        List<StaggeredGrid> allgrids = grid.getMetaGrids();
        // Subgrid count is the sum of metaRows*metaCols over every metagrid, starting with
        // metagrid 0, which also fixes the shape every other metagrid must match.
        int allSubgrids = metagrid.metaRows * metagrid.metaCols;
        for(int i=1; i < allgrids.size(); i++) {
            StaggeredGrid thatgrid = allgrids.get(i);
            if(thatgrid.rows != rows || thatgrid.cols != columns || thatgrid.getStaggerType() != staggerType)
                throw new IllegalArgumentException("Grid placement algorithm is only for grids in which all of the subgrids are of the same type (rows,cols, and staggering)");
            allSubgrids += thatgrid.metaRows * thatgrid.metaCols;
        }
        subgridCount = allSubgrids;
        // Cell indices are laid out subgrid by subgrid in row-major order, so subgrid s owns cells
        // [s*rows*columns, (s+1)*rows*columns); the indexing below depends on this.
        int cellsInSubgrid = rows*columns;
        
        this.subgridOrder = subgridOrder;
        
        double[] xs = grid.getXs(), ys = grid.getYs();
        // Spacing has to be computed before the stagger flags and grid index, but it depends only
        // on rows, columns, subgridCount and subgridWidth, which are already set.
        double[] spacings = computeSpacing(xs, ys);
        this.spacingX = spacings[0];
        this.spacingY = spacings[1];
        // first determine whether the grid has staggering that will require subsampling
        staggeredX = (rows > 1 && columns > 1 && (staggerType == STAGGER_COL_A || staggerType == STAGGER_COL_B));
        staggeredY = (rows > 1 && columns > 1 && (staggerType == STAGGER_ROW_A || staggerType == STAGGER_ROW_B));
        // gridIndex must exist before minXSpacing and minYSpacing, which walk it to find
        // neighbouring subgrids.
        gridIndex = buildGridIndex(xs, ys);
        this.minSpacingX = minXSpacing(xs);
        this.minSpacingY = minYSpacing(ys);
        this.cellCount = rows*columns*subgridCount;
    }
    
    /** Map each subgrid's x,y coordinates to integers, papering over jitter or blips in the arrangement. */
    private int[][] buildGridIndex(double[] xs, double[] ys) {
        int[] xindices = quantizeCoordinates(xs);
        int[] yindices = quantizeCoordinates(ys);
        // place each subgrid at the location specified by its (xindex,yindex)
        int xlen = maxValue(xindices) + 1, ylen = maxValue(yindices) + 1;
        int[][] indexArray = new int[ylen][xlen];
        for(int y=0; y < indexArray.length; y++) Arrays.fill(indexArray[y], -1);
        for(int i=0; i < xindices.length; i++) {
            // Two subgrids whose centres quantize to the same (column, row) slot make the layout
            // ambiguous, so the grid is rejected instead of one subgrid being overwritten.
            if(indexArray[yindices[i]][xindices[i]] != -1) throw new IllegalArgumentException("Bad grid");
            indexArray[yindices[i]][xindices[i]] = i;
        }
        return indexArray;
    }
    
    private static int maxValue(int[] array) {
        int max = array[0];
        for(int i=1; i < array.length; i++) max = Math.max(max, array[i]);
        return max;
    }
    
    /** Assign integer coordinates to the subgrids by dividing the x and y coordinates into discrete clusters. */
    private int[] quantizeCoordinates(double[] xOrY) {
        int[] indices = new int[subgridCount];
        double[] lengths = new double[subgridCount];
        double[] centers = new double[subgridCount];
        // compute the center coordinate and extent of each subgrid from its first and last cells
        for(int subgrid=0; subgrid < subgridCount; subgrid++) {
            int base = rows*columns*subgrid;
            // The first and last cells of a subgrid give its extent, which assumes coordinates
            // grow monotonically from the first cell to the last.
            double min = xOrY[base], max = xOrY[base + rows*columns - 1];
            centers[subgrid] = (min + max)/2;
            lengths[subgrid] = (max - min);
        }
        // cluster the center coordinates to find what lies in the same row/column
        double cutoff = lengths[lengths.length/2];  // extent of the middle subgrid
        return clusterCoordinates(centers, cutoff);
    }
    
    /** Helper routine for quantizeCoordinates() that actually does the clustering. */
    private int[] clusterCoordinates(double[] centers, double cutoff) {
        int[] indices = new int[centers.length];
        double[] sorted = centers.clone();
        Arrays.sort(sorted);
        List<Double> clusters = new ArrayList<Double>();
        int subgrid = 0;
        // The cluster starts are the sorted centres that begin each new group, so clusterArray is
        // ascending, as binarySearch below requires.
        clusters.add(sorted[subgrid]);
        subgrid++;
        while(subgrid < sorted.length) {
            double cluster = clusters.get(clusters.size()-1);
            // advance through the sorted coordinates until they jump too much to be part of the same cluster
            while((subgrid < sorted.length) && (sorted[subgrid] - cluster < cutoff/2))
                subgrid++;
            if(subgrid < sorted.length) clusters.add(sorted[subgrid++]);
        }
        // use the clustering to assign those integer rows/columns
        double[] clusterArray = new double[clusters.size()];
        for(int i=0; i < clusterArray.length; i++) clusterArray[i] = clusters.get(i);
        for(int i=0; i < indices.length; i++) {
            int index = Arrays.binarySearch(clusterArray, centers[i]);
            // A missing centre maps to its insertion point minus one, the cluster whose start lies
            // just below it; every centre is at least the first start, so the result is never
            // negative.
            if(index < 0) index = -index - 2;
            else if(index == clusterArray.length) index--;
            indices[i] = index;
        }
        return indices;
    }
    
    /** Estimate the spacing between rows and between columns from the layout. */
    private double[] computeSpacing(double[] xs, double[] ys) {
        // initial estimate
        int ncells = subgridCount*rows*columns;
        double sx;
        int cellsPerSubgrid = rows*columns;
        if(rows > 1) {
            // One sample per column per subgrid: ncells/rows equals subgridCount*columns.
            double[] columnSeparations = new double[ncells/rows];
            for(int subgrid=0; subgrid < subgridCount; subgrid++) {
                // base2 is the cell in the same column of the last row, so the distance spans
                // rows-1 steps; e.g. a first-to-last distance of 90 over 10 rows gives a spacing
                // of 10.
                int base1 = cellsPerSubgrid*subgrid, base2 = base1 + columns*(rows - 1);
                int colBase = subgrid*columns;
                for(int col=0; col < columns; col++)
                    columnSeparations[colBase + col] = squaredDistance(xs, ys, base1 + col, base2 + col);
            }
            // The median is taken over squared distances and the square root afterwards; the
            // square root is monotonic, so the median is unchanged.
            sx = Math.sqrt(median(columnSeparations))/(rows - 1);
        } else {
            // A single-row subgrid has no row pairs to measure, so spacing falls back to twice the
            // minimum spot diameter.
            sx = 2*subgridWidth;
        }
        double sy;
        if(columns > 1) {
            double[] rowSeparations = new double[ncells/columns];
            for(int subgrid=0; subgrid < subgridCount; subgrid++) {
                int base = cellsPerSubgrid*subgrid, endCol = columns - 1;
                int rowBase = subgrid*rows;
                for(int row=0; row < rows; row++)
                    rowSeparations[rowBase + row] = squaredDistance(xs, ys, base + columns*row, base + endCol + columns*row);
            }
            sy = Math.sqrt(median(rowSeparations))/(columns - 1);
        } else {
            sy = 2*subgridWidth;
        }
        return new double[] {sx, sy};
    }
    
     /** Intermediate function to help compute grid spacing */
    private static double squaredDistance(double[] xs, double[] ys, int i1, int i2) {
        return ((xs[i1] - xs[i2])*(xs[i1] - xs[i2]) + (ys[i1] - ys[i2])*(ys[i1] - ys[i2]));
    }
    
    /** Compute the median of an array by selecting its middle-ranked element. */
    private double median(double[] samples) {
        // For even lengths this picks the upper of the two middle elements rather than averaging
        // them. The array may be reordered by the selection.
        return Sorting.selectDouble2(samples, samples.length/2);
    }
    
    /** Compute the minimum distance between a spot and any of its 8 neighbors. */
    double minSeparation() {
        switch(staggerType) {
            case SQUARE:
                return Math.min(spacingX, spacingY);
            case STAGGER_ROW_A:
            case STAGGER_ROW_B:
                // In a row-staggered layout the diagonal neighbour is offset by half a spacing in
                // y and a full step in x, e.g. spacingX=3, spacingY=8 gives sqrt(9+16)=5.
                return Math.min(spacingY, Math.sqrt(spacingX*spacingX + spacingY*spacingY/4));
            case STAGGER_COL_A:
            case STAGGER_COL_B:
                return Math.min(spacingX, Math.sqrt(spacingY*spacingY + spacingX*spacingX/4));
            default:
                throw new IllegalStateException();
        }
    }
    
    /** Compute the extent along the y axis required by a subgrid. */
    double extentY() {
        // Staggering adds half a step to the span, e.g. 4 columns at spacing 10 give 35 instead of
        // 30.
        if(rows > 1 && (staggerType == STAGGER_ROW_A || staggerType == STAGGER_ROW_B))
            return spacingY*(columns - .5);
        else return spacingY*(columns - 1);
    }
    
    double extentX() {
        if(columns > 1 && (staggerType == STAGGER_COL_A || staggerType == STAGGER_COL_B))
            return spacingX*(rows - .5);
        else return spacingX*(rows - 1);
    }
    
    /**
     * Select the entries of the sorted subgridOrder array that fall in the
     * cell index range of the given subgrid.
     * @return a new array holding those entries
     */
    int[] subgridIndicesOf(int subgrid) {
        int cellsPerSubgrid = rows*columns;
        int minIndex = cellsPerSubgrid*subgrid;
        return rangeOf(subgridOrder, minIndex, minIndex + cellsPerSubgrid);
    }
    
    /** Copy the entries of a sorted array that lie in [minIndex, maxIndex). */
    private static int[] rangeOf(int[] srcArray, int minIndex, int maxIndex) {
        int start_index = Arrays.binarySearch(srcArray, minIndex), end_index;
        // binarySearch returns -(insertion point)-1 when the key is absent; both bounds are turned
        // into insertion points, giving the half-open range [minIndex, maxIndex).
        if(start_index < 0) start_index = -start_index - 1;
        if((end_index = Arrays.binarySearch(srcArray, maxIndex)) < 0)
            end_index = -end_index - 1;
        int[] destArray = new int[end_index - start_index];
        System.arraycopy(srcArray, start_index, destArray, 0, end_index - start_index);
        return destArray;
    }
    
    /** Count the number of empty cells in the grid. */
    int emptyCellCount() {
        // Assumes subgridOrder lists each occupied cell exactly once.
        return cellCount - subgridOrder.length;
    }

    int scaledRows() {
      // Staggered layouts are resampled on a grid twice as fine, so that offset rows land on whole
      // grid points.
      return (staggeredX ? 2*rows : rows);
    }

    int scaledColumns() {
      return (staggeredY ? 2*columns : columns);
    }

    /**
     * Compute spacing in x if staggered. If it is not staggered, the available
     * spacing is the same.
     */
    double scaledSpacingX() {
        return (staggeredX ? spacingX/2 : spacingX);
    }
    
    double scaledSpacingY() {
        return (staggeredY ? spacingY/2 : spacingY);
    }
    
    int xStaggerShift() {
        // Variant B starts on the opposite parity of the doubled grid from variant A; xStaggerBase
        // is the complementary offset.
        return (staggeredX && staggerType == STAGGER_COL_B) ? 1 : 0;
    }
    
    /**
     * Base index for subgrid grid points in columns (parity in rows after
     * sub-resampling).
     */
    int xStaggerBase() {
        return (staggeredX ? 1 - xStaggerShift() : 0);
    }
    
    int yStaggerShift() {
        return (staggeredY && staggerType == STAGGER_ROW_B) ? 1 : 0;
    }
    
    int yStaggerBase() {
        return (staggeredY ? 1 - yStaggerShift() : 0);
    }

    /** Compute the smallest horizontal gap between subgrids in adjacent index columns. */
    private double minXSpacing(double[] xs) {
        double bestD = Double.POSITIVE_INFINITY;
        for(int col=1; col < gridIndex[0].length; col++) {
            for(int subRow=0; subRow < gridIndex.length; subRow++) {
                int spot1 = gridIndex[subRow][col-1];
                if(spot1 == -1) continue;   // skip missing cells (non rectilinear arrays)
                // Every occupied subgrid in the next index column is compared, not only the one in
                // the same row, so uneven layouts still find their nearest neighbour.
                for(int subRow2=0; subRow2 < gridIndex.length; subRow2++) {
                    int spot2 = gridIndex[subRow2][col];
                    if(spot2 == -1) continue;
                    double d = pairSpacingX(xs, spot1, spot2);
                    if(d < bestD) bestD = d;
                }
            }
        }
        // Stays positive infinity when there is only one index column or no occupied pair exists.
        return bestD;
    }
    
    /** Computes the median horizontal gap between the last cells of rows in subgrid spot1 and the first cells of rows in subgrid spot2 */
    private double pairSpacingX(double[] xs, int spot1, int spot2) {
        double[] d2s = new double[rows];
        // col1 is the last cell of row 0 in spot1 and row1 the first cell of row 0 in spot2;
        // stepping by columns walks the matching rows of each.
        int col1 = spot1*rows*columns + columns - 1, row1 = spot2*rows*columns;
        for(int row=0; row < d2s.length; row++)
            d2s[row] = xs[row1 + row*columns] - xs[col1 + row*columns];
        return median(d2s);
    }
    
    /** Compute the smallest vertical gap between subgrids in adjacent index rows. */
    private double minYSpacing(double[] ys) {
        double bestD = Double.POSITIVE_INFINITY;
        for(int row=1; row < gridIndex.length; row++) {
            for(int subCol=0; subCol < gridIndex[0].length; subCol++) {
                int spot1 = gridIndex[row-1][subCol];
                if(spot1 == -1) continue;   // skip missing cells (non rectilinear arrays)
                for(int subCol2=0; subCol2 < gridIndex[0].length; subCol2++) {
                    int spot2 = gridIndex[row][subCol2];
                    if(spot2 == -1) continue;
                    double d = pairSpacingY(ys, spot1, spot2);
                    if(d < bestD) bestD = d;
                }
            }
        }
        // Stays positive infinity when there is only one index row.
        return bestD;
    }
    
    /** Computes the median vertical gap between the last cells of subgrid spot1 and the first cells of subgrid spot2 */
    private double pairSpacingY(double[] ys, int spot1, int spot2) {
        double[] d2s = new double[columns];
        // row1 is the first cell of the last row of spot1; row2 is the first cell of spot2, and
        // col pairs matching columns.
        int row1 = spot1*rows*columns + columns*(rows - 1), row2 = spot2*rows*columns;
        for(int col=0; col < d2s.length; col++)
            d2s[col] = ys[row2 + col] - ys[row1 + col];
        return median(d2s);
    }
}
