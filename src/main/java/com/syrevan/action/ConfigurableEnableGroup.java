/*
 * An enable group that starts from an ObservableBoolean's current value and switches its items
 * each time the listener reports a change.
 */
package com.syrevan.action;

import com.syrevan.observable.ObservableBoolean;

public class ConfigurableEnableGroup extends EnableGroup {

	public ConfigurableEnableGroup(ObservableBoolean enabledState) {
		super(enabledState.getValue());
		enabledState.addListener(new ObservableBoolean.BooleanListener() {
			public void valueChanged(ObservableBoolean source) {
				setEnabled2(source.getValue());
			}
		});
	}
}
