package com.ixbenia.swing;

import javax.swing.DefaultListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

public class ObservableListModel extends DefaultListModel {

	private transient ChangeListener elementListener;
	
	
	public ObservableListModel () {
	}

	public void removeAllListDataListeners () {
		ListDataListener[] ldl = getListDataListeners();
		for (int i=0; i < ldl.length; i++) {
			removeListDataListener(ldl[i]);
		}
	}
	
	/**
	 * Copies the contents of the specified list model into this one.  
	 * The list data listeners will be removed and then reattached after the 
	 * copy to avoid ListDataEvents from flying one-by-one as elements are added.
	 * A single ListDataEvent is fired for the whole change.
	 * <p>
	 * @param listModel The list model to copy.
	 */
	public void copyFrom (ObservableListModel listModel) {
		// Temporarily remove the listeners.
		ListDataListener[] ldl = getListDataListeners();
		// Listeners are detached so the copy below sends no event per element.
		for (int i=0; i < ldl.length; i++) {
			removeListDataListener(ldl[i]);
		}
		// Copy elements over.
		clear();
		for (int i=0; i < listModel.getSize(); i++) {
			addElement(listModel.get(i));
		}
		// Reattach ListDataListeners and fire a single ListDataEvent.
		for (int i=0; i < ldl.length; i++) {
			addListDataListener(ldl[i]);
		}
		// An empty source gives an interval of 0 to -1.
		fireContentsChanged (this, 0, getSize()-1);

	}
    

	/**
	 * Elements must be ControlType, or the cast throws.
	 */
	public ControlType getItemAt (int i) {
		return (ControlType)get(i);
	}

	
	public java.lang.String getNameAt (int i) {
		return getItemAt(i).getName();
	}

	
	public java.lang.String[] getNames () {
		java.lang.String[] names = new java.lang.String[getSize()];
		for (int i = 0; i < names.length; i++) {
			names[i] = getNameAt(i);
		}
		return names;
	}
	
	protected void fireContentsChanged(Object source, int index0, int index1) {
		super.fireContentsChanged(source, index0, index1);
		// Each event reattaches the listener to every element; this relies on ControlType not
		// adding the same listener twice.
		attachElementListeners();
	}

	protected void fireIntervalAdded(Object source, int index0, int index1) {
		super.fireIntervalAdded(source, index0, index1);
		attachElementListeners();
	}

	protected void fireIntervalRemoved(Object source, int index0, int index1) {
		super.fireIntervalRemoved(source, index0, index1);
		attachElementListeners();
	}

	// Listens to every element so that a change of an element fires a contents change for its index.
	private void attachElementListeners() {
		if (elementListener == null) {
			elementListener = new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					// The element's position is looked up on each change, so moved elements report
					// their current index.
					int index = indexOf(ce.getSource());
					if (index >= 0) {
						fireContentsChanged(ce.getSource(), index, index);
					}
				}
			};
		}
		for (int i = 0; i < size(); i++) {
			((ControlType) getElementAt(i)).addChangeListener(elementListener);
		}
	}
}
