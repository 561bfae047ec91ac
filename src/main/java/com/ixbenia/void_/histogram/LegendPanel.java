/*
 * Shows the legend labels in one row, joined by ampersand separators, and sizes the panel to the
 * number of wrapped rows its FlowLayout will need. The constructor sums the preferred widths of
 * every label and separator. It then divides that sum by the plot width of the panel found for the
 * settings.
 */
package com.ixbenia.void_.histogram;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

class LegendPanel extends JPanel {
    private HistogramPanel settings;

    private class Separator extends JLabel {
        public Separator() {
            setText(" & ");
        }
    }

    private class LabelItem extends JLabel {
        final java.lang.String text;

        public LabelItem(java.lang.String text) {
            this.text = text;
            setText(this.text);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                }
            });
        }
    }

    private int gap = 30;

    public LegendPanel(HistogramPanel settings, java.lang.String[] labels) {
        int accumWidth, accumHeight;
        this.settings = settings;
        int plotWidth = VisualViewer.findPanelOf(settings).plotWidth;
        accumWidth = 0;
        accumHeight = 0;
        int labellen = labels.length;

        // Add a component for each label and add the width of each to
        // accumWidth.
        for (int i = 0; i < labellen; i++) {
            // No separator follows the last label, so three labels add five components.
            LabelItem item = new LabelItem(labels[i]);
            add(item);
            accumWidth += item.getPreferredSize().width;
            // The height is overwritten on each pass, so the row height is that of the last label.
            // For example, a total width of 450 against a plot width of 200 gives ceil(2.25) = 3
            // rows, each that height plus the layout's vertical gap.
            accumHeight = item.getPreferredSize().height;

            if (i != (labellen - 1)) {
                Separator separator = new Separator();
                add(separator);
                accumWidth += separator.getPreferredSize().width;
            }
        }

        // Calculate preferred height of panel on how many wrappings it requires.
        // Ceil counts a partly filled row as a whole one.
        setPreferredSize(new Dimension(100, (int) Math.ceil(
                ((double) accumWidth) / ((double) plotWidth))
                * (accumHeight + ((FlowLayout) getLayout()).getVgap())));
    }

}
