package com.ixbenia.imagene;

/**
 * A daemon thread, started once the licence is checked out, that asks the virtual machine to
 * collect garbage at a fixed interval, so the large image rasters freed between analyses are
 * given back while the program idles.
 */
class GcMasterThread extends Thread {

	/**
	 * 60 * 1000 ms is one minute between collection requests.
	 */
	private static final long INTERVAL_MILLIS = 60 * 1000;

	GcMasterThread() {
		super("gc-master");
		// A daemon thread does not keep the virtual machine running once the other threads end.
		setDaemon(true);
	}

	/** Starts the thread. */
	void stub() {
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(INTERVAL_MILLIS);
				System.gc();
			}
		} catch (InterruptedException e) {
			// the program is ending
		}
	}
}
