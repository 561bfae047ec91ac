/*
 * Holds a string, empty by default, and notifies the registered ChangeListeners when setText
 * assigns a different string.
 */
package com.ixbenia.swing;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Observable textual value. Will notify listeners of changes to the value.
 */
public class ObservableText {     

	private java.lang.String text;
	/**
	 * A set of ChangeListener objects, so the same listener added twice is stored once.
	 */
	private Set listeners = new HashSet();
	
	public ObservableText () {
		text = "";
	}
	
	public ObservableText (java.lang.String text) {
		this.text = text;
	}
	
	public void addChangeListener (ChangeListener l) {
		listeners.add(l);
	}
	
	public void removeChangeListener (ChangeListener l) {
		listeners.remove(l);
	}

	public void removeAllListeners () {
		listeners.clear();
	}


	public java.lang.String getText () {
		return text;
	}
	
	public void setText (java.lang.String text) {
		// Compares references, not contents: an equal but distinct string still notifies the
		// listeners, while passing the same instance again does not.
		if (this.text != text) {
			this.text = text;
			ChangeEvent ce = new ChangeEvent(this);
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				(((ChangeListener)it.next())).stateChanged(ce);
			}
		}
	}
}
