/*
 * A no-op Tool: every key handler, activate and deactivate does nothing, mouse handling comes from
 * PlotMouseAdapter, and the cursor is the platform default.
 */
package com.ixbenia.void_.tool;

import com.ixbenia.mouse.Object.PlotMouseAdapter;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

public class BaseTool extends PlotMouseAdapter implements Tool
{
	public void activate()
	{}

	public void deactivate()
	{}

	public void keyPressed(KeyEvent e)
	{}

	public void keyReleased(KeyEvent e)
	{}

	public void keyTyped(KeyEvent e)
	{}

	public Cursor getCursor()
	{
		return Cursor.getDefaultCursor();
	}
}
