package com.syrevan.common.error;

import com.syrevan.common.io.ConfigException;

/**
 * A parameter value could not be read.
 */
public class InvalidValueException extends ConfigException {

	/**
	 * Handlers of the imported ConfigException also catch this; only a message is kept.
	 */
	public InvalidValueException(String message) {
		super(message);
	}
}
