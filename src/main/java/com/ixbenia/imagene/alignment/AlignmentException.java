package com.ixbenia.imagene.alignment;

/**
 * Thrown when an alignment step cannot score a grid.
 */
public class AlignmentException extends Exception {
}
