/*
 * Holds the state shared by tools that drag a shape over the grid: the grid, the viewport, the
 * overlay layer that subclasses create, and a done flag. Subclasses set the flag on release and
 * callers reset it with clearDone. It also offers an optional step that rewrites the last digit of
 * spot values.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;

import java.awt.Shape;

public abstract class ShapeDragTool extends BaseTool {
    protected Grid grid;
    protected ShapeLayer layer;
    protected AffineViewPort viewPort;
    protected boolean done = false;
    protected int offset;
    protected boolean suppressed;
    public abstract Shape getShape();

    public ShapeDragTool(Grid grid, AffineViewPort viewPort) {
        this.grid = grid;
        this.viewPort = viewPort;
        // The offset starts at 1 until setOffset changes it.
        offset = 1;
    }

    /**
     * isDone and isShapeDone both report the same flag.
     */
    public boolean isDone() {
        return done;
    }

    public void clearDone() {
        done = false;
    }

    public Grid getModel() {
        return grid;
    }

    public ShapeLayer getLayer() {
        return layer;
    }

    public AffineViewPort getViewPort() {
        return viewPort;
    }

    public boolean isShapeDone() {
        return done;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    // optionally use this in concrete subclasses.
    protected void applyOffset(int[] spots) {
        if (spots == null || spots.length == 0) {
            return;
        }
        int[] newValues = new int[spots.length];
        int[] currentValues = grid.getValues(spots);
        int base = (offset == -1) ? 0 : offset;
        for (int i = 0; i < spots.length; i++) {
            int v = currentValues[i];
            v = (v / 10) * 10;
            v += base;
            newValues[i] = v;
        }
        grid.setIndexes(spots, newValues);
    }
}
