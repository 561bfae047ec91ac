/*
 * Runs automatic spot adjustment on a background thread with a cancellable progress dialog, over
 * the selected grid spots or over every spot when none are selected. actionPerformed builds a
 * per-spot boolean mask from the grid's edit guard and hands it to a SpotAdjustWorker. The
 * worker's hooks push progress to the dialog through the Swing event queue and poll the dialog's
 * cancel flag. When results are refreshed, the worker records a saved grid state and advances the
 * wizard, both on the event thread.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.swing.ProgressDialog;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.SpotfindingParam;
import com.ixbenia.imagene.spot.ParallelFeatureTask;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class AutoAdjustSpotsAction extends BaseAction
{
	JComponent panel;
	SpotfindingParam spots;

	DataSession project;
	
	public AutoAdjustSpotsAction(ImageneGui gui)
	{
		super("Auto Adjust Spots",ResourceLoader.instance.getIcon("autoAdjustSpot.gif"));

		this.project=gui.getWorkspace();
		
		panel = gui.getMainView();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		
		ImageneGui gui = ImageneGui.getInstance();
		if(gui!=null&&gui.getWizard()!=null)
			gui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Auto spot adjustment tool", ImageneActions.findSpotsQuicklyAction);
		
		// With no images loaded there is nothing to adjust, so no worker is started.
		if (project.getImageData().size() <= 0) return;
		
		int[] indices = project.getGrid().getEditGuard().getIndices();
		
		boolean[] spots = new boolean[project.getGrid().getSpotCount()];
		int count = 0;
		boolean[] newSelection = spots;

        // An empty selection means every spot: a 3-spot grid with indices [] gives
        // [true,true,true], and indices [0,2] gives [true,false,true]. newSelection is the same
        // array as spots, so this fills the mask handed to the worker.
        if (indices.length == 0) {
            Arrays.fill(newSelection, true);
            count = newSelection.length;
        } else {
            for (int i = 0; i < indices.length; i++) {
                newSelection[indices[i]] = true;
            }
            count = indices.length;
        }
		
		
		Thread master = new Thread(new SpotAdjustWorker(project, spots),"SF-Master" );
		// Priority 3 is below Thread.NORM_PRIORITY (5).
		master.setPriority(3);
		master.start();
	}

	private class SpotAdjustWorker extends ParallelFeatureTask
	{
		private int processed = 0;
		
		private ProgressDialog progressDialog;
		
		private Runnable updateTask = new Runnable()
			{
				public void run()
				{
					progressDialog.setProgress( processed);
				}
			};
		
		SpotAdjustWorker(DataSession project, boolean[] spots)
		{
			super(project,spots );
			
			progressDialog = new ProgressDialog( panel,
				"Adjusting Spots", null, 0, taskCount );
		}
		
		/**
		 * Counts one step per call; synchronized keeps the increment atomic if several threads
		 * call it. With taskCount 200 the step is 4, so the dialog updates at 4, 8, ..., 200.
		 * Below 50 tasks every call updates, and that check also avoids dividing by zero.
		 */
		protected synchronized void prepare()
		{
			processed++;
		
			// update the progress at most about 50 times
			if( taskCount < 50
				|| processed % ( taskCount / 50 ) == 0
				|| processed == taskCount )
			{
				SwingUtilities.invokeLater( updateTask );
				Thread.yield();
			}
		}
		
		protected boolean isAborted()
		{
			return progressDialog.isCancelled();
		}
		
		protected void refreshResults()
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AutoAdjustSpotsAction.this.project.getGrid().getSavedState().record("Auto Adjust Spots");
					if(ImageneGui.getInstance()!=null&&ImageneGui.getInstance().getWizard()!=null)
						ImageneGui.getInstance().getWizard().setStep(11);
				}
			});
		}
	}
}
