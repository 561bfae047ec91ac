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
   public void mouseReleased(TransformedMouseEvent event) {
      // Unless suppressed, the offset is applied to the spots inside the path and the tool is
      // marked done.
      if (!suppressed) {
         done = true;
         applyOffset(grid.shapeToPixels(path));
      }

      // Every release closes and clears the path, then repaints the layer.
      path.closePath();
      path.reset();
      layer.notifyListeners();
   }

}
