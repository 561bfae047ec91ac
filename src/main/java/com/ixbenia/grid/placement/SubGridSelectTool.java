/*
 * Selects a whole sub-grid on a mouse press. The press must hit a spot, and then fall inside the
 * bounding box of that spot's sub-grid; otherwise the selection is cleared. A press that hits no
 * spot leaves the selection unchanged.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.SubGrid;

import java.awt.geom.Rectangle2D;

public class SubGridSelectTool extends BaseTool {
  protected Grid grid;

  public SubGridSelectTool(Grid grid) {
    this.grid = grid;
  }


  @Override
  public void mousePressed(TransformedMouseEvent event) {
    int spotIndex = grid.indexAt(event.getTransformedX(), event.getTransformedY());
    if (spotIndex < 0) {
      return;
    }

    final SubGrid subGrid = grid.getSpotCell(spotIndex);
    Rectangle2D bounds = subGrid.getBoundingBox();
    // The hit spot can lie partly outside its sub-grid's box, so the press point itself is tested
    // again.
    if (bounds.contains(event.getTransformedX(), event.getTransformedY())) {
      grid.getEditGuard().selectRange(subGrid);
    }
    else {
      grid.getEditGuard().clearSelection();
    }
  }
}
