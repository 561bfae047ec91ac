/*
 * Static helpers that turn an action into a menu item, add it to a menu or popup menu, and return
 * the item so callers can adjust it.
 */
package com.ixbenia.swing;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Builds menu items from actions and adds them to menus and popup menus.
 */
public class MenuUtils {

	/**
	 * There are no instances; the class is used only through its static methods.
	 */
	private MenuUtils() {
	}

	public static JMenuItem addItem(JMenu menu, Action action) {
		return menu.add(action);
	}

	/**
	 * The radio item joins no button group here, so any grouping is left to the caller.
	 */
	public static JRadioButtonMenuItem addRadioItem(JMenu menu, Action action) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
		menu.add(item);
		return item;
	}

	public static JMenuItem addMenuItem(JPopupMenu menu, Action action) {
		return menu.add(action);
	}

	public static JMenuItem addAction(JPopupMenu menu, Action action) {
		return addMenuItem(menu, action);
	}
}
