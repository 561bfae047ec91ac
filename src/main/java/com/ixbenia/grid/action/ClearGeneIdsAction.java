/*
 * Swing action that shows the wizard's advice when a wizard is open and then replaces the grid's
 * gene ID data with a new set from GridDataSet.create(). release drops the grid reference, so the
 * action must not be fired afterwards.
 */
package com.ixbenia.grid.action;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

/** Removes gene IDs from a grid.
 * @see com.ixbenia.grid.GridDataSet
 */
class ClearGeneIdsAction extends BaseAction {
    ClearGeneIdsAction(Grid grid) {
        super("Clear Gene IDs", ResourceLoader.instance.getIcon("clearGeneId.gif"));
        this.grid = grid;
    }

    /** Removes gene IDs from the grid. */
    @Override
	public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
            ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_THIRD, "Clear gene IDs tool", "Clear Gene IDs");
        }
        // The grid's gene ID data is not edited. It is swapped for a fresh set, so nothing from
        // the old set is kept.
        grid.setInfo(GridDataSet.create());
    }

    public void release() {
        grid = null;
    }

    private Grid grid;
}
