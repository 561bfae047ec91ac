/*
 * Shows a LabeledMatrix as a scatter plot, with zoom, lasso and select buttons and a slider
 * toolbar beneath it, on top of PlotToolbarFrame. The one- and two-argument constructors build the
 * view only when conditionNames does not hold three entries. In that case they wrap the source in
 * a PieZoomModel and create a ScatterPlotPanel from the first two condition names. They then place
 * the SliderPanel to the south, set slider and scale state from source.getVisible(), and show the
 * window. Later toolbar and scale calls go through getSettings, which needs plot to be a
 * ScatterPlotPanel.
 */
package com.ixbenia.void_.histogram;

import ij.io.FileInfo;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

/**
 * Scatter plot window with a slider panel placed below the plot
 */
public class BaseFrame extends PlotToolbarFrame implements AxisFrame {
	
	static boolean autoScale = true;
	
	boolean ordered = false;
	 boolean enabled = false;
	java.lang.String title = "Scatter plot";
	SliderPanel toolbar;
	javax.swing.ButtonGroup buttonGroup  = null;

	@Override
    void onPrevious(ActionEvent event) {
		// Previous and next navigation reach the parent only when the condition count is not
		// three.
		if(conditionNames.length!=3) super.onPrevious(event);

		
	}
	@Override
	void onNext(ActionEvent event) {
		if(conditionNames.length!=3) super.onNext(event);


	}
	/**
	 * Wraps the image's int pixel array as a one-image RGB FileInfo without copying it; the cast
	 * throws ClassCastException when the raster is not backed by a DataBufferInt.
	 */
	FileInfo toFileInfo(java.awt.image.BufferedImage image) {
		 int[] rgbTest = ((java.awt.image.DataBufferInt)
                         image.getRaster().getDataBuffer()).getData();
		 FileInfo info = new FileInfo();
        info.fileType = FileInfo.RGB;
        info.nImages = 1;
        info.pixels = rgbTest;
        info.width = image.getWidth();
        info.height = image.getHeight();
		return info;
	}
	public void loadData(LabeledMatrix source) {
		super.initialize (source, title, true);
		if(conditionNames.length==3){


		}

	}
	/**
	 * Create new base plot
	 */

    public BaseFrame(LabeledMatrix source, java.lang.String plotTitle,
                     boolean multiplexEnabled) {
		super(source, plotTitle, multiplexEnabled);

	}
	public BaseFrame(LabeledMatrix source) {
		super(source, "Scatter plot", false);
		title = "Scatter plot";

		if(conditionNames.length!=3) {
			PieZoomModel model = new PieZoomModel(source);

			model.attach(source, this);

			plot = new ScatterPlotPanel(model, title, conditionNames[0], conditionNames[1]);
			addPlot(plot);
			// Add the plot to the viewer

			addZoomButton(false, false);
			addLassoButton(false, false);
			addSelectButton(true, false);

			JPanel panel = new JPanel(new java.awt.BorderLayout());
			panel.add(plot, java.awt.BorderLayout.CENTER);


			// The toolbar must exist before updateToolbar or disableToolbar runs, since both
			// dereference it.
			toolbar = new SliderPanel(this);
			if (((ScatterPlotPanel) plot).isSliderAvailable()) updateToolbar();
			else disableToolbar();

			panel.add(toolbar, java.awt.BorderLayout.SOUTH);
			setContentPanel(panel);
			// Data whose first two column labels are "A" and "M" gets its toolbar set to
			// unordered.
			if ((source.getColumnLabel(0).equals("A")) && (source.getColumnLabel(1).equals("M"))) setOrdered(false);
			// source.getVisible() drives both the slider state and applyScale, so a visible source
			// starts with log scale and auto-scaling on, and any other source starts with both
			// off.
			toolbar.setSliderEnabled(source.getVisible());
			applyScale(source.getVisible());

			show();
		}
	}
	/**
	 * Same construction as the single-argument constructor, but the caller's title is used for the
	 * frame and the plot.
	 */
	public BaseFrame(LabeledMatrix source, java.lang.String plotTitle) {
		super(source, plotTitle, false);
		title = plotTitle;

		if(conditionNames.length!=3) {
			PieZoomModel model = new PieZoomModel(source);

			model.attach(source, this);

			plot = new ScatterPlotPanel(model, title, conditionNames[0], conditionNames[1]);
			addPlot(plot);
			// Add the plot to the viewer

			addZoomButton(false, false);
			addLassoButton(false, false);
			addSelectButton(true, false);

			JPanel panel = new JPanel(new java.awt.BorderLayout());
			panel.add(plot, java.awt.BorderLayout.CENTER);


			toolbar = new SliderPanel(this);
			if (((ScatterPlotPanel) plot).isSliderAvailable()) updateToolbar();
			else disableToolbar();

			panel.add(toolbar, java.awt.BorderLayout.SOUTH);
			setContentPanel(panel);
			if ((source.getColumnLabel(0).equals("A")) && (source.getColumnLabel(1).equals("M"))) setOrdered(false);
			toolbar.setSliderEnabled(source.getVisible());
			applyScale(source.getVisible());

			show();
		}
	}
    /**
     * Casts plot to ScatterPlotPanel, so every scale and toolbar method below assumes the
     * constructor's plot is in place.
     */
    PieZoomModel getSettings() {
		return ((ScatterPlotPanel)plot).getData();

	}
	/**
	 * One flag switches log scale and range auto-scaling together; applyScale(false) leaves a
	 * linear axis with a fixed range.
	 */
	void applyScale(boolean forceAutoScale) {
		PieZoomModel model = getSettings();
		model.setLogScale(forceAutoScale);
		model.getRangeModel().setAutoScale(forceAutoScale);
	}

	void setAutoScale(boolean autoScale) {
		getSettings().getRangeModel().setAutoScale(autoScale);
	}

	void updateToolbar() {


		// Sorting is offered only while the underlying source reports itself unsorted.
		if (!((ViewerModel) plot.getModel()).getSource().getSorted()) toolbar.enableSorting();

	}
	/**
	 * The data has positive values, so the log scale may be offered where the matrix allows it.
	 */
	public void updateLogAxes() {
		toolbar.showScale(getSettings().isLogScale());
		toolbar.setSliderEnabled(getMatrix().getVisible());
	}

	/**
	 * Without positive values only the linear scale can be shown.
	 */
	public void updateLinearAxes() {
		// The shown scale still follows the model's log flag, but the slider is switched off
		// whatever the matrix's visibility.
		toolbar.showScale(getSettings().isLogScale());
		toolbar.setSliderEnabled(false);
	}

	/**
	 * Keeps the plot linear and takes the scale choice away, for data already on a log scale.
	 */
	void disableLog() {
		// Log scale and auto-scaling are turned off in the model before the toolbar hides the
		// scale choice and the slider.
		applyScale(false);
		toolbar.showScale(false);
		toolbar.setSliderEnabled(false);
	}

	void disableToolbar() {
		toolbar.disableSliders();
	}
	public void setOrdered(boolean ordered) {
		toolbar.setOrdered(ordered);

	}

}
