package com.syrevan.common.errors;

import com.syrevan.common.settings.SettingsXmlException;

/**
 * A settings value could not be parsed.
 */
public class ValueParseException extends SettingsXmlException {

	/**
	 * Handlers of SettingsXmlException also catch this; it carries only a message.
	 */
	public ValueParseException(String message) {
		super(message);
	}
}
