/*
 * Holds Swing actions and components that are enabled or disabled together. Each item takes the
 * group's current state when it is added. setEnabled2 pushes a new state to every item it holds.
 */
package com.syrevan.action;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class EnableGroup {

	private List components;
	private List actions;
	
	private boolean enabled;
	
	public EnableGroup(boolean enabled) {
		this.enabled = enabled;
		components = new ArrayList();
		actions = new ArrayList();
	}
	
	public void addAction(Action action) {
		actions.add(action);
		action.setEnabled(enabled);
	}
	
	public void addComponent(Component component) {
		components.add(component);
		component.setEnabled(enabled);
	}
	
	/**
	 * Forgets the items without changing their current enabled state.
	 */
	public void clear() {
		components.clear();
		actions.clear();
	}
	
	protected void setEnabled2(boolean enabled) {
		// An unchanged state returns early, so items are not set again.
		if(enabled==this.enabled) return ;
		this.enabled = enabled;
		for(int i=0; i<actions.size(); i++) {
			((Action)actions.get(i)).setEnabled(enabled);
		}
		for(int i=0; i<components.size(); i++) {
			((Component)components.get(i)).setEnabled(enabled);
		}
	}
}
