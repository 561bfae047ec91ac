package com.ixbenia.meta;

/**
 * Describes an object that is associated with a label value.
 */

public interface Labelled {

  /**
   * Text label used to identify this object.
   */
  String getLabel();

  Class getValueType();

}
