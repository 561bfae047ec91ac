/*
 * A rectangle-drag tool that applies the offset to the grid spots under the dragged rectangle.
 * When the rectangle covers no spot, it falls back to the spot nearest the rectangle's centre.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSelection;

/**
 * A rectangle tool that applies the offset to the spots it covers.
 */
public class TagSpotsTool extends RectangleSelectTool {
    public TagSpotsTool(Grid grid, AffineViewPort viewPort) {
        this(grid, grid.getEditGuard(), viewPort, MODE_SET);
    }

    public TagSpotsTool(Grid target, GridSelection selection, AffineViewPort viewPort,
                               int mode) {
        super(target, selection, viewPort, mode);
    }

    @Override
    public void deactivate() {
        // Only the painting layer is removed on deactivation.
        viewPort.removePaintable(layer);
    }

    @Override
    public void mouseReleased(TransformedMouseEvent e) {
        if (!suppressed) {
            done = true;
            int[] ind = grid.shapeToPixels(rect);
            // Nothing is covered, so the spot snapped to from the rectangle's centre is used. A
            // negative snap result means there is none, and the method returns before the shape is
            // reset below.
            if (ind.length == 0) {
              int close = grid.snapIndex(rect.getCenterX(), rect.getCenterY());
              if (close < 0) return;
              ind = new int[] { close };
            }
            applyOffset(ind);
        }
        //" reset path."
        layer.setShape(null);
        layer.notifyListeners();
    }
}
