package com.ixbenia.exceptions;

/**
 * Thrown when spot measurements cannot be set up.
 */
public class MeasureException extends Exception {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public MeasureException(String message) {
		super(message);
	}
}
