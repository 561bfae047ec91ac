/*
 * Toggles the wizard window and keeps the action's name and the saved on-top UI setting in step.
 * The constructor picks the name from the setting, and each firing flips visibility, name and
 * setting together. When Edition.isLicensed() is true, firing does nothing.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.imagene.Edition;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.event.ActionEvent;

public class WizardAction extends BaseAction {

    ImageneGui gui;

    public WizardAction(ImageneGui gui) {
        super("Wizard On");
        if (!gui.getWorkspace().getSettings().getUiSettings().isOnTop()) {
            this.putValue(NAME, "Wizard On");
        } else
            this.putValue(NAME, "Wizard Off");
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        if (Edition.isLicensed()) return;
        // The current name, not a field, holds the toggle state, so the constructor's naming
        // decides the first firing.
        if (this.getValue(NAME).toString().equals("Wizard On")) {
            gui.getWizard().setVisible(true);
            this.putValue(NAME, "Wizard Off");
            gui.getWorkspace().getSettings().getUiSettings().setOnTop(true);
        } else {
            gui.getWizard().setVisible(false);
            this.putValue(NAME, "Wizard On");
            gui.getWorkspace().getSettings().getUiSettings().setOnTop(false);
        }
    }

    public void release() {
        gui = null;
    }
}
