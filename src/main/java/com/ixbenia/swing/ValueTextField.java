package com.ixbenia.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Text field bound to a BoundedValue: typing a number sets the value, and a change of the value
 * shows in the field. Text that is not a number, or lies outside the bounds, is refused.
 */
public class ValueTextField extends EditableValue {

	private BoundedValue model;

	/**
	 * Kept in a field so that setModel can remove this same listener from the old value.
	 */
	private final ChangeListener modelListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			refresh();
		}
	};

	public ValueTextField() {
		this(new BoundedValue());
	}

	public ValueTextField(BoundedValue model) {
		super();
		setModel(model);
	}

	public BoundedValue getModel() {
		return model;
	}

	/**
	 * Binds the field to another value; the field stops following the old one.
	 */
	public void setModel(BoundedValue model) {
		// Detaching first stops the old value from refreshing this field once it is replaced.
		if (this.model != null) {
			this.model.removeChangeListener(modelListener);
		}
		this.model = model;
		model.addChangeListener(modelListener);
		refresh();
	}

	/**
	 * Text set on the field reaches the value when it is a number within the bounds; other text,
	 * such as a form's placeholder, only shows until the next refresh.
	 */
	public void setText(String text) {
		super.setText(text);
		// The model is null until the constructor reaches setModel, so text set before then only
		// shows.
		if (model == null || text == null) return;
		try {
			model.setValue(Double.parseDouble(text));
		} catch (IllegalArgumentException x) {
			// not a value: the model keeps its own
		}
	}

	public String getValueString() {
		return Double.toString(model.getValue());
	}

	/**
	 * NumberFormatException and the bounds check of BoundedValue are both IllegalArgumentException.
	 */
	public void applyValue(String s) {
		// Unlike setText, a refused value is not caught here and reaches the caller.
		model.setValue(Double.parseDouble(s));
	}
}
