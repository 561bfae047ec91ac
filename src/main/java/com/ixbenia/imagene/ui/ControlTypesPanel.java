/*
 * Edits the control types held in an image configuration, where each type carries a name, a
 * colour, three thresholds and a list of gene IDs. The upper list is bound directly to the
 * configuration's category model. Both its selection listener and a list-data listener on that
 * model call updateDisplay, which fills the read-only threshold fields and the gene-ID list for
 * the selected type and then asks the workspace grid to reapply the configuration. Button handlers
 * open dialogs or a file chooser, change the selected category's models in place, and call
 * updateDisplay afterwards. The grid is fetched once from the GUI singleton's workspace, so that
 * workspace must exist before the panel is built.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.ControlType;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridConstants;
import com.ixbenia.grid.GridException;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.config.EnableablePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class ControlTypesPanel extends EnableablePanel {
	/**
	 * Shared configuration whose category model backs the control type list; every edit made here
	 * goes straight into it.
	 */
	ImageConfig config;
	/**
	 * Owner passed to the dialogs opened by the add, edit and add-gene-ID handlers.
	 */
	Frame parentFrame;
	/**
	 * Grid captured once in the constructor; updateDisplay and onUpdateVisual both hand the config
	 * to its applyRemove.
	 */
	Grid gridManager;
	
	/**
	 * One filter shared by all instances and offered in the load-gene-IDs chooser. The suffix test
	 * lowercases the name first, so "IDS.TXT" matches as well as "ids.txt". Directories are
	 * accepted so the user can still browse into folders.
	 */
	private static FileFilter txtFileFilter = new FileFilter() {
		//Accept all directories and all .txt files.
		@Override
		public boolean accept(File f) {
			return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
		}
		
		//The description of this filter
		@Override
		public String getDescription() {
			// The description is looked up through Terms each time the chooser asks for it, so it
			// follows the current locale's terms.
			return Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,
			"TEXT_FILTER");
		}
	};
	

	/**
	 * Creates new form ControlTypesPanel
	 */
	public ControlTypesPanel(Frame parentFrame, ImageConfig config) {
		this.config = config;
		this.parentFrame = parentFrame;
		// The grid reference is taken once here; later calls use this stored reference rather than
		// asking the workspace again.
		gridManager = ImageneGui.getInstance().
		getWorkspace().getGrid();
		
		// Must run before the following lines, which use the list and scroll panes it creates and
		// would otherwise meet null fields.
		initComponents();
		
		// The list shows the configuration's own model rather than a copy, so categories added or
		// removed anywhere appear here at once.
		controlTypeList.setModel(config.getSpotCategories());
		controlTypeList.setCellRenderer(new ControlTypeCellRenderer());
		controlTypeScroll.setViewportView(controlTypeList);
		
		sortButton.setVisible(false);
		sortIdsButton.setVisible(false);
		
		// With nothing selected yet, this takes the empty branch and replaces the placeholder
		// texts set in initComponents with empty strings.
		updateDisplay();
		
		// Any change to the category list, such as a dialog appending a type or
		// removeSpotCategories deleting some, refreshes the detail side and so also reapplies the
		// config to the grid.
		ListDataListener ldl = new ListDataListener() {
			public void contentsChanged(ListDataEvent e) { updateDisplay(); }
			public void intervalAdded(ListDataEvent e) { updateDisplay(); }
			public void intervalRemoved(ListDataEvent e) { updateDisplay(); }
		};
		config.getSpotCategories().addListDataListener(ldl);
	}
	
	/**
	 * Rebuilds the detail side from the current selection, then reapplies the config to the grid.
	 * The size check catches a selection index left stale after categories were removed: with 3
	 * categories and index 3 selected, the empty branch runs instead of getSpotCategory(3). It
	 * runs on every selection change and every list-data event, so one user action can trigger it
	 * several times.
	 */
	public void updateDisplay() {
		if ((controlTypeList.getSelectedIndex() < 0) ||
				(config.getSpotCategories().getSize()
						<= controlTypeList.getSelectedIndex())) {
			// A fresh empty model detaches the gene list from whichever category was shown before.
			geneIdList.setModel(new DefaultListModel());
			minExpressionField.setText("");
			maxExpressionField.setText("");
			maxCvField.setText("");
			// initComponents adds both lists directly to their panels. Setting them as viewport
			// views moves them into the scroll panes, because a Swing component has only one
			// parent, so the first call is what places the gene list inside geneIdScroll.
			geneIdScroll.setViewportView(geneIdList);
			controlTypeScroll.setViewportView(controlTypeList);
		} else {
			// When several rows are selected, getSelectedIndex gives the lowest one, so that
			// category is the one displayed.
			ControlType ct = config.getSpotCategory(
					controlTypeList.getSelectedIndex());
			// Binds the gene list to the category's own model, so IDs added by the dialog or by a
			// file load show up without copying.
			geneIdList.setModel(ct.getGeneIds());
			// Values are shown in Double.toString form, e.g. 0.5 gives "0.5" and 1000 gives
			// "1000.0". The fields are read-only, so they only mirror the category.
			minExpressionField.setText(
					new Double(ct.getMinExpression()).toString());
			maxExpressionField.setText(
					new Double(ct.getMaxExpression()).toString());
			maxCvField.setText(new Double(ct.getMaxCv()).toString());
			geneIdScroll.setViewportView(geneIdList);
			controlTypeScroll.setViewportView(controlTypeList);
		}
		
		// Runs after either branch, so even clearing the selection reapplies the config. A
		// GridException is only printed, and the panel stays usable.
		try {
			gridManager.applyRemove(config);
		} catch (GridException e) {
			e.printStackTrace();
		}
	}
	
	//<editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents() {//GEN-BEGIN:initComponents
		controlTypePanel = new JPanel();
		controlTypeList = new JList();
		controlTypeLabel = new JLabel();
		thresholdPanel = new JPanel();
		minExpressionField = new JTextField();
		minExpressionLabel = new JLabel();
		maxExpressionField = new JTextField();
		maxExpressionLabel = new JLabel();
		maxCvField = new JTextField();
		maxCvLabel = new JLabel();
		buttonPanel = new JPanel();
		addButton = new JButton();
		removeButton = new JButton();
		editButton = new JButton();
		sortButton = new JButton();
		controlTypeScroll = new JScrollPane();
		geneIdPanel = new JPanel();
		geneIdList = new JList();
		geneIdLabel = new JLabel();
		geneIdScroll = new JScrollPane();
		geneIdButtonPanel = new JPanel();
		removeGeneIdButton = new JButton();
		addGeneIdButton = new JButton();
		sortIdsButton = new JButton();
		loadGeneIdsButton = new JButton();
		saveGeneIdsButton = new JButton();
		spacerPanel = new JPanel();
		visualPanel = new JPanel();
		updateVisualButton = new JButton();
		
		// Outer layout: control-type section in row 0, gene-ID section in row 1, spacer and visual
		// panels at column 1 row 1, and the update button in row 3.
		setLayout(new java.awt.GridBagLayout());
		
		// Preferred and minimum sizes are equal, so layouts that honour minimum size will not
		// shrink the panel below 361 by 460.
		setPreferredSize(new java.awt.Dimension(361, 460));
		setMinimumSize(new java.awt.Dimension(361, 460));
		setDoubleBuffered(false);
		controlTypePanel.setLayout(new java.awt.GridBagLayout());
		
		controlTypePanel.setPreferredSize(new java.awt.Dimension(389, 260));
		controlTypePanel.setMinimumSize(new java.awt.Dimension(300, 240));
		// Every selection change, including the clearSelection call in onRemove, goes through
		// onSelectionChanged to updateDisplay.
		controlTypeList.addListSelectionListener(new ListSelectionListener() {
			
			public void valueChanged(ListSelectionEvent evt) {
				onSelectionChanged(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints3 = new
		java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.insets = new java.awt.Insets(0, 0, 5, 0);
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		// The list is placed here at column 0, but the constructor's setViewportView later moves
		// it into controlTypeScroll at column 1.
		controlTypePanel.add(controlTypeList, gridBagConstraints3);
		
		controlTypeLabel.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Control_type_list"));
		controlTypeLabel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Existing_types_of_control_spots"));
		controlTypeLabel.setForeground(java.awt.Color.black);
		controlTypeLabel.setFont(new java.awt.Font("Dialog", 1, 12));
		java.awt.GridBagConstraints gridBagConstraints5 = new
		java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.ipady = 3;
		gridBagConstraints5.insets = new java.awt.Insets(10, 0, 0, 0);
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		controlTypePanel.add(controlTypeLabel, gridBagConstraints5);
		
		// Threshold labels and fields stack in one column, each label above its field: rows 0–1
		// minimum, rows 2–3 maximum, rows 4–5 CV.
		thresholdPanel.setLayout(new java.awt.GridBagLayout());
		
		thresholdPanel.setPreferredSize(new java.awt.Dimension(300, 108));
		minExpressionField.setPreferredSize(new java.awt.Dimension(100, 20));
		minExpressionField.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Lower_expression_threshold"));
		// Read-only; the placeholder text is overwritten by the constructor's first updateDisplay.
		minExpressionField.setEditable(false);
		minExpressionField.setText("jTextField1");
		minExpressionField.setMinimumSize(new java.awt.Dimension(100, 20));
		java.awt.GridBagConstraints gridBagConstraints43 = new
		java.awt.GridBagConstraints();
		gridBagConstraints43.gridx = 0;
		gridBagConstraints43.gridy = 1;
		gridBagConstraints43.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(minExpressionField, gridBagConstraints43);
		
		minExpressionLabel.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Minimum_expression_allowed"));
		minExpressionLabel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Lower_expression_threshold"));
		java.awt.GridBagConstraints gridBagConstraints42 = new
		java.awt.GridBagConstraints();
		gridBagConstraints42.gridx = 0;
		gridBagConstraints42.gridy = 0;
		gridBagConstraints42.insets = new java.awt.Insets(0, 0, 0, 4);
		gridBagConstraints42.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(minExpressionLabel, gridBagConstraints42);
		
		maxExpressionField.setPreferredSize(new java.awt.Dimension(100, 20));
		maxExpressionField.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Upper_expression_threshold"));
		maxExpressionField.setEditable(false);
		maxExpressionField.setText("jTextField2");
		maxExpressionField.setMinimumSize(new java.awt.Dimension(100, 20));
		java.awt.GridBagConstraints gridBagConstraints2 = new
		java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 3;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(maxExpressionField, gridBagConstraints2);
		
		maxExpressionLabel.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Maximum_expression_allowed"));
		maxExpressionLabel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Upper_expression_threshold"));
		java.awt.GridBagConstraints gridBagConstraints1 = new
		java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 2;
		gridBagConstraints1.insets = new java.awt.Insets(0, 0, 0, 4);
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(maxExpressionLabel, gridBagConstraints1);
		
		maxCvField.setPreferredSize(new java.awt.Dimension(100, 20));
		maxCvField.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Upper_threshold_for_inter-spot_CV"));
		maxCvField.setEditable(false);
		maxCvField.setText("jTextField3");
		maxCvField.setMinimumSize(new java.awt.Dimension(100, 20));
		java.awt.GridBagConstraints gridBagConstraints4 = new
		java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 5;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(maxCvField, gridBagConstraints4);
		
		maxCvLabel.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Maximum_CV_allowed"));
		maxCvLabel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Upper_threshold_for_inter-spot_CV"));
		java.awt.GridBagConstraints gridBagConstraints41 = new
		java.awt.GridBagConstraints();
		gridBagConstraints41.gridx = 0;
		gridBagConstraints41.gridy = 4;
		gridBagConstraints41.anchor = java.awt.GridBagConstraints.WEST;
		thresholdPanel.add(maxCvLabel, gridBagConstraints41);
		
		java.awt.GridBagConstraints gridBagConstraints45 = new
		java.awt.GridBagConstraints();
		gridBagConstraints45.gridx = 1;
		gridBagConstraints45.gridy = 2;
		gridBagConstraints45.anchor = java.awt.GridBagConstraints.WEST;
		controlTypePanel.add(thresholdPanel, gridBagConstraints45);
		
		// Buttons stack in one column: add in row 0, remove in row 1, edit in row 2, sort in row
		// 3.
		buttonPanel.setLayout(new java.awt.GridBagLayout());
		
		addButton.setPreferredSize(new java.awt.Dimension(113, 27));
		addButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Add_a_control_type"));
		addButton.setMaximumSize(new java.awt.Dimension(113, 27));
		addButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Add"));
		addButton.setMinimumSize(new java.awt.Dimension(113, 27));
		addButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAdd(evt);
			}
		});
		
		// gridx and gridy keep their RELATIVE defaults, so add, as the first component, lands in
		// the top cell.
		java.awt.GridBagConstraints gridBagConstraints51 = new
		java.awt.GridBagConstraints();
		gridBagConstraints51.anchor = java.awt.GridBagConstraints.EAST;
		buttonPanel.add(addButton, gridBagConstraints51);
		
		removeButton.setPreferredSize(new java.awt.Dimension(113, 27));
		removeButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Remove_selected_control_type"));
		removeButton.setMaximumSize(new java.awt.Dimension(113, 27));
		removeButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Remove"));
		removeButton.setMinimumSize(new java.awt.Dimension(113, 27));
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemove(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints6 = new
		java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.EAST;
		buttonPanel.add(removeButton, gridBagConstraints6);
		
		editButton.setPreferredSize(new java.awt.Dimension(113, 27));
		editButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Edit_selected_control_type"));
		editButton.setMaximumSize(new java.awt.Dimension(113, 27));
		editButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Edit"));
		editButton.setMinimumSize(new java.awt.Dimension(113, 27));
		editButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onEdit(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints7 = new
		java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 2;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.EAST;
		buttonPanel.add(editButton, gridBagConstraints7);
		
		sortButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Sort"));
		sortButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onSort(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints8 = new
		java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 3;
		buttonPanel.add(sortButton, gridBagConstraints8);
		
		java.awt.GridBagConstraints gridBagConstraints11 = new
		java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 2;
		gridBagConstraints11.gridy = 1;
		gridBagConstraints11.insets = new java.awt.Insets(0, 5, 5, 0);
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.EAST;
		controlTypePanel.add(buttonPanel, gridBagConstraints11);
		
		controlTypeScroll.setPreferredSize(new java.awt.Dimension(300, 80));
		controlTypeScroll.setMinimumSize(new java.awt.Dimension(120, 80));
		controlTypeScroll.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Existing_types_of_control_spots"));
		java.awt.GridBagConstraints gridBagConstraints12 = new
		java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 1;
		gridBagConstraints12.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
		// Filling BOTH lets the scrolled list take all the space its cell is given.
		controlTypePanel.add(controlTypeScroll, gridBagConstraints12);
		
		java.awt.GridBagConstraints gridBagConstraints47 = new
		java.awt.GridBagConstraints();
		gridBagConstraints47.gridx = 0;
		gridBagConstraints47.gridy = 0;
		gridBagConstraints47.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints47.anchor = java.awt.GridBagConstraints.NORTHWEST;
		add(controlTypePanel, gridBagConstraints47);
		
		geneIdPanel.setLayout(new java.awt.GridBagLayout());
		
		geneIdPanel.setPreferredSize(new java.awt.Dimension(389, 200));
		geneIdPanel.setMinimumSize(new java.awt.Dimension(319, 150));
		geneIdPanel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"GeneIDs_assigned_to_selected_control_type"));
		java.awt.GridBagConstraints gridBagConstraints27 = new
		java.awt.GridBagConstraints();
		gridBagConstraints27.gridx = 0;
		gridBagConstraints27.gridy = 1;
		// As with the control list, this position is temporary; updateDisplay moves the gene list
		// into geneIdScroll.
		geneIdPanel.add(geneIdList, gridBagConstraints27);
		
		geneIdLabel.setText(Terms.lookup(GridConstants.GRID_NAME,
		"GeneID_list"));
		geneIdLabel.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"GeneIDs_assigned_to_selected_control_type"));
		java.awt.GridBagConstraints gridBagConstraints26 = new
		java.awt.GridBagConstraints();
		gridBagConstraints26.anchor = java.awt.GridBagConstraints.NORTHWEST;
		geneIdPanel.add(geneIdLabel, gridBagConstraints26);
		
		geneIdScroll.setPreferredSize(new java.awt.Dimension(300, 80));
		geneIdScroll.setMinimumSize(new java.awt.Dimension(120, 80));
		geneIdScroll.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"GeneIDs_assigned_to_selected_control_type"));
		java.awt.GridBagConstraints gridBagConstraints15 = new
		java.awt.GridBagConstraints();
		gridBagConstraints15.gridx = 0;
		gridBagConstraints15.gridy = 1;
		gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.anchor = java.awt.GridBagConstraints.WEST;
		geneIdPanel.add(geneIdScroll, gridBagConstraints15);
		
		geneIdButtonPanel.setLayout(new java.awt.GridBagLayout());
		
		removeGeneIdButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Remove_selected_GeneID"));
		removeGeneIdButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Remove_GeneID"));
		removeGeneIdButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRemoveGeneId(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints22 = new
		java.awt.GridBagConstraints();
		gridBagConstraints22.gridx = 0;
		gridBagConstraints22.gridy = 1;
		gridBagConstraints22.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints22.anchor = java.awt.GridBagConstraints.EAST;
		geneIdButtonPanel.add(removeGeneIdButton, gridBagConstraints22);
		
		addGeneIdButton.setPreferredSize(new java.awt.Dimension(113, 27));
		addGeneIdButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Add_GeneID_to_the_list"));
		addGeneIdButton.setMaximumSize(new java.awt.Dimension(113, 27));
		addGeneIdButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Add_GeneID"));
		addGeneIdButton.setMinimumSize(new java.awt.Dimension(113, 27));
		addGeneIdButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAddGeneId(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints21 = new
		java.awt.GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 0;
		gridBagConstraints21.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints21.anchor = java.awt.GridBagConstraints.EAST;
		geneIdButtonPanel.add(addGeneIdButton, gridBagConstraints21);
		
		sortIdsButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Sort_IDs"));
		sortIdsButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onSortIds(evt);
			}
		});
		
		// Column 0, row 2 is the same cell that loadGeneIdsButton takes below; the constructor
		// hides this button.
		java.awt.GridBagConstraints gridBagConstraints9 = new
		java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 2;
		geneIdButtonPanel.add(sortIdsButton, gridBagConstraints9);
		
		loadGeneIdsButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Load_GeneIDs_from_file"));
		loadGeneIdsButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onLoadGeneIds(evt);
			}
		});
		
		java.awt.GridBagConstraints gridBagConstraints13 = new
		java.awt.GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 2;
		gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
		geneIdButtonPanel.add(loadGeneIdsButton, gridBagConstraints13);
		
		saveGeneIdsButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Save_GeneIDs"));
		// The save button starts hidden, and setSaveGeneIdsEnabled only changes whether it is
		// enabled, not whether it is visible.
		saveGeneIdsButton.setVisible(false);
		java.awt.GridBagConstraints gridBagConstraints14 = new
		java.awt.GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 3;
		gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
		geneIdButtonPanel.add(saveGeneIdsButton, gridBagConstraints14);
		
		java.awt.GridBagConstraints gridBagConstraints18 = new
		java.awt.GridBagConstraints();
		gridBagConstraints18.gridx = 1;
		gridBagConstraints18.gridy = 1;
		gridBagConstraints18.insets = new java.awt.Insets(0, 5, 0, 0);
		gridBagConstraints18.anchor = java.awt.GridBagConstraints.NORTH;
		geneIdPanel.add(geneIdButtonPanel, gridBagConstraints18);
		
		java.awt.GridBagConstraints gridBagConstraints46 = new
		java.awt.GridBagConstraints();
		gridBagConstraints46.gridx = 0;
		gridBagConstraints46.gridy = 1;
		gridBagConstraints46.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints46.anchor = java.awt.GridBagConstraints.NORTHWEST;
		add(geneIdPanel, gridBagConstraints46);
		
		spacerPanel.setLayout(new java.awt.GridBagLayout());
		
		java.awt.GridBagConstraints gridBagConstraints23 = new
		java.awt.GridBagConstraints();
		gridBagConstraints23.gridx = 1;
		gridBagConstraints23.gridy = 1;
		gridBagConstraints23.insets = new java.awt.Insets(0, 5, 0, 0);
		add(spacerPanel, gridBagConstraints23);
		
		visualPanel.setLayout(new java.awt.GridBagLayout());
		
		java.awt.GridBagConstraints gridBagConstraints25 = new
		java.awt.GridBagConstraints();
		gridBagConstraints25.gridx = 1;
		gridBagConstraints25.gridy = 1;
		gridBagConstraints25.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints25.insets = new java.awt.Insets(0, 5, 0, 10);
		add(visualPanel, gridBagConstraints25);
		
		updateVisualButton.setToolTipText(Terms.lookup(GridConstants.GRID_NAME,
		"Update_visualization_of_controls_tip"));
		updateVisualButton.setText(Terms.lookup(GridConstants.GRID_NAME,
		"Update_Visual"));
		updateVisualButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onUpdateVisual(evt);
			}
		});
		
		// The update button sits in row 3 of the outer layout, below both sections, anchored to
		// the top of its cell.
		java.awt.GridBagConstraints gridBagConstraints17 = new
		java.awt.GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 3;
		gridBagConstraints17.insets = new java.awt.Insets(5, 0, 5, 0);
		gridBagConstraints17.anchor = java.awt.GridBagConstraints.NORTH;
		add(updateVisualButton, gridBagConstraints17);
		
	}//GEN-END:initComponents
	
	
	/**
	 * Appends every line of a chosen text file as a gene ID of the selected category, then sorts
	 * that category's IDs and refreshes the panel. With several categories selected,
	 * getSelectedIndex returns the lowest index, so only that category receives the IDs. Lines are
	 * added exactly as readLines returns them, with no trimming or filtering here. With no
	 * selection, an error dialog is shown instead.
	 */
	private void onLoadGeneIds(ActionEvent evt) {
		if (controlTypeList.getSelectedIndex() > -1) {
			// The screen size is used to centre the chooser.
			Dimension screenSize =
					Toolkit.getDefaultToolkit().getScreenSize();
			
			JFileChooser fc = new JFileChooser();
			
			fc.setPreferredSize(new Dimension(500, 350));
			
			Dimension size = fc.getSize();
			fc.setLocation(new Point((screenSize.width - size.width) / 2,
					(screenSize.height - size.height) / 2));
			
			ResourceRef rr = new ResourceRef();
			fc.addChoosableFileFilter(txtFileFilter);
			ImageneGui.getInstance().
			getWorkspace().getSettings().getGeneralSettings().getGridDirectory();
			fc.setDialogTitle(Terms.lookup(GridConstants.GRID_NAME,
			"Load_file_with_selected_GeneID"));
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			
			// A null approve text lets the chooser use the default button text for an open dialog.
			int returnVal = fc.showDialog(this, null);
			
			// Cancel returns silently. An error result or a missing file falls through with lines
			// still null and shows the load-failure message.
			if (returnVal == JFileChooser.CANCEL_OPTION) {
				return;
			}
			
			File file = fc.getSelectedFile();
			
			String[] lines = null;
			
			if ((file != null) && (returnVal == JFileChooser.APPROVE_OPTION)) {
				try {
					// Any exception while reading, such as a missing file or an I/O error, reduces
					// to a printed message and the failure dialog.
					lines = readLines(file);
				} catch (Exception ex) {
					lines = null;
					System.out.println(ex.getMessage());    
				}
			}
			
			if (lines == null) {
				showError(Terms.lookup(GridConstants.GRID_NAME,
				"Load_file_failure"));
			} else {
				// Each line goes straight into the category's gene-ID model, which the gene list
				// is already bound to.
				for (int i = 0; i < lines.length; i ++) {
					config.getSpotCategory(
							controlTypeList.getSelectedIndex()).getGeneIds().addElement(
									lines[i]);
				}
				
				// Sorting happens once, after all lines have been appended, not after each line.
				config.getSpotCategory(
						controlTypeList.getSelectedIndex()).sortGeneIds();
				
				// Also reapplies the config to the grid with the new IDs.
				updateDisplay();
			}
		} else {
			showError(Terms.lookup(GridConstants.GRID_NAME,
			"Select_Control_Type_msg"));
		}	
	}
	
	/**
	 * Explicit reapply on request. Unlike updateDisplay, a GridException here is swallowed without
	 * any output.
	 */
	private void onUpdateVisual(ActionEvent evt) {
		try {
			gridManager.applyRemove(config);
		} catch (GridException e) {}
	}
	
	private void onSortIds(ActionEvent evt) {
		
	}
	
	private void onSort(ActionEvent evt) {
		
	}
	
	/**
	 * Removes every selected gene ID from the selected category. Each removal shifts later
	 * elements down by one, so the remaining selected indices are corrected as the loop goes.
	 */
	private void onRemoveGeneId(ActionEvent evt) {
		if (controlTypeList.getSelectedIndex() > -1) {
			int[] selections = geneIdList.getSelectedIndices();
			
			for (int i = 0; i < selections.length; i ++) {
				config.getSpotCategory(controlTypeList.getSelectedIndex()).
				getGeneIds().remove(selections[i]);
				
				// Example: selections [1,3,4]. Removing 1 turns the rest into [2,3]; removing 2,
				// formerly 3, turns the last into 2; removing 2, formerly 4, finishes, so all
				// three original rows are gone.
				for (int j = i + 1; j < selections.length; j ++) {
					if (selections[j] > selections[i]) {
						selections[j] = selections[j] - 1;
					}
				}
			}
			
			updateDisplay();
		} else {
			showError(Terms.lookup(GridConstants.GRID_NAME,
			"Select_Control_Type_msg"));
		}
	}
	
	/**
	 * Opens GeneIDDialog for the selected category only when exactly one category is selected.
	 * With several selected, nothing happens and no message is shown. The panel refreshes once
	 * show returns.
	 */
	private void onAddGeneId(ActionEvent evt) {
		if (controlTypeList.getSelectedIndex() > -1) {
			if (controlTypeList.getSelectedValues().length == 1) {
				GeneIDDialog a = new GeneIDDialog(parentFrame,
						true, config.getSpotCategory(
								controlTypeList.getSelectedIndex()));
				a.setLocationRelativeTo(parentFrame);
				a.show();
				
				updateDisplay();
			}
		} else {
			showError(Terms.lookup(GridConstants.GRID_NAME,
			"Select_Control_Type_msg"));
		}
	}
	
	/**
	 * Acts only when exactly one category is selected; with none or several selected, the button
	 * does nothing.
	 */
	private void onEdit(ActionEvent evt) {
		if (controlTypeList.getSelectedIndices().length == 1) {
			ControlTypeDialog a = new ControlTypeDialog(parentFrame, config,
					true, config.getSpotCategory(
							controlTypeList.getSelectedIndex()));
			a.setLocationRelativeTo(parentFrame);
			a.show();
			
			// Storing the category back at its own index lets the list model notify its listeners
			// of the edit, including this panel's data listener.
			config.getSpotCategories().set(controlTypeList.getSelectedIndex(),
					config.getSpotCategory(controlTypeList.getSelectedIndex()));
			
			updateDisplay();
		}
	}
	
	private void onSelectionChanged(ListSelectionEvent evt) {
		updateDisplay();
	}
	
	/**
	 * The indices are captured first, then the selection is cleared. The refresh triggered by the
	 * clear therefore does not read a category that is about to be deleted. JList returns the
	 * indices in ascending order, and with nothing selected an empty array is passed on.
	 */
	private void onRemove(ActionEvent evt) {
		int[] selections = controlTypeList.getSelectedIndices();
		controlTypeList.clearSelection();
		
		config.removeSpotCategories(selections);
	}
	
	/**
	 * Opens ControlTypeDialog with no category, unlike onEdit, which passes the selected one. A
	 * category added to the model reaches the display through the list-data listener as well as
	 * the refresh below.
	 */
	private void onAdd(ActionEvent evt) {
		ControlTypeDialog a = new ControlTypeDialog(parentFrame, config,
				true, null);
		a.setLocationRelativeTo(parentFrame);
		a.show();
		updateDisplay();
	}
	
	//<editor-fold defaultstate="collapsed" desc=" custom methods ">
	private String[] readLines(File f) throws Exception {
		// Collects every line of f in file order, without line terminators, using FileReader's
		// platform default charset. An empty file yields a zero-length array.
		java.util.ArrayList lines = new java.util.ArrayList();

		java.io.LineNumberReader reader = null;
		
		reader = new java.io.LineNumberReader(new java.io.FileReader(f));

		try {
			// The non-null start value only serves to enter the loop; the null returned at end of
			// file ends it and is never stored.
			String line = " ";
			
			while (line != null) {
				reader.getLineNumber();
				line = reader.readLine();
				if (line != null) {
					lines.add(line);
				}
			}
		} finally {
			// Closes the reader even when readLine throws; the exception still propagates to
			// onLoadGeneIds.
			reader.close();
		}

		// Copies the raw list into a String array; every element is a String because only readLine
		// results were added.
		String[] toReturn = new String[lines.size()];
		for (int i = 0; i < toReturn.length; i ++) {
			toReturn[i] = (String) lines.get(i);
		}

		return toReturn;
	}
	
	/**
	 * Shows a modal error dialog over this panel, with a localized "Error" title.
	 */
	private void showError(String message) {
		new JOptionPane();
		JOptionPane.showMessageDialog(this, message,
				Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"Error"),
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Same as showError, but with an information icon and a localized "Success" title.
	 */
	private void showSuccess(String message) {
		JOptionPane.showMessageDialog(this, message,
				Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY,"Success"),
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Changes only the enabled state; the button stays invisible because initComponents hid it.
	 */
	public void setSaveGeneIdsEnabled(boolean enabled) {
		if (saveGeneIdsButton != null) {
			saveGeneIdsButton.setEnabled(enabled);
		};
	}
	
	/**
	 * Hides the button while leaving its listener attached; it can be shown again with setVisible.
	 */
	public void hideAddButton() {
		addButton.setVisible(false);
	}
	
	public void hideRemoveButton() {
		removeButton.setVisible(false);
	}
	//</editor-fold>

	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc=" variables ">     
	private javax.swing.JPanel controlTypePanel;
	/**
	 * Its selected index drives every detail view and gene-ID action in this panel.
	 */
	private javax.swing.JList controlTypeList;
	private javax.swing.JLabel controlTypeLabel;
	private javax.swing.JPanel thresholdPanel;
	private javax.swing.JTextField minExpressionField;
	private javax.swing.JLabel minExpressionLabel;
	private javax.swing.JTextField maxExpressionField;
	private javax.swing.JLabel maxExpressionLabel;
	private javax.swing.JTextField maxCvField;
	private javax.swing.JLabel maxCvLabel;
	private javax.swing.JPanel buttonPanel;
	protected javax.swing.JButton addButton;
	protected javax.swing.JButton removeButton;
	protected javax.swing.JButton editButton;
	private javax.swing.JButton sortButton;
	private javax.swing.JScrollPane controlTypeScroll;
	private javax.swing.JPanel geneIdPanel;
	/**
	 * Its model is swapped on each updateDisplay, either to the selected category's IDs or to an
	 * empty model.
	 */
	private javax.swing.JList geneIdList;
	private javax.swing.JLabel geneIdLabel;
	private javax.swing.JScrollPane geneIdScroll;
	private javax.swing.JPanel geneIdButtonPanel;
	private javax.swing.JButton removeGeneIdButton;
	private javax.swing.JButton addGeneIdButton;
	private javax.swing.JButton sortIdsButton;
	private javax.swing.JButton loadGeneIdsButton;
	private javax.swing.JButton saveGeneIdsButton;
	private javax.swing.JPanel spacerPanel;
	private javax.swing.JPanel visualPanel;
	private javax.swing.JButton updateVisualButton;
	//</editor-fold>//GEN-END:variables
	
	
	class ColorIcon implements Icon, SwingConstants {
		/**
		 * Fixed 10 by 10 size, reported to the label, which uses it for layout next to the text.
		 */
		private int width = 10;
		private int height = 10;
		
		Color color = null;
		
		public ColorIcon(Color aColor) {
			super();
			color = aColor;
		}
		
		/** Return the icon's height */
		public int getIconHeight() {
			return height;
		}

		/** Return the icon's width */
		public int getIconWidth() {
			return width;
		}
		
		/** Draw the icon at the specified location. Icon implementations
		 * may use the Component argument to get properties useful for
		 * painting, e.g. the foreground or background color.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Figure out what color to paint with.
			if (c.isEnabled()) {
				// The outline is black when the list is enabled and grey when it is disabled.
				g.setColor(java.awt.Color.black);
			} else {
				g.setColor(java.awt.Color.gray);
			}
			
			// With a null colour nothing is painted, though the icon still reserves its 10 by 10
			// space. drawRect(x, y, 10, 10) covers x to x+10 and fillRect(x+1, y+1, 9, 9) covers
			// x+1 to x+9, so the fill sits exactly inside the outline.
			if (color != null) {
				g.drawRect(x, y, width, height);
				g.setColor(color);
				g.fillRect(x + 1, y + 1, width - 1, height - 1);
			}
		}
	}
	
	/**
	 * One label is reused for every cell, so each call must reset the background, foreground, icon
	 * and text. Otherwise values from the previous cell would carry over. Each list element must
	 * be a ControlType, or the cast throws ClassCastException.
	 */
	class ControlTypeCellRenderer extends JLabel implements ListCellRenderer {
		public ControlTypeCellRenderer() {
			setOpaque(true);
		}
		
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus) {
			String s =
					((ControlType)value).getName();
			
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			
			// A new icon is made on each call, so a changed category colour shows the next time
			// the cell is painted.
			setIcon(new ColorIcon(((ControlType)value).getColor()));
			
			setText(s);
			
			return this;
		}
	}
}
