/*
 * Converts the first selected block of the grid's edit guard into a subgrid on a background thread
 * named GC-Master, using a GridConversionTask subclass. The worker owns a ProgressDialog ranged
 * from 0 to the task's grid size. Each onFinish call raises a counter and posts a dialog update to
 * the Swing event thread. Cancelling the dialog reaches the task through isCancelled. release
 * clears the grid and parent component references.
 */
package com.ixbenia.grid.action;

import com.ixbenia.swing.ProgressDialog;
import com.ixbenia.grid.GridConversionTask;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Action that converts the current metagrid into a subgrid. */
public class ConvertToSubgridAction extends BaseAction {

    /**
     * The progress dialog is built in the constructor with parentComponent as its parent, so that
     * field must already be set when a worker is created.
     */
    private class ConvertWorker extends GridConversionTask {
        ConvertWorker(Grid grid, StaggeredGrid m) {
            super(grid, m);
            progressDialog = new ProgressDialog(parentComponent,
                    "Converting metagrid", null, 0, getGridSize());
        }

        /**
         * Synchronized so that calls from several threads do not lose increments. The bound stops
         * updates once the count passes the grid size: with a grid size of 4, the fifth call
         * raises progress to 5 and posts nothing.
         */
        @Override
        protected synchronized void onFinish() {
            progress++;

            if (progress <= getGridSize()) {
                // The dialog is a Swing component, so its update is queued for the event dispatch
                // thread. The Runnable reads progress when it runs, which may be later than this
                // call.
                SwingUtilities.invokeLater(updateProgress);
            }
        }

        @Override
        protected void onStart() {

        }

        @Override
        protected boolean isCancelled() {
            // Lets the conversion task see that the user cancelled the progress dialog.
            return progressDialog.isCancelled();
        }

        private ProgressDialog progressDialog;

        private Runnable updateProgress = new Runnable() {
            public void run() {
                progressDialog.setProgress(progress);
            }
        };

        private int progress = 0;
    }

    public ConvertToSubgridAction(ImageneGui imagene, Grid grid) {
        super("Convert to Single Subgrid");

        this.grid = grid;
        this.parentComponent = imagene.getMainView();
    }

    @Override
	public void actionPerformed(ActionEvent event) {
        super.actionPerformed(event);
        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWizard() != null) {
            ImageneGui.getInstance().getWizard().showAdvice(WizardDialog.MODE_THIRD, "Convert metagrid to subgrid tool", "Convert to Single Subgrid");
        }
        // With no selected block there is nothing to convert, so the action returns without
        // starting a thread.
        if (!grid.getEditGuard().getBlocks().iterator().hasNext()) {
            return;
        }
        // Only the first selected block is used. The cast throws ClassCastException if that block
        // is not a StaggeredGrid.
        StaggeredGrid m = (StaggeredGrid) grid.getEditGuard()
                .getBlocks().iterator().next();

        Thread worker = new Thread(new ConvertWorker(grid, m), "GC-Master");
        // The worker runs two steps below normal priority, so it yields CPU time to the event
        // thread that redraws the progress dialog.
        worker.setPriority(Thread.NORM_PRIORITY - 2);
        worker.start();
    }

    public void release() {
        grid = null;
        parentComponent = null;
    }

    private Grid grid;
    private boolean busy = false;

    JComponent parentComponent;
}
