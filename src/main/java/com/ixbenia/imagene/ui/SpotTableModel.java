package com.ixbenia.imagene.ui;

import com.ixbenia.grid.GridException;
import com.ixbenia.imagene.io.NumberFormatting;
import com.ixbenia.imagene.spot.Normalizer;
import com.ixbenia.imagene.spot.Snapshot;

import javax.swing.table.AbstractTableModel;

/**
 * Class to generate the content of the spot table in imageneGui.
 */
public class SpotTableModel extends AbstractTableModel {

		/**
		 * Only refreshRows checks this value; setViewMode repaints every row whatever the mode.
		 */
		int viewMode = 0; //Current view mode, rows are only refreshed in mode 0

		//Table data
		int rowCount;
		int columnCount;
		Class[] columnClasses;  //List of column classes
		public String[] columnNames;  //List of column names
		String[] signalHeaders;
		Normalizer signalData = null;  //Normalized signal data
		String[] geneIds = null;
		String[][] annotations;
		private int[] annotationColumns = null;

		//Column Indices
		private final int fieldColumn = 0;
		private final int metaRowColumn = 1;
		private final int metaColumnColumn = 2;
		private final int rowColumn = 3;
		private final int colColumn = 4;
		public final int geneIdColumn = 5;
		//The first annotation column follows geneIdColumn (hence value 6 possibly assigned later)
		private int flagColumn = geneIdColumn + 1;
		public int[] normalizedMeanColumns = null;
		public int[] normalizedMedianColumns = null;
		public int[] normalizedModeColumns = null;
		private String separator = "\t";
		private Snapshot experiment = null;

		/**
		 * Constructor
		 */
		public SpotTableModel(Normalizer signalData) {
				this.signalData = signalData;
				this.experiment = ImageneGui.getInstance().getWorkspace().getCurrentQuery();
				this.geneIds = signalData.getSpotLabels();
				initColumns();
		}

		public SpotTableModel(Normalizer signalData, Snapshot experiment) {
				this.signalData = signalData;
				this.experiment = experiment;
				this.geneIds = signalData.getSpotLabels();
				initColumns();
		}

		/**
		 * Initializes the table columns
		 */
		private void initColumns() {
				// One table row per gene ID, so getValueAt expects the grid, annotations and
				// normalized arrays to hold at least this many rows.
				rowCount = geneIds.length;

				//Initialize column types and headers
				int ch = 0;
				signalHeaders = new String[1];
				signalHeaders[ch] = "Normalized signal";

				try {
						//set annotation columns
						String[][] annotationValues = experiment.grid.getAnnotations();
						if (annotationValues != null) {
								annotationColumns = new int[annotationValues.length];
								for (int annCol = 0, zc = annotationColumns.length; annCol < zc; annCol++) {
										// Annotation columns run straight after the gene ID
										// column: with 2 annotations they sit at 6 and 7.
										annotationColumns[annCol] = geneIdColumn + annCol + 1;
								}
						}
				} catch (GridException e) {
						//should not happen
						throw new RuntimeException(e);
				}

				//If annotation columns are present, change flag column and update column count
				if (annotationColumns != null) {
						// Example: 2 annotation columns move the flag column from 6 to 8, so 9
						// fixed columns come before the signal columns.
						flagColumn += annotationColumns.length;
				}
				columnCount = flagColumn + 1;

				// The first dimension of the normalized values is the channel count; each
				// statistic gets one column per channel.
				normalizedMeanColumns = new int[signalData.getNormalized().length];
				normalizedMedianColumns = new int[signalData.getNormalized().length];
				normalizedModeColumns = new int[signalData.getNormalized().length];

				// Signal columns are laid out as a block of all means, then all medians, then all
				// modes. With 2 channels and a flag at 6, means are 7 and 8, medians 9 and 10,
				// modes 11 and 12.
				int currentColumnCount = columnCount;

				//Assign column indices per channel
				for (int cc = 0; cc < normalizedMeanColumns.length; cc++) {
						normalizedMeanColumns[cc] = currentColumnCount;
						currentColumnCount++;
				}
				for (int cc = 0; cc < normalizedMedianColumns.length; cc++) {
						normalizedMedianColumns[cc] = currentColumnCount;
						currentColumnCount++;
				}
				for (int cc = 0; cc < normalizedModeColumns.length; cc++) {
						normalizedModeColumns[cc] = currentColumnCount;
						currentColumnCount++;
				}
				columnCount = currentColumnCount;

				// Sized only after every index has been assigned, because each index below must
				// fall inside these arrays.
				columnClasses = new Class[columnCount];
				columnNames = new String[columnCount];

				//Initialize column classes
				//Set default columns
				columnClasses[fieldColumn] = String.class;
				columnNames[fieldColumn] = "Field";
				columnClasses[metaRowColumn] = Integer.class;
				columnNames[metaRowColumn] = "MR";
				columnClasses[metaColumnColumn] = Integer.class;
				columnNames[metaColumnColumn] = "MC";
				columnClasses[rowColumn] = Integer.class;
				columnNames[rowColumn] = "Row";
				columnClasses[colColumn] = Integer.class;
				columnNames[colColumn] = "Col.";

				//GeneID column
				columnClasses[geneIdColumn] = String.class;
				columnNames[geneIdColumn] = "GeneID";

				//Set annotation column class
				if (annotationColumns != null) {
						for (int ann = 0, zc = annotationColumns.length; ann < zc; ann++) {
								columnClasses[annotationColumns[ann]] = String.class;
								columnNames[annotationColumns[ann]] = "Annotation " + (ann + 1);
						}
				}

				//Set annotation headers with names from grid (if not null or empty)
				String[] annotationNames = experiment.grid.getAnnotationNames();

				if (annotationColumns != null) {
						for (int ann = 0, zc = annotationColumns.length; ann < zc; ann++) {
								columnClasses[annotationColumns[ann]] = String.class;

								// A missing, short or empty name list falls back to the numbered
								// header set by the loop above.
								if (annotationNames == null || ann >= annotationNames.length || "".equals(annotationNames[ann])) {
										columnNames[annotationColumns[ann]] = "Annotation " + (ann + 1);
								} else {
										columnNames[annotationColumns[ann]] = annotationNames[ann];
								}
						}
						try {
								// The annotations are read once and cached; getValueAt serves from
								// this copy, while getDetailText reads the grid again.
								annotations = experiment.grid.getAnnotations();
						} catch (GridException e) {
								//should not happen
								throw new RuntimeException(e);
						}
				}

				//Set last default columns
				columnClasses[flagColumn] = Integer.class;
				columnNames[flagColumn] = "Flag";

				//Set Normalized mean per channel
				for (int cc = 0; cc < normalizedMeanColumns.length; cc++) {
						columnClasses[normalizedMeanColumns[cc]] = Float.class;
				}
				for (int cc = 0; cc < normalizedMeanColumns.length; cc++) {
						columnNames[normalizedMeanColumns[cc]] = "N. Signal Mean, ch" + (cc + 1);
				}

				//Set Normalized median per channel
				for (int cc = 0; cc < normalizedMedianColumns.length; cc++) {
						columnClasses[normalizedMedianColumns[cc]] = Float.class;
				}
				for (int cc = 0; cc < normalizedMedianColumns.length; cc++) {
						columnNames[normalizedMedianColumns[cc]] = "N. Signal Median, ch" + (cc + 1);
				}

				//Set Normalized mode per channel
				for (int cc = 0; cc < normalizedModeColumns.length; cc++) {
						columnClasses[normalizedModeColumns[cc]] = Float.class;
				}
				for (int cc = 0; cc < normalizedModeColumns.length; cc++) {
						columnNames[normalizedModeColumns[cc]] = "N. Signal Mode, ch" + (cc + 1);
				}

		}

		/**
		 * Returns the current view mode
		 *
		 * @return An int designating the current view mode
		 */
		public int getViewMode() {

				return viewMode;
		}

		/**
		 * Sets the current view mode and refreshes all rows
		 *
		 * @param mode An integer defining the current view mode
		 */
		public void setViewMode(int mode) {
				viewMode = mode;
				// With zero rows this fires the range 0 to -1.
				fireTableRowsUpdated(0, rowCount - 1);
		}

		/**
		 * Return the name of the signal headers
		 *
		 * @return The array of signal header names
		 */
		public String[] getHeaderNames() {
				return signalHeaders;
		}

		/**
		 * Returns a value from the Table
		 *
		 * @param row Row number
		 * @param col Column number
		 * @return A cell value
		 */
		public Object getValueAt(int row, int col) {
				int channel = 0;
				// Only the fixed columns are compile-time constants usable as case labels; the
				// annotation, flag and signal indices depend on the data, so they are matched in
				// the default branch.
				switch (col) {
						case fieldColumn:
								return nullToEmpty(experiment.grid.getFieldName(row));

						case metaRowColumn:
								return new Integer(experiment.grid.getMetaRowIndex(row));

						case metaColumnColumn:
								return new Integer(experiment.grid.getRowIndex(row));

						case rowColumn:
								return new Integer(experiment.grid.getRowOf(row));

						case colColumn:
								return new Integer(experiment.grid.getColOf(row));

						default:
								if (col == geneIdColumn) {
										return nullToEmpty(geneIds[row]);
								}
								if (annotationColumns != null) {
										for (int ann = 0, zc = annotationColumns.length; ann < zc; ann++) {
												if (col == annotationColumns[ann]) {
														// Annotation cells are returned as stored, so a null
														// stays null here, unlike in getDetailText.
														return annotations[ann][row];
												}
										}
								}
								if (col == flagColumn) {
										int flag = experiment.grid.getCellCount(row);
										// Keeps only the last decimal digit of the grid flag, e.g.
										// 23 gives 3. For negative flags Java division truncates,
										// so -23 gives -3.
										int flagValue = flag - ((flag / 10) * 10);
										return new Integer(flagValue);
								} else {
										//Normalized values per channel: index 0 = mean, 1 = median, 2 = mode
										for (int cc = 0; cc < normalizedMeanColumns.length; cc++) {
												if (col == normalizedMeanColumns[cc]) {
														channel = cc;
														return new Float(signalData.getNormalized()[channel][0][row]);
												}
										}
										for (int cc = 0; cc < normalizedMedianColumns.length; cc++) {
												if (col == normalizedMedianColumns[cc]) {
														channel = cc;
														return new Float(signalData.getNormalized()[channel][1][row]);
												}
										}
										for (int cc = 0; cc < normalizedModeColumns.length; cc++) {
												if (col == normalizedModeColumns[cc]) {
														channel = cc;
														return new Float(signalData.getNormalized()[channel][2][row]);
												}
										}
								}
				}

				// Reached only for a column index that no layout above assigned.
				return ">No data<";
		}

		/**
		 * Builds the multi-line detail text for one cell. The signal columns add the raw signal
		 * value and the background value, with the name of the background statistic.
		 */
		public String getDetailText(int row, int col) {
				int channel = 0;
				float background;
				String backgroundStatName = "";

				//GeneID column / annotations
				if (col == geneIdColumn) {
						return " " + nullToEmpty(geneIds[row]);
				}
				if (annotationColumns != null) {
						try {
								for (int ann = 0, zc = annotationColumns.length; ann < zc; ann++) {
										if (col == annotationColumns[ann]) {
												return " " + nullToEmpty(experiment.grid.getAnnotations()[ann][row]);
										}
								}
						} catch (GridException e) {
								//should not happen
								throw new RuntimeException(e);
						}
				}
				//Grid columns
				if (col == fieldColumn) {
						return nullToEmpty("Field=\t" + experiment.grid.getFieldName(row));
				}
				if (col == metaRowColumn) {
						return nullToEmpty("Meta Row=\t" + experiment.grid.getMetaRowIndex(row));
				}
				if (col == metaColumnColumn) {
						return nullToEmpty("Meta Column=\t" + experiment.grid.getRowIndex(row));
				}
				if (col == rowColumn) {
						return nullToEmpty("Row=\t" + experiment.grid.getRowOf(row));
				}
				if (col == colColumn) {
						return nullToEmpty("Column=\t" + experiment.grid.getColOf(row));
				} else if (col == flagColumn) {
						int flag = experiment.grid.getCellCount(row);
						int flagValue = flag - ((flag / 10) * 10);
						return nullToEmpty("Flag=\t" + flagValue);
				} else {
						for (int cc = 0; cc < normalizedMeanColumns.length; cc++) {
								if (col == normalizedMeanColumns[cc]) {
										channel = cc;
										String text = " Normalized value = " + NumberFormatting.formatFloat(signalData.getNormalized()[channel][0][row]);
										// The mean column shows getOffsetAt as its raw signal,
										// while the median and mode columns use their matching raw
										// statistic.
										text = text + "\n Raw Signal value = " + NumberFormatting.formatFloat(signalData.getSource().getOffsetAt(channel, row));
										background = signalData.getImageValue(row, channel);
										backgroundStatName = signalData.getBackgroundStatName();
										text = text + "\n Raw Bckgr. value = " + NumberFormatting.formatFloat(background) + " (" + backgroundStatName + ")";

										return text;
								}
						}
						for (int cc = 0; cc < normalizedMedianColumns.length; cc++) {
								if (col == normalizedMedianColumns[cc]) {
										channel = cc;
										String text = " Normalized value = " + NumberFormatting.formatFloat(signalData.getNormalized()[channel][1][row]);
										text = text + "\n Raw Signal value = " + NumberFormatting.formatFloat(signalData.getSource().getSignalMedian(channel, row));
										background = signalData.getImageValue(row, channel);
										backgroundStatName = signalData.getBackgroundStatName();
										text = text + "\n Raw Bckgr. value = " + NumberFormatting.formatFloat(background) + " (" + backgroundStatName + ")";

										return text;
								}
						}
						for (int cc = 0; cc < normalizedModeColumns.length; cc++) {
								if (col == normalizedModeColumns[cc]) {
										channel = cc;
										String text = " Normalized value = " + NumberFormatting.formatFloat(signalData.getNormalized()[channel][2][row]);
										text = text + "\n Raw Signal value = " + NumberFormatting.formatFloat(signalData.getSource().getSignalMode(channel, row));
										background = signalData.getImageValue(row, channel);
										backgroundStatName = signalData.getBackgroundStatName();
										text = text + "\n Raw Bckgr. value = " + NumberFormatting.formatFloat(background) + " (" + backgroundStatName + ")";

										return text;
								}
						}
				}

				// Returned for any column that none of the checks above match.
				return ">No data<";
		}

		/**
		 * Method to override the default table behavior, specifies the column names
		 *
		 * @param columnIndex Index of the column
		 * @return Column name
		 */
		public String getColumnName(int columnIndex) {
				return columnNames[columnIndex];
		}

		/**
		 * Method to override the default table behavior, specifies the column types
		 *
		 * @param columnIndex Index of the column
		 * @return Column type
		 */
		public Class getColumnClass(int columnIndex) {
				return columnClasses[columnIndex];
		}

		/**
		 * Returns number of rows in the current view
		 *
		 * @return the number of rows
		 */
		public int getRowCount() {
				return rowCount;
		}

		/**
		 * Returns number of columns in the current view
		 *
		 * @return the number of columns
		 */
		public int getColumnCount() {
				return columnCount;
		}

		private String nullToEmpty(String s) {
				if (s == null) {
						return "";
				}
				return s;
		}

		public Normalizer getSignalData() {
				return signalData;
		}

		public void refreshRows(int[] affected) {
				if (viewMode == 0) {
						// Fires updates from row 0 through affected.length - 1, which depends on
						// the count of affected rows and not on their indices.
						fireTableRowsUpdated(0, affected.length - 1);
				}
		}
}
