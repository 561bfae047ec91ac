package com.ixbenia.common;

/**
 * Thrown when a background task cannot be set up or run.
 */
public class TaskException extends Exception {
	public TaskException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
	 */
	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
