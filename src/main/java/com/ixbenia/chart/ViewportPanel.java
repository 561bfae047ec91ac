package com.ixbenia.chart;

import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;

import java.awt.BorderLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewportPanel extends javax.swing.JPanel implements ToggleListener {

    AffineViewPort canvas;
    Rectangle2D viewBounds;
    Rectangle2D transformedBounds;
    boolean adjusting = false;
    private int updateDepth = 0;
    private javax.swing.JLabel toolLabel;
    private javax.swing.JPanel labelPanel;

    /** horizontal scroll: pans the canvas along x */
    private ChangeListener hScrollListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (isUpdating()) return;
            int value = ((BoundedRangeModel) e.getSource()).getValue();

            // convert into panX window coords
            double[] translation = new double[6];
            canvas.copyTransform().getMatrix(translation);
            // The scrollbar value is the negated x translation, so adding the current translation
            // gives the change to pan by; a value equal to the current position pans by zero.
            value += (int) translation[4];
            canvas.panX(value);
        }
    };

    /** as above for the vertical scroll */
    private ChangeListener vScrollListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (isUpdating()) return;
            int value = ((BoundedRangeModel) e.getSource()).getValue();

            // convert into panY window coords
            double[] translation = new double[6];
            canvas.copyTransform().getMatrix(translation);
            // Same offset as the horizontal listener, using the y translation instead.
            value += (int) translation[5];
            canvas.panY(value);
        }
    };

    /*  zoom slider: values below 50 map to (value + 1) / 52,
     *  values from 50 upwards map to 1 + (value - 50) / 5
     */
    private ChangeListener zoomSliderListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (isUpdating()) return;
            int sliderVal = ((BoundedRangeModel) e.getSource()).getValue();
            double zoomFactor = sliderToScale(sliderVal);
            // Marks the next transform event as caused by the slider so the transform listener
            // does not write the slider value back and start a feedback loop.
            adjusting = true;
            canvas.zoomAtCenter(zoomFactor);
            updateScrollBars();
        }
    };

    /** resyncs slider and scrollbars when the canvas transform changes, unless the zoom slider caused it */
    private AffineViewPort.TransformListener transformListener =
      new AffineViewPort.TransformListener() {
        public void transformChanged(AffineViewPort.TransformEvent e) {
            // The flag is cleared after every event, so it suppresses only the first transform
            // event following a slider move.
            if (adjusting == false) {
                updateZoomSlider();
                updateScrollBars();
            }
            adjusting = false;
        }
    };

    private JScrollBar vScrollBar;
    private JPanel bottomPanel;
    private JScrollBar hScrollBar;
    private JSlider zoomSlider;

    /* =====================================================================
     * constructors
     */
    public ViewportPanel(Rectangle2D viewBounds) {
        this.viewBounds = viewBounds;
        initComponents();
        wireComponents();

        // Runs after wireComponents because both methods read the canvas transform; the slider and
        // scroll listeners fire here too, with canvas already set.
        updateZoomSlider();
        updateScrollBars();

        // transparent
        setOpaque(false);
    }

    /** wire up the various components */
    private void wireComponents() {

        canvas = new AffineViewPort();
        canvas.setDoubleBuffered(false);
        add(canvas, java.awt.BorderLayout.CENTER);

        //wire up the various listeners
        hScrollBar.getModel().addChangeListener(hScrollListener);
        vScrollBar.getModel().addChangeListener(vScrollListener);
        zoomSlider.getModel().addChangeListener(zoomSliderListener);
        canvas.addTransformListener(transformListener);
    }

    /** add a layer to what is painted and listen to it */
    public void addLayer(Layer layer) {
        // The quiet add is used for layers; the panel then registers itself so toggles reach
        // onToggle.
        canvas.addPaintableQuiet(layer);
        layer.addListener(this);
    }

    public void removeLayer(Layer layer) {
        layer.removeListener(this);
        canvas.removePaintable(layer);
    }

    public void refreshLayers() {
        Layer[] layers = canvas.getPaintableArray();
        // Only detaches this panel as listener from each layer; the layers stay on the canvas and
        // only its cache is cleared.
        for (int i=0; i<layers.length; i++) {
            layers[i].removeListener(this);
        }
        canvas.clearCache();
    }
    
    public AffineViewPort getCanvas() {
        return canvas;
    }
    
    /** passes this mouse tool on to the wrapped canvas */
    public void setTool(PlotMouseListener tool) {
        canvas.setMouseTool(tool);
    }

    /** implements interface ToggleListener */
    public void onToggle(ToggleEvent evt) {
        canvas.onToggle(evt);
        // A toggle that turns a layer on resets the view bounds to the canvas data bounds, which
        // also resyncs slider and scrollbars.
        if (evt.getToggled()) {
            setViewBounds(canvas.getDataBounds());
        }
    }

    /** set bounds and update sliders and scrollbars */
    public void setViewBounds(Rectangle2D viewRect) {
        viewBounds = viewRect;
        updateZoomSlider();
        updateScrollBars();
    }

    /** inspect the transform and update the slider to display that value */
    private void updateZoomSlider() {
        // get the currnet transformation
        AffineTransform transformation = canvas.copyTransform();

        // get single value
        double relativeZoom = Math.sqrt(transformation.getScaleX()*transformation.getScaleX() +
          transformation.getShearY()*transformation.getShearY());

        // get into slider min and max terms
        int sliderVal = scaleToSlider(relativeZoom);
        // Setting the value fires zoomSliderListener; the depth guard keeps it from re-zooming
        // the canvas to the truncated slider scale.
        setUpdating(true);
        try {
            zoomSlider.setValue(sliderVal);
        } finally {
            setUpdating(false);
        }
    }

    /** function to map scale to slider */
    private int scaleToSlider(double tmpscale) {
        int zoomSlider;

        if (tmpscale >= 1.) {
            // Scale 3 gives 60; the cast truncates, so scale 1.1 gives 50, not 50.5.
            zoomSlider = (int)(50 + (5*(tmpscale-1)));
        } else {
            // Scale 0.5 gives 25; scales under about 0.02 give negative values, which the slider
            // clamps to its minimum.
            zoomSlider = (int)((52*tmpscale) - 1);
        }
        return zoomSlider;
    }

    /** the inverse of above */
    private double sliderToScale(int sliderVal) {
        double zoomVal;
        // Inverse of scaleToSlider apart from its truncation: 60 gives 3, 25 gives 0.5.
        if (sliderVal >= 50) {
            zoomVal = 1 + ((sliderVal-50.)/5);
        } else {
             zoomVal = (sliderVal+1.)/52.;
        }
        return zoomVal;
    }

    /* ---------------------------------------------------------------------
     *  scroll updates
     */
    /** ignore events while rebuilding the scrolls */
    private boolean isUpdating() {
        return (updateDepth > 0);
    }

    /** call this before updating scrollbars, be certain to unset when done */
    private void setUpdating(boolean updateState) {
        // A depth counter rather than a flag, so nested updates stay suppressed until every
        // setUpdating(true) is matched by a false.
        if (updateState) {
            updateDepth++;
        } else {
            updateDepth--;
        }
    }

    /** look at the view bounds and transform and set scrollbar sliders */
    private void updateScrollBars() {

        // Setting scrollbar values fires the scroll listeners; the depth guard keeps them from
        // panning the canvas during this rebuild. An exception before the matching false would
        // leave events ignored.
        setUpdating(true);

        // get current transform and is scale parts
        AffineTransform transformation = canvas.copyTransform();
        double[] trans = new double[4];
        trans[0] = transformation.getScaleX();
        trans[1] = transformation.getShearY();
        trans[2] = transformation.getShearX();
        trans[3] = transformation.getScaleY();

        //get the view bounds in pixel terms
        computeTransformedBounds(trans);

        // set default values for scrolls 
        hScrollBar.setValues(-(int)transformation.getTranslateX(), canvas.getWidth(), (int) transformedBounds.getMinX() , (int) transformedBounds.getMaxX());
        vScrollBar.setValues(-(int)transformation.getTranslateY(), canvas.getHeight(), (int) transformedBounds.getMinY() , (int) transformedBounds.getMaxY());

        // handle incremental changes
        if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            int integralWidth = canvas.getWidth();
            int integralHeight = canvas.getHeight();
            hScrollBar.setBlockIncrement(Math.max(integralWidth, 1));
            // One unit step is a tenth of the visible size, at least one pixel.
            hScrollBar.setUnitIncrement(Math.max(integralWidth/10, 1));
            vScrollBar.setBlockIncrement(Math.max(integralHeight, 1));
            vScrollBar.setUnitIncrement(Math.max(integralHeight/10, 1));
        }
        
        setUpdating(false);
    }

    /** computes the view bounds after the scale part of the transform has been applied */
    private void computeTransformedBounds(double[] transform) {
        double[] xValues = new double[2];
        double[] yValues = new double[2];
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        xValues[0] = viewBounds.getMinX();
        yValues[0] = viewBounds.getMinY();
        xValues[1] = viewBounds.getMaxX();
        yValues[1] = viewBounds.getMaxY();
        double minX = min;
        double minY = min;
        double maxX = max;
        double maxY = max;
        // Maps all four corners, since shear or rotation can make any corner the extreme;
        // translation is left out on purpose.
        for (int i=0; i<2; i++) {
            for (int j=0; j<2; j++) {
                double newX = xValues[i]*transform[0] + yValues[j]*transform[2];
                double newY = xValues[i]*transform[1] + yValues[j]*transform[3];
                minX = newX < minX ? newX : minX;
                minY = newY < minY ? newY : minY;
                maxX = newX > maxX ? newX : maxX;
                maxY = newY > maxY ? newY : maxY;
            }
        }
        transformedBounds = new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);
    }

    /** builds the scrollbars, zoom slider and tool label */
    private void initComponents() {
        vScrollBar = new javax.swing.JScrollBar();
        bottomPanel = new javax.swing.JPanel();
        hScrollBar = new javax.swing.JScrollBar(javax.swing.JScrollBar.HORIZONTAL);
        zoomSlider = new javax.swing.JSlider();

        setLayout(new java.awt.BorderLayout());

        labelPanel = new JPanel();
        labelPanel.setLayout(new BorderLayout());
        toolLabel = new JLabel();
        labelPanel.add(toolLabel, java.awt.BorderLayout.WEST);
        // Must follow creation of toolLabel, which setToolLabel dereferences.
        setToolLabel("None");


        add(vScrollBar, java.awt.BorderLayout.EAST);

        bottomPanel.setLayout(new javax.swing.BoxLayout(bottomPanel, javax.swing.BoxLayout.Y_AXIS));

        bottomPanel.add(hScrollBar);

        bottomPanel.add(zoomSlider);

        bottomPanel.add(labelPanel);

        add(bottomPanel, java.awt.BorderLayout.SOUTH);

    }

    public void setToolLabel(String tool) {
        toolLabel.setText("Active tool: "+tool);
    }
 }
