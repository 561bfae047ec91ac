package com.syrevan.common.ui.worker;

import com.ixbenia.swing.BackgroundTask;

/**
 * Despite its name, not a licence check: a background worker whose createTask is run on its own
 * thread once release() is called.
 */
public abstract class LicenseCheck extends BackgroundTask {

	public abstract Object createTask();

	/**
	 * compute only delegates, so subclasses supply their work through createTask rather than
	 * overriding compute.
	 */
	public Object compute() {
		return createTask();
	}

	/**
	 * Starts the worker thread; it runs only once.
	 */
	public void release() {
		start();
	}
}
