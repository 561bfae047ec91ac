/*
 * Shows a modal form for the metarow and metacolumn counts of a GridSettings object and writes
 * both back only when Place Metagrid is pressed with two valid integers. The constructor builds
 * the widgets, fills the two fields from the settings and sizes the window. Place, Cancel and the
 * close box each hide and dispose the dialog, and only a successful Place sets the flag returned
 * by isConfirmed.
 */
package com.ixbenia.grid.ui;

import com.ixbenia.grid.GridSettings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MetaGridCreateDialog extends JDialog {

    /** The properties of the grid being created or edited */
	private GridSettings parameters;
	
	/** Determines whether the user confirmed the creation or not */
	private boolean confirmed = false;

	private JLabel metarowsLabel;
	private JLabel metacolumnsLabel;
	private JTextField metarowsField;
	private JTextField metacolumnsField;
	private JButton placeButton;
	private JButton cancelButton;

	public MetaGridCreateDialog(Frame parent, GridSettings parameters) {
		// Modal, so a caller that shows this dialog waits until it is hidden and can then read
		// isConfirmed.
		super(parent, true);	
		this.parameters = parameters;
		initComponents();
		populateFields();
		pack();
	}
    
    /**
     * Populates the fields.
     */
    private void populateFields() {
	
		metarowsField.setText(Integer.toString(parameters.getMetaRows()));
		metacolumnsField.setText(Integer.toString(parameters.getMetaCols()));
    }
    
    /**
	 * @return whether the user confirmed.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
    
    /**
     * metacolumnsLabel, metacolumnsField and both buttons get fixed GridBagLayout cells, with the
     * buttons in row 2; the metarows label and field keep default constraints, so their cells come
     * from GridBagLayout's relative placement.
     */
    private void initComponents() {
    	metarowsLabel = new JLabel();
    	metacolumnsLabel = new JLabel();
    	metarowsField =  new JTextField();
    	metacolumnsField = new JTextField();
    	placeButton = new JButton();
    	cancelButton = new JButton();
    	
    	getContentPane().setLayout(new GridBagLayout());
    	
    	setModal(true);
		setTitle("Metagrid Parameters");		
		addWindowListener(new java.awt.event.WindowAdapter() {
		    public void windowClosing(java.awt.event.WindowEvent evt) {
		        onWindowClosing(evt);
		    }
    	});
		
		metarowsLabel.setText("Metarows");
		metarowsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		getContentPane().add(metarowsLabel, gridBagConstraints);
		
		metacolumnsLabel.setText("Metacolumns");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		getContentPane().add(metacolumnsLabel, gridBagConstraints);

		
		metarowsField.setPreferredSize(new Dimension(60, 20));
		metarowsField.setMinimumSize(new Dimension(60, 20));
		gridBagConstraints = new GridBagConstraints();
		getContentPane().add(metarowsField, gridBagConstraints);

		metacolumnsField.setPreferredSize(new Dimension(60, 20));
		metacolumnsField.setMinimumSize(new Dimension(60, 20));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		getContentPane().add(metacolumnsField, gridBagConstraints);

		placeButton.setText("Place Metagrid");
		placeButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent evt) {
		        onPlace(evt);
		    }
		});		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		getContentPane().add(placeButton, gridBagConstraints);
	
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent evt) {
		        onCancel(evt);
		    }
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		getContentPane().add(cancelButton, gridBagConstraints);


    }
    
    /**
	 * When cancel is pressed, just dismisses the dialog.
	 * 
	 * @param evt the event.
	 */
    private void onCancel(java.awt.event.ActionEvent evt) {
        // Leaves parameters and confirmed untouched.
        hideDialog(evt);
    }
    
    private void hideDialog(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
    }
    
    /**
	 * When place grid is pressed, says that it has been pressed.
	 * 
	 * @param evt the event.
	 */
    private void onPlace(java.awt.event.ActionEvent evt) {
    	applyParameters(evt);
    }
    
    /**
     * Both fields are parsed before either setter runs, so text such as "2.5" makes parseInt throw
     * and neither count changes; the dialog stays open and confirmed stays false. Values such as 0
     * or -3 parse and are stored as given.
     */
    private void applyParameters(java.awt.event.ActionEvent evt) {
    	try {						
			int metarows = Integer.parseInt(metarowsField.getText());
			int metacolumns = Integer.parseInt(metacolumnsField.getText());
		
			// Sets the properties with values.
			parameters.setMetaRows(metarows);
			parameters.setMetaCols(metacolumns);

			// Disposes the dialog.
			setVisible(false);
		    dispose();
		    // Signals that the user confirmed.
		    confirmed = true;
		} catch (NumberFormatException nfe) {
		    System.err.println("Illegal parameter");
		} 
    }
    
    /**
	 * Closes dialog
	 * @param evt event
	 */
	private void onWindowClosing(java.awt.event.WindowEvent evt) {
		// The close box behaves like Cancel: confirmed stays false and parameters is not changed.
		setVisible(false);
		dispose();
	}
    
}
