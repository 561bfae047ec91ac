// Stand-in for the licence manager client library's exception (not available): a checked
// exception carrying the reason a licence operation failed.
package com.macrovision.flexlm;

public class FlexlmException extends Exception {
	private static final long serialVersionUID = 1L;

	public FlexlmException(String message) {
		super(message);
	}
}
