/*
 * Holds a boolean and notifies the registered ChangeListeners, passing one shared event object to
 * all of them, only when setValue actually changes the value.
 */
package com.ixbenia.swing;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Boolean Value with listeners.
 */
public class ObservableBoolean {
	boolean value;
	/**
	 * A HashSet, so adding the same listener twice registers it once, and the order of
	 * notification is unspecified.
	 */
	private Set listeners = new HashSet();
	
	public ObservableBoolean (boolean value) {
		this.value = value;
	}
	
	public ObservableBoolean () {
		this(false);
	}
	
	public void setValue (boolean value) {
		// Setting the same value again stores it but notifies nobody, so setting true and then
		// true again fires only once.
		boolean changed = (value != this.value);
		this.value = value;
		if (changed) {
			ChangeEvent ce = new ChangeEvent(this);
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				(((ChangeListener)it.next())).stateChanged(ce);
			}
		}
	}
	
	public boolean getValue () {
		return value;
	}
	
	public void addChangeListener (ChangeListener l) {
		listeners.add(l);
	}
	
	public void removeChangeListener (ChangeListener l) {
		listeners.remove(l);
	}

	public void removeAllListeners () {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			it.next();
		}
		listeners.clear();
	}

}
