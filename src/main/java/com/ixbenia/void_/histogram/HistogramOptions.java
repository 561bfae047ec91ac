package com.ixbenia.void_.histogram;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Bin controls below the histogram: the log scale switch, the two marker values, and for each
 * band of values (at or below the lower marker, between the markers, at or above the upper
 * marker, and all selected) the number of rows it holds, shown as raw counts, percentages,
 * fractions of all rows, cumulative counts or rows per unit of value.
 */
class HistogramOptions extends JPanel {

	/**
	 * These are column indices into COLUMNS, headers and the second index of cells, and their
	 * order must match COLUMNS.
	 */
	static final int RAW_COUNTS = 0;
	static final int PERCENTAGES = 1;
	static final int NORMALIZED = 2;
	static final int CUMULATIVE = 3;
	static final int DENSITY = 4;

	/**
	 * These are band indices into BANDS, rows and the first index of cells, and their order must
	 * match BANDS.
	 */
	static final int BELOW = 0;
	static final int BETWEEN = 1;
	static final int ABOVE = 2;
	static final int SELECTED = 3;

	private static final String[] BANDS = { "At or below lower marker", "Between markers",
			"At or above upper marker", "Selected rows" };
	private static final String[] COLUMNS = { "Rows", "Percent", "Fraction", "Cumulative",
			"Rows per unit" };

	HistogramFrame frame;
	JCheckBox logBox = new JCheckBox("Log scale");
	JTextField lowerField = new JTextField(8);
	JTextField upperField = new JTextField(8);
	JLabel transformedLabel = new JLabel("Marker values are on the transformed scale");
	JLabel totalLabel = new JLabel();
	JLabel selectLabel = new JLabel("Select: values outside the markers");
	JComboBox selectBox;

	private JLabel[] headers = new JLabel[COLUMNS.length];
	private JLabel[][] cells = new JLabel[BANDS.length][COLUMNS.length];
	private boolean[] shown = new boolean[COLUMNS.length];

	// rows per band, -1 when the current selection mode does not count that band
	int[] rows = { -1, -1, -1, -1 };
	private double lower = Double.NEGATIVE_INFINITY;
	private double upper = Double.POSITIVE_INFINITY;
	private int totalCount = 0;

	HistogramOptions(HistogramFrame frame) {
		super(new GridBagLayout());
		this.frame = frame;
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 4, 2, 4);
		cons.anchor = GridBagConstraints.WEST;

		logBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// setMarkersVisible here only calls setSelected, which fires no action event, so
				// the two cannot loop.
				HistogramOptions.this.frame.setMarkersVisible(logBox.isSelected());
			}
		});
		lowerField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unparseable text beeps and leaves the marker unchanged.
				Double value = parse(lowerField);
				if (value != null)
					HistogramOptions.this.frame.setMinX(value.doubleValue());
			}
		});
		upperField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Double value = parse(upperField);
				if (value != null)
					HistogramOptions.this.frame.setMaxX(value.doubleValue());
			}
		});

		GridHelper.place(this, logBox, cons, 0, 0, 1, 1);
		GridHelper.place(this, selectLabel, cons, 1, 0, 1, 1);
		GridHelper.place(this, totalLabel, cons, 4, 0, 3, 1);
		GridHelper.place(this, new JLabel("Lower marker"), cons, 0, 1, 1, 1);
		GridHelper.place(this, lowerField, cons, 1, 1, 1, 1);
		GridHelper.place(this, new JLabel("Upper marker"), cons, 2, 1, 1, 1);
		GridHelper.place(this, upperField, cons, 3, 1, 1, 1);
		GridHelper.place(this, transformedLabel, cons, 4, 1, 3, 1);
		transformedLabel.setVisible(false);

		for (int c = 0; c < COLUMNS.length; c++) {
			headers[c] = new JLabel(COLUMNS[c]);
			GridHelper.place(this, headers[c], cons, c + 1, 2, 1, 1);
		}
		for (int b = 0; b < BANDS.length; b++) {
			GridHelper.place(this, new JLabel(BANDS[b]), cons, 0, b + 3, 1, 1);
			for (int c = 0; c < COLUMNS.length; c++) {
				cells[b][c] = new JLabel();
				GridHelper.place(this, cells[b][c], cons, c + 1, b + 3, 1, 1);
			}
		}
		// All columns start hidden, and one must be shown through setDisplayMode or a show method.
		for (int c = 0; c < COLUMNS.length; c++)
			showColumn(c, false);
		refresh();
	}

	private static Double parse(JTextField field) {
		try {
			return Double.valueOf(field.getText().trim());
		} catch (NumberFormatException e) {
			LabeledMatrix.beep2();
			return null;
		}
	}

	/**
	 * The select tool lets the user choose whether the markers select the two tails or the band
	 * between them.
	 */
	void addSelectTool() {
		// The box is created only once, so later calls do nothing.
		if (selectBox != null)
			return;
		selectBox = new JComboBox(new String[] { "values outside the markers",
				"values between the markers" });
		// Index 0 is preselected when the plot's insideMode is set. Choosing index 0 passes true
		// to setSplitLayout.
		selectBox.setSelectedIndex(frame.getPlot().insideMode ? 0 : 1);
		selectBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.setSplitLayout(selectBox.getSelectedIndex() == 0);
			}
		});
		selectLabel.setText("Select:");
		GridBagConstraints cons = new GridBagConstraints();
		cons.insets = new Insets(2, 4, 2, 4);
		cons.anchor = GridBagConstraints.WEST;
		GridHelper.place(this, selectBox, cons, 2, 0, 2, 1);
		selectLabel.setVisible(true);
		revalidate();
	}

	/**
	 * Without the select tool the markers select the values outside them.
	 */
	void selectDefault() {
		selectLabel.setText("Select: values outside the markers");
	}

	void setMarkersVisible(boolean visible) {
		logBox.setSelected(visible);
	}

	void showTransformedControls() {
		transformedLabel.setVisible(true);
	}

	void hideTransformedControls() {
		transformedLabel.setVisible(false);
	}

	void setTotalCount(int count) {
		totalCount = count;
		refresh();
	}

	/** Lower marker value */
	void setDefaultBinWidth(double value) {
		lower = value;
		refresh();
	}

	/** Upper marker value */
	void setMinValue(double value) {
		upper = value;
		refresh();
	}

	/** Rows with a value at or below the lower marker */
	void setBinWidth(int rowCount, double lowerValue) {
		// The two tail setters clear the between band and setBinRange clears both tails, so these
		// setters never leave tail and between counts showing together.
		rows[BELOW] = rowCount;
		rows[BETWEEN] = -1;
		lower = lowerValue;
		refresh();
	}

	/** Rows with a value at or above the upper marker */
	void setBinMin(int rowCount, double upperValue) {
		rows[ABOVE] = rowCount;
		rows[BETWEEN] = -1;
		upper = upperValue;
		refresh();
	}

	/** Rows with a value between the markers */
	void setBinRange(int rowCount, double lowerValue, double upperValue) {
		rows[BETWEEN] = rowCount;
		rows[BELOW] = -1;
		rows[ABOVE] = -1;
		lower = lowerValue;
		upper = upperValue;
		refresh();
	}

	/** Rows selected by the markers */
	void setBinCount(int rowCount) {
		rows[SELECTED] = rowCount;
		refresh();
	}

	/**
	 * Shows only the given column.
	 */
	void setDisplayMode(int mode) {
		// Any mode outside 0 to 4 hides every column.
		for (int c = 0; c < COLUMNS.length; c++)
			showColumn(c, c == mode);
	}

	void showRawCounts() {
		showColumn(RAW_COUNTS, true);
	}

	void showPercentages() {
		showColumn(PERCENTAGES, true);
	}

	void showNormalized() {
		showColumn(NORMALIZED, true);
	}

	void showCumulative() {
		showColumn(CUMULATIVE, true);
	}

	void showDensity() {
		showColumn(DENSITY, true);
	}

	private void showColumn(int column, boolean show) {
		shown[column] = show;
		headers[column].setVisible(show);
		for (int b = 0; b < BANDS.length; b++)
			cells[b][column].setVisible(show);
		revalidate();
	}

	/**
	 * Rows of the whole matrix: the values are counted one per row and condition.
	 */
	int getRowTotal() {
		// At least 1, so having no conditions cannot divide by zero. For example, 300 values over
		// 3 conditions give 100 rows.
		int columns = Math.max(1, frame.getConditionNames().length);
		return totalCount / columns;
	}

	private void refresh() {
		// An infinite marker, which is the default, shows as an empty field.
		lowerField.setText(Double.isInfinite(lower) ? "" : VisualViewer.formatValue(lower));
		upperField.setText(Double.isInfinite(upper) ? "" : VisualViewer.formatValue(upper));
		int rowTotal = getRowTotal();
		totalLabel.setText("Total rows: " + rowTotal);
		// Only the between band has a finite width. The tails are infinite and the selected band
		// is NaN, so their density shows "-". For example, 40 rows between markers 2 and 6 give 10
		// per unit. Markers that are unset or out of order also give "-".
		double[] widths = { Double.POSITIVE_INFINITY, upper - lower, Double.POSITIVE_INFINITY,
				Double.NaN };
		int cumulative = 0;
		for (int b = 0; b < BANDS.length; b++) {
			int n = rows[b];
			// A count of -1 fills the whole row with dashes and adds nothing to the running total.
			if (n < 0) {
				for (int c = 0; c < COLUMNS.length; c++)
					cells[b][c].setText("-");
				continue;
			}
			// The selected band overlaps the others, so it is kept out of the running total and
			// its cumulative cell shows only its own count.
			if (b != SELECTED)
				cumulative += n;
			cells[b][RAW_COUNTS].setText(Integer.toString(n));
			// The share is taken of the row total; for example, 25 of 200 rows gives 12.5%.
			cells[b][PERCENTAGES].setText(rowTotal > 0 ? VisualViewer.formatValue(100.0 * n / rowTotal) + "%" : "-");
			cells[b][NORMALIZED].setText(rowTotal > 0 ? VisualViewer.formatValue((double) n / rowTotal) : "-");
			cells[b][CUMULATIVE].setText(Integer.toString(b == SELECTED ? n : cumulative));
			double width = widths[b];
			cells[b][DENSITY].setText(width > 0 && !Double.isInfinite(width)
					? VisualViewer.formatValue(n / width) : "-");
		}
	}
}
