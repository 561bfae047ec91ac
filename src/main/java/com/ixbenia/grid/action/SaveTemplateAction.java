/*
 * Exports a non-empty grid with its gene ID data through the host's saveGrid call. Before any
 * panel is shown, the gene ID set is checked against the grid by calling getStrings, and a
 * GridException stops the export with an error message. After that, a reference is requested from
 * the host, its parent directory is stored in the shared ObservableFile, and saveGrid receives the
 * reference, the grid and the gene ID set.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridException;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.io.File;

/** Exports the grid as a GAL or MAGE template. */
class SaveTemplateAction extends BaseAction {
    public SaveTemplateAction(ImageGridActions host, Grid grid,
            ObservableFile fileSaver) {
        super("Export grid as GAL or MAGE", ResourceLoader.instance
                .getIcon("exportTemplate.gif"));
        this.fileSaver = fileSaver;
        this.grid = grid;
        this.host = host;
    }

    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);

        ImageneGui imagene = ImageneGui.getInstance();
        if (imagene != null && imagene.getWizard() != null) {
            imagene.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Save template tool", "Save Template");
        }

        if (grid.getSpotCount() != 0) {
            GridDataSet gridInfo = grid.getInfo();

            try {
                // The returned strings are not kept. The call works as a check that throws
                // GridException when the gene IDs do not fit the grid.
                gridInfo.getStrings(grid);
            } catch (GridException ex) {
                ErrorDialog.showErrorMessage("Gene IDs don't match the grid.");
                return;
            }

            try {

                ResourceRef res = host.createFromPanel(
                        null, 16, e);
                // The directory is stored only when a reference was returned.
                if (res != null) {
                    fileSaver.setFile(new File(res.getReference().toString())
                            .getParentFile());
                }
                host.saveGrid(res, grid, gridInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            // A grid with zero spots is refused before any check or panel.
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
