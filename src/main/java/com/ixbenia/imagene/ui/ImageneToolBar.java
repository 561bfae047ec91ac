package com.ixbenia.imagene.ui;

import javax.swing.JToolBar;

/**
 * Fixed toolbar without a painted border.
 */
public class ImageneToolBar extends JToolBar {

  public ImageneToolBar() {
		super();
		// Cannot be dragged out of its container.
		setFloatable(false);
		setBorderPainted(false);
	}

}
