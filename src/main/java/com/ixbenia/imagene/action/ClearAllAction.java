/*
 * Empties the current workspace: removes all images, resets the grid, then calls clear2 on the
 * shared undo/redo manager.
 */
package com.ixbenia.imagene.action;

import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.event.ActionEvent;

class ClearAllAction extends BaseAction
{

	ClearAllAction()
	{
		super("Clear All",null);
	
	}
	
	public void actionPerformed(ActionEvent e)
	{

		super.actionPerformed(e);
		ImageneGui gui = ImageneGui.getInstance();
		gui.getWorkspace().getImageData().removeAllImages();
		gui.getWorkspace().getGrid().reset();
		UndoRedoManager.getInstance().clear2();
		e=null;
	}

}
