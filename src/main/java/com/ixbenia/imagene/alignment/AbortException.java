package com.ixbenia.imagene.alignment;

/**
 * Thrown when a grid placement is cancelled.
 */
public class AbortException extends Exception {
	/**
	 * Carries no message or cause.
	 */
	public AbortException() {
	}
}
