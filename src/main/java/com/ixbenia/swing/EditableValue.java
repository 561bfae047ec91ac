package com.ixbenia.swing;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Text field that edits a value held elsewhere. The text typed is handed to applyValue on Enter or
 * when the focus leaves; a value refused with IllegalArgumentException is dropped. Either way the
 * field then shows getValueString() again.
 */
public abstract class EditableValue extends JTextField {

	public EditableValue() {
		super();
		// Enter and focus loss both commit, so pressing Enter and then leaving the field applies
		// the same text twice.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
	}

	/** Text form of the current value. */
	public abstract String getValueString();

	/** Stores the value typed; throws IllegalArgumentException to refuse it. */
	public abstract void applyValue(String s);

	public void commit() {
		try {
			// Trimmed, so surrounding spaces never reach applyValue.
			applyValue(getText().trim());
		} catch (IllegalArgumentException x) {
			// Only IllegalArgumentException, including NumberFormatException, is caught. Anything
			// else propagates, and the field is not refreshed.
			Toolkit.getDefaultToolkit().beep();
		}
		refresh();
	}

	/** Shows the current value. */
	public void refresh() {
		setText(getValueString());
	}

	public void addNotify() {
		// Fills the text once the field becomes displayable, so it never starts out empty.
		super.addNotify();
		refresh();
	}
}
