/*
 * Runs a grid export as a Runnable with the grid's events suspended, then queues resuming them and
 * the GUI status and wizard updates onto the Swing event thread. The constructor wraps both grids
 * in an inner exporter whose beforeCopy and isCancelled callbacks go to this task's onFinish and
 * isCancelled hooks, which here do nothing and return false, for subclasses to override.
 */
package com.ixbenia.grid;

import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.WizardDialog;

import javax.swing.SwingUtilities;

public class GridConversionTask 
implements Runnable {

	/**
	  * <code>ConversionWorker</code> forwards the exporter callbacks to this task.
	  */
	 private class ConversionWorker extends GridExporter
	 {
	   public ConversionWorker(Grid metaGrid, StaggeredGrid staggeredGrid)
	   {
	     super(metaGrid, staggeredGrid);
	   }
	   
	   @Override
	   protected void beforeCopy() {
	    onFinish();
	   }
	   
	   @Override
	   protected boolean isCancelled() {
	     return GridConversionTask.this.isCancelled();
	   }
	 }
	
	protected synchronized void onFinish() {
	}
	
	protected void onStart() {
	}
	
	 GridExporter task;
	 
	 Grid grid;
	 
	 public GridConversionTask(Grid metaGrid, StaggeredGrid staggeredGrid)
	 {
		 task = new ConversionWorker(metaGrid, staggeredGrid);
		 this.grid = metaGrid;
	}
	 
	 /**
	   * <code>isCancelled</code> signals if the conversion was cancelled
	   */
	  protected boolean isCancelled()
	  {
	    return false;
	  }
	  
	  /**
	   * Returns the number of spots of the grid
	   * 
	   * @return Returns the spot count
	   */
	  public int getGridSize() {
	    return grid.getSpotCount();
	  }
	  
	  public void run()
	  {
	    int wasSuspended = grid.suspendEvents();

	    try
	    {
	      task.export();
	    } catch (GridExporter.CancelledException x) {
	      return;
	    } finally {
	      // The finally block runs on success, on cancellation (the return in the catch still
	      // passes through it) and on any other exception, so the suspended events are resumed in
	      // every case.
	      SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	          grid.resumeEvents(wasSuspended);
	          if (ImageneGui.getInstance() != null) ImageneGui.getInstance().setStatusText("Convert metagrid");
	          if ((ImageneGui.getInstance() != null) && (ImageneGui.getInstance().getWizard() != null))
	          {
	            ImageneGui.getInstance().getWizard().setStep(WizardDialog.STEP_METAGRID_CONVERTED);
	          }
	        }
	      });
	    }
	  }
}
