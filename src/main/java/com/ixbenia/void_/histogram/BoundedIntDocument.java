package com.ixbenia.void_.histogram;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text of a BoundedIntField: accepts only text that keeps the field a whole number, with a
 * minus sign only when minValue allows negatives.
 */
class BoundedIntDocument extends PlainDocument {

	int minValue = Integer.MIN_VALUE;
	int maxValue = Integer.MAX_VALUE;
	boolean evenOnly = false;

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text == null)
			return;
		// Tests the whole text as it would read after the insert; a rejected insert is dropped
		// without notice.
		String result = getText(0, getLength()).substring(0, offset) + text
				+ getText(offset, getLength() - offset);
		// Only the characters are checked here, not minValue or maxValue, so empty text and a lone
		// minus sign pass.
		if (result.matches(minValue < 0 ? "-?[0-9]*" : "[0-9]*"))
			super.insertString(offset, text, attributes);
	}
}
