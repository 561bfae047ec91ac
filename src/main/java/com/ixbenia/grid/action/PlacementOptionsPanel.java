/*
 * Keeps both radio buttons in one ButtonGroup so exactly one placement choice is selected; the
 * constructor argument picks which one, and isPlaceManually reads the current choice.
 */
package com.ixbenia.grid.action;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Holds two radio buttons allowing the user to choose how to place the grid.
 */
public class PlacementOptionsPanel extends JPanel {

    ButtonGroup placementGroup;
    JRadioButton manualButton;
    JRadioButton savedPositionButton;

    public PlacementOptionsPanel(boolean isManualOption) {
        this.setLayout(new BorderLayout());
        this.manualButton = new JRadioButton("Place manually");
        this.savedPositionButton = new JRadioButton("Place in saved position");
        this.placementGroup = new ButtonGroup();

        this.placementGroup.add(this.manualButton);
        this.placementGroup.add(this.savedPositionButton);
        // true preselects manual placement and false the saved position; both template actions
        // pass false.
        if (isManualOption) {
            this.placementGroup.setSelected(this.manualButton.getModel(), true);
        } else {
            this.placementGroup.setSelected(this.savedPositionButton.getModel(), true);
        }

        JPanel input = new JPanel();
        // Two rows, one per button, docked at the bottom of the panel.
        input.setLayout(new GridLayout(2, 1));
        input.add(this.manualButton);
        input.add(this.savedPositionButton);
        this.add(input, BorderLayout.SOUTH);
        // The empty label takes the center region, so extra height goes there and the buttons stay
        // at the bottom.
        this.add(new JLabel(), BorderLayout.CENTER);
    }

    /**
     * False means the saved-position button is selected, since the group holds a single selection.
     */
    public boolean isPlaceManually() {
        return this.manualButton.isSelected();
    }
}
