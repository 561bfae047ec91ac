/*
 * Lets the user draw a freehand lasso and turns the drawn shape into the selection. The lasso tool
 * is the delegate. When the edit guard fires while this tool is active, a finished lasso is
 * consumed: its shape and the guard's indices become the selection. Any other event clears the
 * selection. On activation, wizard advice is shown first, and the base tool is activated before
 * the lasso. Deactivation turns the lasso off before the base tool.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

/**
 * A lasso adjust tool: draw a lasso to select the spots to adjust.
 * 
 */
public class LassoAdjustTool extends AbstractShapeTool {

   private boolean active = false;

   private FreehandShapeTool lassoTool;

   /**
    * May be null, so every use below checks it first.
    */
   private ImageneGui gui = ImageneGui.getInstance();

   public LassoAdjustTool(final Grid grid, AffineViewPort view) {
      super(grid, view);
      lassoTool = new FreehandShapeTool(grid, view);
      setDelegate(lassoTool);

      getGrid().getEditGuard().addListener(new CellEventListener() {
         public void onCellEvent(CellEvent event) {
            if (!active)
               return;

            if (lassoTool.isShapeDone()) {
               // The done flag is cleared before the selection is set, so later events do not
               // reuse the same finished lasso.
               lassoTool.clearDone();
               setSelection(getGrid().getEditGuard().getIndices(), lassoTool
                     .getShape());
            } else {
               // Any event that arrives without a finished lasso clears both the indices and the
               // shape.
               setSelection(null, null);
            }
         }
      });
   }

   @Override
   protected String getActionName() {
      return "Lasso Adjust";
   }


   @Override
   public void activate() {
      active = true;

      if (gui != null && gui.getWizard() != null) {
         gui.getWizard().showAdvice(
                 WizardDialog.MODE_THIRD,
                 "Lasso adjust tool",
                 "Lasso Adjust");
      }

      super.activate();
      lassoTool.activate();
   }

   @Override
   public void deactivate() {
      active = false;
      // Undoes activate in reverse order, shutting down the lasso before the base tool.
      lassoTool.deactivate();
      super.deactivate();
   }
}
