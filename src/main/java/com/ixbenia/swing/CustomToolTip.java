/*
 * Splits the tip text at "\n", and both sizes and paints the tool tip from those same lines, so
 * the size and the drawn text agree. The padding adds 3 pixels on each side and 2 above and below.
 */
package com.ixbenia.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToolTip;

/**
 * Tool tip that shows a text with line breaks ("\n") as several lines.
 */
public class CustomToolTip extends JToolTip {

	private String[] lines() {
		String text = getTipText();
		// A null tip text gives no lines, so the preferred size is then only the insets plus
		// padding.
		return text == null ? new String[0] : text.split("\n");
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		Insets insets = getInsets();
		String[] lines = lines();
		int width = 0;
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, fm.stringWidth(lines[i]));
		// For two lines with a font height of 15 and zero insets, the height is 15 * 2 + 4 = 34.
		return new Dimension(width + insets.left + insets.right + 6,
				fm.getHeight() * lines.length + insets.top + insets.bottom + 4);
	}

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		Insets insets = getInsets();
		String[] lines = lines();
		// Each baseline sits one font height below the last, starting an ascent below the 2-pixel
		// top padding.
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], insets.left + 3, insets.top + 2 + fm.getAscent() + i * fm.getHeight());
	}
}
