package com.syrevan.common.io;

/**
 * A settings file or value could not be read.
 */
public class SettingsParseException extends Exception {

	/**
	 * Checked, so callers must catch or declare it; it carries only a message.
	 */
	public SettingsParseException(String message) {
		super(message);
	}
}
