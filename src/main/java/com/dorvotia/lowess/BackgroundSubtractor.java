package com.dorvotia.lowess;

import com.garlaTix.new_.api.Filterable;
import com.garlaTix.new_.grid.Cursor2;

/**
 * The background subtractor subtracts the background given in the Baseline object from the input data column.
 */
public class BackgroundSubtractor {


  /**
   * subtract the background given in the background object from the primary collection provided.
   */
  public static Filterable subtractBackground(Cursor2 input, Baseline localBackground) {
    if (input == null || localBackground == null) {
      throw new IllegalArgumentException("Null input");
    }
    int sizei = input.size();
    // subtract background
    for (int i = 0; i < sizei; i++) {
      // Each value is overwritten in place; the method always returns null.
      input.setValue(i, input.getValue(i) - localBackground.valueAt(i));
    }
    return null;
  }


}
