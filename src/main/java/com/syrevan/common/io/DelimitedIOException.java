/*
 * A checked exception that carries only a message.
 */
package com.syrevan.common.io;

public class DelimitedIOException extends Exception {

    public DelimitedIOException(String message) {
        super(message);
    }
}
