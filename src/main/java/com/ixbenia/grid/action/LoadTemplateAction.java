/*
 * Runs the load-template flow: a panel-driven chooser yields a reference, loadSource reads it, and
 * the loaded metadata is attached to the grid before wrapping. The wrapped grid is then either
 * given to CreateGridTool for manual placement or added at once. When imageActions is a
 * DataFileChooser, the chosen file's folder becomes the template directory. wasSuccessful reports
 * the last run, and clearReferences drops every collaborator.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.syrevan.action.ActionMap;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridControlPoints;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.placement.CreateGridTool;
import com.ixbenia.grid.ui.FieldModePanel;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.io.File;

/**
 * Loads a template through imageActions.loadSource, wraps it as a GridControlPoints named after the file,
 * then places it either manually or at its saved position. Failures are recorded in succeeded.
 */
public class LoadTemplateAction extends BaseAction {

    ObservableFile templateDirectory;
    Grid grid;
    CreateGridTool createGridTool;
    ActionMap actionMap;
    ImageGridActions imageActions;
    /**
     * Reset to true at the start of each run; it becomes false after a null reference, a null load
     * result or any exception.
     */
    boolean succeeded = true;

    public LoadTemplateAction(ImageGridActions o,
            Grid grid,
            CreateGridTool createGridAction,
            ActionMap actionMap,
            ObservableFile directory) {
        super("Load/Import Template", ResourceLoader.instance.getIcon("loadTemplate.gif"));
        this.templateDirectory = directory;
        this.grid = grid;
        this.createGridTool = createGridAction;
        this.actionMap = actionMap;
        this.imageActions = o;
    }

    /** Action method */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        super.actionPerformed(e);
        this.succeeded = true;
        try {
            ImageneGui gui = ImageneGui.getInstance();
            if (gui != null && gui.getWizard() != null) {
                gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Load/Import template tool", "Load Template");
            }
            // Built with false, so saved-position placement is chosen unless the selection is
            // changed.
            PlacementOptionsPanel placementOptions = new PlacementOptionsPanel(false);
            FieldModePanel fieldModePanel = new FieldModePanel();
            //Load template
            ResourceRef ref = imageActions.createFromPanel(fieldModePanel, 17, e);
            if (ref != null) {
                // The reference's string form is treated as a file path, both for the directory
                // update and for the control-points name.
                String fileName = ref.getReference().toString();
                File file = new File(fileName);
                if (imageActions instanceof DataFileChooser) {
                    this.templateDirectory.setFile(file.getParentFile());
                }
                // Spots are cleared only once the load has returned a template. An exception
                // after that point leaves the grid empty.
                boolean metaField = fieldModePanel.isMetaFieldSelected();
                GridSignature result = imageActions.loadSource(ref, metaField);
                if (result != null) {
                    this.grid.clearSpots();
                    // Metadata is attached before wrapping; both branches later read the info back
                    // through ts.getGrid().getInfo().
                    result.grid.setInfo(result.metadata);
                    // Named after the bare file name; for example, templates/a.gal gives a.gal.
                    GridControlPoints ts = new GridControlPoints(result.grid, file.getName());
                    if (placementOptions.isPlaceManually()) {
                        this.createGridTool.configure(this.grid,
                                ts.getGrid(),
                                ts.getIndices(),
                                this.actionMap.getAction(GridActions.ADJUST_METAGRID),
                                true);
                        // In the manual branch, grid info is copied only for a DataFileChooser
                        // source; the saved-position branch copies it regardless.
                        if (imageActions instanceof DataFileChooser) {
                            grid.setInfo(ts.getGrid().getInfo());
                        }
                        // Fires whatever is stored under PLACE_GRID; GridActions stores there the
                        // same CreateGridTool it also passes to this action.
                        this.actionMap.getAction(GridActions.PLACE_GRID).actionPerformed(e);
                    } else {
                        this.grid.addGrid(ts.getGrid());
                        this.grid.setInfo(ts.getGrid().getInfo());
                        // The saved state is recorded only in this branch.
                        this.grid.getSavedState().execute("Load Template");
                        if (gui != null && gui.getWizard() != null) {
                            gui.getWizard().setStep(8);
                        }
                    }
                } else {
                    // loadSource returned null, so the spots are kept and the run fails.
                    this.succeeded = false;
                }
            } else {
                this.succeeded = false;
            }
        } catch (Exception ex) {
            // Any exception, including one after clearSpots, is caught here and reported only
            // through the generic ErrorDialog message.
            this.succeeded = false;
            ErrorDialog.showErrorMessage("Invalid Template.");
            ex.printStackTrace();
        }
    }

    public boolean wasSuccessful() {
        return this.succeeded;
    }

    /**
     * After this, actionPerformed would throw inside the try and be reported as an invalid
     * template.
     */
    public void clearReferences() {
        this.templateDirectory = null;
        this.grid = null;
        this.createGridTool = null;
        this.actionMap = null;
        this.imageActions = null;
    }
}
