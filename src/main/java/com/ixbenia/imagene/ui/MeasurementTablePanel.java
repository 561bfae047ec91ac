/*
 * Shows the measurement results of a query as a Swing table inside a LazyTabbedPane, keeps its
 * visible columns in step with the data set's column mask and mirrors row selection to and from
 * the other views. The constructor runs buildLayout, which creates the buttons, popup menu and
 * frozen-row flag index, and then initTable, which builds the table model, restores the saved
 * column order and registers listeners on the grid, the current query, the selection model and the
 * mouse. Freezing rows writes 1s into one flag array of every measure of the current query, and
 * the row renderer reads that array to paint frozen rows. Column order is kept as one view index
 * per line in igtable.txt in the .imagene directory: close writes it and initTable reads it back.
 * release detaches the listeners and clears the data set, and close saves the order, releases,
 * then runs the close callback.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.void_.histogram.LabeledMatrix;
import com.ixbenia.void_.histogram.PieSelectionListener;
import com.ixbenia.void_.histogram.EventSource;
import com.ixbenia.void_.histogram.HistogramEvent;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.grid.placement.MarkingTool;
import com.ixbenia.swing.LazyTabbedPane;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.ImageGridActions;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.io.MageMlWriter;
import com.ixbenia.imagene.selection.SelectionState;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.spot.SpotEvent;
import com.ixbenia.imagene.spot.RegionListener;
import com.ixbenia.imagene.ui.toolbar.PopupMouseListener;
import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.ErrorDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel showing the measurement results in a table.
 */
public class MeasurementTablePanel extends javax.swing.JPanel implements
		PieSelectionListener, SelectionState {
	
	/**
	 * Always true. The constructor's editable parameter shadows this field and decides on its own
	 * whether the Save button stays visible.
	 */
	protected final boolean editable = true;

	protected ImageneGui gui;

	/**
	 * Read once per instance. buildLayout sizes the selected-rows label to an eighth of its width
	 * and a sixteenth of its height, e.g. 240 x 67 on a 1920 x 1080 screen.
	 */
	protected Dimension screenSize = Toolkit.getDefaultToolkit()
			.getScreenSize();

	/**
	 * These labels are looked up once, when the class is initialised, from the terms under the
	 * given settings key.
	 */
	private static final String saveLabel = Terms.lookup(
			SettingsKeys.IMAGENE_BASE_KEY, "Save");

	private static final String exportXmlLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Export_XML");

	private static final String closeLabel = Terms.lookup(
			SettingsKeys.IMAGENE_BASE_KEY, "Close");

	/**
	 * The freeze and unfreeze labels also hold state: freezeAction compares its current Name with
	 * freezeSelectionLabel to decide whether the next click freezes or unfreezes.
	 */
	private static final String freezeSelectionLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Freeze_row_selection");

	private static final String unfreezeSelectionLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Unfreeze_selection");

	/** Label for the menu-Item which is used to 'reorder' the columns by the canonical index-order */
	public static final String restoreColumnOrderLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Restore_default_column_order");

	public static final String saveFrozenRowsLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Save_frozen_rows");

	public static final String flagSelectedLabel = Terms.lookup(
			SettingsKeys.MEASURE_KEY, "Flag_selected");

	/** Index of the flag array that holds the frozen rows */
	private int columnIndex;

	private javax.swing.JPanel tablePanel;

	private javax.swing.JPanel bottomPanel;

	private javax.swing.JPanel buttonPanel;

	private javax.swing.JPanel labelPanel;

	private javax.swing.Action restoreColumnOrderAction;

	private javax.swing.Action freezeAction;

	private javax.swing.Action saveFrozenAction;

	private javax.swing.JButton saveButton;

	private javax.swing.JButton closeButton;

	private javax.swing.JButton exportButton;

	private javax.swing.JLabel selectedRowsLabel;

	private LazyTabbedPane columnSelector;

	private javax.swing.JScrollPane scrollPane;

	private ViewTable table = null;

	/**
	 * Table data whose column mask decides which model columns are visible. It is separate from
	 * dataset below, the session that owns the grid and the current query.
	 */
	private MeasurementDataSet dataSet = null;

	private DataSession dataset;

	/**
	 * Set false while the panel changes the table selection itself or handles a double-click, so
	 * the selection listener and the view handlers do not send that change back out to the other
	 * views.
	 */
	private boolean syncEnabled = true;

	/**
	 * True only while onViewChanged adds the last of the incoming indices to the selection; false
	 * at every other time.
	 */
	private boolean lastSelected = false;

	private CellEventListener dataListener;

	private ListSelectionListener selectionListener;

	private GridEventListener spotsListener;

	private RegionListener viewChangeListener;

	private ChangeListener columnSelectionListener;

	private ImageneTableModel tableModel;

	private TableModelListener tableModelListener;

	private ImageGridActions gridActions;

	private AffineViewPort viewPort;

	private Runnable closeCallback;

	/**
	 * Last slice passed to onSliceSelected, handed back unchanged by getSelection.
	 */
	private EventSource classListener;

	private StatisticChoicePanel exportOptions = null;

	/**
	 * Background colour per model column index, filled by computeColumnColors and read by
	 * RowHighlightRenderer after it converts the view column to a model index.
	 */
	private Color columnColors[] = null;

	/**
	 * Background of selected rows. Its darker shade, with white text, marks frozen rows that are
	 * not selected.
	 */
	private Color highlightColor = new Color(204, 204, 255);

	private MouseListener doubleClickListener = null;

	private javax.swing.JPopupMenu popupMenu;

	/**
	 * Creates a new instance of MeasurementTablePanel
	 */
	public MeasurementTablePanel(ImageneGui gui, Snapshot query,
			DataSession dataset, Runnable onClose) {
		// Java evaluates both arguments before the delegated constructor body runs, so prepareData
		// has already made query the session's current query when buildLayout reads its flag
		// arrays.
		this(new MeasurementDataSet(query), prepareData(dataset, query), gui
				.getGridActions(), gui.getPlot(), onClose);
	}

	/**
	 * Sets the query and returns the same session, so the call can sit inside the this(...)
	 * argument list, where no statement may come before the delegation.
	 */
	protected static DataSession prepareData(DataSession dataset,
			Snapshot query) {
		dataset.setCurrentQuery(query);
		return dataset;
	}

	public MeasurementTablePanel(MeasurementDataSet dataSet,
			DataSession dataset, ImageGridActions gridActions,
			AffineViewPort view, Runnable onClose) {
		// The panel is editable unless the application runs in result reviewer mode.
		this(dataSet, dataset, !ImageneApp.resultReviewerMode, gridActions,
				view, onClose);
	}

	public MeasurementTablePanel(MeasurementDataSet dataSet,
			DataSession dataset, boolean editable,
			ImageGridActions gridActions, AffineViewPort view, Runnable onClose) {
		// Delegates with no matrix.
		this(dataSet, dataset, editable, gridActions, view, onClose, null);
	}

	/**
	 * Main constructor.
	 * 
	 * @param dataSet
	 *            the table data
	 * @param dataset
	 *            the image session the data belong to
	 * @param editable
	 *            whether the 'Save' button is shown
	 * @param gridActions
	 *            the actions used to save the data
	 * @param view
	 *            the view that is centered on a double-clicked spot
	 * @param onClose
	 *            run when the panel is closed
	 * @param matrix
	 *            not used
	 */
	public MeasurementTablePanel(MeasurementDataSet dataSet,
			DataSession dataset, boolean editable,
			ImageGridActions gridActions, AffineViewPort view, Runnable onClose,
			LabeledMatrix matrix) {
		this.dataSet = dataSet;
		this.dataset = dataset;
		this.gridActions = gridActions;
		this.viewPort = view;
		this.closeCallback = onClose;

		// In this constructor gui always comes from the singleton, not from a parameter.
		this.gui = ImageneGui.getInstance();

		//Initialize form
		buildLayout();
		// Has to run after buildLayout. initTable uses the export button, selectedRowsLabel,
		// tablePanel and popupMenu created there, and refreshRenderers reads the columnIndex set
		// there.
		initTable();
		if (!editable)
			saveButton.setVisible(false);
		// Both actions are enabled every time a panel is built. The review action is the
		// application-wide one looked up through the terms.
		restoreColumnOrderAction.setEnabled(true);
		gui.getTerms().getAction(ImageneActions.reviewAction).setEnabled(true);
	}

	/**
	 * Builds the table and wires it up. The order matters: the model is attached first, the
	 * columns are synced to the mask and the saved order is applied to those columns, and only
	 * then are the listeners registered.
	 */
	private void initTable() {

		// The export button is hidden in every panel.
		exportButton.setVisible(false);

		// Retrieve DATASET
		this.tableModel = new ImageneTableModel(dataSet);
		
		// Initialize Table
		table = new ViewTable(tableModel) {
			// Returning false keeps every column at its own width inside the scroll pane instead
			// of squeezing all of them into the viewport. This matches AUTO_RESIZE_OFF in
			// sizeColumnsToFit.
			@Override
			public boolean getScrollableTracksViewportWidth() {
				return false;
			}
		};

		tableModel.attachToTable(table);
		table.setModel(tableModel);
		// Adds or removes view columns to match the mask and installs the renderers.
		// loadColumnOrder below relies on these columns being present.
		syncColumns();

		// A missing directory, an unreadable file or a bad number is only printed, so the panel
		// still opens with the columns in mask order.
		try {
			loadColumnOrder();
		} catch (Exception e) {
			System.out.println(e);
		}

		// Passes every change in the data set on to the table model.
		tableModelListener = new TableModelListener() {
			public void tableChanged(TableModelEvent evt) {
				tableModel.tableChanged(evt);
			}
		};
		dataSet.addTableModelListener(tableModelListener);

		// Header-based widths are set only after the saved order and the mask have decided which
		// columns exist.
		sizeColumnsToFit();

		scrollPane = new javax.swing.JScrollPane();
		scrollPane.setViewportView(table);

		// One lazy tab per row name of the data set, with the scroll pane as placeholder. The tab
		// index chosen by the user reaches dataSet.setSelectedIndex through the change listener
		// below.
		this.columnSelector = new LazyTabbedPane();
		columnSelector.setPlaceholder(scrollPane);

		String[] rowNames = dataSet.getRowNames();

		for (int i = 0; i < rowNames.length; i++) {
			columnSelector.addLazyTab(rowNames[i]);
		}

		// Starts at a count of zero. The selection listener rewrites the text as ": n".
		selectedRowsLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY,
				"Selected_rows")
				+ ":0");
		selectedRowsLabel.setForeground(GuiUtils.titleColor);

		columnSelectionListener = new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				final int index = columnSelector.getSelectedIndex();
				dataSet.setSelectedIndex(index);
				table.repaint();
			}
		};
		columnSelector.getModel().addChangeListener(columnSelectionListener);

		// Create the Listner which update the table with the changes refresh the table as needed
		spotsListener = new GridEventListener() {
			public void onGridEvent(GridEvent e) {
				dataSet.updateAnnotations(dataset.getGrid().getSpotIndexes());
			}
		};

		// create Listener for Measurement Cell changes
		viewChangeListener = new RegionListener() {
			public void regionChanged(SpotEvent e) {
				syncColumns();
			}
		};

		// create Listener for Spot selection changes
		selectionListener = new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent evt) {
				// Adjusting events and changes the panel makes itself are ignored. Only a final,
				// user-made change updates the count and asks the broadcaster to sync the other
				// views to this selection.
				if (syncEnabled && !evt.getValueIsAdjusting()) {
					selectedRowsLabel.setText(Terms.lookup(
							SettingsKeys.MEASURE_KEY, "Selected_rows")
							+ ": " + table.getSelectedRows().length);
					gui.getSelectionBroadcaster().syncOthers(gui.getImageTask());
				}
			}
		};
		table.getSelectionModel().addListSelectionListener(selectionListener);

		// Create a listener that centers the view on the spot of a double-clicked row
		doubleClickListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (syncEnabled) {
					if (evt.getClickCount() == 2) {
						// Sync is off while the edit guard and the view change, so those changes
						// are not sent back into the table selection.
						syncEnabled = false;
						int modelRow;
						// The lowest selected view index is -1 when nothing is selected. The
						// bounds test skips that case and any index beyond the current row count.
						if (table.getSelectionModel().getMinSelectionIndex() >= 0
								&& table.getSelectionModel()
										.getMinSelectionIndex() < table
										.getRowCount()) {
							// The view row is converted to a model row, because the grid, the edit
							// guard and GridLocation all count spots in model order.
							dataset
									.getGrid()
									.getEditGuard()
									.setIndices(
											new int[] { tableModel
													.convertRowIndexToModel(table
															.getSelectionModel()
															.getMinSelectionIndex()) });

							modelRow = tableModel.convertRowIndexToModel(table
									.getSelectionModel().getMinSelectionIndex());
							GridLocation loc = new GridLocation(dataset
									.getGrid(), modelRow);
							// The view is centred on the grid coordinates of that model row.
							viewPort.centerOn(loc.getX(), loc.getY());
						}
						syncEnabled = true;

					}
				}
			}
		};

		//add listener
		dataset.getGrid().addListener(spotsListener);
		dataset.getCurrentQuery().addListener(viewChangeListener);
		table.addMouseListener(doubleClickListener);
		// The popup menu built in buildLayout opens from the table through this listener.
		table.addMouseListener(new PopupMouseListener(popupMenu));

		tablePanel.add(columnSelector);
		tablePanel.setLayout(new BorderLayout());
		// Adding a component that already has this parent removes it first, so this second add
		// re-places the tab pane in CENTER of the BorderLayout set just before.
		tablePanel.add(columnSelector, BorderLayout.CENTER);
	}

	/**
	 * Returns the dataSet.
	 * 
	 * @return the dataSet
	 */
	public MeasurementDataSet getDataSet() {
		return dataSet;
	}

	/**
	 * Walks the model columns in order, keeping a group counter. The counter becomes 2 at a column
	 * named "Selected spot" and goes up by one at every XCoord or Control column. Data columns in
	 * group 0 get light blue, groups 1 and 2 get their own tint, and the Flag column gets pink
	 * unless a group tint replaces it. Example: columns Name, Flag, A, XCoord, B with
	 * firstDataColumn 2 give white, pink, blue, lilac, lilac. XCoord raises the group before it is
	 * coloured, so it counts as group 1.
	 */
	private void computeColumnColors() {
		int group = 0;

		Color rowColors[] = new Color[table.getModel().getRowCount()];
		Color colColors[] = new Color[table.getModel().getColumnCount()];

		for (int c = 0; c < table.getModel().getColumnCount(); c++) {
			colColors[c] = null;

			String XCoord = Terms.lookup(SettingsKeys.MEASURE_KEY, "XCoord");
			String control = Terms.lookup(SettingsKeys.MEASURE_KEY, "Control");

			String colName = table.getModel().getColumnName(c);
			// This name is compared as a literal, while the other column names are looked up
			// through the terms.
			if ("Selected spot".equals(colName))
				group = 2;
			else if (colName.equals(XCoord) || colName.equals(control))
				group++;

			if (colName.equals(Terms
					.lookup(SettingsKeys.MEASURE_KEY, "Flag"))) {
				colColors[c] = new Color(255, 157, 160);
			}

			if (c >= dataSet.firstDataColumn && group == 0) {
				colColors[c] = new Color(219, 237, 252);
			}
			if (group == 1) {
				colColors[c] = new Color(250, 219, 252);
			}
			if (group == 2) {
				colColors[c] = new Color(251, 249, 208);
			}
			// Visible columns with no tint get white. Hidden columns may stay null, but the
			// renderer only ever sees visible ones.
			if (this.table.convertColumnIndexToView(c) != -1
					&& colColors[c] == null) {
				colColors[c] = Color.white;
			}
		}

		// Reads the frozen flag array by model row, so that array must be at least as long as the
		// model's row count.
		for (int r = 0; r < table.getModel().getRowCount(); r++) {

			if (dataset.getCurrentQuery().measures[0].flags[this.columnIndex][r] == 1) {
				rowColors[r] = table.getSelectionBackground().brighter();
			} else {
				rowColors[r] = null;
			}
		}
		this.columnColors = colColors;
	}

	/*	Apply the renderers on the table to update the display */
	private void refreshRenderers() {
		computeColumnColors();
		Color[] rowColors = null;
		RowHighlightRenderer renderer = new RowHighlightRenderer(
				dataset.getCurrentQuery().measures[0].flags[this.columnIndex], tableModel);

		for (int col = 0; col < table.getColumnCount(); col++) {
			table.setDefaultRenderer(table.getColumnClass(col), renderer);
		}
		this.repaint();
	}

	/* Method : syncColumns
	 * 
	 * Description : Sync the dataSet columns with the one in the jTable
	 * 
	 * Parameters : None
	 * 
	 * Exceptions : None
	 */
	private void syncColumns() {
		TableColumnModel tcm = table.getColumnModel();
		boolean[] mask = dataSet.getColumnMask();

		// Walks the mask in model order, so every column before i is already in place when column
		// i is inserted.
		for (int i = 0; i < mask.length; i++) {
			if (mask[i] == true) {				
				//Calculate index where we need to insert
				int viewIndex = 0;
				// The target view position is the number of visible columns before i. Example:
				// mask T,F,T,T gives position 2 for model column 3.
				for (int j = 0; j < i; j++) {
					if (mask[j] == true)
						viewIndex++;
				}
				//Insert at end and move into the correct location
				if (table.convertColumnIndexToView(i) == -1) {
					int last = table.getColumnCount();
					table.addColumn(new TableColumn(i));
					table.moveColumn(last, viewIndex);
				}

			} else {
				// A hidden column is removed only if it is currently shown. Otherwise the view
				// index is -1.
				int viewIndex = table.convertColumnIndexToView(i);
				if (viewIndex != -1)
					table.removeColumn(tcm.getColumn(viewIndex));
			}
		}
		refreshRenderers();
	}

	/**
	 * Save the order of the columns in the igtable.txt file saved in the .imagene directory
	 */
	private void saveColumnOrder() throws IOException {

		int[] columnList = new int[this.dataSet.getColumnCount()];
		File saveFile = new File(ImageneApp.getDotImageneDir() + File.separator
				+ "igtable.txt");

		//Get the view index for each column
		for (int j = 0; j < columnList.length; j++) {
			columnList[j] = table.convertColumnIndexToView(j);
		}

		// If the file cannot be created, the IOException goes to the caller. close prints it.
		if (!saveFile.exists()) {
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				saveFile = null;
				throw e;
			}
		}

		if (saveFile != null) {
			// FileWriter truncates the file, so each save replaces the previous order completely.
			PrintWriter pw = new PrintWriter(new FileWriter(saveFile));

			for (int i = 0; i < columnList.length; i++) {
				pw.println(columnList[i]);
			}
			pw.close();
		}
	}

	/**
	 * Load back the column order from the igtable.txt located the use .imagene directory
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 */
	private void loadColumnOrder() throws IOException, NumberFormatException {
		final InputStreamReader input = null;
		final File colorFile = new File(ImageneApp.getDotImageneDir()
				+ File.separator + "igtable.txt");

		// With no file, nothing changes, not even the renderers.
		if (colorFile.exists()) {
			InputStreamReader isr = new InputStreamReader(
					new FileInputStream(colorFile));

			int action = 0;
			String tempStr = "";
			int index = 0;
			int columnCount = 0;
			// The whole file is read into one string with the '\r' characters removed. Each '\n'
			// is counted as one column entry, and that count sizes the arrays below.
			while (action != -1) {
				action = isr.read();
				char c = (char) action;
				if (String.valueOf(c).equals("\n"))
					columnCount++;

				if (!(action == -1) && !String.valueOf(c).equals("\r"))
					tempStr += String.valueOf(c);

			}
			isr.close();

			String[] tempViews = new String[columnCount];
			int[] views = new int[columnCount];
			int counter = 0;

			// An empty file, or one with no newline, makes both arrays zero-length, so this line
			// throws ArrayIndexOutOfBoundsException. initTable catches and prints it.
			tempViews[counter] = "";

			//Split the temporary string according to character
			for (int i = 0; i < tempStr.length(); i++) {
				char c = tempStr.charAt(i);

				// Entries are separated at '\n', so an entry is completed only when a newline
				// follows it. Only the completed entries, counted by counter, are parsed
				// below; the rest of views stays 0.
				if (c != '\n') {
					tempViews[counter] += String.valueOf(c);
				} else {
					counter++;
					if (counter < tempViews.length)
						tempViews[counter] = "";
				}
			}

			//Parse string to integers
			for (int b = 0; b < counter; b++) {
				// A blank or non-numeric line throws NumberFormatException, which initTable
				// catches and prints, leaving the mask order.
				views[b] = new Integer(tempViews[b]).intValue();
			}
			boolean[] mask = dataSet.getColumnMask();

			//Insure that datatset and file has the same number of columns
			int cnt = 0;
			// The saved order is matched to the current mask only when the counts are equal.
			// Otherwise the file's indices are used as read.
			if (mask.length == views.length) {
				for (int j = 0; j < views.length; j++) {

					// A column hidden now but placed in the file is taken out, and every position
					// at or after it moves down one. Example: 0,1,2 with mask T,F,T becomes
					// 0,-1,1.
					if (mask[j] == false) {
						//Insure that the file has a mask for this index
						if (views[j] != -1) {

							//Update the list
							for (int k = 0; k < views.length; k++) {

								if (views[k] >= views[j]) {
									views[k]--;
								}
							}
							views[j] = -1;

						}
					} else {
						// A column visible now but hidden in the file goes to position cnt, the
						// number of visible columns before it, and every position at or after cnt
						// moves up one. Example: 0,-1,1 with mask T,T,T becomes 0,1,2.
						if (views[j] == -1) {
							//Update the list
							for (int k = 0; k < views.length; k++) {
								if (views[k] >= cnt)
									views[k]++;
							}
							views[j] = cnt;
						}
						cnt++;
					}
				}
			}

			//Move columns in the jTable
			for (int i = 0; i < table.getColumnCount(); i++) {
				for (int k = 0; k < views.length; k++) {
					if ((views[k] == i)
							&& (table.convertColumnIndexToView(k) != -1)) {
						table.moveColumn(table.convertColumnIndexToView(k), i);
					}
				}
			}

			refreshRenderers();

		}
	}

	/**
	 * Move the visible columns to the front of the table in model order and
	 * refresh the renderers
	 */
	public void moveSelectedColumnsFirst() {

		boolean[] mask = dataSet.getColumnMask();

		int index = 0;
		// Visible mask columns take positions 0, 1, 2 and so on in model order, and missing ones
		// are added first. Shown columns that are not in the mask end up after them.
		for (int i = 0; i < mask.length; i++) {
			if (mask[i] == true) {
				if (table.convertColumnIndexToView(i) != -1) {

					table.moveColumn(table.convertColumnIndexToView(i), index);
				} else {
					table.addColumn(new TableColumn(i));
					table.moveColumn(table.getColumnCount() - 1, index);
				}
				index++;
			}
		}

		refreshRenderers();
	}

	/**
	 * Only stores the slice. getSelection returns it.
	 */
	public void onSliceSelected(EventSource slice) {
		classListener = slice;
	}

	public EventSource getSelection() {
		return classListener;
	}

	/**
	 * Copies the current view's selected model indices into the table selection and scrolls to the
	 * first one. With an empty incoming selection, syncEnabled stays true while the selection is
	 * cleared, so the cleared state is broadcast to the other views.
	 */
	public void onViewChanged(HistogramEvent event) {
		int[] selectedIndexes = new int[gui.getCurrentView()
				.getSelectedIndices().length];
		System.arraycopy(gui.getCurrentView().getSelectedIndices(), 0,
				selectedIndexes, 0, selectedIndexes.length);
		if (syncEnabled) {

			System.out.println("InternalDataListener fired!");

			if (selectedIndexes != null && selectedIndexes.length > 0)
				syncEnabled = false;

			table.getSelectionModel().clearSelection();
			if (selectedIndexes != null && selectedIndexes.length > 0) {
				for (int i = 0; i < selectedIndexes.length; i++) {
					if (i == selectedIndexes.length - 1)
						lastSelected = true;
					// Every incoming model index is converted to its view row and selected as a
					// one-row interval.
					table.getSelectionModel().addSelectionInterval(
							tableModel.viewIndexOf(selectedIndexes[i]),
							tableModel.viewIndexOf(selectedIndexes[i]));
				}
				// Keeps the visible rectangle's x and width and takes only the first selected
				// row's y and height, so the table scrolls vertically to that row without moving
				// horizontally.
				Rectangle rectangle = table.getVisibleRect();
				Rectangle cellRect = table.getCellRect(tableModel
						.viewIndexOf(selectedIndexes[0]), 0, true);
				rectangle = new Rectangle(rectangle.x, cellRect.y, rectangle.width,
						cellRect.height);

				table.scrollRectToVisible(rectangle);

				lastSelected = false;
			}

			syncEnabled = true;
		}
	}

	private void noOp() {

	}

	/**
	 * Builds the components and layout: the table panel fills the top, and a fixed-height bottom
	 * panel holds the label and the buttons. It also creates the popup actions and picks the
	 * frozen-row flag index, which initTable and the renderers depend on, so it must run before
	 * initTable.
	 */
	private void buildLayout() {

		tablePanel = new javax.swing.JPanel();
		bottomPanel = new javax.swing.JPanel();
		buttonPanel = new javax.swing.JPanel();
		labelPanel = new javax.swing.JPanel();
		popupMenu = new javax.swing.JPopupMenu();
		saveButton = new javax.swing.JButton(saveLabel);
		closeButton = new javax.swing.JButton(closeLabel);
		exportButton = new javax.swing.JButton(exportXmlLabel);
		selectedRowsLabel = new javax.swing.JLabel();

		java.awt.GridBagConstraints gridBagConstraints;

		setLayout(new java.awt.GridBagLayout());

		// On macOS the buttons get the smaller Arial fonts.
		if (System.getProperty("os.name").toLowerCase()
				.indexOf("mac") >= 0) {
			saveButton.setFont(GuiUtils.smallBoldArialFont);
			closeButton.setFont(GuiUtils.smallBoldArialFont);
			exportButton.setFont(GuiUtils.smallArialFont);
		}

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(tablePanel, gridBagConstraints);

		bottomPanel.setLayout(new java.awt.GridBagLayout());

		// The bottom and button panels share a fixed height of 71 and prefer a width of 470, with
		// 370 as the minimum.
		java.awt.Dimension minDim = new java.awt.Dimension(370, 71);
		java.awt.Dimension prefDim = new java.awt.Dimension(470, 71);
		bottomPanel.setPreferredSize(prefDim);
		bottomPanel.setMinimumSize(minDim);

		buttonPanel.setLayout(new java.awt.GridBagLayout());

		buttonPanel.setPreferredSize(prefDim);
		buttonPanel.setMinimumSize(minDim);

		// button to save the measurements
		saveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onSaveClicked(evt);
			}
		});
		java.awt.Insets insets = new java.awt.Insets(1, 1, 1, 1);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = insets;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;

		buttonPanel.add(saveButton, gridBagConstraints);

		//button to view the export xml dialog
		exportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				runExportTool(evt);
			}

		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = insets;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;

		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCloseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = insets;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		buttonPanel.add(closeButton, gridBagConstraints);

		restoreColumnOrderAction = new AbstractAction(
				restoreColumnOrderLabel) {
			public void actionPerformed(ActionEvent evt) {
				resetColumnOrder(evt);
			}
		};
		popupMenu.add(restoreColumnOrderAction);

		// The same menu item toggles: freezing renames it to the unfreeze label, and unfreezing
		// renames it back.
		this.freezeAction = new AbstractAction(freezeSelectionLabel) {
			public void actionPerformed(ActionEvent evt) {

				if (freezeAction.getValue("Name").equals(freezeSelectionLabel)) {
					freezeRows(evt);
					freezeAction.putValue("Name", unfreezeSelectionLabel);
				} else {
					unfreezeRows(evt);
					freezeAction.putValue("Name", freezeSelectionLabel);
				}
			}
		};
		popupMenu.add(freezeAction);

		this.saveFrozenAction = new AbstractAction(saveFrozenRowsLabel) {
			public void actionPerformed(ActionEvent evt) {
				saveFrozenRows(evt);
			}
		};

		// Frozen rows live in one flag array of the first measure; index 11 is used when the query
		// has at least 12 flag arrays, otherwise index 0. Every later read and write of frozen
		// rows goes through this index.
		columnIndex = (dataset.getCurrentQuery().measures[0].flags.length > 11) ? 11
				: 0;

		// Saving frozen rows starts disabled when the frozen flag array has no entry equal to 1.
		if (ArrayOps.trueIndices(
				ArrayOps.equalIntScalar(
						dataset.getCurrentQuery().measures[0].flags[this.columnIndex],
						1)).length == 0) {
			this.saveFrozenAction.setEnabled(false);
		}

		popupMenu.add(saveFrozenAction);

		popupMenu.add(createFlagMenu());

		// Preferred, minimum and maximum are all the same size, so the label keeps a fixed size as
		// the layout changes.
		java.awt.Dimension prefLabelDim = new java.awt.Dimension(
				screenSize.width / 8, screenSize.height / 16);

		selectedRowsLabel.setPreferredSize(prefLabelDim);
		selectedRowsLabel.setMinimumSize(prefLabelDim);
		selectedRowsLabel.setMaximumSize(prefLabelDim);
		selectedRowsLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY,
				"Selected_rows")
				+ ":");

		labelPanel.setLayout(new java.awt.GridBagLayout());

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		labelPanel.add(selectedRowsLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;

		// The label panel sits at column 0 of the button panel, two rows high, with 5 pixels of
		// space on its right.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
		buttonPanel.add(labelPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		bottomPanel.add(buttonPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		add(bottomPanel, gridBagConstraints);
	}

	/**
	 * Builds one menu item per marking label. Item i applies Grid.ROTATED_ORIENTATIONS[i], and
	 * items beyond the end of that array apply -1.
	 */
	private JMenu createFlagMenu() {

		JMenuItem[] flags = new JMenuItem[MarkingTool.MENU_LABELS.length];

		JMenu flagSubmenu = new JMenu(flagSelectedLabel);

		int[] indexes = Grid.ROTATED_ORIENTATIONS;

		for (int i = 0; i < flags.length; i++) {

			flags[i] = new JMenuItem(MarkingTool.MENU_LABELS[i]);
			flagSubmenu.add(flags[i]);

			int index = -1;
			if (i < indexes.length) {
				index = indexes[i];
			}

			// A final copy is needed so the anonymous listener can capture the value of this pass.
			final int num = index;
			flags[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					applyFlag(num);
				}
			});

		}

		flags[0].setSelected(true);

		return flagSubmenu;

	}

	/**
	 * Replaces the last decimal digit of each selected spot's grid value and keeps the digits
	 * above it. -1 writes 0. Example: current 37 with num 2 gives 30 + 2 = 32. A num outside 0 to
	 * 9 also changes the tens.
	 */
	protected void applyFlag(int num) {

		// Table rows are converted to model rows because the grid is indexed in model order. With
		// no selection, nothing is written.
		int[] selectedRows = tableModel.toModelRows(table.getSelectedRows());
		if (selectedRows == null || selectedRows.length == 0) {
			return;
		}

		int[] flags = new int[selectedRows.length];
		int[] current = dataset.getGrid().getValues(selectedRows);
		int num2;

		if (num == -1) {
			num2 = 0;
		} else {
			num2 = num;
		}

		for (int i = 0; i < selectedRows.length; i++) {
			flags[i] = (current[i] / 10 * 10) + num2;
		}

		dataset.getGrid().setIndexes(selectedRows, flags);

	}

	/**
	 * Call back for the 'Save' button.
	 * 
	 * Saves the data as well as the parameters that were used to compute the
	 * measurements.
	 * 
	 * @param evt
	 */
	private void onSaveClicked(ActionEvent evt) {

		BufferedWriter outputWriter = null;

		try {

			if (gui != null && gui.getWizard() != null) {
				gui.getWizard().showAdvice(WizardDialog.MODE_FIRST,
						Terms.lookup(SettingsKeys.MEASURE_KEY,
								"Save_measurements_tool"),
						ImageneActions.saveDataAction);

			}
			// Only a non-null reference leads to a save.
			final ResourceRef ref = gridActions.createFromPanel(null,
					6, evt);

			if (ref != null) {
				// The session's parameters are applied to the data set's snapshot, and the write
				// runs on a separate SaveThread, not on the calling event thread.
				final Snapshot query = dataSet.getDataSet();
				query.applyParameters(dataset);
				new SaveThread(ref, query, dataset).start();
			}
		} catch (Exception e) {
			ErrorDialog.reportError(e);
		} finally {

		}
	}

	/** Called when user chooses the 'Export to XML' button
	 * @param evt
	 */
	private void runExportTool(ActionEvent evt) {

		try {
			if (gui != null && gui.getWizard() != null) {
				gui.getWizard().showAdvice(WizardDialog.MODE_FIRST,
						Terms.lookup(SettingsKeys.MEASURE_KEY,
								"Export_data_tool"),
						ImageneActions.exportProfileAction);
			}

			exportOptions = new StatisticChoicePanel(StatisticChoicePanel.MEAN);
			final JFileChooser chooser = new JFileChooser();
			chooser.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("fileFilterChanged")) {
						if (chooser.getFileFilter().getDescription().indexOf(
								"MAGE") > -1) {
							exportOptions.setVisible(false);
						} else {
							exportOptions.setVisible(true);
						}
					}
				}
			});

			chooser.addChoosableFileFilter(GuiUtils.xmlFileFilter);
			chooser
					.setDialogTitle(Terms.lookup(SettingsKeys.MEASURE_KEY,
							"Export_measurements_title"));
			chooser.setAccessory(exportOptions);

			int option = chooser.showSaveDialog(this);
			if (option == JFileChooser.APPROVE_OPTION) {
				File dataFile = chooser.getSelectedFile();
				// A name with no dot gets ".xml" appended, e.g. "results" becomes "results.xml".
				// Any dot, even a trailing one, counts as an extension.
				int extIndex = dataFile.getName().lastIndexOf('.');
				if (extIndex < 0) {
					dataFile = new File(dataFile.getParentFile(), dataFile
							.getName()
							+ ".xml");
				}
				// The chosen file's folder becomes the session's output directory.
				dataset.getSettings().getGeneralSettings().getOutputDir()
						.setFile(dataFile.getParentFile());

				final Snapshot query = dataSet.getDataSet();
				query.applyParameters(dataset);

				//This means that the user chose "Export as MageMl"
				if (chooser.getFileFilter().getDescription().indexOf("MAGE") > -1) {
					MageMlWriter.write(dataFile, dataset.getGrid(), query,
							dataFile.getName());
				}
				JOptionPane.showMessageDialog(gui, Terms.lookup(
						SettingsKeys.IMAGENE_BASE_KEY, "Results_Saved"));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(gui, Terms.lookup(
					SettingsKeys.IMAGENE_BASE_KEY, "Failed_to_save_results"));
			ErrorDialog.reportError(e);
		}
	}

	/**
	 * Call back for the 'Close' button
	 * 
	 * @param evt
	 */
	private void onCloseClicked(ActionEvent evt) {

		JOptionPane pane = new JOptionPane("", JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION);

		// Only a YES answer resets the session state to NONE and closes the panel. Any other
		// answer leaves everything as it was.
		if (JOptionPane.showConfirmDialog(this,
				Terms.lookup(SettingsKeys.MEASURE_KEY,
						"Measurement_data_lost")) == JOptionPane.YES_OPTION) {
			dataset.getState().setState(DataSession.NONE);
			gui.setStatusText(Terms.lookup(SettingsKeys.MEASURE_KEY, "Busy"));
			close();
		}
	}

	/**
	 * Saves the frozen rows to a file chosen by the user
	 * 
	 * @param evt
	 */
	private void saveFrozenRows(ActionEvent evt) {
		final Snapshot query = dataSet.getDataSet();
		final File dataFile = gridActions.chooseFile(evt);

		if (dataFile != null) {
			dataset.getSettings().getGeneralSettings().getOutputDir()
					.setFile(dataFile);
			query.applyParameters(dataset);
			final ResourceRef ref = new ResourceRef();
			ref.setReference(dataFile.toString());
			try {
				gridActions.applySettings(ref, query, dataset, false);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane pane = new JOptionPane("",
						JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION);

				JOptionPane
						.showMessageDialog(this, Terms.lookup(
								SettingsKeys.IMAGENE_BASE_KEY,
								"Data_save_failure"));
			}
		}
	}

	/**
	 * Selects the rows that were frozen again, clears the grid's edit-guard selection and then
	 * resets the frozen flags of every measure to zeros.
	 */
	private void unfreezeRows(ActionEvent evt) {
		final Snapshot query = dataset.getCurrentQuery();
		int[] flags = query.measures[0].flags[this.columnIndex];
		syncEnabled = false;

		//Reselect the frozen rows
		int[] selection = ArrayOps.trueIndices(ArrayOps.equalIntScalar(flags,
				1));
		table.getSelectionModel().clearSelection();

		//Clear edits
		dataset.getGrid().getEditGuard().clearSelection();

		int counter = 0;
		// Sync is turned on just before the last frozen row is added, so only that final selection
		// change is broadcast. Example: frozen rows 3, 5, 9 turn sync on when counter reaches 3 at
		// row 9.
		for (int t = 0; t < flags.length; t++) {
			if (flags[t] == 1) {
				counter++;
				if (counter == selection.length)
					syncEnabled = true;
				table.getSelectionModel().addSelectionInterval(
						tableModel.viewIndexOf(t), tableModel.viewIndexOf(t));
			}
		}
		syncEnabled = true;

		for (int i = 0; i < query.measures.length; i++) {
			// Each measure gets a fresh all-zero array as long as its own flag array 0. The
			// renderer picks up the new array through refreshRenderers below.
			query.measures[i].flags[this.columnIndex] = new int[query.measures[i].flags[0].length];
		}

		saveFrozenAction.setEnabled(false);
		refreshRenderers();
	}

	/**
	 * Freezing replaces the previous frozen set. Each measure gets a new array as long as measure
	 * 0's flag array 0, with 1 at each selected model row.
	 */
	private void freezeRows(ActionEvent evt) {

		final Snapshot query = dataset.getCurrentQuery();
		int[] selectedRows = tableModel.toModelRows(table.getSelectedRows());
		int flagsLen = query.measures[0].flags[0].length;
		int[][] flags = new int[query.measures.length][flagsLen];
		int counter = 0;

		for (int t = 0; t < selectedRows.length; t++) {
			for (int i = 0; i < query.measures.length; i++) {
				flags[i][selectedRows[t]] = 1;
				// counter ends as the number of selected rows times the number of measures. It is
				// above zero whenever any row is selected.
				counter++;
			}
		}

		for (int i = 0; i < query.measures.length; i++) {
			query.measures[i].flags[this.columnIndex] = flags[i];
		}

		// With no selection, every array is all zeros and the save action keeps its current state.
		if (counter > 0)
			saveFrozenAction.setEnabled(true);

		refreshRenderers();
	}

	/**
	 * Deletes the saved order and puts the visible columns back in model order. close still writes
	 * a new file when the panel is closed.
	 */
	private void resetColumnOrder(ActionEvent evt) {
		File saveFile = new File(ImageneApp.getDotImageneDir()
				+ File.separator + "igtable.txt");
		if (saveFile.exists())
			saveFile.delete();

		moveSelectedColumnsFirst();
	}

	void close() {
		try {
			// Runs before release so the saved order comes from the table and data set as they
			// are. A failure is only printed, so closing still goes on.
			saveColumnOrder();
		} catch (IOException e) {
			System.out.println(e);
		}

		release();
		closeCallback.run();
	}

	/**
	 * Detaches every listener this panel added, clears the data set and the undo history, and then
	 * drops gui. The refresh on gui must come first, while the field is still set.
	 */
	public void release() {
		gui.refreshSelectionState();

		this.dataset.getGrid().getEditGuard().removeListener(dataListener);
		this.dataset.getGrid().removeListener(spotsListener);
		if (this.dataset.getCurrentQuery() != null)
			this.dataset.getCurrentQuery().removeListener(viewChangeListener);
		table.getSelectionModel().removeListSelectionListener(selectionListener);

		this.dataSet.removeTableModelListener(tableModelListener);

		this.dataSet.clear();
		columnSelector.getModel().removeChangeListener(columnSelectionListener);
		table.removeMouseListener(doubleClickListener);
		UndoRedoManager.getInstance().clear2();
		gui = null;
	}

	/**
	 * Turns automatic resizing off and gives each column a minimum of 50 pixels and a preferred
	 * width equal to its header text width.
	 */
	private void sizeColumnsToFit() {
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		//Force columns to fit based on the columnname
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn col = table.getColumn(table.getColumnName(i));
			int width = getPreferredColumnWidth(col);

			col.setMinWidth(50);

			col.setPreferredWidth(width);

			col.sizeWidthToFit();

		}
	}

	/**
	 * Measures the header value with the table's default String renderer, as though it were the
	 * cell at row 0, column 0, and returns that component's preferred width.
	 */
	private int getPreferredColumnWidth(TableColumn column) {
		TableCellRenderer headerRenderer = column.getHeaderRenderer();

		Component headerComp = table.getDefaultRenderer(String.class)
				.getTableCellRendererComponent(table, column.getHeaderValue(),
						false, false, 0, 0);

		return headerComp.getPreferredSize().width;
	}

	/**
	 * Returns one boolean per row, true at each selected model row. The array is sized by the
	 * table's row count, so model indices must be below it.
	 */
	public boolean[] getFlags() {

		System.out.println("TextOutputViewer.getSelection");
		int[] selectedIndexes = tableModel.toModelRows(table
				.getSelectedRows());
		boolean[] flags = new boolean[table.getRowCount()];
		for (int i = 0; i < selectedIndexes.length; i++) {
			flags[selectedIndexes[i]] = true;
		}
		return flags;
	}

	/**
	 * Selects the view rows of every true entry and scrolls to the first. Sync is off and the
	 * selection model is marked as adjusting for the whole update, so the selection listener
	 * neither rebroadcasts it nor updates the count. The label is therefore set directly at the
	 * end.
	 */
	public void setFlags(boolean[] flags) {

		System.out.println("In RawViewer Selection changed");
		
		int[] selectedIndexes = ArrayOps.trueIndices(ArrayOps
				.equalBooleanScalar(flags, true));
		
		syncEnabled = false;

		if (selectedIndexes != null && selectedIndexes.length > 0) {
			table.getSelectionModel().setValueIsAdjusting(true);
			table.getSelectionModel().clearSelection();
			for (int i = 0; i < selectedIndexes.length; i++)
				table.getSelectionModel().addSelectionInterval(
						tableModel.viewIndexOf(selectedIndexes[i]),
						tableModel.viewIndexOf(selectedIndexes[i]));
			Rectangle rectangle = table.getVisibleRect();
			Rectangle cellRect = table
					.getCellRect(tableModel
							.viewIndexOf(selectedIndexes[0]), 0, true);
			rectangle = new Rectangle(rectangle.x, cellRect.y, rectangle.width,
					cellRect.height);
			
			table.scrollRectToVisible(rectangle);
			table.getSelectionModel().setValueIsAdjusting(false);
		} else {
			table.clearSelection();
		}

		syncEnabled = true;
		table.repaint();
		selectedRowsLabel.setText(Terms.lookup(SettingsKeys.MEASURE_KEY,
				"Selected_rows")
				+ ": " + table.getSelectedRows().length);
	}

	/**
	 * Hide all buttons of the panel
	 *  
	 */
	public void hideButtons() {
		// Each button is checked for null before it is hidden.
		if (saveButton != null)
			saveButton.setVisible(false);

		if (closeButton != null)
			closeButton.setVisible(false);

		if (exportButton != null)
			exportButton.setVisible(false);
	}

	/**
	 * Thread that saves the data. Used by the 'Save' button
	 */
	public class SaveThread extends Thread {
		private ResourceRef target;

		private Snapshot writeOptions;

		private DataSession saveDataset;

		public SaveThread(ResourceRef target, Snapshot writeOptions,
				DataSession saveDataset) {
			super();
			this.target = target;
			this.writeOptions = writeOptions;
			this.saveDataset = saveDataset;
			this.setName(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
					"saveDataThread"));
		}

		@Override
		public void run() {
			try {
				gui.getGlassPane().setVisible(true);
				gui.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
				gridActions.applyConfig(target, writeOptions, saveDataset,
						false);
				JOptionPane.showMessageDialog(gui, Terms.lookup(
						SettingsKeys.IMAGENE_BASE_KEY, "Results_Saved"));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(gui, Terms.lookup(
						SettingsKeys.IMAGENE_BASE_KEY, "Failed_to_save_results"));
				e.printStackTrace();
			} finally {
				gui.getGlassPane().setVisible(false);
				gui.setCursor(null);
			}

		}
	}

	/**
	 * Paints every cell through one label shared by ViewTable. A selected row gets highlightColor.
	 * A frozen row that is not selected gets the darker shade with white text. Any other cell gets
	 * its column colour, with the blue shifted by 20 on even view rows. Example: white on an even
	 * row becomes (255, 255, 235), and light blue (219, 237, 252) becomes (219, 237, 232).
	 */
	class RowHighlightRenderer extends DefaultTableCellRenderer {
		private int[] rowFlags = null;

		private ImageneTableModel model;

		/**
		 * Leaves rowFlags null, which getTableCellRendererComponent indexes, so setRowFlags must
		 * be called before the first paint.
		 */
		public RowHighlightRenderer() {
			super();
		}

		public RowHighlightRenderer(int[] rowFlags, ImageneTableModel model) {
			super();
			this.rowFlags = rowFlags;
			this.model = model;
		}

		/**
		 * @param rowFlags
		 *            The rowFlags to set.
		 */
		public void setRowFlags(int[] rowFlags) {
			this.rowFlags = rowFlags;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
		 *      java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			// Every cell gets the same label, so all the text, colours and font below are set on
			// each call.
			final JLabel label = (JLabel) ((ViewTable) table).getCellLabel(row, col);

			if (value != null) {
				label.setText((value).toString());
			} else
				label.setText("");

			Color rowColor = null;
			Color textColor = Color.black;
			// check if the row is flagged
			if (rowFlags[model.convertRowIndexToModel(row)] == 1 && !isSelected) {
				rowColor = highlightColor.darker();
				textColor = Color.white;
			} else if (!isSelected) {
				// Columns that were visible when computeColumnColors last ran have a non-null
				// colour, which getBlue below relies on.
				rowColor = columnColors[table.convertColumnIndexToModel(col)];
				if (row % 2 == 0) {
					if (rowColor.getBlue() < 240){
						rowColor = new Color(rowColor
								.getRed(), rowColor.getGreen(), rowColor
								.getBlue()+20);
					}else{
						rowColor = new Color(rowColor
								.getRed(), rowColor.getGreen(), rowColor
								.getBlue()-20);
					}
				}
			}

			if (isSelected) {
				rowColor = highlightColor;
			}

			label.setOpaque(true);
			label.setBackground(rowColor);
			label.setForeground(textColor);
			label.setFont(GuiUtils.smallDialogFont);

			return label;
		}
	}

	/**
	 * JTable that hands the renderer a single JLabel for all cells.
	 */
	public class ViewTable extends JTable {

		public ViewTable(ImageneTableModel model) {
			super(model);
		}

		public void configure() {
			// Intialize the local variables
			initializeLocalVars();

			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		}

		/**
		 * Ignores row and col and always returns the same label. This works because the renderer
		 * sets every property of it before each cell is painted.
		 */
		public Component getCellLabel(int row, int col) {
			return cellLabel;
		}

		JLabel cellLabel = new JLabel();

	}
}
