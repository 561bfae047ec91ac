package com.syrevan.common.exceptions;

import com.syrevan.common.io.SettingsParseException;

/**
 * A settings document is not valid.
 */
public class SettingsException extends SettingsParseException {

	/**
	 * Handlers of SettingsParseException also catch every settings error built on this.
	 */
	public SettingsException(String message) {
		super(message);
	}
}
