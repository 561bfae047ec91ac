/*
 * Reads a grid through the host's resource panel, which includes a PlacementOptionsPanel. The grid
 * is then either handed to the CreateGridTool for manual placement or used to replace the current
 * grid. Manual placement configures the tool with the loaded grid, its indices and the Adjust
 * Metagrid action, then fires Place Grid with the same event. Otherwise the grid is replaced, the
 * change is recorded in the saved state and the wizard advances. Any exception shows an error
 * about the grid format, hides the wizard and marks the run as failed.
 */
package com.ixbenia.grid.action;

import com.syrevan.action.ActionMap;
import com.syrevan.common.io.ObservableFile;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.grid.placement.CreateGridTool;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.io.File;

/** Loads a grid from a resource location. */
public class LoadGridAction extends BaseAction {
    public LoadGridAction(ImageGridActions actions, Grid grid,
            CreateGridTool insert, ActionMap actionMap,
            ObservableFile directoryPrefs) {
        super("Load Grid", ResourceLoader.instance.getIcon("loadGrid.gif"));

        this.directoryPrefs = directoryPrefs;
        this.grid = grid;
        this.gridInserter = insert;
        this.actionMap = actionMap;
        this.host = actions;
    }

    public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
        succeeded = true;
        GridControlPoints result;

        ImageneGui imagene = ImageneGui.getInstance();
        try {
            if (imagene != null && imagene.getWizard() != null) {
                imagene.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Grid load tool", "Load Grid");
            }

            // The panel is shown inside the host's panel and is asked later whether manual
            // placement was chosen.
            PlacementOptionsPanel placementPanel = new PlacementOptionsPanel(
                    false);

            ResourceRef ref = host.createFromPanel(
                    placementPanel, 3, event);
            
            // When no reference is chosen, wasSuccessful reports false.
            if (ref == null) succeeded = false;

            // The parent directory is remembered only when the host is a DataFileChooser. The
            // reference's string form is treated as a file path.
            if (ref != null && host instanceof DataFileChooser) {

                directoryPrefs.setFile(new File(ref.getReference().toString())
                        .getParentFile());
            }

            result = host.readGrid(ref);
            // A null result that throws nothing only hides the wizard, and succeeded keeps its
            // current value.
            if (result != null) {
                if (placementPanel.isPlaceManually()) {
                    // The last argument is true here, while GridCreateAction passes false with the
                    // Adjust Subgrid action.
                    gridInserter.configure(grid, result.getGrid(), result
                            .getIndices(), actionMap
                            .getAction("Adjust Metagrid"), true);
                    actionMap.getAction("Place Grid").actionPerformed(event);
                } else {
                    // The existing Grid object is updated in place, and the change is recorded
                    // under the label Load Grid.
                    grid.replaceWith(result.getGrid());
                    grid.getSavedState().record("Load Grid");

                    if (imagene != null && imagene.getWizard() != null) {
                        imagene.getWizard().setStep(WizardDialog.STEP_GRID_CREATED_LOADED);
                    }
                }
            } else if (imagene != null && imagene.getWizard() != null) {
                imagene.getWizard().hide();
            }
        } catch (Exception ex) {
            // Every exception, whatever its cause, is reported with this same format message.
            ErrorDialog
                    .showErrorMessage("Invalid Grid file.\n"
                            + "Please note that the grid format has changed, use the\n"
                            + "grid converter utility to convert grids to ImaGene 9 format.");

            if (imagene != null && imagene.getWizard() != null) {
                imagene.getWizard().hide();
            }
            succeeded = false;
            ex.printStackTrace();
        }
    }

    /**
     * Meaningful only after actionPerformed has run. It reports false after a cancelled choice or
     * an exception.
     */
    public boolean wasSuccessful() {
        return succeeded;
    }

    public void release() {
        directoryPrefs = null;
        grid = null;
        gridInserter = null;
        actionMap = null;
        host = null;
    }

    ObservableFile directoryPrefs;

    Grid grid;

    CreateGridTool gridInserter;

    ActionMap actionMap;

    ImageGridActions host;

    boolean succeeded = true;
}
