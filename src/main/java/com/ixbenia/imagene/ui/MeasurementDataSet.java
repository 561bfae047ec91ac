/*
 * Presents a quantification Snapshot as a Swing table with one row per grid spot: position
 * columns, optional annotation columns, a flag column, the measurement columns, then the
 * quality-flag columns. initialize works out every column index, class and name once, from the
 * grid and the first image's measures. getValueAt maps a column index back to the grid or to the
 * measures of the image picked by selectedIndex. Annotation columns sit right after the gene id,
 * so flagColumn and the data columns move with the grid's annotation count.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.grid.GridException;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.spot.Snapshot;

import javax.swing.table.AbstractTableModel;

public class MeasurementDataSet extends AbstractTableModel {

	protected final int COLUMN_FIELD = 0;
	protected final int COLUMN_METAROW = 1;
	protected final int COLUMN_METACOLUMN = 2;
	protected final int COLUMN_ROW = 3;
	protected final int COLUMN_COLUMN = 4;
	protected final int COLUMN_GENEID = 5;

	/**
	 * Indices of the annotation columns, following the gene id column; null when the grid reports
	 * no annotations.
	 */
	private int[] annotationColumns = null;

	protected int flagColumn = 6;

	/**
	 * Per model, as the annotation columns before it differ between grids.
	 */
	public int firstDataColumn = 7;

	/**
	 * Which image's measures the value columns show; rowNames holds the image names in the same
	 * order.
	 */
	int selectedIndex = 0;

	int rowCount;

	int textColumnCount;

	/**
	 * columnCount counts every measure, while textColumnCount counts only the shown ones
	 * (namesShown).
	 */
	int columnCount;

	protected Snapshot dataSet;

	protected Class[] columnClasses;

	public String[] columnNames;

	String[] rowNames;

	protected String[][] annotationValues;

	/**
	 * Only assigned when flag names exist, so a model without flag names has none.
	 */
	public int annotationCount = 0;

	public MeasurementDataSet(Snapshot dataSet) {
		this.dataSet = dataSet;
		initialize();
	}

	protected void initialize() {
		rowNames = new String[dataSet.getImageCount()];
		for(int i = 0; i < rowNames.length; i++) {
			rowNames[i] = dataSet.images[i].name;
		}
		this.rowCount = dataSet.grid.getSpotCount();
		try {
			String[][] a = dataSet.grid.getAnnotations();
			if(a != null) {
				// With two annotation rows the columns are 6 and 7, which moves the flag column
				// from 6 to 8 and the first data column to 9.
				annotationColumns  = new int[a.length];
				for(int i = 0; i < annotationColumns.length; i++)
					annotationColumns[i] = COLUMN_GENEID + i + 1;
			}
		} catch (GridException e) {
			throw new RuntimeException(e);
		}
		if(annotationColumns != null) {
			flagColumn += annotationColumns.length;
		}
		firstDataColumn = flagColumn + 1;

		// Quality-flag columns follow the measures, and their number is taken from the first
		// image.
		if (dataSet.measures[0].flagNames != null) annotationCount = dataSet.measures[0].flagNames.length;
		columnCount =  firstDataColumn + dataSet.measures[0].names.length + annotationCount;
		textColumnCount = firstDataColumn + dataSet.measures[0].namesShown.length + annotationCount;

		columnClasses =  new Class[columnCount];
		columnNames = new String[columnCount];
		columnClasses[COLUMN_FIELD] = String.class;
		columnNames[COLUMN_FIELD] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Field");
		columnClasses[COLUMN_METAROW] = Integer.class;
		columnNames[COLUMN_METAROW] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Metarow");
		columnClasses[COLUMN_METACOLUMN] = Integer.class;
		columnNames[COLUMN_METACOLUMN] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Metacolumn");
		columnClasses[COLUMN_ROW] = Integer.class;
		columnNames[COLUMN_ROW] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Row");
		columnClasses[COLUMN_COLUMN] = Integer.class;
		columnNames[COLUMN_COLUMN] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Column");
		columnClasses[COLUMN_GENEID] = String.class;
		columnNames[COLUMN_GENEID] = Terms.lookup(SettingsKeys.MEASURE_KEY, "GeneID");

		String[] _annotationNames = null;
		_annotationNames = dataSet.grid.getAnnotationNames();
		if(annotationColumns != null) {
			for(int i = 0; i < annotationColumns.length; i++) {
				columnClasses[annotationColumns[i]] = String.class;
				// A missing, too short or empty name list falls back to a numbered label, such as
				// the lookup of "Annotation" followed by 2 for the second column.
				if(_annotationNames == null || _annotationNames.length <= i || "".equals(_annotationNames[i]))
					columnNames[annotationColumns[i]] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Annotation")+" "+(i+1);
				else
					columnNames[annotationColumns[i]] = _annotationNames[i];
			}
			try {
				annotationValues = dataSet.grid.getAnnotations();
			} catch (GridException e) {
				throw new RuntimeException(e);
			}
		}

		columnClasses[flagColumn] = Integer.class;
		columnNames[flagColumn] = Terms.lookup(SettingsKeys.MEASURE_KEY, "Flag");

		for(int i = firstDataColumn; i < firstDataColumn + dataSet.measures[0].names.length; i++) {
			columnClasses[i] = Float.class;
			columnNames[i] = dataSet.measures[0].names[i - firstDataColumn];
		}
		if (dataSet.getShown() >= 42) {
			if (firstDataColumn != 0) {
				// The first quality column holds a category name as text, the rest hold integer
				// flags.
				columnClasses[firstDataColumn + dataSet.measures[0].names.length] = String.class;
				columnNames[firstDataColumn + dataSet.measures[0].names.length] = dataSet.measures[0].flagNames[0];
				for(int i = firstDataColumn + dataSet.measures[0].names.length + 1; i < columnCount; i++) {
					columnClasses[i] = Integer.class;
					columnNames[i] = dataSet.measures[0].flagNames[i - firstDataColumn - dataSet.measures[0].names.length];
				}
			}
		}
	}

	public void updateAnnotations(int[] checksum) {
		if(checksum == null)
			return;
		// A null order, or one whose length differs from the spot count, is ignored; otherwise
		// every row is repainted.
		if(dataSet.grid.getSpotCount() != checksum.length)
			return;
		dataSet.grid.setSpotOrder(checksum);
		fireTableRowsUpdated(0, checksum.length - 1);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String[] getRowNames() {
		return rowNames;
	}

	public Object getValueAt(int row, int col) {
		// Annotation columns are matched first because their indices vary per model and cannot be
		// switch cases.
		if(annotationColumns != null) {
			for(int i = 0; i < annotationColumns.length; i++) {
				if(col == annotationColumns[i])
					return annotationValues[i][row];
			}
		}
		if (col == flagColumn) {
			int flag = dataSet.grid.getCellCount(row);
		    // Keeps only the last decimal digit of the count: 37 gives 37 - 30 = 7.
		    int rem = flag - (flag / 10) * 10;
		    return new Integer(rem);
		}
		switch (col) {
		case COLUMN_FIELD :
			String s = dataSet.grid.getFieldName(row);
			return nullToEmpty(s);
		case COLUMN_METAROW :
			return new Integer(dataSet.grid.getMetaRowIndex(row));
		case COLUMN_METACOLUMN :
			return new Integer(dataSet.grid.getRowIndex(row));
		case COLUMN_ROW :
			return new Integer(dataSet.grid.getRowOf(row));
		case COLUMN_COLUMN :
			return new Integer(dataSet.grid.getColOf(row));
		case COLUMN_GENEID :
			String t = dataSet.grid.getAnnotationName(row);
			return nullToEmpty(t);
		default :
			if(col < firstDataColumn + dataSet.measures[0].names.length) {
				// Measure values are indexed by measure, then by spot, for the selected image.
				return new Float(dataSet.measures[selectedIndex].values[col - firstDataColumn][row]);
			} else if (col == firstDataColumn + dataSet.measures[0].names.length) {
				// With more than one quality column, the first holds a category number offset by
				// one: 0 shows an empty string, 3 shows the name of category 2. With exactly one,
				// the integer below is returned.
				if (dataSet.measures[selectedIndex].flagNames.length != 1) {
					if( dataSet.measures[selectedIndex].flags[0][row] > 0) {
						return nullToEmpty(dataSet.parameters.settings.getSpotCategory(dataSet.measures[selectedIndex].flags[0][row] - 1).getName());
					}
					return nullToEmpty("");
				}
			}
			return new Integer(dataSet.measures[selectedIndex].flags[col - firstDataColumn - dataSet.measures[0].names.length][row]);
		}
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		return columnClasses[column];
	}

	protected String nullToEmpty(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Snapshot getDataSet() {
		return dataSet;
	}

	public void clear() {
		dataSet = null;
		columnClasses = null;
		columnNames = null;
	}

	public boolean[] getColumnMask() {
		boolean[] quans = dataSet.getShownFlags();
		boolean[] ret = null;
		// Mask length is the fixed columns, the shown-measure flags and the quality columns; with
		// 7 fixed, 4 shown flags and 2 quality names it is 13.
		if (quans != null) {
			String[] quals = dataSet.measures[0].flagNames;
			if (quals == null) {
				ret = new boolean[firstDataColumn + quans.length + 0];
			} else {
				ret = new boolean[firstDataColumn + quans.length + quals.length];
			}
		} else {
			ret = new boolean[firstDataColumn + (dataSet.measures[0].flagNames == null ? 0 : dataSet.measures[0].flagNames.length)];
		}
		// The fixed columns and the trailing quality columns are always on; the shown-measure
		// flags are copied in between.
		for (int i = 0; i < firstDataColumn; i++) {
			ret[i] = true;
		}
		for (int j = 0; dataSet.measures[0].flagNames != null && j < dataSet.measures[0].flagNames.length; j++)
			ret[ret.length - 1 - j] = true;
		if (quans != null) {
			System.arraycopy(quans, 0, ret, firstDataColumn, quans.length);
		}
		return ret;
	}
	
}
