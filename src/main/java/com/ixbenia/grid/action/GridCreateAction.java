/*
 * Opens a create-grid dialog on the shared GridSettings and disables this action while that dialog
 * is open. When the user confirms, the SubgridLayout built on the same settings supplies a grid
 * and its indices to the CreateGridTool, configured with the Adjust Subgrid action. The Place Grid
 * action from the chart's ActionMap is then fired. The confirmed flag copies the dialog's isPlaced
 * result. A window listener also hides the wizard when the dialog closes without a placement.
 */
package com.ixbenia.grid.action;

import com.syrevan.action.ActionMap;
import com.ixbenia.chart.ChartView;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.grid.placement.CreateGridTool;
import com.ixbenia.grid.ui.CreateGridDialog;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Action that creates a new grid. */
public class GridCreateAction extends BaseAction {
    /**
     * Returns the isPlaced result of the last dialog, or true if the action has never run.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Dialog subclass that ties the enabled state of the outer action to the dialog's lifetime.
     */
    private class LocalCreateGridDialog extends CreateGridDialog {
        LocalCreateGridDialog(Frame parent, GridSettings source) {
            super(parent, source, true);
            setLocationRelativeTo(parent);
            // Disabled here and enabled again in closeDialog, so this action cannot open a second
            // dialog while one is showing.
            GridCreateAction.this.setEnabled(false);
        }

        protected void closeDialog(boolean confirmed) {
            GridCreateAction.this.setEnabled(true);

            // On confirm, the tool gets the outer grid, the layout's generated grid and indices,
            // the Adjust Subgrid action and false as the last flag. Place Grid is then fired with
            // id -1 and the command Create Grid.
            if (confirmed) {
                gridInserter.configure(grid, gridCreator.getGrid(),
                        gridCreator.getIndices(), actionMap
                                .getAction("Adjust Subgrid"), false);
                actionMap.getAction("Place Grid").actionPerformed(
                        new ActionEvent(this, -1, "Create Grid"));
            }
        }
    }

    GridCreateAction(ChartView chart, Grid originalGrid, GridSettings source,
            CreateGridTool insert) {
        super("Create Grid", ResourceLoader.instance.getIcon("crtGrid.gif"));
        gridSource = source;
        // gridCreator shares the GridSettings object that is also passed to the dialog, so both
        // see the same settings.
        gridCreator = new SubgridLayout(gridSource);
        gridInserter = insert;
        grid = originalGrid;
        actionMap = chart.getTerms();

    }

    @Override
	public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);

        final ImageneGui imagene = ImageneGui.getInstance();

        if (imagene != null && imagene.getWizard() != null) {
            imagene.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Create grid tool", "Create Grid");
        }

        // If there is no ImageneGui instance, imagene is null and the dialog gets a null parent
        // frame.
        LocalCreateGridDialog pDialog = new LocalCreateGridDialog(imagene,
                gridSource);

        // On close, the listener copies isPlaced into confirmed and hides the wizard when nothing
        // was placed.
        pDialog.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosed(WindowEvent event) {
                confirmed = pDialog.isPlaced();
                if (!pDialog.isPlaced() && imagene != null && imagene.getWizard() != null) {
                    imagene.getWizard().hide();
                }
            }
        });

        pDialog.show();
        // confirmed is set from isPlaced again once show returns.
        confirmed = pDialog.isPlaced();
    }

    public void release() {
        gridSource = null;
        gridCreator = null;
        gridInserter = null;
        grid = null;
        actionMap = null;
    }

    GridSettings gridSource;

    SubgridLayout gridCreator;

    CreateGridTool gridInserter;

    Grid grid;

    ActionMap actionMap;

    boolean confirmed = true;
}
