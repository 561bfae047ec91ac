/*
 * Backs a toggle button's selection with a shared ObservableBoolean: setSelected and isSelected go
 * straight to the source, and a listener added in the constructor copies source changes back and
 * fires change events.
 */
package com.ixbenia.swing;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toggle button model whose selection state is kept in an ObservableBoolean.
 */
public class BooleanToggleButtonModel extends JToggleButton.ToggleButtonModel {
	ObservableBoolean source;
	
	private ChangeListener sourceListener = new ChangeListener () {
			public void stateChanged (ChangeEvent ce) {
				// Calls the superclass setter so that copying the value does not write back into
				// source.
				BooleanToggleButtonModel.super.setSelected(source.getValue());
				BooleanToggleButtonModel.super.fireStateChanged();
			}
	};

	
	public BooleanToggleButtonModel(ObservableBoolean source) {
		super();
		this.source = source;
		source.addChangeListener(sourceListener);
	}
	
	public void setSelected(boolean b) {
		source.setValue(b);
	}
	
	public boolean isSelected () {
		return source.getValue();
	}


}
