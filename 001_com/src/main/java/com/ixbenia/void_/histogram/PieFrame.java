package com.ixbenia.void_.histogram;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

public class PieFrame extends BaseFrame {

    /**
     * @param inputMatrix matrix whose column labels and visibility filter are used.
     * @param dataMatrix data to display.
     * @param mode display mode passed to the viewer
     * @param colors colors passed to the viewer
     */
    public PieFrame(DataMatrix inputMatrix, DataMatrix dataMatrix, int mode,
                    Color[] colors) {
        // The frame is built over dataMatrix, while column labels and the visibility filter come
        // from inputMatrix.
        super(dataMatrix, "GenePie", false);
                        
        PieZoomModel pieZoomModel = new PieZoomModel(dataMatrix);
        // The model is initialised against this frame before the viewer wraps it.
        pieZoomModel.init(dataMatrix, this);
        
        String pieZoomTitle = "GenePie";
        viewer = new VisualViewer2(pieZoomModel, pieZoomTitle,
                                   sizes[0], sizes[1], inputMatrix, mode, colors);
        addContent(viewer);
        setResizable(false, false);
        setMaximizable(false, false);
        setClosable(true, false);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(viewer, BorderLayout.CENTER);
        slider = new SliderPanel(this);
        // The slider is created either way; this check only picks the layout.
        if (((BaseViewer) viewer).usesSlider()) {
            layoutWithSlider();
        } else {
            layoutWithoutSlider();
        }
        panel.add(slider, BorderLayout.SOUTH);
        setContent(panel);

        // Label comparison calls equals on the labels, so both column labels must be non-null.
        if (inputMatrix.getColumnLabel(0).equals("A") &&
            inputMatrix.getColumnLabel(1).equals("M")) {
            setAutoScale(false);
        }
        slider.setFilter(inputMatrix.getVisible());
        applyFilter(inputMatrix.getVisible());
        // Auto scaling is turned off unconditionally after the filter is applied, whatever the
        // label check above did.
        setAutoScale(false);
        show();
    }
}
