/*
 * Contract for reporting enabled state; implementers may throw UnsupportedOperationException
 * instead.
 */
package com.garlaTix.new_.api;

public interface Filterable {
	
	boolean isEnabled() throws UnsupportedOperationException;
}
