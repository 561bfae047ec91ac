/*
 * Runs spot quantification on a background thread and returns the results to the GUI on the Swing
 * event thread. actionPerformed sets the wait cursor, changes the session state and starts a
 * MeasureWorker. The worker drives a progress dialog through onStep. In finish, it either loads
 * the results and starts normalization, or resets the session to NONE.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.swing.ProgressDialog;
import com.ixbenia.common.TaskException;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.spot.QuantificationTask;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ErrorDialog;
import com.ixbenia.util.ResourceLoader;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import javax.swing.SwingUtilities;

public class MeasureAction extends BaseAction {

  DataSession session;


  /**
   * Static so the nested static MeasureWorker can reach it. Each new MeasureAction overwrites it,
   * so the worker uses the GUI passed to the most recently built action.
   */
  private static ImageneGui gui;
  /**
   * Set true at each start, and false only when building the worker throws TaskException.
   */
  private static boolean running = true;

  public MeasureAction(ImageneGui agui) {
    super(ImageneActions.measureAction, ResourceLoader.instance.getIcon("mkMeasure.gif"));
    session = agui.getWorkspace();
    gui = agui;
  }

  public void actionPerformed(ActionEvent evt) {
    System.out.println("Current time - MeasureAction 1: "+Calendar.getInstance().getTime());
    super.actionPerformed(evt);
    running = true;
    gui.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      // Moves the session out of NONE before the worker is built; the catch block puts it back if
      // construction fails.
      session.getState().setState(1);

      Thread quantThread = new Thread(new MeasureWorker(session), "QF-Master");

      // Runs two steps below normal priority, so the event thread is favored while the dialog
      // repaints.
      quantThread.setPriority(Thread.NORM_PRIORITY - 2);
      quantThread.start();
    }
    catch (TaskException e) {
      running = false;
      ErrorDialog.reportError(e);
      session.getState().setState(DataSession.NONE);
    }
  }

  public boolean isRunning() {
    return running;
  }

  public static class MeasureWorker extends QuantificationTask {
    ProgressDialog progress;

    /**
     * Running count of quantified items, added to in onStep and read on the event thread by
     * updateTask.
     */
    int completed = 0;

    private boolean finished = false;

    public MeasureWorker(DataSession session) throws TaskException {
      super(session);
      progress = new ProgressDialog(gui, "Computing spot measures...", " ", 0, getBufferSize());
    }

    @Override
    protected boolean isCancelled() {
      return progress.isCancelled();
    }

    private Runnable updateTask =
            new Runnable() {
              public void run() {
                progress.setProgress(completed);
              }
            };

    @Override
    protected synchronized void onStep(int nQuantified) {
      completed += nQuantified;
      if (completed == getChunkSize()) {
        progress.setMessage("Computing quality measures...");
      }
      // refresh the progress display about every half percent
      if ((getBufferSize() < 200) || (completed % (getBufferSize() / 200) == 0)
              || (completed == getBufferSize())) {
        SwingUtilities.invokeLater(updateTask);
      }
    }

    @Override
    protected void finish() {
      // All completion work runs on the event thread. With no failure, it records the grid state
      // as "Quantification Marking", runs Adjust Spot, loads the output, clears undo history and
      // fires normalization. Any throwable there closes the dialog and resets the session to NONE.
      // A CancelledError failure resets without logging an error.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (failure == null) {

            source.getGrid().getSavedState().record("Quantification Marking");
            try {
              ImageneGui.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              ImageneGui.getInstance().getTerms().getAction("Adjust Spot").actionPerformed(new ActionEvent(gui, 0, "Adjust spot"));
              gui.startLoad(output, false);
              UndoRedoManager.getInstance().clear2();
              gui.getTerms().getAction(ImageneActions.normalizeAction).actionPerformed(null);
            } catch (Throwable thrown) {
              progress.close();
              System.err.println("quant failed");
              ErrorDialog.logRecoverableError("ImaGene Error: " + thrown.getMessage(), thrown);
              source.getState().setState(DataSession.NONE);
            }
          } else {
            progress.close();
            source.getState().setState(DataSession.NONE);
            ImageneGui.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if (!(failure instanceof CancelledError)) {
              System.err.println("quant failed");
              ErrorDialog.logRecoverableError("ImaGene Error: " + failure.getMessage(), failure);
            }
          }

        }

      }

      );
    }
  }
}
