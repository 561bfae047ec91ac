/*
 * Selects the single spot nearest the press, or clears the selection when the press snaps to no
 * spot, shown by a negative index.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;

public class PointSelectTool extends com.ixbenia.void_.tool.BaseTool {
    protected Grid grid;

    public PointSelectTool(Grid grid) {
        this.grid = grid;
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        int index = grid.snapIndex(e.getTransformedX(), e.getTransformedY());
        if (index >= 0) {
            grid.getEditGuard().setIndices(new int[] { index });
        } else {
            grid.getEditGuard().clearSelection();
        }
    }
}
