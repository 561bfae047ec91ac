package com.ixbenia.void_.histogram;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

public class PieFrame extends BaseFrame {

    /**
     * @param inputMatrix matrix whose column labels and visibility filter are used.
     * @param dataMatrix data to display.
     * @param mode display mode passed to the plot
     * @param colors colors passed to the plot
     */
    public PieFrame(LabeledMatrix inputMatrix, LabeledMatrix dataMatrix, int mode,
                    Color[] colors) {
        // The frame is built over dataMatrix, while column labels and the visibility filter come
        // from inputMatrix.
        super(dataMatrix, "GenePie", false);
                        
        PieZoomModel pieZoomModel = new PieZoomModel(dataMatrix);
        // The model is initialised against this frame before the plot wraps it.
        pieZoomModel.attach(dataMatrix, this);
        
        String pieZoomTitle = "GenePie";
        plot = new VisualViewer2(pieZoomModel, pieZoomTitle,
                                   conditionNames[0], conditionNames[1], inputMatrix, mode, colors);
        addPlot(plot);
        setResizable(false, false);
        setMaximizable(false, false);
        setClosable(true, false);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(plot, BorderLayout.CENTER);
        toolbar = new SliderPanel(this);
        // The slider is created either way; this check only picks the layout.
        if (((ScatterPlotPanel) plot).isSliderAvailable()) {
            updateToolbar();
        } else {
            disableToolbar();
        }
        panel.add(toolbar, BorderLayout.SOUTH);
        setContentPanel(panel);

        // Label comparison calls equals on the labels, so both column labels must be non-null.
        if (inputMatrix.getColumnLabel(0).equals("A") &&
            inputMatrix.getColumnLabel(1).equals("M")) {
            setAutoScale(false);
        }
        toolbar.setSliderEnabled(inputMatrix.getVisible());
        applyScale(inputMatrix.getVisible());
        // Auto scaling is turned off unconditionally after the filter is applied, whatever the
        // label check above did.
        setAutoScale(false);
        show();
    }
}
