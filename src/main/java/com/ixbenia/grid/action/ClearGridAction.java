/*
 * Toolbar action that empties the grid's spots and then records the change in the grid's saved
 * state under "Clear Grid", showing wizard advice first when a wizard is open; dispose detaches
 * every registered property-change listener and drops the grid.
 */
package com.ixbenia.grid.action;

import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

class ClearGridAction extends BaseAction {

    private Grid grid;

    ClearGridAction(Grid grid) {
        super(GridActions.CLEAR_GRID, ResourceLoader.instance.getIcon("clearGrid.gif"));
        this.grid = grid;
    }

    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Advice is optional: with no GUI instance or no wizard the clear still runs.
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
            ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_THIRD, "Clear grid tool", "Clear Grid");
        }
        grid.clearSpots();
        // Runs after clearSpots, so the saved state is updated with the grid already empty.
        grid.getSavedState().execute("Clear Grid");
    }

    public void dispose() {
        PropertyChangeListener[] listeners = getPropertyChangeListeners();
        if (listeners != null) {
            for (int x = 0; x < listeners.length; x++) {
                removePropertyChangeListener(listeners[x]);
            }
        }
        // Once the grid is null, a later actionPerformed would dereference it, so dispose is for
        // an action that will not fire again.
        grid = null;
    }

}
