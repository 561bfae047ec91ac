/*
 * Contract for objects that report their size as an int.
 */
package com.garlaTix.new_.api;

public interface Sized {
	
	int size();
}
