package com.ixbenia.void_.histogram;

import java.awt.Component;
import java.awt.event.ActionEvent;

import com.ixbenia.imagene.selection.SelectionBroadcaster;
import com.ixbenia.imagene.ui.ImageneGui;

/**
 * Plot panel base: the capture toolbar on top, the plot content below, and the link between the
 * plotted matrix and the application's selection broadcaster.
 */
public class SelectionManager extends CapturePanel {

	boolean resizable = true;
	boolean closable = true;
	boolean maximizable = true;

	public SelectionManager(LabeledMatrix matrix) {
		// Defaults to not visible.
		this(matrix, false);
	}

	public SelectionManager(LabeledMatrix matrix, boolean visible) {
		super(matrix, visible);
	}

	public LabeledMatrix getMatrix() {
		return getSource();
	}

	/**
	 * The plot is what print and save capture.
	 */
	void addPlot(VisualViewer plot) {
		setCaptureTarget(plot);
	}

	void setContentPanel(Component content) {
		setTopComponent(content);
	}

	/**
	 * closable is left as it was.
	 */
	void setupDefaults(boolean resizable, boolean maximizable) {
		this.resizable = resizable;
		this.maximizable = maximizable;
	}

	/**
	 * Only the first argument is stored; defaultValue has no effect.
	 */
	void setResizable(boolean resizable, boolean defaultValue) {
		this.resizable = resizable;
	}

	void setClosable(boolean closable, boolean defaultValue) {
		this.closable = closable;
	}

	void setMaximizable(boolean maximizable, boolean defaultValue) {
		this.maximizable = maximizable;
	}

	void onPrevious(ActionEvent event) {
	}

	void onNext(ActionEvent event) {
	}

	/**
	 * Lets selections made in the container's matrix reach the other views of the application.
	 */
	static void register(SelectionManager container) {
		// Needs the ImageneGui instance to exist. The hasListener check keeps a matrix from being
		// registered twice when several containers share it.
		SelectionBroadcaster broadcaster = ImageneGui.getInstance().getSelectionBroadcaster();
		if (!broadcaster.hasListener(container.getMatrix()))
			broadcaster.addListener(container.getMatrix());
	}
}
