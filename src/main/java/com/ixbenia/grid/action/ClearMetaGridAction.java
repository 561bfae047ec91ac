/*
 * Deletes the selected field. When the grid's edit guard holds exactly one block, it shows wizard
 * advice, treats that block as a StaggeredGrid, removes it from the grid as a meta grid and
 * records "Delete Selected Field" in the saved state.
 */
package com.ixbenia.grid.action;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.awt.event.ActionEvent;
import java.util.Set;

public class ClearMetaGridAction extends BaseAction {

    Grid grid;

    public ClearMetaGridAction(Grid g) {
        super("Delete Selected Field");
        this.grid = g;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        Set selectedFields = this.grid.getEditGuard().getBlocks();
        //Should only have one selected field
        if (selectedFields.size() == 1) {
            if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_THIRD, "Delete field tool", "Clear MetaGrid");
            }
            // The cast throws ClassCastException if the block is not a StaggeredGrid; advice has
            // been shown by then, but nothing has been removed.
            StaggeredGrid staggeredGrid = (StaggeredGrid) selectedFields.iterator().next();
            this.grid.removeMetaGrid(staggeredGrid);
            this.grid.getSavedState().execute("Delete Selected Field");
        }
    }

    /**
     * Releases the grid; a call to actionPerformed after this would throw on the null reference.
     */
    public void clearReferences() {
        this.grid = null;
    }
}
