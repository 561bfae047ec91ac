/*
 * Keeps a box-shaped selection in step with the grid's edit guard while the tool is active. Each
 * cell event reads the indices the guard holds and, if there are any, passes them to setSelection
 * together with the rectangle that covers those cells. Clicks go to a ClickCellSelectTool
 * delegate. The active flag is set by activate and cleared by deactivate, and the listener ignores
 * events while it is false.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;

import java.awt.geom.Rectangle2D;

/**
 * Adjusts the selected rows and columns of a grid.
 * 
 */
public class AdjustRowColTool extends AbstractShapeTool {

   /**
    * False until activate runs, so edit-guard events that fire before activation or after
    * deactivation leave the selection untouched.
    */
   private boolean active = false;

   public AdjustRowColTool(final Grid grid, AffineViewPort view) {
      super(grid, view, new ClickCellSelectTool(grid));

      grid.getEditGuard().addListener(new CellEventListener() {
         public void onCellEvent(CellEvent event) {
            if (!active)
               return;

            int[] selIx = grid.getEditGuard().getIndices();

            // An empty index list is skipped, so computeBounds never runs on an empty array, which
            // would give infinite bounds.
            if (selIx.length > 0) {
               setSelection(selIx, computeBounds(grid, selIx));
            }
         }

      });
   }

   /**
    * Grows a min/max box over every index, taking each cell as a square that reaches its width on
    * every side of (x, y).
    */
   private Rectangle2D computeBounds(Grid grid, int[] selIx) {
      double minX = Double.POSITIVE_INFINITY;
      double maxX = Double.NEGATIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY;
      double maxY = Double.NEGATIVE_INFINITY;

      for (int i = 0; i < selIx.length; i++) {
         double cellX = grid.getX(selIx[i]);
         double cellY = grid.getY(selIx[i]);
         double width = grid.getWidthAt(selIx[i]);

         // For example, a cell at (10, 20) with width 3 spans x 7 to 13 and y 17 to 23.
         if (minX > cellX - width)
            minX = cellX - width;
         if (minY > cellY - width)
            minY = cellY - width;

         if (maxX < cellX + width)
            maxX = cellX + width;
         if (maxY < cellY + width)
            maxY = cellY + width;
      }

      return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
   }

   @Override
   protected String getActionName() {
      return "Adjust Row/Col";
   }

   @Override
   public void activate() {
      active = true;
      super.activate();
   }

   @Override
   public void deactivate() {
      active = false;
      super.deactivate();
   }
}
