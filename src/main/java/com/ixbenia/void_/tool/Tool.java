/*
 * Contract for a plot tool: mouse events from PlotMouseListener, key events, the cursor to show,
 * and activate/deactivate hooks around its use.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.mouse.Object.PlotMouseListener;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

public interface Tool extends PlotMouseListener
{
	public void keyPressed(KeyEvent e);

	public void keyReleased(KeyEvent e);

	public void keyTyped(KeyEvent e);

	public Cursor getCursor();

	public void activate();

	public void deactivate();
}
