/*
 * Menu action that, when fired, shows the wizard's first-mode advice for the batch editor if a
 * wizard exists, then opens the batch editor panel for the GUI given at construction.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.imagene.ui.BatchEditorPanel;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class BatchEditorAction extends BaseAction {

    /**
     * Loaded once when the class initializes and shared by every instance, as both the normal and
     * the disabled icon.
     */
    private static Icon icon = ResourceLoader.instance.getIcon("nothing.gif");
    private ImageneGui gui;

    public BatchEditorAction(ImageneGui g) {
        super("Batch Editor", icon);
        putValue("DISABLED_ICON", icon);
        gui = g;
    }

    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        ImageneGui iGui = ImageneGui.getInstance();
        if (iGui != null && iGui.getWizard() != null)
            iGui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Batch editor", ImageneActions.editBatchAction);
        BatchEditorPanel.open(gui);
    }

    /**
     * After this, firing the action passes a null GUI to BatchEditorPanel.open.
     */
    public void release() {
        gui = null;
    }

}
