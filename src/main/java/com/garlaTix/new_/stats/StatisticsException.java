/*
 * Exception carrying a message and optional cause, both passed straight to BaseException's
 * constructors.
 */
package com.garlaTix.new_.stats;

import com.garlaTix.values.BaseException;

public class StatisticsException extends BaseException {
	
	public StatisticsException(final String msg, final Throwable cause) {
		super(msg, cause);
	}
	
	public StatisticsException(final String msg) {
		super(msg);
	}
}
