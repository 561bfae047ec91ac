package com.ixbenia.swing;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A category of control spots: its name and colour, the gene-id patterns that pick its spots, the
 * expression limits and CV limit each spot is tested against, and the alerts raised when too many
 * spots of the category fail (limits given as percentages of failed controls allowed).
 * The fields carry the key names under which ConfigMaps stores them; the other names callers use
 * are listed below them.
 */
public class ControlType implements Serializable {

	private String name;
	private Color color;
	/**
	 * Starts as an empty model, so getIds returns a list until setIds replaces it.
	 */
	private DefaultListModel ids = new DefaultListModel();
	private double upThresh;
	private double lowThresh;
	private double varThresh;
	private double upAlertThresh;
	private double lowAlertThresh;
	private boolean ifUpAlert;
	private boolean ifLowAlert;
	private boolean ifCvAlert;

	/**
	 * Transient, so a deserialized instance has a null set until a listener is added again.
	 */
	private transient Set listeners;

	public ControlType() {
	}

	public String getName() { return name; }
	/**
	 * Every setter calls notifyChanged, so each field change reaches the listeners as its own
	 * event.
	 */
	public void setName(String name) { this.name = name; notifyChanged(); }
	public Color getColor() { return color; }
	public void setColor(Color color) { this.color = color; notifyChanged(); }
	/**
	 * Returns the live model, so edits made through it reach the same list that sortGeneIds
	 * reorders.
	 */
	public DefaultListModel getIds() { return ids; }
	public void setIds(DefaultListModel ids) { this.ids = ids; notifyChanged(); }
	public double getUpThresh() { return upThresh; }
	public void setUpThresh(double v) { upThresh = v; notifyChanged(); }
	public double getLowThresh() { return lowThresh; }
	public void setLowThresh(double v) { lowThresh = v; notifyChanged(); }
	public double getVarThresh() { return varThresh; }
	public void setVarThresh(double v) { varThresh = v; notifyChanged(); }
	public double getUpAlertThresh() { return upAlertThresh; }
	public void setUpAlertThresh(double v) { upAlertThresh = v; notifyChanged(); }
	public double getLowAlertThresh() { return lowAlertThresh; }
	public void setLowAlertThresh(double v) { lowAlertThresh = v; notifyChanged(); }
	public boolean getIfUpAlert() { return ifUpAlert; }
	public void setIfUpAlert(boolean b) { ifUpAlert = b; notifyChanged(); }
	public boolean getIfLowAlert() { return ifLowAlert; }
	public void setIfLowAlert(boolean b) { ifLowAlert = b; notifyChanged(); }
	public boolean getIfCvAlert() { return ifCvAlert; }
	public void setIfCvAlert(boolean b) { ifCvAlert = b; notifyChanged(); }

	// The same fields under the names the dialogs, reports and flagging use.
	public void setDisplayName(String s) { setName(s); }
	/**
	 * Each alias reads or writes exactly the field of the getter or setter it calls, and its
	 * setters notify just as that setter does.
	 */
	public DefaultListModel getPatterns() { return getIds(); }
	public void setPatterns(DefaultListModel m) { setIds(m); }
	public DefaultListModel getGeneIds() { return getIds(); }
	public DefaultListModel getItems() { return getIds(); }
	public double getMinExpression() { return getLowThresh(); }
	public void setMinExpression(double v) { setLowThresh(v); }
	public void setLowerBound(double v) { setLowThresh(v); }
	public double getLowerLimit() { return getLowThresh(); }
	public double getMinThreshold() { return getLowThresh(); }
	public double getMaxExpression() { return getUpThresh(); }
	public void setMaxExpression(double v) { setUpThresh(v); }
	public void setUpperBound(double v) { setUpThresh(v); }
	public double getUpperLimit() { return getUpThresh(); }
	public double getMaxThreshold() { return getUpThresh(); }
	public double getMaxCv() { return getVarThresh(); }
	public void setMaxCv(double v) { setVarThresh(v); }
	public void setMinIntensity(double v) { setVarThresh(v); }
	public double getCvLimit() { return getVarThresh(); }
	public double getCvThreshold() { return getVarThresh(); }
	public double getMinValue() { return getLowAlertThresh(); }
	public void setMinValue(double v) { setLowAlertThresh(v); }
	public void setSigma(double v) { setLowAlertThresh(v); }
	public double getMinPercentage() { return getLowAlertThresh(); }
	public double getMaxValue() { return getUpAlertThresh(); }
	public void setMaxValue(double v) { setUpAlertThresh(v); }
	public void setWeight(double v) { setUpAlertThresh(v); }
	public double getMaxPercentage() { return getUpAlertThresh(); }
	public boolean isMinValueEnabled() { return getIfLowAlert(); }
	public void setMinValueEnabled(boolean b) { setIfLowAlert(b); }
	public void setFlagB(boolean b) { setIfLowAlert(b); }
	public boolean hasLowerLimit() { return getIfLowAlert(); }
	public boolean isMinTested() { return getIfLowAlert(); }
	public boolean isMaxValueEnabled() { return getIfUpAlert(); }
	public void setMaxValueEnabled(boolean b) { setIfUpAlert(b); }
	public void setFlagC(boolean b) { setIfUpAlert(b); }
	public boolean hasUpperLimit() { return getIfUpAlert(); }
	public boolean isMaxTested() { return getIfUpAlert(); }
	public boolean isInterSpotCv() { return getIfCvAlert(); }
	public void setInterSpotCv(boolean b) { setIfCvAlert(b); }
	public void setFlagA(boolean b) { setIfCvAlert(b); }
	public boolean hasCvLimit() { return getIfCvAlert(); }
	public boolean isCvTested() { return getIfCvAlert(); }

	/**
	 * Sorts the gene ids alphabetically, in place, so views of the list follow.
	 */
	public void sortGeneIds() {
		Object[] sorted = ids.toArray();
		// Ordered by toString, so ids of any type can be compared; a null element throws
		// NullPointerException.
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object a, Object b) {
				return a.toString().compareTo(b.toString());
			}
		});
		// Clearing and re-adding fires the list model's own remove and add events before the
		// single notifyChanged.
		ids.clear();
		for (int i = 0; i < sorted.length; i++) {
			ids.addElement(sorted[i]);
		}
		notifyChanged();
	}

	/**
	 * A set, so the list model re-adding its listener on every event registers it once.
	 */
	public void addChangeListener(ChangeListener l) {
		// Created on first use, which also covers an instance restored by deserialization.
		if (listeners == null) {
			listeners = new HashSet();
		}
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		// Removing before any listener was added does nothing.
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Tells the listeners that this type changed; callers that edit the id list in place call it
	 * themselves.
	 */
	public void notifyChanged() {
		// Nothing has registered yet, so no event is built.
		if (listeners == null) {
			return;
		}
		// One event object is shared by all listeners.
		ChangeEvent ce = new ChangeEvent(this);
		// Iterates over a copy, so a listener may add or remove listeners from stateChanged
		// without a ConcurrentModificationException.
		Iterator it = new HashSet(listeners).iterator();
		while (it.hasNext()) {
			((ChangeListener) it.next()).stateChanged(ce);
		}
	}
}
