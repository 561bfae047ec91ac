/*
 * Runs automatic grid placement as a background task: a cancellable fitter estimates positions for
 * the grid's cells from the image set, and the result is written back to the grid. Subclasses
 * decide cancellation through isCanceled, which the inner fitter polls. The outcome is stored for
 * getFailure, and completion work is posted to the Swing event thread.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridException;
import com.ixbenia.grid.Grid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.Object.GridFitter;
import com.ixbenia.imagene.alignment.GridPlacer;
import com.ixbenia.imagene.alignment.AbortException;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imaging.config.ImageConfig;

import javax.swing.SwingUtilities;

public abstract class AutoGridTask implements Runnable
{
    Grid grid;
    ImageSet image;
    ImageConfig context;
    GridPlacer placer;
    /**
     * Null after a run that succeeded or was canceled; otherwise an exception describing why
     * placement failed, read later by the completion callback.
     */
    Throwable failure;

    public AutoGridTask(Grid grid, ImageSet image, ImageConfig b)
    {
      this.grid = grid;
      this.image = image;
      this.context = b;
      // The fitter calls back into this task for cancellation and the pre-placement hook, so
      // subclasses control both through their own overrides.
      this.placer = new CancellableStep(b);
    }

    protected abstract boolean isCanceled();

    public int getPlacementCount(Grid grid)
    {
      return placer.countCells(grid);
    }

    public void run()
    {
      this.failure = null;
      // Grid events stay suspended during placement and are resumed after it, whatever the
      // outcome.
      final int count = this.grid.suspendEvents();
      try
      {
        // The two returned rows are applied together in one call that sets every cell position.
        double[][] ds = this.placer.estimate(this.grid, this.image);

        this.grid.setPositionsAll(ds[0], ds[1]);
      } catch (AbortException ce) {
        // Cancellation is not recorded as a failure, so failure stays null and the completion
        // callback still updates the status and wizard.
        System.err.println("grid placement canceled");
      } catch (GridException bie) {
        this.failure = new Exception("Grid and GeneIDs are incompatible"); } catch (Throwable t) {
        t.printStackTrace();

        this.failure = new Exception("Unable to place grid", t);
      }
      finally
      {
        // UI updates happen on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // onFinished runs before events resume, so a subclass sees the grid while its events
            // are still suspended.
            AutoGridTask.this.onFinished();
            AutoGridTask.this.grid.resumeEvents(count);
            // Status and wizard progress change only when the main window is up and no failure
            // was recorded.
            if ((ImageneGui.getInstance() != null) && (AutoGridTask.this.failure == null))
            {
              ImageneGui.getInstance().setStatusText("Auto Grid");
              
              ImageneGui imageneGui=ImageneGui.getInstance(); 
              
              if (imageneGui!=null) {
            	  if (imageneGui.getWizard()!=null) {
            		  imageneGui.getWizard().setStep(10);
                      }
              }
            }
          } } );
      }
    }

    protected void onFinished() {
    }

    public Throwable getFailure() {
      return this.failure;
    }

    /**
     * Empty hook, reached through CancellableStep when the fitter is about to place cells.
     */
    protected synchronized void onBeforePlace() {
    }

    private class CancellableStep extends GridFitter {
      CancellableStep(ImageConfig b) {
        super(b);
      }

      @Override
      protected boolean isCanceled() {
        return AutoGridTask.this.isCanceled();
      }

      @Override
      protected void onBeforePlace()
      {
        AutoGridTask.this.onBeforePlace();
      }
    }
}
