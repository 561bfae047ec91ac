/*
 * Shows two mutually exclusive radio buttons that choose between creating individual fields and
 * creating one meta field, and reports the choice through isMetaFieldSelected; the constructor
 * builds and lays out the buttons once, with the individual option selected.
 */
package com.ixbenia.grid.ui;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.layout.GroupLayout;

public class FieldModePanel extends JPanel {
    
    /** 
     * Creates new form FieldModePanel 
     */
    public FieldModePanel() {
        initComponents();
    }
    
    /**
     * True only when the meta field option is chosen; since the ButtonGroup allows one selection
     * and the individual button starts selected, this stays false until the user picks the other
     * option.
     */
    public boolean isMetaFieldSelected() {
        return metaFieldButton.isSelected();
    }

    /** 
     * Creates the form's components and lays them out. 
     */
    private void initComponents() {
        modeGroup = new ButtonGroup();
        individualButton = new JRadioButton();
        metaFieldButton = new JRadioButton();

        // Putting both buttons in one ButtonGroup makes selecting either deselect the other.
        modeGroup.add(individualButton);
        individualButton.setSelected(true);
        individualButton.setText("Create as individual fields");
        // The empty border and zero margin strip the radio button's default padding, so the layout
        // gaps alone set the spacing.
        individualButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        individualButton.setMargin(new Insets(0, 0, 0, 0));
        individualButton.setName("multipleFieldOption"); // NOI18N

        modeGroup.add(metaFieldButton);
        metaFieldButton.setText("Create as one meta field");
        metaFieldButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        metaFieldButton.setMargin(new Insets(0, 0, 0, 0));
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The meta button is pinned to the leading edge and the individual button to the trailing
        // edge; the linkSize call below gives both the same width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(metaFieldButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(individualButton)
                .addContainerGap())
        );
        layout.linkSize(new Component[] {individualButton, metaFieldButton}, GroupLayout.HORIZONTAL);
        // The flexible top gap of at least 58 pixels pushes both buttons toward the bottom, with a
        // fixed 14-pixel gap between them.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(58, Short.MAX_VALUE)
                .add(individualButton)
                .add(14, 14, 14)
                .add(metaFieldButton))
        );
        layout.linkSize(new Component[] {individualButton, metaFieldButton}, GroupLayout.VERTICAL);
    }
    
    private ButtonGroup modeGroup;
    private JRadioButton  individualButton;
    private JRadioButton  metaFieldButton;
}
