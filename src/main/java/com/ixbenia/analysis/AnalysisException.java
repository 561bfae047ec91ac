package com.ixbenia.analysis;

import com.ixbenia.common.TaskException;

/**
 * Thrown when an analysis step (measuring, normalizing) fails.
 */
public class AnalysisException extends TaskException {
	/**
	 * Use the two-argument form when a cause should be kept with the message.
	 */
	public AnalysisException(String message) {
		super(message);
	}

	public AnalysisException(String message, Throwable cause) {
		super(message, cause);
	}
}
