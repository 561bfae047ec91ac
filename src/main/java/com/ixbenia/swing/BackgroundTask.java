/*
 * Runs compute on a worker thread made in the constructor and stores its result under the object
 * lock. Once compute returns, onDone is queued on the Swing event thread, where it can read
 * getResult. A ThreadHolder is shared by the worker, start, cancel and awaitResult; it keeps the
 * thread until the task ends or is cancelled, and a null thread means nothing more will run.
 */
package com.ixbenia.swing;

import javax.swing.SwingUtilities;

/**
 * A task that runs in a secondary thread. When the task is
 * finished the {@link #onDone} method is run, with access to the
 * result in the {@link #getResult} method.
 */

public abstract class BackgroundTask {

  private Object result;
  private Thread worker;

  protected synchronized Object getResult(){
    return result;
  }

  private synchronized void setResult(Object o){
    this.result = o;
  }

  public abstract Object compute();

  public void onDone() {}

  public void cancel(){
    Thread thread = holder.getThread();
    if (thread != null){
      thread.interrupt();
    }
    // Clearing after the interrupt turns a later start into a no-op and lets awaitResult return
    // the stored result at once.
    holder.clearThread();
  }

  public Object awaitResult(){
    // The loop ends after a join because the worker cleared the holder in its finally block before
    // finishing, so the next pass sees null.
    for (;;){
      Thread thread = holder.getThread();
      if (thread == null){
        return getResult();
      }
      try {
        thread.join();
      }
      catch (InterruptedException ex){
        // Restores the interrupt flag so the caller still sees the interruption, and reports no
        // result.
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  public BackgroundTask(){

    final Runnable done = new Runnable(){
      public void run(){
        onDone();
      }
    };

    final Runnable task = new Runnable(){
      public void run(){
        try {
          setResult(compute());
        }
        finally {
          // Cleared in finally so waiters stop even when compute throws; the exception then skips
          // invokeLater, so onDone never runs.
          holder.clearThread();
        }
        SwingUtilities.invokeLater(done);
      }
    };

    final Thread thread = new Thread(task);
    this.holder = new ThreadHolder(thread);
  }


  public void start(){
  	Thread thread = holder.getThread();
  	if (thread != null){
  	  thread.start();
  	}
  }


  private ThreadHolder holder;

  private static class ThreadHolder {
    private Thread thread;

    ThreadHolder(Thread thread){
      this.thread = thread;
    }

    synchronized Thread getThread(){
      return thread;
    }

    synchronized void clearThread(){
      thread = null;
    }
  }

}
