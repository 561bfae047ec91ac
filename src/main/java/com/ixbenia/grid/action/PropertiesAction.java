/*
 * Keeps itself enabled only while the grid's edit guard is in block mode with exactly one selected
 * block, tracked by a cell event listener added in the constructor. When fired, it opens a modal
 * dialog holding a MetaFieldPanel for that block. When the dialog closes with a modified panel, it
 * records Edit Field Properties in the grid's saved state.
 */
package com.ixbenia.grid.action;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSelection;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.ui.MetaFieldPanel;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/** Action that shows the properties of the selected metagrid. */
public class PropertiesAction extends BaseAction {
    public PropertiesAction(Grid grid) {
        super("Properties");

        this.grid = grid;

        // The enabled state changes only when the edit guard fires a cell event.
        grid.getEditGuard().addListener(new CellEventListener() {
            public void onCellEvent(CellEvent event) {
                // enabled only in MODE_BLOCK with exactly one selected item
                if (PropertiesAction.this.grid.getEditGuard().getMode() == GridSelection.MODE_BLOCK && PropertiesAction.this.grid.getEditGuard().getBlocks().size() == 1) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }
            }
        });

    }

    @Override
	public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);

        final ImageneGui gui = ImageneGui.getInstance();
        if (gui != null && gui.getWizard() != null) {
            gui.getWizard().showAdvice(WizardDialog.MODE_THIRD, "Grid properties tool", "Edit Grid Properties");
        }
        // Relies on the enable rule, so exactly one block is selected. The cast succeeds only if
        // that block is a StaggeredGrid.
        StaggeredGrid m = (StaggeredGrid) grid.getEditGuard().getBlocks().iterator().next();
        final MetaFieldPanel panel = new MetaFieldPanel(grid, m, true);
        // The third argument makes the JDialog modal.
        JDialog dialog = new JDialog(gui, "MetaGrid Properties", true);
        dialog.getContentPane().add(panel);

        dialog.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosed(WindowEvent event) {
                // Nothing is recorded when the panel is unchanged or when release has already
                // cleared the grid field.
                if (panel.isModified() && grid != null) {
                    grid.getSavedState().record("Edit Field Properties");
                }
            }
        });
        dialog.pack();
        // Unlike the wizard check above, this line needs gui to be non-null.
        dialog.setLocationRelativeTo(gui.getMainViewModel());
        dialog.show();
    }

    public void release() {
        grid = null;
    }

    private Grid grid;
    private boolean initialized = false;
}
