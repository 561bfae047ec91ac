/*
 * Checked exception carrying no message or cause.
 */
package com.ixbenia.imagene.alignment;

public class GridException extends Exception {
  public GridException() {
  }
}
