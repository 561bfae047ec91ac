/*
 * Locates spots in parallel over a grid's cells, then restores grid and UI state. run passes the
 * session's image and grid to processSpots, which builds one SpotTask per meta grid and submits
 * one runnable per cell to the default ThreadPool, each with its own mask of selected spots. The
 * calling thread blocks until all runnables finish and restores the grid ranges if isAborted
 * reports true. It then resumes grid events and clears cached bounding boxes on the Swing event
 * thread. Subclasses steer cancellation through isAborted and get progress ticks through prepare.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.util.ThreadPool;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imaging.config.ImageConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class ParallelFeatureTask implements Runnable {

  private static class StopTaskException extends Exception {
  }


  protected DataSession data;
  /**
   * One flag per spot in grid order; processSpots copies slices of it by each subgrid's start
   * index, so it must cover every subgrid's range.
   */
  protected boolean[] selectedSpots;
  protected ImageConfig options;
  protected int taskCount;
  List pendingTasks;

  public ParallelFeatureTask(DataSession data,
                             boolean[] selectedSpots) {
    this.data = data;
    this.options = data.getSource();
    this.selectedSpots = selectedSpots;

    // With enforceGrid each spot counts twice in taskCount.
    if (options.isEnforceGrid()){
    	taskCount = 2 * selectedSpots.length;
    }else{
    	taskCount = selectedSpots.length;
    }
  }

  public void run() {
    processSpots(data.getImageData(), data.getGrid(),
                                 selectedSpots);
  }

  // whether execution should be aborted; subclasses may override
  protected boolean isAborted() {
    return false;
  }


  /**
   * Partition selected spots by subgrid and compute features for each partition in parallel
   * within a thread pool.
   */
  private void processSpots(ImageSet image, Grid grid,
                            boolean[] selected) {
    // Captured before any subtask runs, so an aborted run can hand these ranges back to setRanges.
    final double[] XS = grid.getXs();
    final double[] YS = grid.getYs();
    final double[] WIDTHS = grid.getWidths();

    // The returned token goes back to resumeEvents on the event thread, whether or not the run was
    // aborted.
    final int suspended = grid.suspendEvents();
    
    final boolean donut=options.isEnforceGrid();
    final boolean global=options.isFindNegatives();
    int offset = 0;

    /** Cut the grid into pieces and compute features for each */
    List futures = new ArrayList();
    pendingTasks = new ArrayList();
    for (int i = 0; i < grid.getMetaGrids().size(); i++) {
      StaggeredGrid currentGrid = grid.getMetaGrid(i);

      double maxR = currentGrid.getMinDiam() / 2;
      double minR = currentGrid.getMaxDiam() / 2;

      double sat=options.getGridFlexibility();
      double min=options.getLocalFlexibility();

      // One locator per meta grid, shared by every cell runnable of that meta grid across threads.
      // Diameter bounds are rounded inward, so 7.3 and 12.8 become 8 and 12.
      final SpotTask spotTask = new SpotTask(
                              (int) Math.ceil(currentGrid.getMinDiam()),
                              (int) Math.floor(currentGrid.getMaxDiam()),donut,min,sat,global);

      for (int ii = 0; ii < currentGrid.metaRows; ii++) {
        for (int jj = 0; jj < currentGrid.metaCols; jj++) {
          // create copy of selected array for each thread; only included spots
          // are true
          final boolean[] spotMask = new boolean[currentGrid.getRows()
                                                *currentGrid.getCols()];

          // The mask holds the cell's first spot at index 0; arraycopy throws
          // IndexOutOfBoundsException if getSize exceeds rows times cols or selected is shorter
          // than getStartIndex plus getSize.
          final SubGrid subGrid = currentGrid.getCell(ii, jj);
          // copy only the spots in this subgrid
         
          System.arraycopy(selected, subGrid.getStartIndex(),
                             spotMask,0,subGrid.getSize());
          
          // Boxes cached here are cleared again by refreshResults after all cells finish.
          subGrid.cacheBoundingBoxes();


          // A cancelled locate is swallowed, so the runnable just ends and awaitAll still returns.
          Runnable task = new Runnable() {
            public void run() {
              // start new subtask
              try {
                ((SpotLocator)spotTask).locate(image,subGrid,spotMask);
              }catch(SpotLocator.CancelledException e) {}
            }
          };
          pendingTasks.add(task);
          futures.add(ThreadPool.getDefault().submit(task));
        }
      }
    }

    // wait until all subtasks have completed
    ThreadPool.Task[] taskList=new ThreadPool.Task[futures.size()];
    futures.toArray(taskList);
    // Blocks the calling thread until every submitted cell runnable has finished.
    ThreadPool.awaitAll(taskList);

    if (isAborted()) {
        // cancelled, restore data
        grid.setRanges(XS, YS, WIDTHS);
    }
    // Runs only after all workers are done, so no locator still reads the cached boxes being
    // cleared.
    SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            grid.resumeEvents(suspended);
            refreshResults();
          }
    });
  }

  protected void refreshResults() {
	  for (int i = 0; i < data.getGrid().getMetaGrids().size(); i++) {
	  	StaggeredGrid currentGrid = data.getGrid().getMetaGrid(i);
	  	for (int ii = 0; ii < currentGrid.metaRows; ii++) {
	  		for (int jj = 0; jj < currentGrid.metaCols; jj++) {
		  		currentGrid.getCell(ii, jj).clearCache();
	  		}
	  	}
	  }
  }

  /**
   * Called from SpotTask.tick on worker threads; synchronized, so an override sees one tick at a
   * time.
   */
  protected synchronized void prepare() {
  }

  private class SpotTask extends SpotLocator {

    public SpotTask(int minD,int maxD,boolean donut,double minSize,double sat,boolean global) {
	    super(minD,maxD,donut,minSize,sat,global);
    }

    @Override
    protected void tick() {
      prepare();
    }
    @Override
    protected boolean isCancelled() {
        // Lets each locator poll this task's abort state, so an override of isAborted stops every
        // cell runnable.
        return isAborted();
    }
  }
}
