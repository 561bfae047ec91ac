package com.ixbenia.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A simple layout manager that stacks the visible components from the top down
 * at their preferred sizes. The whole stack is offset by the verticalGap and
 * horizontalGap (both zero by default).
 */
public class SpacingLayout implements LayoutManager {
	private int verticalGap;
	private int horizontalGap;

    public void setVerticalGap (int vgap) {
    	verticalGap = vgap;
    }

    public int getVerticalGap () {
        return verticalGap;
    }
    
    public void setHorizontalGap (int hgap) {
    	horizontalGap = hgap;
    }

    public int getHorizontalGap () {
        return horizontalGap;
    }
    
	/**
	 * @see java.awt.LayoutManager#addLayoutComponent(String, Component)
	 */
	public void addLayoutComponent(String name, Component comp) {

	}
	
	/**
	 * @see java.awt.LayoutManager#removeLayoutComponent(Component)
	 */
	public void removeLayoutComponent(Component comp) {
	}
	
	/**
	 * @see java.awt.LayoutManager#layoutContainer(Container)
	 */
	public void layoutContainer(Container parent) {
		// Align components from the top down, starting at the horizontal position
		// x.
		int[][] sizes = measureComponents(parent);
		Insets insets = parent.getInsets();
		// Only the leading gap is subtracted; the other side gets no matching margin.
		int availableWidth = parent.getWidth() - insets.left - insets.right - horizontalGap;
		int availableHeight = parent.getHeight() - insets.top - insets.bottom - verticalGap;

		
		// Determine the bounds for each visible component.
		int[][] bounds = computeBounds(sizes, insets.left + horizontalGap, insets.top + verticalGap, availableWidth, 
			availableHeight);

		// Update the component's bounds
		applyBounds(parent, bounds);
	}
	
	/**
	 * Returns a two-dimensional array of all of the components' minimum and 
	 * preferred widths and heights.  The first index selects the minimum width (0),
	 * the minimum height (1), the preferred width (2) or the preferred height (3).
	 * The second index is the component's index. Invisible components get zero sizes.
	 * <p>
	 * @return The dimensions for all of the components.
	 */
	private int[][] measureComponents (Container parent) {
		int length = parent.getComponentCount();
		// Rows are measures and columns components, so a container with 3 children gives a 4 by 3
		// array.
		int[][] sizes = new int[4][parent.getComponentCount()];
		
		for (int i = 0; i < length; i++) {
			Component component = parent.getComponent(i);
			Dimension min = component.getMinimumSize();
			Dimension pref = component.getPreferredSize();
			
			// Invisible components keep zero sizes, so they take no height in the stack.
			if (component.isVisible()) {
				sizes[0][i] = min.width;
				sizes[1][i] = min.height;
				sizes[2][i] = pref.width;
				sizes[3][i] = pref.height;
			}
		}

		return sizes;
	}
	
	/**
	 * Returns a two-dimensional array of all of the components'x and y positions,
	 * along with each component's requested width and height.
	 * <p>
	 * @param sizes The sizes of all the components in the container.
	 * @param x The horizontal offset.
	 * @param y The vertical offset.
	 * @param width The width of the container.
	 * @param height The height of the container.
	 * @return An array of arrays containing the components' bounds.  dim[0][n] is
	 * the bounding rectangle's x value for the nth component, dim[1][n] is the 
	 * bounding rectangle's top y value, dim[2][n] is the bounding rectangle's 
	 * width, and dim[3][n] is the bounding rectangle's height.  All of these
	 * dimensions are in pixels.
	 */
	private int[][] computeBounds (int[][] sizes, int x, int y, int width, int height) {
		// An empty container gets empty bounds.
		int length = sizes[0].length;
		int[][] bounds = new int[4][sizes[0].length];
		if (length == 0)
			return bounds;
		
		bounds[0][0] = x;
		bounds[1][0] = y;
		bounds[2][0] = sizes[2][0];
		bounds[3][0] = sizes[3][0];
		
		for (int i = 1; i < length; i++) {
			bounds[0][i] = x;
			// Each y is the previous top plus its height: heights 20 and 30 from y 5 give tops 5,
			// 25 and 55.
			bounds[1][i] = bounds[1][i-1] + bounds[3][i-1];
			// Components get their preferred size; the available width and height do not shrink
			// them.
			bounds[2][i] = sizes[2][i];
			bounds[3][i] = sizes[3][i];
		}
		
		return bounds;
	}
	
	/**
	 * Updates the container's components bounds to the values in bounds.
	 * <p>
	 * @param parent The container to update.
	 * @param bounds The array of bounds[0][n] the x value, bounds[1][n] the y
	 * value, bounds[2][n] the width, and bounds[3][n] the height for component n.
	 */
	private void applyBounds (Container parent, int[][] bounds) {
		int length = bounds[0].length;
		for (int i = 0; i < length; i++) {
			Component component = parent.getComponent(i);
			if (component.isVisible())
				component.setBounds(bounds[0][i], bounds[1][i], bounds[2][i], bounds[3][i]);
		}
	}
	
	/**
	 * @see java.awt.LayoutManager#minimumLayoutSize(Container)
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		Insets insets = parent.getInsets();
		int[][] sizes = measureComponents(parent);
		
		// Width is the widest child, height the sum of all heights; the gaps are not counted.
		dim.width = maxSize(sizes[0]) + insets.left + insets.right;
		dim.height = totalSize(sizes[1]) + insets.top + insets.bottom;    
		
		return dim;
	}
	
	/**
	 * @see java.awt.LayoutManager#preferredLayoutSize(Container)
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		Insets insets = parent.getInsets();
		int[][] sizes = measureComponents(parent);
		
		dim.width = maxSize(sizes[2]) + insets.left + insets.right + horizontalGap;
		dim.height = totalSize(sizes[3]) + insets.top + insets.bottom + verticalGap;    
		
		return dim;
	}
	
	private int maxSize(int[] size) {
		int maxSize = 0;
		
		for (int i = 0; i < size.length; i++)
			if (size[i] > maxSize)
				maxSize = size[i];
		
		return maxSize;
	}
	
	private int totalSize(int[] size) {
		int totalSize = 0;
		
		for (int i = 0; i < size.length; i++)
			totalSize += size[i];
		
		return totalSize;
	}


	public static void showDemo(String[] args) {
		JPanel panel = new JPanel();
		
		JCheckBox check1 = new JCheckBox("r");
      // A large preferred size shows that the layout keeps it rather than stretching.
      check1.setPreferredSize(new Dimension(100,100));
		panel.add(check1);
		
		JCheckBox check2 = new JCheckBox("g");
		// Hidden, to show that invisible components leave no gap.
		check2.setVisible(false);
		panel.add(check2);
		
		panel.add(new JCheckBox("abc"));
		panel.add(new JCheckBox("def"));
		panel.add(new JCheckBox("hij"));
		panel.setLayout(new SpacingLayout());
		
		JFrame frame = new JFrame();
		frame.getContentPane().add(panel);
		frame.pack();
		frame.show();
	}

	

}
