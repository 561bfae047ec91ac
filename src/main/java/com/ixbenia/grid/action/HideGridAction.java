/*
 * Toggles grid visibility on each click by flipping the grid's flag and recording "Hide Grid" or
 * "Show Grid" in the saved state. It also restyles the clicked button so its icons and tooltip
 * offer the opposite operation next time.
 */
package com.ixbenia.grid.action;

import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Shows/Hides all grids in a grid object.
 */
public class HideGridAction extends BaseAction {

    Grid grid;
    /**
     * Static icons load once, when the class initializes, and are shared by every instance.
     */
    private static Icon showIcon = ResourceLoader.instance.getIcon("showGrid.gif");
    private static Icon showDisabledIcon = ResourceLoader.instance.getIcon("showgridd.gif");
    private static Icon hideIcon = ResourceLoader.instance.getIcon("hidegrid.gif");
    private static Icon hideDisabledIcon = ResourceLoader.instance.getIcon("hidegrid.gif");

    public HideGridAction(Grid grid) {
        super("Hide Grid", hideIcon);
        // Only the initial disabled icon is set here, under the "DISABLED_ICON" key; later clicks
        // set it on the button directly.
        this.putValue("DISABLED_ICON", hideDisabledIcon);
        this.grid = grid;
    }

    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        ImageneGui gui = ImageneGui.getInstance();
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Hide/Show grid tool", "Hide Grid");
        }
        // The event source must be a JButton; any other source throws ClassCastException here,
        // after the advice but before the flag changes.
        JButton jb = (JButton) e.getSource();
        // A true flag marks the hidden state. While it is false the grid is shown, so this branch
        // hides it and the button then offers Show Grid.
        if (!grid.isFlag()) {
            grid.setFlag(true);
            grid.getSavedState().execute("Hide Grid");
            jb.setIcon(showIcon);
            jb.setDisabledIcon(showDisabledIcon);
            jb.setToolTipText("Show Grid");
        } else {
            grid.setFlag(false);
            grid.getSavedState().execute("Show Grid");
            jb.setIcon(hideIcon);
            jb.setDisabledIcon(hideDisabledIcon);
            jb.setToolTipText("Hide Grid");
        }
    }
}
