package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;

/**
 * A lasso tool
 *
 *
 */
public class LassoSelectTool extends FreehandShapeTool {

   public LassoSelectTool(Grid grid, AffineViewPort view) {
      super(grid, view);
   }


   @Override
   public void mouseMoved(TransformedMouseEvent event) {
      // Before a lasso is started, the current path is pushed to the grid in pixels and marked
      // dirty.
      if (!started) {
         dirty = true;
         applyShape(grid.shapeToPixels(path));
      }

      // Every move closes and clears the path, then finishes the delegate.
      path.closePath();
      path.reset();
      delegate.finish();
   }

}
