/*
 * Saves the configuration when triggered: configStore produces a ResourceRef and, when one is
 * returned, config is passed to setProcessor with it.
 */
package com.ixbenia.imagene.config;

import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ErrorDialog;

import java.awt.event.ActionEvent;

class SaveAction extends BaseAction {
    ImageConfig config;
    ImageGridActions configStore;

    public SaveAction(ImageConfig config, ImageGridActions configStore) {
        super("Save Configuration");
        this.config = config;
        this.configStore = configStore;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);

        try {
            ResourceRef ref = configStore.createFromPanel(null, 13, evt);
            // A null ref leaves config untouched and shows no error.
            if (ref != null) {
                configStore.setProcessor(config, ref);
            }

        } catch (Exception e) {
            // Any exception is logged as recoverable instead of escaping the event handler.
            ErrorDialog.logRecoverableError("Couldn't save.  ", (Throwable) e);
        }
    }
}
