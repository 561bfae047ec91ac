/*
 * Fits the grid to the loaded images on a background thread while a cancellable progress dialog is
 * shown. The grid, images, main view and image configuration are captured at construction, so
 * later runs keep using those objects. Each run creates a GridAlignWorker whose onBeforePlace,
 * isCanceled and onFinished hooks drive the dialog.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.swing.ProgressDialog;
import com.ixbenia.grid.Grid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.spot.AutoGridTask;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AutoGridAlignAction extends BaseAction
{
	Grid grid;
	ImageSet imageData;
	JComponent panel;
	ImageConfig config;

	public AutoGridAlignAction(ImageneGui gui)
	{
		super("Auto adjust  grid",ResourceLoader.instance.getIcon("findGrid.gif"));
	
		grid = gui.getWorkspace().getGrid();
		imageData = gui.getWorkspace().getImageData();
		panel = gui.getMainView();
		config = gui.getWorkspace().getSource();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		
		ImageneGui gui = ImageneGui.getInstance();
		if(gui!=null&&gui.getWizard()!=null)
			gui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Auto grid alignment tool", ImageneActions.findGridAction);
		
		Thread master = new Thread(new GridAlignWorker(
			grid, imageData), "GF-Master");
		master.setPriority(3);
		master.start();
	}

	private class GridAlignWorker extends AutoGridTask
	{
		private int count = 0, total;
		
		private ProgressDialog progressDialog;
		private Grid gridModel;
		
		private Runnable updateTask = new Runnable()
			{
				public void run()
				{
					progressDialog.setProgress( count );
				}
			};
		
		GridAlignWorker(Grid gridModel, ImageSet images)
		{
			super(gridModel, images, AutoGridAlignAction.this.config);
			
			// The placement count becomes the progress bar's maximum.
			total = getPlacementCount(gridModel);
			
			progressDialog = new ProgressDialog( panel,
				"Placing grid", null, 0, total );
			
			this.gridModel = gridModel;
		}
		
		protected synchronized void onBeforePlace()
		{
			count++;
		
			// Calls beyond total queue no update, so the bar never passes its maximum. The
			// runnable reads count only when it runs on the event thread, so it may show a later
			// value.
			if( count <= total )
			{
				SwingUtilities.invokeLater( updateTask );
			}
		}
		
		protected boolean isCanceled()
		{
			return progressDialog.isCancelled();
		}
		
		protected void onFinished()
		{
			// The dialog is closed whether or not the run failed; a recorded failure is then
			// reported by its message.
			progressDialog.close();
			Throwable e = getFailure();
			if( e != null )
				ErrorDialog.showErrorMessage(e.getMessage());
		}
	}
}
