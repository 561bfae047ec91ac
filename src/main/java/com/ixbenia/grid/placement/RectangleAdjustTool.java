/*
 * Adjusts spots with a rectangle by passing mouse input to a RectangleSelectTool. While the tool
 * is active, each edit-guard cell event turns a finished rectangle into the selection, as the
 * guard's indices plus the shape, and otherwise clears the selection. activate shows wizard advice
 * and then activates the base before the select tool, and deactivate reverses that order.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.chart.AffineViewPort;

public class RectangleAdjustTool extends AbstractShapeTool {

    /**
     * Gates the listener, which is added once in the constructor and never removed.
     */
    private boolean active = false;
    
    private RectangleSelectTool selectTool;

    private ImageneGui gui = ImageneGui.getInstance();

    public RectangleAdjustTool(Grid grid, AffineViewPort view) {
        super(grid, view);
        selectTool = new RectangleSelectTool(getGrid(), view);
        setDelegate(selectTool);
        getGrid().getEditGuard().addListener(new CellEventListener() {
            public void onCellEvent(CellEvent event) {
                if (!active)
                    return;
                // The done flag is cleared first so each finished shape is used once; later events
                // without a new shape clear the selection.
                if (selectTool.isShapeDone()) {
                    selectTool.clearDone();
                    setSelection(getGrid().getEditGuard().getIndices(), selectTool.getShape());
                } else {
                    setSelection(null, null);
                }
            }
        });
    }

    @Override
    protected String getActionName() {
        return "Rectangle Adjust";
    }
    
    @Override
    public void activate() {
        if (gui != null) {
            if (gui.getWizard() != null)
                gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Rectangle spot adjustment tool", "Rectangle Adjust");
        }
        active = true;
        super.activate();
        selectTool.activate();
    }
    
    @Override
    public void deactivate() {
    	active = false;
        selectTool.deactivate();
        super.deactivate();
    }

}
