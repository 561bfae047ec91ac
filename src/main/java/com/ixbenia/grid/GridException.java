/*
 * Checked exception type, constructed with or without a detail message.
 */
package com.ixbenia.grid;

public class GridException extends Exception{
	public GridException(){}
	public GridException(String msg){super(msg);}
}
