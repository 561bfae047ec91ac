/*
 * Loads a saved results snapshot into the workspace for review. actionPerformed asks for
 * confirmation while an image task is active, then gets a resource reference from the grid
 * actions. It clears the images, reads the snapshot and makes it the current query. It clears undo
 * history, loads the remaining image and measurement data, takes an undo point and pushes
 * everything to the UI. Normalization and spot adjustment run last. viewResults follows the same
 * path for a given reference but skips the confirmation, the current-query step and normalization.
 * Both raise a glass pane and wait cursor, and their finally blocks always remove them.
 */
package com.ixbenia.imagene.action;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class ReviewResultsAction extends BaseAction
{
	DataSession project;
	ObservableFile table;
	Action adjustSpotAction;
	ImageGridActions gridActions;
	
	ImageneGui gui;

	public ReviewResultsAction(ImageneGui gui)
	{
		super("Review Results",ResourceLoader.instance.getIcon("review.gif"));
		
		this.putValue("DISABLED_ICON", ResourceLoader.instance.getIcon("snapshotd.gif"));
		
		this.project = gui.getWorkspace();
		this.gui = gui;
		
		table = project.getSettings().getGeneralSettings().getDataFile();
		
		adjustSpotAction = this.gui.getTerms().getAction("Adjust Spot");
		
	    this.gridActions = gui.getGridActions();

	}

	public void actionPerformed(ActionEvent e)
	{
		int confirm = JOptionPane.YES_OPTION;
		// Only a YES answer continues; NO, CANCEL or closing the dialog leaves the current data
		// untouched.
		if(gui.getImageTask()!=null)
			confirm = confirmClose();
		if(confirm==JOptionPane.YES_OPTION){
			float[][][] data = null;

			ObservableFile reviewDataFile = null;
			try{
				
				if(gui!=null&&gui.getWizard()!=null)
					this.gui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Review results tool", ImageneActions.reviewAction);
				// A null reference skips all loading, though the finally block still hides the
				// glass pane and restores the cursor.
				ResourceRef ref = gridActions.createFromPanel(null,5,e);
				if(ref!=null)
				{
					gui.setStatusText("Loading results...");
					gui.getGlassPane().setVisible(true);
					gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							
					//Clear
					project.getImageData().removeAllImages();
	
					long t1 = System.currentTimeMillis();
				
					//Load the snapshot first
					Snapshot snapshot = gridActions.getConfig(ref);
					
					//Set snapshot as current query
					ImageneGui.getInstance().getWorkspace().setCurrentQuery(snapshot);
					long t2 = System.currentTimeMillis();
					// Stage durations go to stderr in seconds; for example, 1500 ms prints as
					// "time 1:1.5".
					System.err.println("time 1:"+((double)(t2-t1)/1000));
					// Get quality and PCT information from the snapshot
					float[][][] snapshotQualities = new float[snapshot.images.length][][];
					float[][][] snapshotPCT = new float[snapshot.images.length][][];
					// Takes each image's measure arrays by index, so snapshot.measures needs at
					// least as many entries as snapshot.images.
					for(int k=0; k<snapshot.images.length; k++)
					{
						snapshotQualities[k] = snapshot.measures[k].values;
						snapshotPCT[k] = snapshot.measures[k].quality;
					}
					// History is cleared before loadAll, and takeUndo runs right after it, so undo
					// starts from the loaded results.
					UndoRedoManager.getInstance().clear2();
					long t3 = System.currentTimeMillis();
					//Now load the rest of the image and measurement data
					snapshot.loadAll(project, ref);
					long t4 = System.currentTimeMillis();
					System.err.println("time 2:"+((double)(t4-t3)/1000));
					
					project.getGrid().takeUndo();
					long t5 = System.currentTimeMillis();
					//Load data to UI
					gui.startLoad(snapshot, true);
					gui.getMainView().refresh();
					
					gui.refreshGridState();
					
					//Show normalized
					gui.getTerms().getAction(ImageneActions.normalizeAction).actionPerformed( null );
					
					// Forwards the original event to the Adjust Spot action looked up in the
					// constructor.
					adjustSpotAction.actionPerformed(e);
					
					
					gui.setStatusText(" ");
					
					long t6 = System.currentTimeMillis();
					System.err.println("time 2:"+((double)(t6-t5)/1000));
				}

	
			}catch(Exception ex){
				ErrorDialog.showErrorMessage("Imagene 8.0 results have to be viewed in Imagene 8.0\nor .sst file cannot be opened because of incorrect format.");

				ex.printStackTrace();
				return;
			}finally{
				gui.getGlassPane().setVisible(false);
				gui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
			}
		}
		
	}
	
	/**
	 * Returns the answer from a yes/no/cancel dialog; with a null parent, JOptionPane places it
	 * relative to a default frame.
	 */
	private int confirmClose(){
		JOptionPane pane = new JOptionPane("",JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_OPTION);
		return JOptionPane.showConfirmDialog(null, "Current measurement table will be closed and data can be lost.\nDo you want to continue?");
	}
	
	/**
	 * Static entry for an already chosen reference. It reports the exception's own message and
	 * looks up Adjust Spot by name on each call.
	 */
	static public void viewResults(ResourceRef ref,ImageneGui gui){
		float[][][] data = null;

		Object reviewDataFile = null;
		try{
			
			if(gui!=null&&gui.getWizard()!=null)
				gui.getWizard().showAdvice(WizardDialog.MODE_FIRST, "Review results tool", ImageneActions.reviewAction);
			
			if(ref!=null)
			{
				gui.getGlassPane().setVisible(true);
				gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						
				//Clear
				gui.getWorkspace().getImageData().removeAllImages();
				
				long t1 = System.currentTimeMillis();
			
				Snapshot snapshot = gui.getGridActions().getConfig(ref);
				long t2 = System.currentTimeMillis();
				System.err.println("time 1:"+((double)(t2-t1)/1000));
				
				// Get quality and PCT information from the snapshot
				float[][][] snapshotQualities = new float[snapshot.images.length][][];
				float[][][] snapshotPCT = new float[snapshot.images.length][][];
				for(int k=0; k<snapshot.images.length; k++)
				{
					snapshotQualities[k] = snapshot.measures[k].values;
					snapshotPCT[k] = snapshot.measures[k].quality;
				}
				UndoRedoManager.getInstance().clear2();
				long t3 = System.currentTimeMillis();
				//Now load the rest of the image and measurement data
				snapshot.loadAll(gui.getWorkspace(), ref);
				long t4 = System.currentTimeMillis();
				System.err.println("time 2:"+((double)(t4-t3)/1000));
				
				gui.getWorkspace().getGrid().takeUndo();
				long t5 = System.currentTimeMillis();
				//Load data to UI
				gui.startLoad(snapshot, true);
				gui.getMainView().refresh();
				
				gui.refreshGridState();
				
				gui.getTerms().getAction("Adjust Spot").actionPerformed(null);
				
				long t6 = System.currentTimeMillis();
				System.err.println("time 3:"+((double)(t6-t5)/1000));
			}


		}catch(Exception ex){
			ErrorDialog.showErrorMessage(ex.getMessage());
			ex.printStackTrace();
			return;
		}finally{
			gui.getGlassPane().setVisible(false);
			gui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
		}
		
	}
}
