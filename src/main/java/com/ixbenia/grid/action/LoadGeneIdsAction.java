/*
 * Asks the ImageGridActions host for a resource through its panel and loads a GridDataSet from it.
 * The set is installed on the grid only when it yields exactly one string per spot. On success the
 * user is asked for a unique field name based on the set's name, and the wizard moves to step 9. A
 * cancelled choice or any failure hides the wizard, and a failure also shows an error dialog. The
 * succeeded flag is reset to true at the start of each run and read by callers through
 * wasSuccessful.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

/** Loads gene IDs from a resource location. */
public class LoadGeneIdsAction extends BaseAction {
    /**
     * loadSourceFile selects both the number passed to createFromPanel and the flag passed to
     * loadGrid.
     */
    public LoadGeneIdsAction(ImageGridActions host, Grid grid,
            ObservableFile directoryPrefs, boolean loadSourceFile) {
        super("Load Gene IDs", ResourceLoader.instance
                .getIcon("loadGeneId.gif"));

        this.host = host;
        this.grid = grid;
        this.directoryPrefs = directoryPrefs;
        this.isSourceFile = loadSourceFile;
    }

    public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
        succeeded = true;
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
            ImageneGui
                    .getInstance()
                    .getWizard()
                    .showAdvice(WizardDialog.MODE_THIRD, "Load gene IDs tool", "Load Gene IDs");
        }
        ResourceRef ref = null;
        GridDataSet info = null;
        // The two branches differ only in the second createFromPanel argument: 14 when loading a
        // source file, 0 otherwise.
        if (isSourceFile) {
            ref = host.createFromPanel(null,
                    14, event);

        } else {

            ref = host.createFromPanel(null,
                    0, event);
        }

        // A null reference means no resource was chosen. The else branch treats that as a failure
        // without showing an error dialog.
        if (ref != null) {
            try {
                info = host.loadGrid(ref, isSourceFile);
                String[] names = info.getStrings(grid);
                // The counts must match exactly. For example, 96 names for a 100-spot grid is
                // rejected through the exception below, and setInfo is never called, so the grid's
                // data is unchanged.
                if (names.length == grid.getSpotCount()) {
                    grid.setInfo(info);
                    // After the IDs are set, the user is asked for a unique field name, using the
                    // gene ID source, the name of the loaded gene ID set.
                    grid.askUniqueFieldName(info.getName());

                    if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                        ImageneGui.getInstance().getWizard().setStep(
                                9);
                    }
                } else {
                    throw new Exception(
                            "Number of entries in gene ID file does not fit the grid.");
                }
            } catch (Exception e) {
                // Any exception from loadGrid, getStrings, setInfo or the size check ends here.
                // Its message is appended directly after the fixed text.
                if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                    ImageneGui.getInstance().getWizard().hide();
                }

                ErrorDialog.showErrorMessage("Unable to load GeneIds."
                        + e.getMessage());
                succeeded = false;
                e.printStackTrace();
            }
        } else {
            succeeded = false;

            if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                ImageneGui.getInstance().getWizard().hide();
            }
        }
    }

    /**
     * Meaningful only after actionPerformed has run. It reports false after a cancelled choice or
     * an error.
     */
    public boolean wasSuccessful() {
        return succeeded;
    }

    public void release() {
        grid = null;
        host = null;

    }

    private Grid grid;

    private ObservableFile directoryPrefs;

    private ImageGridActions host;

    private boolean isSourceFile;

    private boolean succeeded = true;
}
