/*
 * Selects spots with a rectangle dragged out from the press point. In set mode the release
 * replaces the selection. In toggle mode it adds the spots, or removes them if the first one was
 * already selected.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSelection;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class RectangleSelectTool extends ShapeDragTool {
    protected GridSelection selection;
    protected Rectangle2D.Double rect;
    protected double startX;
    protected double startY;
    protected int mode;
    public final static int MODE_SET = 0;
    public final static int MODE_TOGGLE = 1;

    public RectangleSelectTool(Grid grid, AffineViewPort viewPort) {
        // This default form drives the grid's own edit guard and replaces the selection on each
        // release.
        this(grid, grid.getEditGuard(), viewPort, MODE_SET);
    }

    public RectangleSelectTool(Grid grid, GridSelection selection, AffineViewPort viewPort,
                               int mode) {
        super(grid, viewPort);

        this.selection = selection;
        this.mode = mode;
        layer = new ShapeLayer(null, Color.yellow);
    }

    @Override
    public void activate() {
        viewPort.addPaintable(layer);
    }

    @Override
    public void deactivate() {
        viewPort.removePaintable(layer);
        // We just remove the selections that are here.
        selection.clearSelection();
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        startX = e.getTransformedX();
        startY = e.getTransformedY();
        // A zero-size rectangle at the press point means a click without a drag still has a shape
        // to test on release.
        rect = new Rectangle2D.Double(startX, startY, 0, 0);
        // don't set it in the grid yet.
        layer.setShape(rect);
    }

    @Override
    public void mouseDragged(TransformedMouseEvent e) {
        // setFrameFromDiagonal puts the corners in order, so dragging up or left from the start
        // still gives a positive width and height.
        rect.setFrameFromDiagonal(startX, startY,
                                  e.getTransformedX(), e.getTransformedY());
        layer.notifyListeners();
    }

    @Override
    public void mouseReleased(TransformedMouseEvent e) {
        done = true;
        int[] ind = grid.shapeToPixels(rect);
        if (ind.length == 0) {
          // When the rectangle covers no spot, such as a plain click, the spot nearest its center
          // is used instead, if there is one.
          int close = grid.snapIndex(rect.getCenterX(), rect.getCenterY());
          if (close >= 0) {
            ind = new int[] { close };
          }
        }
        if (mode == MODE_SET) {
            // Set mode asks the grid again for the spots inside the rectangle, so the nearest-spot
            // fallback above only affects toggle mode.
            selection.setIndices(grid.shapeToPixels(rect));
        } else if (ind.length > 0) {
            // The first index decides for the whole group, so a mixed set of spots becomes either
            // all selected or all unselected.
            if (selection.isSelected(ind[0])) {
                selection.removeIndices(ind);
            } else {
                selection.addIndices(ind);
            }
        }
        //" reset path."
        layer.setShape(null);
        layer.notifyListeners();
    }

    @Override
    public Shape getShape() {
        return rect;
    }
}
