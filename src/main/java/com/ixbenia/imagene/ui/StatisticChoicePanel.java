/*
 * Shows four mutually exclusive radio buttons for mean, median, mode and total, whose array
 * indices equal the constants MEAN to TOTAL, with one preselected by the constructor.
 * getSelectedIndex scans the buttons for the chosen one. The static signalName and backgroundName
 * map such an index to a localized label, so callers can also name a stored index without a panel.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.SpacingLayout;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel of radio buttons to choose a statistic (mean, median, mode or total).
 */
public class StatisticChoicePanel extends JPanel {

		/**
		 * NONE has no button; passing it to the constructor or to the name helpers throws.
		 */
		public static final int NONE = -1;
		public static final int MEAN = 0;
		public static final int MEDIAN = 1;
		public static final int MODE = 2;
		public static final int TOTAL = 3;

		//Components declaration
		private JRadioButton[] radioButtons;

		/**
		 * Constructor
		 */
		StatisticChoicePanel(int selection) {
				radioButtons = new JRadioButton[4];
				radioButtons[MEAN] = new JRadioButton(Terms.lookup(SettingsKeys.MEASURE_KEY, "Mean"));
				radioButtons[MEDIAN] = new JRadioButton(Terms.lookup(SettingsKeys.MEASURE_KEY, "Median"));
				radioButtons[MODE] = new JRadioButton(Terms.lookup(SettingsKeys.MEASURE_KEY, "Mode"));
				radioButtons[TOTAL] = new JRadioButton(Terms.lookup(SettingsKeys.MEASURE_KEY, "Total"));

				ButtonGroup statButtonGroup = new ButtonGroup();

				for (int b = 0; b < radioButtons.length; b++) {
						statButtonGroup.add(radioButtons[b]);
						this.add(radioButtons[b]);
				}

				// selection must be 0 to 3; any other value, NONE included, throws
				// ArrayIndexOutOfBoundsException here.
				radioButtons[selection].setSelected(true);
				this.setLayout(new SpacingLayout());
		}

		public int getSelectedIndex() {
				// Returns the first selected index; the ButtonGroup allows at most one.
				for (int i = 0; i < radioButtons.length; i++) {
						if (radioButtons[i].isSelected()) {
								return i;
						}
				}
				// Reached only if no button is selected.
				throw new IllegalStateException();
		}

		public String getBackgroundName() {
				return backgroundName(getSelectedIndex());
		}

		/**
		 * For example, MEDIAN (1) looks up "Background Median"; any value outside 0 to 3 throws
		 * IllegalStateException.
		 */
		public static String backgroundName(int stat) {
				switch (stat) {
						case MEAN:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Background Mean");
						case MEDIAN:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Background Median");
						case MODE:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Background Mode");
						case TOTAL:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Background Total");
						default:
								throw new IllegalStateException();
				}
		}

		public String getSignalName() {
				return signalName(getSelectedIndex());
		}

		public static String signalName(int stat) {
				switch (stat) {
						case MEAN:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Signal Mean");
						case MEDIAN:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Signal Median");
						case MODE:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Signal Mode");
						case TOTAL:
								return Terms.lookup(SettingsKeys.MEASURE_KEY, "Signal Total");
						default:
								throw new IllegalStateException();
				}
		}
}
