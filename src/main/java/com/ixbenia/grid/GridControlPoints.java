/*
 * Picks the spot indices that mark the ends or corners of a grid and can rebuild itself from a map
 * made by toMap. A grid with one spot gets the single index 0. A grid with one row or one column
 * of spots gets its first and last spot. Any other grid gets four corner spots, taken from the
 * largest metagrid that spans more than one row and more than one column. The constructor that
 * takes a grid computes the points at once, while the map constructor takes the stored indices as
 * they are.
 */
package com.ixbenia.grid;

import app.intlist.ArrayOps;

import com.ixbenia.math.VectorOps2;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.util.ErrorDialog;

import java.util.HashMap;
import java.util.Map;

public class GridControlPoints implements GridDataSource {
    private Grid grid;
    private String name;
    private int[] controlPoints;

    public GridControlPoints(Grid grid, String name) {
        this.grid = grid;
        this.name = name;
        computeControlPoints();
    }

    /**
     * Expects a Map holding the grid's map form under "grid", a String under "name" and an int[]
     * under "controlpoints".
     */
    public GridControlPoints(Object input) {
        Map map = (Map)input;
        this.grid = Grid.fromMap(map.get("grid"));
        this.name = (String)map.get("name");
        this.controlPoints = (int[])map.get("controlpoints");
    }
    
    public Object toMap() {
        Map map = new HashMap();
        map.put("grid", grid.toMap());
        map.put("name", name);
        map.put("controlpoints", controlPoints);
        return map;
    }
    
    public int[] getIndices() {
        System.err.println(ArrayUtils.arrayToString((Object)controlPoints));
        return controlPoints;
    }
    
    public Grid getGrid() { 
        return grid;
    }
    
    public void computeControlPoints() {
        // new int[1] holds a single zero, so spot 0 is the only control point.
        if (grid.getSpotCount() == 1) {
            controlPoints = new int[1];
            return;
        }
        
        if (grid.getMetaGrids().size() == 1) {
            StaggeredGrid metagrid = grid.getMetaGrid(0);
            // controlPoints[0] keeps its default 0, so with 12 spots the result is {0, 11}.
            if ((metagrid.metaRows == 1 && metagrid.rows == 1) || (metagrid.metaCols == 1 && metagrid.cols == 1)) {
                //this grid has only a single row or a single column of spots
                controlPoints = new int[2];
                controlPoints[1] = grid.getSpotCount()-1;
                return;
            }
        }
    
        
        // When no metagrid qualifies, an error dialog is shown and controlPoints keeps its
        // previous value.
        StaggeredGrid metagrid = findLargestSpan(grid);
        //now metagrid should be the largest metagrid.
        if (metagrid == null || (metagrid.metaRows == 1 && metagrid.rows == 1) || (metagrid.metaCols == 1 && metagrid.cols == 1)) {
            reportFailure();
            return;
        }
    
        int startingRaster = metagrid.getBaseOffset();
        // The metagrid's spots are taken as the run starting at its base offset, so base 40 with
        // 60 wells gives 40 and 99.
        int endingRaster = startingRaster + metagrid.getWellCount() - 1;
    
        double[] xpoints = grid.getXs();
        double[] ypoints = grid.getYs();
    
        //start and ending corners
        double corner0x = xpoints[startingRaster];
        double corner0y = ypoints[startingRaster];
        double corner1x = xpoints[endingRaster];
        double corner1y = ypoints[endingRaster];
        double xdelta = corner1x - corner0x;
        double ydelta = corner1y - corner0y;
        // Each spot's x and y are weighted by the corner-to-corner delta, so the smallest and
        // largest results are the spots lying farthest back and forward along that diagonal.
        double[] dists = VectorOps2.linearCombination(xdelta, ydelta, xpoints, ypoints);
    
        int indexFirst = ArrayOps.argmin(dists);
        int indexLast = ArrayOps.argmax(dists);
    
        SubGrid corner3grid = metagrid.getCell(metagrid.getMetaRows()-1, 0);
        // First spot of the last row in the bottom-left cell: a cell starting at 40 with 20 spots
        // in 5 columns gives 40 + 20 - 5 = 55.
        int startingCorner3 = corner3grid.getStartIndex() + corner3grid.getSize() - corner3grid.getColCount();
        SubGrid corner2grid = metagrid.getCell(0, metagrid.getMetaCols()-1);
        // Last spot of the first row in the top-right cell: a cell starting at 20 with 5 columns
        // gives 24.
        int endingCorner2 = corner2grid.getStartIndex() + corner2grid.getColCount() - 1;
    
        double corner3x = xpoints[startingCorner3];
        double corner3y = ypoints[startingCorner3];
        double corner2x = xpoints[endingCorner2];
        double corner2y = ypoints[endingCorner2];
        xdelta = corner2x - corner3x;
        ydelta = corner2y - corner3y;
        dists = VectorOps2.linearCombination(xdelta, ydelta, xpoints, ypoints);
        int indexThird = ArrayOps.argmin(dists);
        int indexFourth = ArrayOps.argmax(dists);
    
        // The order walks around the grid: the start corner, the end of the second diagonal near
        // corner2, the far corner, then the end near corner3.
        controlPoints = new int[] { indexFirst, indexFourth, indexLast, indexThird };
        System.err.println("references "+startingRaster+"\t"+endingCorner2+"\t"+startingCorner3+"\t"+endingRaster);
        System.err.println("computed points "+ArrayUtils.arrayToString((Object)controlPoints));
    }
    
    /**
     * Because the test is a strict greater-than, ties in well count keep the earliest metagrid,
     * and a metagrid only counts if it spans more than one spot both down and across.
     */
    private StaggeredGrid findLargestSpan(Grid grid) {
        int count = -1;
        int selected = -1;
        for (int a=0; a<grid.getMetaGrids().size(); a++) {
            StaggeredGrid metagrid = grid.getMetaGrid(a);
            int wc = metagrid.getWellCount();
            if (wc > count && metagrid.rows*metagrid.metaRows > 1 && metagrid.cols*metagrid.metaCols > 1) {
                selected = a;
                count = wc;
            }
        }
    
        if (selected >= 0) {
            return grid.getMetaGrid(selected);
        } else {
            return null;
        }
    }
    
    private void reportFailure() {
        ErrorDialog.showErrorMessage("Unable to find control points for grid.  If the grid doesn't have an extremely unusual geometry, this is probably a result of a bug.  Please contact Examplesoft.");
    }
    
    @Override
    public String toString() {
        return name;
    }
}
