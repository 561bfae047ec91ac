package com.syrevan.common.exceptions;

/**
 * A parameter document is not a valid settings file.
 */
public class InvalidSettingsException extends SettingsException {

	/**
	 * Handlers of SettingsException also catch this; it carries only a message.
	 */
	public InvalidSettingsException(String message) {
		super(message);
	}
}
