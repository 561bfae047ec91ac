/*
 * Runs a subclass's doInBackground work on a worker thread, then queues done() on the Swing event
 * thread. start() launches run() on the thread held in worker. A nonzero getTimeoutMillis wraps
 * the work in a TimeoutCallable. reset() clears the thread, so the next start() creates a new one.
 */
package Object.task;

import app.super_.futures.Computation;
import app.super_.futures.FutureResult;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask extends FutureResult implements Runnable {
	protected Thread worker;
	protected abstract Object doInBackground() throws Exception;
	protected void done() {}
	public long getTimeoutMillis() { return 0; }
	public void run() {
		Computation work = new Computation() {
			public Object compute() throws Exception {
				return doInBackground();
			}
		};
		final Runnable later = new Runnable () {
			public void run() {
				done();
			}
		};
		final long mSec = getTimeoutMillis();
		if(mSec!=0) work = new TimeoutCallable(work, mSec);
		// This local runnable shadows the worker field, so the thread stored there is left as it
		// is.
		Runnable worker = toRunnable(work);
        worker.run();
        SwingUtilities.invokeLater(later);
	}
	public synchronized void start() {
		if(worker==null) worker = new Thread(this);
		worker.start();
	}
	public synchronized void cancel() {
		if(worker!=null) {
			try {
				worker.interrupt();
			} 
			catch(Exception x) {}
		}
		setFailure(new InterruptedException());
	}
	@Override
	public synchronized void reset() {
		super.reset();
		worker = null;
	}
}
