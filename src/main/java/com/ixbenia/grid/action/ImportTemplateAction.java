/*
 * Lets the user pick a template through imageActions and loads it as GridControlPoints. The result
 * is either handed to the CreateGridTool for manual placement or added to the grid at once. When
 * imageActions is a DataFileChooser, the template directory is updated to the chosen file's
 * folder. succeeded records whether the last run produced a grid, wasSuccessful reports it, and
 * clearReferences releases every collaborator.
 */
package com.ixbenia.grid.action;

import com.syrevan.common.io.ObservableFile;
import com.syrevan.action.ActionMap;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridControlPoints;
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

import javax.swing.JOptionPane;

public class ImportTemplateAction extends BaseAction {

    ObservableFile templateDirectory;
    Grid grid;
    CreateGridTool createGridTool;
    ActionMap actionMap;
    ImageGridActions imageActions;
    /**
     * Outcome of the latest run; it is reset to true on entry, so read it after actionPerformed
     * returns.
     */
    boolean succeeded = true;

    public ImportTemplateAction(ImageGridActions o, Grid grid,
            CreateGridTool createGridAction,
            ActionMap actionMap,
            ObservableFile directory) {
        super("Import grid from GAL or MAGE",
                ResourceLoader.instance.getIcon("importTemplate.gif"));
        this.templateDirectory = directory;
        this.grid = grid;
        this.createGridTool = createGridAction;
        this.actionMap = actionMap;
        this.imageActions = o;
    }

    /** Action method */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        this.succeeded = true;
        try {
            if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_THIRD, "Import template tool", "Import Template");
            }
            // Built with false, so the saved-position button starts selected and isPlaceManually
            // returns false unless that selection changes.
            PlacementOptionsPanel placementOptions = new PlacementOptionsPanel(false);
            FieldModePanel fieldModePanel = new FieldModePanel();
            //Load grid
            ResourceRef ref = imageActions.createFromPanel(fieldModePanel, 15, e);
            if (ref != null) {
                if (imageActions instanceof DataFileChooser) {
                    // Remembers the chosen file's folder; for example, templates/a.gal makes
                    // templates the template directory.
                    this.templateDirectory.setFile(new File(ref.getReference().toString()).getParentFile());
                }
                // Existing spots are cleared only once the load has returned a grid.
                boolean metaField = fieldModePanel.isMetaFieldSelected();
                GridControlPoints newGrid = imageActions.loadGridFrom(ref, this.grid, metaField);
                if (newGrid != null) {
                    this.grid.clearSpots();
                    if (placementOptions.isPlaceManually()) {
                        // Manual path: the tool receives the loaded grid, its indices and the
                        // Adjust Metagrid action, and then the Place Grid action fires with the
                        // same event.
                        this.createGridTool.configure(this.grid,
                                newGrid.getGrid(),
                                newGrid.getIndices(),
                                this.actionMap.getAction("Adjust Metagrid"),
                                true);
                        grid.setInfo(newGrid.getGrid().getInfo());
                        this.actionMap.getAction("Place Grid").actionPerformed(e);
                    } else {
                        // Saved-position path: the grid is added as loaded, its info is copied,
                        // the change is recorded, and the wizard moves on if one exists.
                        this.grid.addGrid(newGrid.getGrid());
                        this.grid.setInfo(newGrid.getGrid().getInfo());
                        this.grid.getSavedState().execute("Import Template");
                        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
                            ImageneGui.getInstance().getWizard().setStep(8);
                        }
                    }
                } else {
                    // loadGridFrom gave no grid, so the spots are kept and the run counts as
                    // failed.
                    this.succeeded = false;
                }
            } else {
                this.succeeded = false;
            }
        }
        catch (Exception ex) {
            // Any exception ends here, including one thrown after clearSpots. Its message is shown
            // when a GUI exists, followed by a generic "Invalid Template." error.
            this.succeeded = false;
            if (ImageneGui.getInstance() != null) {
                JOptionPane.showMessageDialog(ImageneGui.getInstance(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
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
