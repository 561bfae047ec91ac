/*
 * Defines six shared string constants holding the texts File, Edit, Grid, Selection, Auto and
 * Measure.
 */
package com.ixbenia.imagene.ui;

public class MenuNames {
  public static final String FILE = "File";
  public static final String EDIT = "Edit";
  public static final String GRID = "Grid";
  public static final String SELECTION = "Selection";
  public static final String AUTO = "Auto";
  public static final String MEASURE = "Measure";
}
