/*
 * A callback that receives one String per accept call.
 */
package com.syrevan.common.io;

public interface StringListener{
	public void accept(String s);
}
