/*
 * Shows a Swing form for a grid's field name, row and column counts, minimum and maximum diameter
 * and one of five layout types, and writes the accepted values back into the GridSettings passed
 * to the constructor. Each constructor builds the widgets, ties the five radio buttons to one
 * listener and one ButtonGroup, then fills the form from the settings and sizes the window. Place,
 * Cancel and the window's close box each hide and dispose the dialog and call the abstract
 * closeDialog hook, passing true only when Place succeeds, so a subclass decides what follows. The
 * shared gridType field keeps the radio buttons and the int type codes in step.
 */
package com.ixbenia.grid.ui;

import com.ixbenia.grid.GridSettings;
import com.ixbenia.imagene.ui.ImageneGui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

/**
 * Subclasses supply closeDialog, the only abstract member, which receives the outcome of each
 * close path.
 */
public abstract class CreateGridDialog extends JDialog {
    /**
     * The grid type codes are the values stored with GridSettings.setGridType and read back with
     * getGridType. The radio buttons are mapped to these codes in populateFields and
     * GridTypeListener, so all three places must stay in step.
     */
    private static final int RECTANGULAR_GRID = 0;
    private static final int STAGGERED_LEFT_GRID = 1;
    private static final int STAGGERED_RIGHT_GRID = 2;
    private static final int STAGGERED_UP_GRID = 3;
    private static final int STAGGERED_DOWN_GRID = 4;

    /**
     * The properties of the grid being created or edited
     */    
    protected GridSettings parameters;
    private boolean confirmed = false;
    /**
     * Type code of the chosen layout; set first from parameters in populateFields, then by
     * GridTypeListener on each item event, and copied into parameters only by onPlace.
     */
    private int gridType;
    /**
     * Becomes true only after a successful Place, and only after closeDialog has returned, so
     * isPlaced reads false during that callback.
     */
    private boolean placed = false;
   
    private javax.swing.JButton cancelButton;    
    private javax.swing.JTextField fieldNameField;
    private javax.swing.JLabel rowsLabel;
    private javax.swing.JTextField maxDiameterField;
    private javax.swing.JLabel maxDiameterLabel;
    private javax.swing.JTextField minDiameterField;
    private javax.swing.JLabel minDiameterLabel;
    private javax.swing.JTextField columnsField;
    private javax.swing.JLabel fieldNameLabel;
    private javax.swing.JButton placeButton;
    private javax.swing.JRadioButton rectangularRadio;
    private javax.swing.JTextField rowsField;
    private javax.swing.JLabel columnsLabel;    
    private javax.swing.JRadioButton staggeredLeftRadio;
    private javax.swing.JRadioButton staggeredRightRadio;
    private javax.swing.JRadioButton staggeredUpRadio;
    private javax.swing.JRadioButton staggeredDownRadio;

    /**
     * Builds a non-modal dialog, so showing it returns at once and the outcome arrives through
     * closeDialog. The order matters: initComponents creates the radio buttons that the listener
     * and group then use, and populateFields selects a button only after the group exists.
     */
    public CreateGridDialog(java.awt.Frame parent, GridSettings parameters) {
        super(parent, false);
        this.parameters = parameters;       
        initComponents();
        
        GridTypeListener gridTypeListener = new GridTypeListener();
        rectangularRadio.addItemListener(gridTypeListener);
        staggeredLeftRadio.addItemListener(gridTypeListener);
        staggeredRightRadio.addItemListener(gridTypeListener);
        staggeredUpRadio.addItemListener(gridTypeListener);
        staggeredDownRadio.addItemListener(gridTypeListener);

        // The group deselects the previously selected radio button whenever another is selected,
        // so only one type is chosen at a time.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(rectangularRadio);
        radioButtonGroup.add(staggeredLeftRadio);
        radioButtonGroup.add(staggeredRightRadio);
        radioButtonGroup.add(staggeredUpRadio);
        radioButtonGroup.add(staggeredDownRadio);
        
        // Runs after the listener is registered, so selecting the stored type's button also passes
        // through GridTypeListener.
        populateFields();
        pack();
    }

    /**
     * Same construction as the two-argument constructor, but the caller picks modality; with modal
     * true, showing the dialog blocks the caller until one of the close paths hides it.
     */
    public CreateGridDialog(java.awt.Frame parent, GridSettings parameters, boolean modal) {
        super(parent, modal);
        this.parameters = parameters;       
        initComponents();
        
        GridTypeListener gridTypeListener = new GridTypeListener();
        rectangularRadio.addItemListener(gridTypeListener);
        staggeredLeftRadio.addItemListener(gridTypeListener);
        staggeredRightRadio.addItemListener(gridTypeListener);
        staggeredUpRadio.addItemListener(gridTypeListener);
        staggeredDownRadio.addItemListener(gridTypeListener);

        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(rectangularRadio);
        radioButtonGroup.add(staggeredLeftRadio);
        radioButtonGroup.add(staggeredRightRadio);
        radioButtonGroup.add(staggeredUpRadio);
        radioButtonGroup.add(staggeredDownRadio);
        
        populateFields();
        pack();
    }
    

    /**
     * Populates the fields.
     *
     */
    private void populateFields() {
        fieldNameField.setText(parameters.getName());

        // Replaces the name just taken from parameters with the workspace grid's next field name,
        // so the form always opens showing that generated name.
        fieldNameField.setText(ImageneGui.getInstance().getWorkspace().getGrid().nextFieldName());

        // Numbers are shown with Integer.toString and Double.toString, for example 12 rows as "12"
        // and a diameter of 8 as "8.0", which onPlace parses back to the same values.
        rowsField.setText(Integer.toString(parameters.getRows()));
        columnsField.setText(Integer.toString(parameters.getCols()));

        minDiameterField.setText(Double.toString(parameters.getMinDiameter()));
        maxDiameterField.setText(Double.toString(parameters.getMaxDiameter()));

        // Codes 1 to 4 select their staggered button; any other code, including 0, falls to the
        // default and selects the rectangular button. That button is already selected by
        // initComponents, so no item event fires and gridType keeps the code read from parameters.
        gridType = parameters.getType();
        switch (gridType) {
            case STAGGERED_LEFT_GRID:
                staggeredLeftRadio.setSelected(true);
                break;
            case STAGGERED_RIGHT_GRID:
                staggeredRightRadio.setSelected(true);
                break;
            case STAGGERED_UP_GRID:
                staggeredUpRadio.setSelected(true);
                break;
            case STAGGERED_DOWN_GRID:
                staggeredDownRadio.setSelected(true);
                break;
            default:
                rectangularRadio.setSelected(true);
                break;
        }
    }

    /**
     * Creates every widget, sets texts, tooltips and 60 by 20 text field sizes, wires the close
     * box and both buttons to their handlers, and lays everything out with the swing-layout
     * GroupLayout. It must run before any other code touches the component fields, which are null
     * until here.
     */
    private void initComponents() {
        fieldNameLabel = new javax.swing.JLabel();
        fieldNameField = new javax.swing.JTextField();
        rowsLabel = new javax.swing.JLabel();
        rowsField = new javax.swing.JTextField();
        columnsLabel = new javax.swing.JLabel();
        columnsField = new javax.swing.JTextField();
        minDiameterLabel = new javax.swing.JLabel();
        minDiameterField = new javax.swing.JTextField();
        maxDiameterLabel = new javax.swing.JLabel();
        maxDiameterField = new javax.swing.JTextField();
        rectangularRadio = new javax.swing.JRadioButton();
        staggeredLeftRadio = new javax.swing.JRadioButton();
        staggeredRightRadio = new javax.swing.JRadioButton();
        placeButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        staggeredUpRadio = new javax.swing.JRadioButton();
        staggeredDownRadio = new javax.swing.JRadioButton();

        setTitle("Create Grid");
        setResizable(false);
        // Routes the close box through onWindowClosing so closing the window reports false to
        // closeDialog, just as Cancel does.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        fieldNameLabel.setText("Field Name");

        fieldNameField.setMinimumSize(new java.awt.Dimension(60, 20));
        fieldNameField.setPreferredSize(new java.awt.Dimension(60, 20));

        rowsLabel.setText("Rows");

        rowsField.setMinimumSize(new java.awt.Dimension(60, 20));
        rowsField.setPreferredSize(new java.awt.Dimension(60, 20));

        columnsLabel.setText("Columns");

        columnsField.setMinimumSize(new java.awt.Dimension(60, 20));
        columnsField.setPreferredSize(new java.awt.Dimension(60, 20));

        minDiameterLabel.setText("Min Diameter");

        minDiameterField.setMinimumSize(new java.awt.Dimension(60, 20));
        minDiameterField.setPreferredSize(new java.awt.Dimension(60, 20));

        maxDiameterLabel.setText("Max Diameter");

        maxDiameterField.setMinimumSize(new java.awt.Dimension(60, 20));
        maxDiameterField.setPreferredSize(new java.awt.Dimension(60, 20));

        // Starts with the rectangular type selected; the default case in populateFields relies on
        // this.
        rectangularRadio.setSelected(true);
        rectangularRadio.setToolTipText("Create a rectangular grid");
        rectangularRadio.setLabel("Rectangular Grid");

        staggeredLeftRadio.setToolTipText("Create a staggered left grid");
        staggeredLeftRadio.setLabel("Staggered Left Grid");

        staggeredRightRadio.setToolTipText("Create a staggered right grid");
        staggeredRightRadio.setLabel("Staggered Right Grid");

        placeButton.setLabel("Place Grid");
        placeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPlace(evt);
            }
        });

        cancelButton.setText("Cancel");
        // Gives Cancel an 83 by 27 size; the horizontal layout below pins it to this preferred
        // width.
        cancelButton.setMaximumSize(new java.awt.Dimension(83, 27));
        cancelButton.setMinimumSize(new java.awt.Dimension(83, 27));
        cancelButton.setPreferredSize(new java.awt.Dimension(83, 27));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        staggeredUpRadio.setLabel("Staggered Up Grid");

        staggeredDownRadio.setLabel("Staggered Down Grid");

        // Horizontally, the five labels and Place share a right-aligned column 74 pixels in, the
        // text fields sit in the next column at their preferred width, Cancel starts 161 pixels
        // in, and the radio buttons start 29 pixels in, with Left fixed at 144 so Right and Down
        // line up in a second column.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(74, 74, 74)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, fieldNameLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, rowsLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, columnsLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, minDiameterLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, maxDiameterLabel)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, placeButton))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, fieldNameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, rowsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, columnsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, minDiameterField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, maxDiameterField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                    .add(layout.createSequentialGroup()
                        .add(161, 161, 161)
                        .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(29, 29, 29)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(staggeredLeftRadio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 144, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(staggeredDownRadio)
                                    .add(staggeredRightRadio)))
                            .add(staggeredUpRadio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 130, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(rectangularRadio, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 130, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(21, Short.MAX_VALUE))
        );
        // Vertically, each label and its field share a baseline row from top to bottom; after a 13
        // pixel gap come the rectangular button, the Left and Right pair and the Up and Down pair,
        // and after 31 pixels Place and Cancel share the last row.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(fieldNameField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(fieldNameLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(rowsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(rowsLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(columnsField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(columnsLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(minDiameterLabel)
                    .add(minDiameterField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(maxDiameterLabel)
                    .add(maxDiameterField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(13, 13, 13)
                .add(rectangularRadio)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(staggeredLeftRadio)
                    .add(staggeredRightRadio))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(staggeredUpRadio)
                    .add(staggeredDownRadio))
                .add(31, 31, 31)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(placeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 24, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

    /**
     * When cancel is pressed, just dismisses the dialog.
     *
     * @param evt the event.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        // Hides first, reports false to the subclass, then disposes; placed and parameters stay
        // unchanged.
        setVisible(false);
        closeDialog(false);            
        dispose();
    }

    /**
     * When place grid is pressed, says that it has been pressed.
     *
     * @param evt the event.
     */
    private void onPlace(java.awt.event.ActionEvent evt) {
        // All four numeric fields are parsed before any setter runs, so text that fails to parse,
        // such as "abc" for rows, throws NumberFormatException before parameters is touched; the
        // dialog stays open and only a line goes to standard error.
        try {
            String fieldName = fieldNameField.getText();
            int rows = Integer.parseInt(rowsField.getText());
            int columns = Integer.parseInt(columnsField.getText());
            double minDiameter = Double.parseDouble(minDiameterField.getText());
            double maxDiameter = Double.parseDouble(maxDiameterField.getText());
            // Equal diameters pass, for example 5.0 and 5.0; a minimum of 10.0 against a maximum
            // of 4.0 shows a message and returns with the dialog still open and parameters
            // unchanged.
            if (minDiameter > maxDiameter) {            
                new javax.swing.JOptionPane("Min diameter should not be higher than Max diameter.");
                javax.swing.JOptionPane.showMessageDialog(this, "Min diameter should not be higher than Max diameter.");
                return;
            }

            // The stored name is whatever the workspace grid returns for the typed text, which
            // need not be the typed text itself.
            String resolvedFieldName = ImageneGui.getInstance().getWorkspace().getGrid().askUniqueFieldName(fieldName);

            parameters.setName(resolvedFieldName);
            parameters.setRows(rows);
            parameters.setCols(columns);
            parameters.setMinDiameter(minDiameter);
            parameters.setMaxDiameter(maxDiameter);
            // Stores the code of the selected radio button as tracked by GridTypeListener.
            parameters.setType(gridType);

            // Unlike the cancel paths, dispose runs before closeDialog here, and placed is set
            // only after closeDialog returns, so a subclass reading isPlaced inside closeDialog
            // must rely on its argument instead.
            setVisible(false);
            dispose();
            closeDialog(true);            
            placed = true;
        } catch (NumberFormatException nfe) {
            System.err.println("Illegal parameter");
        }
    }

    /**
     * @return whether the user confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    
    /**
     * True once Place has completed; Cancel or the close box leaves it false.
     */
    public boolean isPlaced() {
        return placed;
    }

    /**
     * Closes the dialog
     *
     * @param evt event
     */
    private void onWindowClosing(java.awt.event.WindowEvent evt) {
        // Same order as onCancel, so the close box and Cancel report the same false outcome to
        // closeDialog.
        setVisible(false);
        closeDialog(false);            
        dispose();
    }

    /**
     * Subclass hook called from each close path: true after Place has stored valid values in
     * parameters, false after Cancel or the close box. For Place it runs after dispose, for the
     * other two before it.
     */
    abstract protected void closeDialog(boolean placed);

    /**
     * Maps the source radio button to its type code. It does not check whether the event is a
     * selection or a deselection, so gridType ends at the code of whichever button fired last.
     */
    private class GridTypeListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == rectangularRadio) {
                gridType = RECTANGULAR_GRID;
            }
            if (e.getSource() == staggeredLeftRadio) {
                gridType = STAGGERED_LEFT_GRID;
            }
            if (e.getSource() == staggeredRightRadio) {
                gridType = STAGGERED_RIGHT_GRID;
            }
            if (e.getSource() == staggeredUpRadio) {
                gridType = STAGGERED_UP_GRID;
            }
            if (e.getSource() == staggeredDownRadio) {
                gridType = STAGGERED_DOWN_GRID;
            }
        }

    }
}
