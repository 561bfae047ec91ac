package com.ixbenia.void_.histogram;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;

/**
 * Check box for one plot option; a click calls the target's handler method, by name, with the
 * new state.
 */
class OptionToggle extends JCheckBox {

	Object options;

	OptionToggle(String text, Object options, final Object target, final String handlerName) {
		super(text);
		this.options = options;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// getDeclaredMethod finds only methods declared on the target's own class, not
					// inherited ones. The handler must take a primitive boolean.
					Method handler = target.getClass().getDeclaredMethod(handlerName, new Class[] {boolean.class});
					handler.setAccessible(true);
					handler.invoke(target, new Object[] {Boolean.valueOf(isSelected())});
				} catch (Exception ex) {
					// If the handler can't be found or called, the stack trace is printed and the
					// click has no other effect.
					ex.printStackTrace();
				}
			}
		});
	}
}
