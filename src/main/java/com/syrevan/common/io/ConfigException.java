package com.syrevan.common.io;

import com.syrevan.common.errors.ValueParseException;

/**
 * An options value could not be read.
 */
public class ConfigException extends ValueParseException {

	/**
	 * Carries only a message; no cause is chained.
	 */
	public ConfigException(String message) {
		super(message);
	}
}
