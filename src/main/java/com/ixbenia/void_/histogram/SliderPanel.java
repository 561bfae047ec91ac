package com.ixbenia.void_.histogram;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controls placed below a scatter or pie plot: a two-position slider that switches the axes
 * between linear and log scale, and the sorted flag of the plotted matrix.
 */
class SliderPanel extends JPanel {

	static final int LINEAR = 0;
	static final int LOG = 1;

	BaseFrame frame;
	/**
	 * Two positions only, LINEAR and LOG, starting at LINEAR.
	 */
	JSlider slider = new JSlider(LINEAR, LOG, LINEAR);
	JCheckBox sortBox = new JCheckBox("Sorted");
	/**
	 * Set while showScale moves the slider, so that programmatic change does not apply the scale
	 * again.
	 */
	private boolean updating = false;

	SliderPanel(BaseFrame frame) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.frame = frame;
		Hashtable labels = new Hashtable();
		labels.put(Integer.valueOf(LINEAR), new JLabel("Linear"));
		labels.put(Integer.valueOf(LOG), new JLabel("Log"));
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Waits for the drag to finish, so applyScale runs once per settled value, not on
				// every intermediate step.
				if (!updating && !slider.getValueIsAdjusting())
					SliderPanel.this.frame.applyScale(slider.getValue() == LOG);
			}
		});
		// Stays disabled until enableSorting is called.
		sortBox.setEnabled(false);
		sortBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The matrix is looked up on each click, so it follows the frame's current matrix.
				SliderPanel.this.frame.getMatrix().setSorted(sortBox.isSelected());
			}
		});
		add(new JLabel("Scale"));
		add(slider);
		add(sortBox);
	}

	void setSliderEnabled(boolean enabled) {
		slider.setEnabled(enabled);
	}

	/**
	 * Moves the slider to the scale the plot shows, without applying it again.
	 */
	void showScale(boolean log) {
		updating = true;
		slider.setValue(log ? LOG : LINEAR);
		updating = false;
	}

	/**
	 * Same effect as setSliderEnabled(false).
	 */
	void disableSliders() {
		slider.setEnabled(false);
	}

	void enableSorting() {
		sortBox.setEnabled(true);
	}

	void setOrdered(boolean ordered) {
		sortBox.setSelected(ordered);
	}
}
