package com.ixbenia.void_.histogram;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;

/**
 * Grid bag placement helper.
 */
class GridHelper {

	/**
	 * Adds component to container at cell (x, y), spanning width by height cells.
	 */
	static void place(Container container, Component component, GridBagConstraints constraints,
			int x, int y, int width, int height) {
		// Only the four cell fields are overwritten. Every other field carries over from earlier
		// calls that used the same constraints.
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		container.add(component, constraints);
	}
}
