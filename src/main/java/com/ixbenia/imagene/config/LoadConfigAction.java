/*
 * Swing action that gets a resource reference from the loader, reads an ImageConfig from it and
 * copies that into the configuration the GUI already uses. Preview is off during the copy and on
 * again once the grid state is refreshed. A null reference ends the action with no change, and any
 * exception is logged as a recoverable error.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ErrorDialog;

import java.awt.event.ActionEvent;

/** Loads a configuration.  The loaded configuration is copied to
 * the current ImageConfig instance.  */
class LoadConfigAction extends BaseAction {
    ImageConfig currentConfig;
    ImageGridActions loader;

    public LoadConfigAction(ImageConfig currentConfig, ImageGridActions loader) {
        super("Load Configuration");
        this.currentConfig = currentConfig;
        this.loader = loader;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);

        ResourceRef ref = loader.createFromPanel(null, 12, e);

        // A null reference leaves the current configuration untouched.
        if (ref != null) {
            try {
                ImageConfig config = loader.getProcessor(ref);
                ImageneGui gui = ImageneGui.getInstance();
                // Preview is off while the shared config is overwritten and is turned back on only
                // after the grid is refreshed from the new values.
                gui.setPreviewEnabled(false);
                //copy the temp configuration to the current one.
                currentConfig.copyFrom(config);

                // Runs after the copy so that the combo models reflect the loaded values.
                currentConfig.refreshComboModels();

                gui.refreshGridState();

                gui.setPreviewEnabled(true);
            } catch (Exception ex) {
                ErrorDialog.logRecoverableError("Couldn't load.  ", ex);
            }
        }
    }
}
