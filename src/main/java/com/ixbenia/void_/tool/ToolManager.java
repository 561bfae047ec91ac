/*
 * Routes plot mouse events and component key events to one current tool chosen among a default
 * tool and ALT and CTRL tools. Key and some mouse events pass their modifiers to updateTool, which
 * picks the ALT tool when ALT is held, else the CTRL tool when CTRL is held, else the default; the
 * component cursor then follows the current tool. Named ToolActions from addTool make their tool
 * the default when performed and notify the optional toolListener. While a press or drag is in
 * progress, the dragging flag stops key events from switching tools.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class ToolManager implements PlotMouseListener

{
	Tool defaultTool;

	Tool currentTool;

	Tool altTool; // Represents the state while ALT is down

	Tool ctrlTool; // Represents the state while ctrl is down

	/**
	 * Maps tool name to ToolAction; adding a repeated name replaces the earlier action.
	 */
	Map actions;

	Component component;

	KeyListener keyListener;

	/**
	 * Set on press and drag, cleared on move, exit and release.
	 */
	boolean dragging;

	int modifiers = 0;

	private Action toolListener;

	public ToolManager(Component component)
	{
		this(component, null);
	}

	public ToolManager(Component component, Action toolListener)
	{
		// No-op placeholders keep currentTool non-null from construction until real tools are set.
		defaultTool = new BaseTool();
		altTool = new BaseTool();
		ctrlTool = new BaseTool();
		this.toolListener = toolListener;
		actions = new HashMap();

		keyListener = new KeyAdapter()
		{

			public void keyPressed(KeyEvent e)
			{
				if (dragging)
					return;

				// Pressing or releasing ALT or CTRL changes the tool before the key reaches it.
				updateTool(e.getModifiers());
				updateCursor();
				currentTool.keyPressed(e);
			}

			public void keyReleased(KeyEvent e)
			{
				if (dragging)
					return;

				updateTool(e.getModifiers());
				updateCursor();
				currentTool.keyReleased(e);
			}

			public void keyTyped(KeyEvent e)
			{
				// Typed keys skip the dragging check and never change the tool.
				updateCursor();
				currentTool.keyTyped(e);
			}

		};

		this.component = component;
		this.component.addKeyListener(keyListener);

		currentTool = defaultTool;
	}

	public void setCtrlTool(Tool tool)
	{
		ctrlTool = tool;
	}

	public void setAltTool(Tool tool)
	{
		altTool = tool;
	}

	public ToolAction addTool(Tool tool, String name)
	{
		ToolAction action = new ToolAction(tool, name);
		actions.put(name, action);
		return action;
	}

	public ToolAction addToolWithIcons(Tool tool, String name, Icon i1, Icon i2)
	{
		ToolAction action = new ToolAction(tool, name, i1, i2);
		actions.put(name, action);
		return action;
	}

	public ToolAction getAction(String name)
	{
		return (ToolAction) actions.get(name);
	}

	private void setTool(Tool tool, String name)
	{
		// The outgoing default is deactivated; the cursor and current tool switch at once only
		// when the default was current, otherwise a modifier tool stays in use and the new default
		// takes over at the next updateTool.
		if (defaultTool != null)
			defaultTool.deactivate();
		if (defaultTool == currentTool) {
			component.setCursor(tool.getCursor());
			currentTool = tool;
		}

		defaultTool = tool;

		defaultTool.activate();

		// The listener gets this manager as source, id 0 and the action name as the command
		// string.
		if (toolListener != null)
			toolListener.actionPerformed(new ActionEvent(this, 0, name));
	}

	/******* MouseListener ********/

	public void mouseMoved(TransformedMouseEvent event)
	{
		dragging = false;
		updateCursor();
		currentTool.mouseMoved(event);
	}

	public void mouseDragged(TransformedMouseEvent event)
	{
		dragging = true;
		updateCursor();
		currentTool.mouseDragged(event);
	}

	public void mouseClicked(TransformedMouseEvent event)
	{
		updateCursor();
		currentTool.mouseClicked(event);
	}

	public void mouseEntered(TransformedMouseEvent event)
	{
		currentTool.mouseEntered(event);
	}

	public void mouseExited(TransformedMouseEvent event)
	{

		dragging = false;

		// Re-choosing the tool on exit applies any modifier change made while the pointer was
		// outside or dragging.
		updateTool(event.getModifiers());
		updateCursor();
		currentTool.mouseExited(event);
	}

	public void mousePressed(TransformedMouseEvent event)
	{
		dragging = true;
		updateCursor();
		currentTool.mousePressed(event);
	}

	public void mouseReleased(TransformedMouseEvent event)
	{
		// The tool sees the release before dragging clears and the tool is re-chosen, so the tool
		// that got the press also gets the release.
		currentTool.mouseReleased(event);
		dragging = false;
		updateCursor();
		updateTool(event.getModifiers());
	}

	private void updateCursor()
	{
		component.setCursor(currentTool.getCursor());
	}

	private void updateTool(int modifiers)
	{

		// ALT is tested first: with both ALT and CTRL held, the ALT tool wins.
		if ((modifiers & InputEvent.ALT_MASK) != 0)
		{

			if (currentTool != altTool)
			{
				// Only a modifier tool is deactivated on a switch; the default tool stays active
				// while a modifier tool stands in for it.
				if (currentTool == ctrlTool && currentTool != null)
					currentTool.deactivate();

				currentTool = altTool;

				currentTool.activate();
			}
		}
		else if ((modifiers & InputEvent.CTRL_MASK) != 0)
		{

			if (currentTool != ctrlTool)
			{
				if (currentTool == altTool && currentTool != null)
					currentTool.deactivate();

				currentTool = ctrlTool;

				currentTool.activate();
			}
		}
		else if (currentTool != defaultTool)
		{

			if ((currentTool == altTool || currentTool == ctrlTool)
					&& currentTool != null)
				currentTool.deactivate();

			// The default is not re-activated, as updateTool never deactivates it.
			currentTool = defaultTool;
		}
	}
	
    public void dispose()
    {
        // Every action loses all its property change listeners before the map is cleared.
        Set keys = actions.keySet();
        if (keys != null && !keys.isEmpty())
        {
            for (Iterator iter = keys.iterator(); iter.hasNext();)
            {
                String keyTmp = (String) iter.next();
                ToolAction action = getAction(keyTmp);
                PropertyChangeListener[] listeners = action.getPropertyChangeListeners();
                if (listeners != null)
                    for(int i = 0; i < listeners.length; i++)
                        action.removePropertyChangeListener(listeners[i]);
            }
        }
        actions.clear();
        // The key listener is removed from the component before the reference is dropped.
        component.removeKeyListener(keyListener);
        // Later mouse events reach updateCursor, which uses this field, so the manager must not be
        // used after dispose.
        component = null;
    }    
    
	/**
	 * Swing action that makes its tool the default through setTool; the private constructors mean
	 * instances come only from addTool and addToolWithIcons.
	 */
	public class ToolAction extends AbstractAction
	{
		private Tool tool;

		private ToolAction(Tool tool, String name)
		{
			super(name);
			this.tool = tool;
		}

		private ToolAction(Tool tool, String name, Icon i1, Icon i2)
		{
			super(name, i1);
			this.tool = tool;
		}

		public void actionPerformed(ActionEvent event)
		{
			// The name is read from the action's NAME value when performed, not fixed at
			// construction.
			setTool(tool, (String) getValue(Action.NAME));
		}

		public Tool getTool()
		{
			return tool;
		}
	}
}
