/*
 * Shows a segmentation preview above a lower pane that swaps between an empty placeholder and the
 * GUI's image task, renaming the enclosing tab to match; both swap methods require the parent to
 * be a JTabbedPane.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.imagene.spot.Snapshot;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class RawDataSplitPane extends JSplitPane {

	private SegmentationPreviewPanel segmentationPanel;

	JPanel placeholder = new JPanel();

	/**
	 * Cleared by the first adjustDividerLocation call, so later raw-data views keep the divider
	 * where the user left it.
	 */
	boolean firstLayout = true;

	private ImageneGui gui;

	RawDataSplitPane(ImageneGui gui) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.gui = gui;
		segmentationPanel = new SegmentationPreviewPanel(this.gui);
		setTopComponent(segmentationPanel);
		setBottomComponent(placeholder);
		setDividerLocation(0.5);
	}

	public void showRawData(Snapshot dataSet, boolean select) {
		setBottomComponent(gui.getImageTask());
		JTabbedPane tabs = (JTabbedPane) this.getParent();
		int i = tabs.indexOfComponent(this);
		tabs.setTitleAt(i, "Raw Data");
		if(select)
			tabs.setSelectedIndex(i);
		adjustDividerLocation();
	}

	SegmentationPreviewPanel getSegmentationPanel() {
		return segmentationPanel;
	}

	/**
	 * With a 200-pixel table, a divider below 300 moves to 330; otherwise it stays.
	 */
	void adjustDividerLocation() {
		JTable table = segmentationPanel.getTable();
		if(firstLayout) {
			firstLayout = false;
			int x = 0;
			// on first layout, make room for the whole preview table
			if(getDividerLocation() < 100 + table.getHeight())
				setDividerLocation(30 + 100 + table.getHeight());
		}
	}

	void showPreview() {
		setBottomComponent(placeholder);
		JTabbedPane tabs = (JTabbedPane) this.getParent();
		int i = tabs.indexOfComponent(this);
		tabs.setTitleAt(i, "Preview");
	}

	public void detach() {
		gui = null;
	}

}
