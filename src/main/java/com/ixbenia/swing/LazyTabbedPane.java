package com.ixbenia.swing;

import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LazyTabbedPane extends JTabbedPane {

	private int selectedIndex;
	private Component placeholder;
	private int[] lazyIndices = null;
	private Component[] lazyComponents;

	public LazyTabbedPane() {
		super();
		selectedIndex = -1;
		addChangeListener( new ChangeListener() {
			public void stateChanged (ChangeEvent ce) {
				// Leaving a tab swaps its content for an empty panel, so only the selected tab
				// holds real content.
				if( selectedIndex != getSelectedIndex() ) {
					//add a new jpanel instead of the one present
					if (selectedIndex >= 0 && selectedIndex < getTabCount()) {
						setComponentAt( selectedIndex, new JPanel() );
					}
					selectedIndex = getSelectedIndex();
					//check if cell is lazily initialized
					// If so, add it
					if( selectedIndex >= 0 ) {
						int matchIndex = -1;
						// If an index appears more than once, the last match wins.
						for (int i = 0; lazyIndices != null && i < lazyIndices.length; i++) {
							if (selectedIndex == lazyIndices[i]) {
								matchIndex = i;
							}
						}
						// Tabs not registered as lazy show the shared placeholder until content
						// arrives.
						if (matchIndex < 0) {
							setComponentAt( selectedIndex, placeholder );
						} else {
							setComponentAt(selectedIndex, lazyComponents[matchIndex]);
						}
					}
				}
			}
		} );
	}
	
	public void setTabs(Collection tabs, int startingTabIndex) {
		// Clearing tabs resets the lazy lists, so registrations must be made again after each
		// call.
		removeAll();
		selectedIndex = -1;
		lazyIndices = null;
		lazyComponents = null;
		int tabCount = 0;
		Iterator it = tabs.iterator();
		while (it.hasNext()) {
			JPanel panel = new JPanel();
			java.lang.String tabName = it.next().toString();
			addTab(tabName, panel);
			tabCount++;
		}
		// Setting the selection fires the change listener, which fills the starting tab.
		setSelectedIndex(startingTabIndex);	
		this.repaint();	
	}
	
	public void addLazyTab (java.lang.String name) {
		if (placeholder == null) {
			System.err.println("evil");
		}
		// Only the first lazy tab gets the placeholder; later ones get an empty panel until
		// selected.
		if (getTabCount() == 0) {
			addTab(name, placeholder);
		} else {
			addTab(name, new JPanel());
		}
	}
	
	/**
	 * Sets the placeholder component. This is the component that is inserted as a tab's component
	 * when the tab is discovered by the user, but before the actual content is sent. Once 
	 * the content is sent (by means of updateLazyComponents) the placeholder is replaced
	 * by the content component. Subsequent upates do not replace the content component with
	 * the placeholder first.
	 * <p>
	 * @param placeholderComponent The placeholder component.
	 */
	public void setPlaceholder (Component placeholderComponent) {
		this.placeholder = placeholderComponent;
	}
	
	public void setLazyComponents (int[] tabIndices, Component[] components) {
		lazyIndices = tabIndices;
		lazyComponents = components;
	}
		
	/**
	 * Appends the specified tabs as lazy tabs. 
	 * <p>
	 * @param tabIndices
	 * @param components
	 */
	public void appendLazyTabs (int[] tabIndices, Component[] components) {
		// The arrays are stored as given, not copied, so changes by the caller are seen here.
		if (lazyIndices == null) {
			lazyIndices = tabIndices;
			lazyComponents = components;
		} else {
			// tabIndices and components must be the same length, or the two lists go out of step.
			int[] newLazyIndices = new int[lazyIndices.length + tabIndices.length];
			Component[] newLazyComponents = new Component[lazyIndices.length + tabIndices.length];
			System.arraycopy(lazyIndices, 0, newLazyIndices, 0, lazyIndices.length);
			System.arraycopy(tabIndices, 0, newLazyIndices, lazyIndices.length, tabIndices.length);
			System.arraycopy(lazyComponents, 0, newLazyComponents, 0, lazyComponents.length);
			System.arraycopy(components, 0, newLazyComponents, lazyComponents.length, components.length);
			lazyIndices = newLazyIndices;
			lazyComponents = newLazyComponents;			
		}
	}
	
	public void updateLazyComponents (int[] tabIndices, Component[] components) {
		for (int i = 0; i < tabIndices.length; i++) {
			// Fails if no lazy tabs were registered yet, since lazyIndices is then null.
			for (int j = 0; j < lazyIndices.length; j++) {
				if (tabIndices[i] == lazyIndices[j]) {
					lazyComponents[j] = components[i];
					// Important: make sure to replace tab here
					setComponentAt(lazyIndices[j], lazyComponents[j]);
					break;
				}
			}			
		}
	}

}
