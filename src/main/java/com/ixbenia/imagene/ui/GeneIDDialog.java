/*
 * Builds a dialog in which the user types a gene ID or picks several from a list filled with the
 * workspace grid's gene IDs, then appends them to the ControlType list passed to the constructor.
 * The constructor first calls initComponents to create and lay out the components, then replaces
 * the placeholder texts and installs the populated list as the scroll pane's view before packing.
 * The Add button feeds onAdd, which writes into targetList and calls its notifyChanged once per
 * click. The Close button and the window's close box both hide and dispose the dialog.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.swing.ControlType;
import com.ixbenia.grid.GridConstants;
import com.ixbenia.grid.GridException;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.SettingsKeys;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class to construct the Gene ID selection dialog box.
 */
public class GeneIDDialog extends JDialog {

		/**
		 * Receives the added IDs; it is supplied by the caller and this class only appends to it,
		 * never clearing or replacing it.
		 */
		ControlType targetList;

		//Variable declarations
		private JScrollPane listScrollPane;
		private JTextField geneIdField;
		private JList choiceList;
		private JPanel buttonPanel;
		private JButton closeButton;
		private JButton addButton;
		private JLabel chooseLabel;
		private JLabel typeLabel;
		private JLabel orLabel;
		private JTextArea messageArea;

		/**
		 * Constructor
		 */
		public GeneIDDialog(Frame parent, boolean modal, ControlType selectedList) {
				super(parent, modal);
				targetList = selectedList;
				// Must run before the lines below, which dereference geneIdField, messageArea,
				// choiceList and listScrollPane, all created there.
				initComponents();
				// Replaces the "jTextField1" placeholder set in initComponents so that the first
				// Add does not append it.
				geneIdField.setText("");
				// Replaces the "*" placeholder with the localized search-keys message.
				messageArea.setText(Terms.lookup(GridConstants.GRID_NAME, "SEARCH_KEYS_MSG"));
				try {
						// If getGeneIDs throws GridException, the catch below swallows it and
						// choiceList stays the empty list created in initComponents, which then
						// gets the listener and is shown in the scroll pane.
						String[] choices = ImageneGui.getInstance().getWorkspace().getGrid().getGeneIDs();
						choiceList = new JList(choices);
				} catch (GridException e) {
				}
				choiceList.addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent evt) {
								onSelectionChanged(evt);
						}
				});
				// Puts the list inside the scroll pane at grid column 2, row 1, so a long ID list
				// scrolls within the 200-pixel preferred height.
				listScrollPane.getViewport().setView(choiceList);
				// Packs only after the list is in place, so the final list is included in the
				// computed size.
				pack();
		}

		/**
		 * Child components creator method for the GeneIDDialog class
		 */
		private void initComponents() {

				listScrollPane = new JScrollPane();
				geneIdField = new JTextField();
				choiceList = new JList();
				buttonPanel = new JPanel();
				closeButton = new JButton();
				addButton = new JButton();
				chooseLabel = new JLabel();
				typeLabel = new JLabel();
				orLabel = new JLabel();
				messageArea = new JTextArea();

				// Three columns: 0 holds the type label, text field and message, 1 holds the OR
				// label, and 2 holds the choose label and list; row 2 holds the buttons across all
				// three.
				getContentPane().setLayout(new GridBagLayout());

				addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent evt) {
								onWindowClosing(evt);
						}
				});
				// Preferred size is 200x200, but the pane may shrink to 100 wide while keeping 200
				// high.
				listScrollPane.setPreferredSize(new Dimension(200, 200));
				listScrollPane.setMinimumSize(new Dimension(100, 200));

				GridBagConstraints gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 2;
				gridConstraints.gridy = 1;
				// BOTH makes the scroll pane fill its whole cell in width and height.
				gridConstraints.fill = GridBagConstraints.BOTH;
				// 5 pixels on the left separate the list from the OR column, and 5 below separate
				// it from the button row.
				gridConstraints.insets = new Insets(0, 5, 5, 0);
				gridConstraints.anchor = GridBagConstraints.NORTH;

				getContentPane().add(listScrollPane, gridConstraints);

				geneIdField.setPreferredSize(new Dimension(100, 20));
				geneIdField.setText("jTextField1");
				geneIdField.setMinimumSize(new Dimension(100, 20));
				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 0;
				gridConstraints.gridy = 1;
				gridConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridConstraints.insets = new Insets(0, 0, 5, 5);
				gridConstraints.anchor = GridBagConstraints.NORTH;

				getContentPane().add(geneIdField, gridConstraints);

				gridConstraints = new GridBagConstraints();

				getContentPane().add(choiceList, gridConstraints);

				buttonPanel.setLayout(new GridBagLayout());

				closeButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Close"));
				closeButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
								onClose(evt);
						}
				});

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 1;
				gridConstraints.gridy = 0;
				gridConstraints.insets = new Insets(5, 0, 0, 0);
				buttonPanel.add(closeButton, gridConstraints);

				addButton.setText(Terms.lookup(SettingsKeys.IMAGENE_BASE_KEY, "Add"));
				addButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
								onAdd(evt);
						}
				});

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 0;
				gridConstraints.gridy = 0;
				gridConstraints.insets = new Insets(5, 0, 0, 0);
				buttonPanel.add(addButton, gridConstraints);

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 0;
				gridConstraints.gridy = 2;
				// A gridwidth of 3 spans all columns, so the Add and Close pair (Add at x 0, Close
				// at x 1) is centred under the whole form.
				gridConstraints.gridwidth = 3;

				getContentPane().add(buttonPanel, gridConstraints);

				chooseLabel.setText(Terms.lookup(GridConstants.GRID_NAME, "Choose_from_the_list"));

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 2;
				gridConstraints.gridy = 0;

				getContentPane().add(chooseLabel, gridConstraints);

				typeLabel.setText(Terms.lookup(GridConstants.GRID_NAME, "Type_the_gene_ID_here"));

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 0;
				gridConstraints.gridy = 0;

				getContentPane().add(typeLabel, gridConstraints);

				orLabel.setText(Terms.lookup(GridConstants.GRID_NAME, "OR"));

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 1;
				gridConstraints.gridy = 0;
				gridConstraints.insets = new Insets(0, 10, 0, 10);

				getContentPane().add(orLabel, gridConstraints);

				// Takes the label foreground and panel background from the look and feel, so the
				// text area matches the labels and panel around it.
				messageArea.setForeground((Color) UIManager.getDefaults().get("Label.foreground"));
				messageArea.setFont(new Font("Times New Roman", 0, 12));
				messageArea.setText("*");
				messageArea.setBackground((Color) UIManager.getDefaults().get("Panel.background"));

				gridConstraints = new GridBagConstraints();
				gridConstraints.gridx = 0;
				// Shares cell 0,1 with geneIdField; the NORTH anchor on the field and SOUTH on
				// this area keep them apart when the row is taller than both, as the 200-pixel
				// list makes it.
				gridConstraints.gridy = 1;
				gridConstraints.insets = new Insets(0, 0, 15, 0);
				gridConstraints.anchor = GridBagConstraints.SOUTH;
				getContentPane().add(messageArea, gridConstraints);
		}

		//GUI elements' events
		/**
		 * Event handler on the Add button, adds the gene ID typed in the text field (if any)
		 * and the ones selected in the Gene ID list box to the target list
		 *
		 * @param event Action event
		 */
		private void onAdd(ActionEvent event) {
				// Only an exactly empty field is skipped; whitespace-only text is not empty and is
				// appended as typed.
				if (!geneIdField.getText().equals("")) {
						targetList.getItems().addElement(geneIdField.getText());
				}
				// Selected values come back in ascending index order, so IDs are appended in list
				// order after any typed ID.
				Object[] geneIdSelectedList = choiceList.getSelectedValues();

				for (int i = 0; i < geneIdSelectedList.length; i++) {
						targetList.getItems().addElement(geneIdSelectedList[i].toString());
				}
				// Runs once per click, after all appends, even when several IDs were added; it
				// also runs when nothing was added.
				targetList.notifyChanged();
				// Clearing the selection and the field means a second click without new input
				// appends nothing.
				choiceList.clearSelection();
				geneIdField.setText("");

		}

		/**
		 * Close button event handler, destroys the dialog box
		 *
		 * @param event Action event
		 */
		private void onClose(ActionEvent event) {
				this.setVisible(false);
				// Hides first, then dispose releases the window's resources.
				this.dispose();
		}

		/**
		 * Window closing event handler
		 *
		 * @param event Window closing event
		 */
		private void onWindowClosing(WindowEvent event) {
				// Does the same as onClose, so the close box and the Close button end the dialog
				// identically.
				this.setVisible(false);
				this.dispose();
		}

		/**
		 * Selection change handler for the Gene ID list box, does nothing
		 *
		 * @param event Selection event
		 */
		private void onSelectionChanged(ListSelectionEvent event) {
		}
}
