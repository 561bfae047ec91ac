/*
 * On each press, finds the spot under the pointer and selects that spot's whole sub-grid block in
 * the grid's edit guard, provided the press falls within the block's padded bounds. Otherwise it
 * clears the selection. A press on no spot (a negative index) changes nothing.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;

import java.awt.geom.Rectangle2D;

public class SpotSelectTool extends BaseTool {
  Grid grid;

  public SpotSelectTool(Grid grid) {
    this.grid = grid;
  }


  @Override
  public  void mousePressed(TransformedMouseEvent event) {
    int spotIndex = grid.indexAt(event.getTransformedX(), event.getTransformedY());
    if (spotIndex < 0) {
      return;
    }

    final StaggeredGrid subGrid = grid.getMetaGridForSpot(spotIndex);
    Rectangle2D bounds = subGrid.getBounds();
    double margin = subGrid.getMaxDiam();

    // Bounds grown by half the largest spot diameter on each side
    Rectangle2D.Double subGridBounds = new Rectangle2D.Double(bounds.getMinX() - margin / 2,
        bounds.getMinY() - margin / 2,
        bounds.getWidth() + margin,
        bounds.getHeight() + margin);

    // With bounds (0,0,100,50) and a largest diameter of 10, the test rectangle is (-5,-5,110,60).
    if (subGridBounds.contains(event.getTransformedX(), event.getTransformedY())) {
      grid.getEditGuard().selectBlock(subGrid);
    }
    else {
      grid.getEditGuard().clearSelection();
    }
  }
}
