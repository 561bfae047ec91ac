/*
 * Stamps repeated copies of a metagrid. The first left press selects the metagrid under the
 * pointer through a spot-selection tool. Each left press then clones the grid being moved, and
 * dragging shifts the newest clone. The last clone always follows the pointer and is never placed.
 * A press with another button, or deactivation, removes that trailing clone. The saved state is
 * recorded only if at least one clone was left in place.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.util.Set;

public class CopyGridTool extends com.ixbenia.void_.tool.BaseTool {
    private final static String COPY_GRID_LABEL = "Copy Grid";

    private Grid grid;
    private StaggeredGrid copy;
    private SpotSelectTool spotSelect;

    private final static int STATE_IDLE = 0;
    private final static int STATE_COPYING = 1;
    /**
     * While copying, copy is the clone that follows the pointer, and lastX and lastY hold the
     * pointer position that the last shift was measured from.
     */
    private int state = STATE_IDLE;

    private double lastX;
    private double lastY;
    /**
     * These are the coordinate arrays read from the picked metagrid. moveCopy changes them in
     * place and pushes them to each new clone, so the shifts add up across every copy.
     */
    private double[] leftData;
    private double[] rightData;
    private int copyCount = 0;

    private ImageneGui gui = ImageneGui.getInstance(); 
    
    public CopyGridTool(Grid grid) {
        this.grid = grid;
        spotSelect = new SpotSelectTool(this.grid);
    }

    @Override
    public void activate() {
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Copy grid tool", "Duplicate Metagrid");
        }
        state = STATE_IDLE;
    }

    @Override
    public void deactivate() {
        if (state == STATE_COPYING) {
            grid.removeMetaGrid(copy);
            // copyCount counts the clones made, including the trailing one just removed, so only a
            // value above one means a copy stays on the grid.
            if (copyCount > 1) {
                grid.getSavedState().execute(COPY_GRID_LABEL);
            }
        }
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        if (!e.isLeftButton()) {
            // A non-left press ends the copying and discards the floating clone, but it does not
            // start a new copy.
            if (state == STATE_COPYING) {
                grid.removeMetaGrid(copy);
                if (copyCount > 1) {
                    grid.getSavedState().execute(COPY_GRID_LABEL);
                }
                state = STATE_IDLE;
            }
            return;
        }
        if (state == STATE_IDLE) {
            // The pointer is recorded before anything else, so the moveCopy call below shifts by
            // zero and the new clone starts exactly on top of the original.
            this.lastX = e.getTransformedX();
            this.lastY = e.getTransformedY();
            copy = findTargetGrid(e);
            copyCount = 0;
            if (copy == null) {
                return;
            }
            leftData = copy.getLeftData();
            rightData = copy.getRightData();
            state = STATE_COPYING;
        }
        if (state == STATE_COPYING) {
            // add copy to current position.
            System.err.println("creating a copy");
            // This places the clone being dragged at the pressed point, then makes a fresh clone
            // of it to keep following the pointer. For example, press at (10,20), drag to (15,20),
            // then press again: the first clone stays shifted by 5 in x, and copyCount becomes 2.
            moveCopy(e.getTransformedX() - lastX,
                     e.getTransformedY() - lastY);
            lastX = e.getTransformedX();
            lastY = e.getTransformedY();
            copy = grid.cloneMetaGrid(copy, null);
            copyCount++;
        }
    }

    @Override
    public void mouseDragged(TransformedMouseEvent e) {
        if (state == STATE_COPYING) {
            double dx = e.getTransformedX() - lastX;
            double dy = e.getTransformedY() - lastY;
            lastX = e.getTransformedX();
            lastY = e.getTransformedY();
            moveCopy(dx, dy);
        }
    }

    /**
     * leftData is shifted by dx and rightData by dy, and the result is applied to the current
     * clone.
     */
    private void moveCopy(double dx, double dy) {
        for (int i = 0; i < leftData.length; i++) {
            leftData[i] += dx;
            rightData[i] += dy;
        }
        copy.setData(leftData, rightData);
    }

    // Selects the metagrid under the pointer and returns the first selected one.
    private StaggeredGrid findTargetGrid(TransformedMouseEvent e) {
        // The spot tool replaces the edit guard's selection, so whatever was selected before is
        // lost. The selection's blocks are then read back as metagrids.
        spotSelect.mousePressed(e);
        Set metaGrids = grid.getEditGuard().getBlocks();
        if (metaGrids.isEmpty()) {
            return null;
        }
        return (StaggeredGrid) metaGrids.iterator().next();
    }
}
