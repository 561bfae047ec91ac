/*
 * Holds the translated label for an image, looked up once.
 */
package com.ixbenia.image;

import com.ixbenia.i18n.Terms;

public class ImageStrings {
  public static final String IMAGE_LABEL = Terms.translate("Image");
}
