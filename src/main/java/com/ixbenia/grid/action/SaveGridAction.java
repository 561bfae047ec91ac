/*
 * Saves a non-empty grid through the host. The host's panel supplies a target reference, its
 * parent directory is stored in the shared ObservableFile, and exportGrid writes the grid. An
 * empty grid or any exception is reported in an error dialog instead.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.grid.Grid;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.io.File;

/** Action that saves a grid into a resource. */
class SaveGridAction extends BaseAction {
    public SaveGridAction(ImageGridActions host, Grid grid,
            ObservableFile fileSaver) {
        super("Save Grid", ResourceLoader.instance.getIcon("saveGrid.gif"));
        this.fileSaver = fileSaver;
        this.grid = grid;
        this.host = host;
    }

    public void actionPerformed(ActionEvent event) {
        ImageneGui imagene = ImageneGui.getInstance();
        if (imagene != null && imagene.getWizard() != null) {
            imagene.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Save grid tool", "Save Grid");
        }
        // A grid with zero spots is refused before any panel is shown.
        if (grid.getSpotCount() != 0) {

            try {
                ResourceRef res = host.createFromPanel(null, 4,
                        event);
                // A null reference skips the save without any message.
                if (res != null) {
                    File f = new File(res.getReference().toString() + ".xml");

                    // The reference's string form is treated as a file path, and its parent
                    // directory becomes the remembered location.
                    fileSaver.setFile(new File(res.getReference().toString())
                            .getParentFile());
                    host.exportGrid(res, grid);
                }
            } catch (Exception e) {
                // Only the exception's message becomes the dialog text.
                e.printStackTrace();
                ErrorDialog.showErrorMessage(e.getMessage());
            }
        } else {
            ErrorDialog.showErrorMessage("You can't save an empty grid");
        }

    }

    public void release() {
        fileSaver = null;
        grid = null;
        host = null;
    }

    ObservableFile fileSaver;

    Grid grid;

    ImageGridActions host;
}
