package com.ixbenia.imagene.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Renders header cells.
 */
public class HeaderCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Columns sorted in ascending direction.
	 */
	private Icon ascendingIcon;

	/**
	 * Columns sorted in descending direction.
	 */
	private Icon descendingIcon;

	/**
	 * Reserves the arrow's space when the column is unsorted, so header text does not move as
	 * sorting changes.
	 */
	private Icon blankIcon;

	/**
	 * Creates new HeaderCellRenderer.
	 */
	public HeaderCellRenderer() {
		super();

		this.ascendingIcon = new AscendingArrowIcon();
		this.descendingIcon = new DescendingArrowIcon();
		this.blankIcon = new ArrowIconBase();

		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setHorizontalTextPosition(SwingConstants.LEFT);
		setHorizontalAlignment(SwingConstants.CENTER);
		// Left padding as wide as the icon balances the arrow on the right and keeps the centred
		// text centred.
		setBorder(new CompoundBorder(
			getBorder(),
			new EmptyBorder(0, blankIcon.getIconWidth(), 0, 0)));
	}

	/**
	 * Gets the cell renderer.
	 * @param table JTable
	 * @param value Object
	 * @param isSelected boolean
	 * @param hasFocus boolean
	 * @param row int
	 * @param column int
	 * @return Component
	 */
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column) {

		// Figure out the model index of the column this will be rendered into.
		int modelIndex =
			table.getColumnModel().getColumn(column).getModelIndex();

		// Get the current sort parameters
		ImageneTableModel sorter = (ImageneTableModel) table.getModel();

		// Figure out and set the appropriate icon in the appropriate position.
		if (table != null) {
			// Copies the header's colours and font so this renderer matches the header's look.
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}
		}

		setText((String) value);

		// Compares model indices so the arrow follows the sorted column even after columns are
		// reordered.
		if (modelIndex != sorter.getSortColumn() ) {
			setIcon(blankIcon);
		} else {
			int dir = sorter.getSortMode();
			// Direction 0 means unsorted, 1 ascending; any other value shows the descending arrow.
			if (dir == 0) {
				setIcon(blankIcon);
			} else if (dir == 1) {
				setIcon(ascendingIcon);
			} else {
				setIcon(descendingIcon);
			}
		}

		return this;
	}

	public class AscendingArrowIcon extends ArrowIconBase {
		/**
		 * Constructor for the ascending arrow icon
		 */
		public AscendingArrowIcon() {
		}

		/**
		 * Paints the ascending arrow icon
		 * @param c Component
		 * @param g Graphics
		 * @param x int
		 * @param y int
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Triangle with its point at the top inside the 6 by 6 icon box.
			int[] xPoly = {x, x + 3, x + 6, };
			int[] yPoly = {y + 6, y, y + 6};
			Color color = g.getColor();
			float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
			// A dark drawing colour (brightness below 0.5) inverts brightness so the arrow still
			// contrasts.
			boolean darkMode = (hsb[2] < 0.5f); // invert the brightness if the current drawing color is dark
			hsb[2] = adjustBrightness(hsb[2], darkMode);
			// Frame at 70% and fill at 35% of the adjusted brightness; with a brightness of 0.8
			// that is 0.56 and 0.28.
			Color brightFrameColor = Color.getHSBColor(hsb[0], hsb[1], adjustBrightness(hsb[2] * .7f, darkMode));
			Color darkFillColor = Color.getHSBColor(hsb[0], hsb[1], adjustBrightness(hsb[2] * .35f, darkMode));
			g.setColor(darkFillColor);
			g.fillPolygon(xPoly, yPoly, 3);
			g.setColor(brightFrameColor);
			g.drawPolygon(xPoly, yPoly, 3);
		}
	}

	public class DescendingArrowIcon extends ArrowIconBase {
		/**
		 * Constructor for the descending arrow icon
		 */
		public DescendingArrowIcon() {
		}

		/**
		 * Paints the descending arrow icon
		 * @param c Component
		 * @param g Graphics
		 * @param x int
		 * @param y int
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int[] xPoly = {x, x + 3, x + 6};
			// Triangle with its point at the bottom, mirroring the ascending arrow.
			int[] yPoly = {y, y + 6, y + 0};
			Color color = g.getColor();
			float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
			boolean darkMode = (hsb[2] < 0.5f); // invert the brightness if the current drawing color is dark
			hsb[2] = adjustBrightness(hsb[2], darkMode);
			Color brightFrameColor = Color.getHSBColor(hsb[0], hsb[1], adjustBrightness(hsb[2] * .7f, darkMode));
			Color darkFillColor = Color.getHSBColor(hsb[0], hsb[1], adjustBrightness(hsb[2] * .35f, darkMode));
			g.setColor(darkFillColor);
			g.fillPolygon(xPoly, yPoly, 3);
			g.setColor(brightFrameColor);
			g.drawPolygon(xPoly, yPoly, 3);
		}
	}

	/**
	 * Draws nothing, so it serves as the blank spacer for unsorted columns as well as the arrows'
	 * base.
	 */
	public class ArrowIconBase implements Icon {
		/**
		 * Constructor for the base class for the ascending and descending arrow
		 * icons
		 */
		public ArrowIconBase() {
		}

		/**
		 * Get the height of the icon
		 * @return int
		 */
		public int getIconHeight() {
			return 6;
		}

		/**
		 * Get the width of the icon
		 * @return int
		 */
		public int getIconWidth() {
			return 6;
		}

		/**
		 * Draw the icon at the specified location.  The base implementation
		 * does nothing.  Subclasses must override this method.
		 * @param c Component
		 * @param g Graphics
		 * @param x int
		 * @param y int
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
		}
	}

	private float adjustBrightness(float value, boolean decrease) {
		// With decrease set, returns 1 minus value: 0.3 becomes 0.7.
		return decrease ? 1f - value : value;
	}
}
