/*
 * Draws a freehand lasso in a yellow overlay. A press starts a new path at the pointer, each drag
 * point extends it, and the release closes the path. The release also marks the drag done, selects
 * the spots inside the path, and empties the overlay.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Draws a free path while dragging; the release closes it and selects the spots inside it.
 */
public class FreehandShapeTool extends ShapeDragTool {

    protected GeneralPath path;

    public FreehandShapeTool(Grid grid, AffineViewPort viewPort) {
        super(grid, viewPort);
        path = new GeneralPath();
        layer = new ShapeLayer(path, Color.yellow);
    }

    @Override
    public void activate() {
        // The overlay paints only while the tool is active, because it is added here and removed
        // on deactivation.
        viewPort.addPaintable(layer);
    }

    @Override
    public void deactivate() {
        viewPort.removePaintable(layer);
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        // Any leftover path is dropped, so every press starts a new lasso instead of extending the
        // old one.
        path.reset();
        path.moveTo( (float) e.getTransformedX(),
                    (float) e.getTransformedY());
    }

    @Override
    public void mouseDragged(TransformedMouseEvent e) {
        // Each drag point is added, so the path follows the pointer.
        path.lineTo( (float) e.getTransformedX(),
                    (float) e.getTransformedY());
        // The layer is notified on each drag point so the view repaints the growing path.
        layer.notifyListeners();
    }

    @Override
    public void mouseReleased(TransformedMouseEvent e) {
        path.closePath();
        done = true;
        grid.getEditGuard().setIndices(grid.shapeToPixels(path));
        // The path is reset only after the grid has turned it into spot indices, so the selection
        // is built from the closed shape.
        path.reset();
        layer.notifyListeners();
    }

    @Override
    public Shape getShape() {
        return path;
    }
}
