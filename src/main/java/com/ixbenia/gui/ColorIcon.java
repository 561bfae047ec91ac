package com.ixbenia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangle of one colour with a black outline (gray when the component is disabled).
 */
public class ColorIcon implements Icon {
	private int width;
	private int height;

	private Color color;

	public ColorIcon(Color color, int width, int height) {
		this.color = color;
		this.width = width;
		this.height = height;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	/**
	 * With a null colour nothing is drawn, but the icon still reserves its size.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A null component counts as enabled, so the outline is black.
		if (c == null || c.isEnabled()) {
			g.setColor(Color.black);
		} else {
			g.setColor(Color.gray);
		}
		if (color != null) {
			// The outline covers exactly width by height pixels, and the fill sits one pixel
			// inside it. For example, a 16 by 16 icon fills 14 by 14 starting at x + 1, y + 1.
			g.drawRect(x, y, width - 1, height - 1);
			g.setColor(color);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
	}
}
