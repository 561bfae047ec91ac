/*
 * Integer text field whose BoundedIntDocument gets the same minimum, maximum and even-value
 * settings as the field; each longer constructor chains to a shorter one, then copies its extra
 * setting into both.
 */
package com.ixbenia.void_.histogram;

import javax.swing.JTextField;
import javax.swing.text.Document;

class BoundedIntField extends JTextField {

	public BoundedIntField(int value, int columns) {
        super("" + value, columns);
    }

    public BoundedIntField(int value, int columns, int minValue) {
        this(value, columns);
        this.minValue = minValue;
        ((BoundedIntDocument) getDocument()).minValue = minValue;
        setValue(value);
    }

    public BoundedIntField(int value, int columns, int minValue, int maxValue) {
        this(value, columns, minValue);
        this.maxValue = maxValue;
        ((BoundedIntDocument) getDocument()).maxValue = maxValue;
    }

    public BoundedIntField(int value, int columns, int minValue,
                           int maxValue, boolean evenOnly) {
        this(value, columns, minValue, maxValue);
        this.evenOnly = evenOnly;
        ((BoundedIntDocument) getDocument()).evenOnly = evenOnly;
    }

    @Override
	protected Document createDefaultModel() {
        return new BoundedIntDocument();
    }

    @Override
    public boolean isValid() {
        // True only when the whole text parses as an int.
        try {
            Integer.parseInt(getText());
            return true;
        } catch (NullPointerException nullPointerException) {
            return false;
        } catch (NumberFormatException numberFormatException) {
            return false;
        }
    }

    public int getValue() {
        // Unparsable text, such as an empty field, yields 0.
        int retVal = 0;
        try {
            retVal = Integer.parseInt(getText());
        } catch (NumberFormatException numberFormatException) {
        }
        return retVal;
    }

    public void setValue(int i) {
        // Rejected values are dropped silently: with limits 0..10, setValue(11) keeps the old
        // text.
        if (i < minValue) {
            return;
        }
        if (i > maxValue) {
            return;
        }
        // when the flag is set, even values are rejected
        if (evenOnly && i % 2 == 0) {
            return;
        }
        setText("" + i);
    }

    int minValue = Integer.MIN_VALUE;
    int maxValue = Integer.MAX_VALUE;
    boolean evenOnly = false;
}
