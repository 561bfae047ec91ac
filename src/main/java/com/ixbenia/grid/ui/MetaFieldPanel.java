/*
 * Displays one meta field of a staggered grid (its name, metarow and metacolumn counts, rows and
 * columns, and minimum and maximum diameter) and lets the user edit the name and the two
 * diameters. Diameter edits reach change listeners on the BoundedValue models of the
 * ValueTextFields, which write the value into the StaggeredGrid and refill its values. Name edits
 * go through the inner FieldNameEditor, which checks uniqueness against the parent Grid. Any
 * accepted edit sets the modified flag that isModified reports, and editing is disabled when the
 * panel is built non-editable or in result reviewer mode.
 */
package com.ixbenia.grid.ui;

import com.ixbenia.swing.BoundedValue;
import com.ixbenia.swing.EditableValue;
import com.ixbenia.swing.ValueTextField;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.imagene.ImageneApp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MetaFieldPanel extends JPanel {

    /**
     * Parent grid, consulted only by FieldNameEditor to check that a new field name is unique.
     */
    private Grid metaGrids;
    /**
     * Meta field shown and edited here; initComponents reads it to build the FieldNameEditor, so
     * it must be set first.
     */
    private StaggeredGrid metaField;
    /**
     * Set by every accepted name or diameter edit and never reset in this class, so it tells
     * whether anything changed since construction.
     */
    private boolean modified = false;

    /**
     * Creates new form MetaFieldPanel
     */
    public MetaFieldPanel(Grid metaGrids, StaggeredGrid metaField, boolean editable) {
        // Both fields have to be assigned before initComponents, which passes metaField to the
        // FieldNameEditor it creates.
        this.metaGrids = metaGrids;
        this.metaField = metaField;
        initComponents();
        // These values replace the texts initComponents put in the labels and fields, and can only
        // be set after it has created the components.
        fieldNameField.setText(metaField.getName());
        rowCountLabel.setText(Integer.toString(metaField.getMetaRows()));
        columnCountLabel.setText(Integer.toString(metaField.getMetaCols()));
        rowSizeLabel.setText(Integer.toString(metaField.getRows()));
        columnSizeLabel.setText(Integer.toString(metaField.getCols()));
        minDiameterField.setText(Double.toString(metaField.getMinDiam()));
        maxDiameterField.setText(Double.toString(metaField.getMaxDiam()));

        // Reviewer mode and a false editable flag each disable the editors on their own, so either
        // one makes the panel read-only; the count and size values are plain labels and never
        // editable.
        if (ImageneApp.resultReviewerMode) {
            minDiameterField.setEnabled(false);
            maxDiameterField.setEnabled(false);
            fieldNameField.setEnabled(false);
        }

        // The casts hold because initComponents assigns ValueTextField instances to these
        // JTextField fields.
        final BoundedValue minBound = ((ValueTextField) minDiameterField).getModel();
        final BoundedValue maxBound = ((ValueTextField) maxDiameterField).getModel();

        // Each listener stores its new bound value, then calls updateDiameter with both diameters
        // as currently stored in the meta field, so a change to one end is combined with the other
        // end's stored value.
        minBound.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                metaField.setMinDiam(minBound.getValue());
                updateDiameter(metaField.getMinDiam(), metaField.getMaxDiam());
                modified = true;
            }
        });
        maxBound.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                metaField.setMaxDiam(maxBound.getValue());
                updateDiameter(metaField.getMinDiam(), metaField.getMaxDiam());
                modified = true;
            }
        });

        if (!editable) {
            fieldNameField.setEnabled(false);
            minDiameterField.setEnabled(false);
            maxDiameterField.setEnabled(false);
        }
    }

    /**
     * Fills the meta field with half the mean diameter, (min + max) / 4; for min 10 and max 20
     * that is 30 / 4 = 7.5.
     */
    private void updateDiameter(double minDiameter, double maxDiameter) {
        metaField.fillValues((minDiameter + maxDiameter) / 4);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Creates the form's components and lays them out.
     */
    private void initComponents() {

        fieldLabel = new JLabel();
        metarowsLabel = new JLabel();
        metacolumnsLabel = new JLabel();
        rowsLabel = new JLabel();
        columnsLabel = new JLabel();
        // FieldNameEditor reads this.metaField, which the constructor assigned before calling this
        // method.
        fieldNameField = new FieldNameEditor(metaField);
        rowCountLabel = new JLabel();
        columnCountLabel = new JLabel();
        rowSizeLabel = new JLabel();
        columnSizeLabel = new JLabel();
        minDiameterLabel = new JLabel();
        maxDiameterLabel = new JLabel();
        minDiameterField = new ValueTextField();
        maxDiameterField = new ValueTextField();

        setLayout(new GridBagLayout());

        fieldLabel.setText("Field");
        fieldLabel.setForeground(Color.black);
        // Alignment 4 is SwingConstants.RIGHT and font style 1 is Font.BOLD; the other labels use
        // the same values.
        fieldLabel.setHorizontalAlignment(4);
        fieldLabel.setFont(new Font("Dialog", 1, 11));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(fieldLabel, gridBagConstraints);

        metarowsLabel.setText("Metarows");
        metarowsLabel.setForeground(Color.black);
        metarowsLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(metarowsLabel, gridBagConstraints);

        metacolumnsLabel.setText("Metacolumns");
        metacolumnsLabel.setForeground(Color.black);
        metacolumnsLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        add(metacolumnsLabel, gridBagConstraints);

        rowsLabel.setText("Rows");
        rowsLabel.setForeground(Color.black);
        rowsLabel.setHorizontalAlignment(4);
        rowsLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        add(rowsLabel, gridBagConstraints);

        columnsLabel.setText("Columns");
        columnsLabel.setForeground(Color.black);
        columnsLabel.setHorizontalAlignment(4);
        columnsLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        add(columnsLabel, gridBagConstraints);

        // Equal preferred and minimum sizes keep the name field at 80 by 20 pixels when the panel
        // is squeezed.
        fieldNameField.setPreferredSize(new Dimension(80, 20));
        // The constructor replaces this text with the meta field's name.
        fieldNameField.setText("jTextField1");
        fieldNameField.setMinimumSize(new Dimension(80, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(fieldNameField, gridBagConstraints);

        // The count and size labels get their numbers from the meta field in the constructor,
        // which replaces these texts.
        rowCountLabel.setText("9");
        rowCountLabel.setForeground(Color.black);
        rowCountLabel.setHorizontalAlignment(4);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(rowCountLabel, gridBagConstraints);

        columnCountLabel.setText("10");
        columnCountLabel.setForeground(Color.black);
        columnCountLabel.setHorizontalAlignment(4);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(columnCountLabel, gridBagConstraints);

        rowSizeLabel.setText("16");
        rowSizeLabel.setForeground(Color.black);
        rowSizeLabel.setHorizontalAlignment(4);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(rowSizeLabel, gridBagConstraints);

        columnSizeLabel.setText("24");
        columnSizeLabel.setForeground(Color.black);
        columnSizeLabel.setHorizontalAlignment(4);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(columnSizeLabel, gridBagConstraints);

        minDiameterLabel.setText("Min Diameter");
        minDiameterLabel.setForeground(Color.black);
        minDiameterLabel.setHorizontalAlignment(4);
        minDiameterLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The diameter rows sit at gridy 6 and 7, and the 3-pixel top inset on row 6 sets them
        // apart from the count rows above.
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(minDiameterLabel, gridBagConstraints);

        maxDiameterLabel.setText("Max Diameter");
        maxDiameterLabel.setForeground(Color.black);
        maxDiameterLabel.setHorizontalAlignment(4);
        maxDiameterLabel.setFont(new Font("Dialog", 1, 11));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(maxDiameterLabel, gridBagConstraints);

        minDiameterField.setText("jTextField2");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 0, 0, 0);
        add(minDiameterField, gridBagConstraints);

        maxDiameterField.setText("jTextField3");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(maxDiameterField, gridBagConstraints);
    }

    private JLabel columnCountLabel;
    private JLabel columnSizeLabel;
    private JLabel columnsLabel;
    private JLabel fieldLabel;
    private JTextField fieldNameField;
    private JLabel maxDiameterLabel;
    private JTextField maxDiameterField;
    private JLabel metacolumnsLabel;
    private JLabel metarowsLabel;
    private JTextField minDiameterField;
    private JLabel minDiameterLabel;
    private JLabel rowCountLabel;
    private JLabel rowSizeLabel;

    private JLabel rowsLabel;

    /**
     * Name editor bound to the meta field: getValueString supplies the current name and applyValue
     * validates and stores a new one.
     */
    private class FieldNameEditor extends EditableValue {

        private StaggeredGrid metaField;

        FieldNameEditor(StaggeredGrid mgrid) {
            metaField = mgrid;
        }

        @Override
        public String getValueString() {
            return metaField.getName();
        }

        @Override
        public void applyValue(String s) {
            // A name is rejected only when the parent grid reports it as not unique and it also
            // differs, ignoring case, from the current name; with current name "A1", entering "a1"
            // passes even if the grid reports it as taken.
            if (!metaGrids.isFieldNameUnique(s) && !getValueString().equalsIgnoreCase(s)) {
                JOptionPane.showMessageDialog(null, "Field names have to be unique.\nPlease input another field name", "Field name already exists", JOptionPane.ERROR_MESSAGE);
                // After the error dialog, throwing leaves the name and the modified flag
                // unchanged.
                throw new IllegalArgumentException("Metagrid name already exists");
            }
            // Reached only after the check passes, so modified is set only for an accepted name.
            metaField.setName(s);
            modified = true;
        }
    }
}
