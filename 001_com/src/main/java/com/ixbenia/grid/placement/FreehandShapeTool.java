package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.ShapeLayer;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Draws a free path; a mouse-move after release closes it and selects the spots inside it.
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
        viewPort.addPaintable(layer);
    }

    @Override
    public void deactivate() {
        viewPort.removePaintable(layer);
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        path.reset();
        path.moveTo( (float) e.getTransformedX(),
                    (float) e.getTransformedY());
    }

    @Override
    public void mouseReleased(TransformedMouseEvent e) {
        // Only the release point is added, so the path runs straight from press to release.
        path.lineTo( (float) e.getTransformedX(),
                    (float) e.getTransformedY());
        layer.notifyListeners();
    }

    @Override
    public void mouseMoved(TransformedMouseEvent e) {
        path.closePath();
        done = true;
        // The closed path is used for selection before being reset, so the shape is gone once done
        // is set.
        grid.getEditGuard().select(grid.shapeToPixels(path));
        path.reset();
        layer.notifyListeners();
    }

    @Override
    public Shape getShape() {
        return path;
    }
}
