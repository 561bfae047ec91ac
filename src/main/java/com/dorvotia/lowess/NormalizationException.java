/*
 * Checked exception that carries a message describing why normalization failed.
 */
package com.dorvotia.lowess;

public class NormalizationException extends Exception {

    public NormalizationException(String message) {
        super(message);
    }
}
