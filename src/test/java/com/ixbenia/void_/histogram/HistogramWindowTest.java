/*
 * Opens the main window once for all tests, because plot selections go to its selection
 * broadcaster. Each test then builds a plot frame from a small LabeledMatrix on the event thread
 * and checks what it computes. For the histogram, that is the rows that the min and max markers
 * select and the row counts kept in HistogramOptions. For the pie, it is the wedge angle of each
 * channel for each row.
 */
package com.ixbenia.void_.histogram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ResourceLoader;

/**
 * Needs a display: run under xvfb-run -a.
 */
class HistogramWindowTest {

	/**
	 * Shared by both tests; it is disposed on the event thread after the last one.
	 */
	static ImageneGui gui;

	/** Plot selections go to the main window's selection broadcaster. */
	@BeforeAll
	static void open() throws Exception {
		gui = PlotTypePanelTest.openMainWindow();
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	private static JFrame show(PlotToolbarFrame frame) {
		JFrame window = new JFrame();
		window.add(frame);
		window.setSize(700, 600);
		window.setVisible(true);
		return window;
	}

	@Test
	void markersSelectTheTailsOrTheBandBetween() throws Exception {
		LabeledMatrix m = new LabeledMatrix(new float[][] {{1, 2, 3, 4, 5, 6}},
				new String[] {"a", "b", "c", "d", "e", "f"}, new String[] {"Ch1"});
		// ResourceLoader.instance is a shared static, so it is set only when no earlier code has
		// set it.
		if (ResourceLoader.instance == null)
			ResourceLoader.instance = new ResourceLoader("icons");
		// One-element arrays let the lambda run on the event thread hand the new frame and window
		// back to the test thread.
		HistogramFrame[] frame = new HistogramFrame[1];
		JFrame[] window = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new HistogramFrame(m);
			window[0] = show(frame[0]);
			frame[0].layoutChart();
		});
		// Gives the window shown on the event thread time to settle before the markers are moved.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			frame[0].setMinX(2);
			frame[0].setMaxX(5);
		});
		// values at or below 2 and at or above 5
		assertArrayEquals(new int[] {0, 1, 4, 5}, m.getSelectedIndices());
		HistogramOptions options = frame[0].gridHelper;
		// With values 1 to 6 and markers at 2 and 5, the tails are values 1, 2, 5 and 6, so four
		// rows are selected. Two of them, values 1 and 2, lie at the low end.
		assertEquals(4, options.rows[HistogramOptions.SELECTED]);
		assertEquals(2, options.rows[HistogramOptions.BELOW]);

		// Without the split layout, the band from 2 to 5 inclusive is selected: values 2, 3, 4 and
		// 5, which are rows 1 to 4.
		SwingUtilities.invokeAndWait(() -> frame[0].setSplitLayout(false));
		assertArrayEquals(new int[] {1, 2, 3, 4}, m.getSelectedIndices());
		assertEquals(4, options.rows[HistogramOptions.BETWEEN]);
		window[0].dispose();
	}

	@Test
	void pieWedgesAreTheChannelShares() throws Exception {
		// The outer array is indexed by channel, so row a holds 1 in Ch1 and 3 in Ch2.
		LabeledMatrix m = new LabeledMatrix(new float[][] {{1, 1, 0}, {3, 2, 0}},
				new String[] {"a", "b", "c"}, new String[] {"Ch1", "Ch2"});
		if (ResourceLoader.instance == null)
			ResourceLoader.instance = new ResourceLoader("icons");
		PieFrame[] frame = new PieFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new PieFrame(m, m, 20,
				new Color[] {Color.red, Color.green}));
		VisualViewer2 pie = (VisualViewer2) frame[0].plot;
		// Row a totals 4, so Ch1 gets 1/4 of 360, which is 90 degrees, and Ch2 gets 270. Row b has
		// 1 and 2 of 3, giving 120 and 240 degrees.
		assertEquals(90, pie.angleData.getValue(0, 0));
		assertEquals(270, pie.angleData.getValue(0, 1));
		assertEquals(120, pie.angleData.getValue(1, 0));
		assertEquals(240, pie.angleData.getValue(1, 1));
		// no signal in either channel: no wedges
		assertEquals(Double.NaN, pie.angleData.getValue(2, 0));
	}
}
