/*
 * Builds the option strip for a box plot dialog's scatter view. It holds a log toggle bound to the
 * box plot data's options and a hidden check box that switches gene ID labels on the dialog's
 * plot. Both controls are placed through GridHelper.place with the same constraints and cell. The
 * dialog calls enableLog, disableLog and setLogSelected to keep the toggle in step with the data.
 */
package com.ixbenia.void_.histogram;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

class ScatterOptionsPanel extends JPanel {
    OptionToggle logToggle;

    JCheckBox idCheckBox;

    public ScatterOptionsPanel(BoxPlotDialog dialog) {
        // Starts with IDs off so the plot matches the unticked check box.
        dialog.plot.showIds = false;
        final BoxPlotDialog dialogRef = dialog;

        setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.fill = GridBagConstraints.NONE;
        cons.weightx = 0;
        cons.weighty = 0.00;
        cons.anchor = GridBagConstraints.CENTER;

        logToggle = new OptionToggle("log", dialog.getBoxplotData()
                .getOptions(), dialog, "logToggleHandler");

        final JCheckBox showIdsBox = new JCheckBox("Show Gene IDs");
        showIdsBox.setVisible(false);
        showIdsBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Both branches set paintState to 1 before repainting, as the plot's tooltip code
                // does whenever the drawn text changes.
                if (showIdsBox.isSelected()) {
                    dialogRef.plot.showIds = true;
                    dialogRef.plot.paintState = 1;
                    dialogRef.plot.repaint();
                } else {
                    dialogRef.plot.showIds = false;
                    dialogRef.plot.paintState = 1;
                    dialogRef.plot.repaint();
                }
            }
        });

        GridHelper.place(this, showIdsBox, cons, 1, 0, 1, 1);
        GridHelper.place(this, logToggle, cons, 1, 0, 1, 1);

    }

    void enableLog() {
        logToggle.setEnabled(true);
    }

    void disableLog() {
        logToggle.setEnabled(false);
    }

    void setLogSelected(boolean flag) {
        logToggle.setSelected(flag);
    }

}
