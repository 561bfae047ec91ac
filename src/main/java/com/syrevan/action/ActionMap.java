/*
 * Keeps Swing actions in a HashMap by string key. Putting a key again replaces the earlier action,
 * and getAction returns null for an unknown key.
 */
package com.syrevan.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class ActionMap {

	private Map actions = new HashMap();
	
	public Action getAction(String key) {
		return (Action)actions.get(key);
	}
	
	public void putAction(String key, Action value) {
		actions.put(key, value);
	}
	
	public Collection getActions() {
		return actions.values();
	}
	
	public void clear() {
		actions.clear();
	}
}
