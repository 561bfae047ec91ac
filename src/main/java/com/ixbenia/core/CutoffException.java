package com.ixbenia.core;

/**
 * Thrown when a cutoff parameter is out of bounds.
 */
public class CutoffException extends Exception {
	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public CutoffException(String message) {
		super(message);
	}
}
