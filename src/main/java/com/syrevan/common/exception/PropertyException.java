package com.syrevan.common.exception;

import com.syrevan.common.error.InvalidValueException;

/**
 * A property or DOM value is not of the expected type or outside its allowed range.
 */
public class PropertyException extends InvalidValueException {

	/**
	 * Handlers of InvalidValueException also catch this; only a message is kept.
	 */
	public PropertyException(String message) {
		super(message);
	}
}
