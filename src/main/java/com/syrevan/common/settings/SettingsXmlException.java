package com.syrevan.common.settings;

import com.syrevan.common.exceptions.SettingsException;

/**
 * A settings section in XML could not be read.
 */
public class SettingsXmlException extends SettingsException {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public SettingsXmlException(String message) {
		super(message);
	}
}
