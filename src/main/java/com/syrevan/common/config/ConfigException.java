package com.syrevan.common.config;

import com.syrevan.common.exceptions.SettingsException;

/**
 * A configuration document could not be read.
 */
public class ConfigException extends SettingsException {

	/**
	 * Handlers of SettingsException and SettingsParseException also catch this type.
	 */
	public ConfigException(String message) {
		super(message);
	}
}
