/*
 * Checked exception with an optional message, passed straight to Exception.
 */
package com.ixbenia.swing;

public class AppException extends java.lang.Exception {
	public AppException () {
		super();
	}
	
	public AppException (java.lang.String msg) {
		super(msg);
	}
	
}
