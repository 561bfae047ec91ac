package com.ixbenia.swing;

import javax.swing.JToggleButton;

/**
 * Toggle button model that starts with a given selection.
 */
public class ToggleButtonModel extends JToggleButton.ToggleButtonModel {

	public ToggleButtonModel(boolean selected) {
		super();
		// Selected right after construction, before any listener can be attached, so no change
		// event reaches one.
		setSelected(selected);
	}
}
