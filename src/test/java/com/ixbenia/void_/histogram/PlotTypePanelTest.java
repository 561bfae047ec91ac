package com.ixbenia.void_.histogram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ixbenia.grid.Grid;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imagene.spot.UiStrings;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.MainWindow;
import com.ixbenia.imaging.config.ImageConfig;

import harness.SwingDriver;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

/**
 * The Plots tab as the program builds it after a measurement: two channel images of the 2 x 3
 * sample grid, quantified, then handed to ImageneGui.startImageTask. Spot s has a disc of
 * 500 * (s + 1) in channel 1 and 1000 to 1300 in channel 2, on a background of 100. Run under
 * xvfb-run -a, with the licence state of ImageneGuiTest.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PlotTypePanelTest {

	/**
	 * Tests run in method-name order (maPlot, normalized, scatter) on this one measured window.
	 * Each sees the settings the earlier ones left behind.
	 */
	static ImageneGui gui;
	static Snapshot snapshot;

	/**
	 * Writes a 16-bit TIFF at background 100 with six 7 x 7 discs. Spot s sits in column s % 3 and
	 * row s / 3, 16 pixels apart, starting from SampleSlide.OFFSET.
	 */
	static void image(File dir, String name, int[] signals) {
		ShortProcessor p = new ShortProcessor(SampleSlide.WIDTH, SampleSlide.HEIGHT);
		p.setValue(100);
		p.fill();
		for (int s = 0; s < 6; s++) {
			p.setValue(signals[s]);
			p.fillOval(SampleSlide.OFFSET + 16 * (s % 3) - 3, SampleSlide.OFFSET + 16 * (s / 3) - 3, 7, 7);
		}
		new FileSaver(new ImagePlus(name, p)).saveAsTiff(new File(dir, name).getPath());
	}

	/** The main window the plots live in, opened as ImageneGuiTest opens it. */
	static ImageneGui openMainWindow() throws Exception {
		MainWindow.grant("standardMode");
		return MainWindow.open("none", Files.createTempDirectory("plots").toFile());
	}

	@BeforeAll
	static void measure() throws Exception {
		gui = openMainWindow();
		File dir = Files.createTempDirectory("slide").toFile();
		// Channel 1 rises by 500 per spot. Channel 2 is 1000 for spots 0, 1 and 3, so spot 1 is
		// equal in both channels and spot 3 is twice as bright in channel 1.
		image(dir, "ch1.tif", new int[] {500, 1000, 1500, 2000, 2500, 3000});
		image(dir, "ch2.tif", new int[] {1000, 1000, 1100, 1000, 1200, 1300});
		Grid grid = SampleSlide.grid();
		DataSession session = gui.getWorkspace();
		BaseRasterWarp[] images = new BaseRasterWarp[2];
		for (int i = 0; i < 2; i++)
			images[i] = BaseRasterWarp.openFileAt(dir.getPath() + File.separator, "ch" + (i + 1) + ".tif", 0, null);
		// Images and grid are added on the event thread. quantify then runs on this thread against
		// the filled session.
		SwingUtilities.invokeAndWait(() -> {
			for (BaseRasterWarp image : images)
				session.getImageData().addImage(image);
			session.getGrid().addGrid(grid);
			session.getGrid().setInfo(grid.getInfo());
		});
		snapshot = SampleSlide.quantify(session);
		// The Plots tab is built from this snapshot, as after a measurement.
		SwingUtilities.invokeAndWait(() -> gui.startImageTask(snapshot, false));
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	/** The check box of that text, or the combo box offering that item. */
	static Component find(Container c, String item) {
		// A check box matches by its text, a combo box by any one of its items. The first match,
		// depth first, wins.
		return SwingDriver.find(c, Component.class, child -> child instanceof JCheckBox && item.equals(((JCheckBox) child).getText())
				|| child instanceof JComboBox && java.util.stream.IntStream.range(0, ((JComboBox) child).getItemCount())
						.anyMatch(i -> item.equals(((JComboBox) child).getItemAt(i))));
	}

	/** The panel pixel at which the scatter plot draws the data point (x, y). */
	static Point2D.Double pixel(ScatterPlotPanel scatter, double x, double y) {
		// getTransform maps data values to plot coordinates. Adding the plotBounds origin turns
		// them into panel pixels.
		Point2D.Double p = new Point2D.Double(x, y);
		scatter.getTransform().transform(p, p);
		p.x += scatter.plotBounds.x;
		p.y += scatter.plotBounds.y;
		return p;
	}

	static float[] column(int channel, String name) {
		// One value per spot for the named measure. An unknown name gives index -1, and the array
		// access throws.
		Snapshot.MeasureSet m = snapshot.measures[channel];
		return m.values[java.util.Arrays.asList(m.names).indexOf(name)];
	}

	static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	@Test
	void scatterOfTheFirstColumnAndSelectionReachesTheSpotTable() throws Exception {
		PlotTypePanel panel = (PlotTypePanel) gui.getPlotsPanel();
		SwingUtilities.invokeAndWait(() -> {
			gui.getDockModel().setSelectedIndex(gui.getDockModel().indexOfTab("Plots"));
			((JComboBox) find(panel, "Scatter Plot")).setSelectedItem("Scatter Plot");
		});
		// The sleep, then an empty invokeAndWait, let events queued by the plot switch finish
		// before the view is read.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> { });
		// with two channels the axes start on the first shown column, ch1 against ch2
		LabeledMatrix plot = gui.getCurrentView();
		String first = snapshot.measures[0].namesShown[0];
		assertEquals(first + " ch1", plot.getColumnLabel(0));
		assertEquals(first + " ch2", plot.getColumnLabel(1));
		float[] x = column(0, first), y = column(1, first);
		for (int s = 0; s < 6; s++) {
			assertEquals(x[s], plot.getValue(s, 0));
			assertEquals(y[s], plot.getValue(s, 1));
		}

		// a rectangle around the spots whose ch1 value is above that of spot 2
		ScatterPlotPanel scatter = (ScatterPlotPanel) ((BaseFrame) panel.plotComponent).plot;
		SwingUtilities.invokeAndWait(() -> {
			// The left edge lies halfway between spots 2 and 3, the right edge beyond all spots.
			// The corner at 2 * y[5] is taken as the top-left pixel, so the y span covers every
			// spot and the height comes out positive.
			Point2D.Double low = pixel(scatter, (x[2] + x[3]) / 2, 2 * y[5]), high = pixel(scatter, 2 * x[5], y[0] / 2);
			scatter.toggleSelection2(new Rectangle((int) low.x, (int) low.y,
					(int) (high.x - low.x), (int) (high.y - low.y)));
		});
		// The selection must reach both the plotted matrix and the image task's per-spot flags.
		assertArrayEquals(new int[] {3, 4, 5}, plot.getSelectedIndices());
		assertArrayEquals(new boolean[] {false, false, false, true, true, true}, gui.getImageTask().getFlags());

		// a lasso around the spots whose ch1 value is below that of spot 3
		GeneralPath lasso = new GeneralPath();
		// Same y span as the rectangle, but x now runs from below spot 0 to between spots 2 and 3.
		double left = x[0] / 2, right = (x[2] + x[3]) / 2, top = 2 * y[5], bottom = y[0] / 2;
		Point2D.Double start = pixel(scatter, left, top);
		lasso.moveTo(start.x, start.y);
		for (Point2D.Double p : new Point2D.Double[] {pixel(scatter, right, top), pixel(scatter, right, bottom), pixel(scatter, left, bottom)})
			lasso.lineTo(p.x, p.y);
		lasso.closePath();
		// The indices are copied into a list so their order is compared too.
		assertEquals(java.util.List.of(0, 1, 2), new java.util.ArrayList<>(scatter.findIndicesIn(lasso)));
	}

	@Test
	void maPlotPointsAreLogRatioAgainstMeanLogIntensity() throws Exception {
		PlotTypePanel panel = (PlotTypePanel) gui.getPlotsPanel();
		SwingUtilities.invokeAndWait(() -> ((JComboBox) find(panel, "M-A Plot")).setSelectedItem("M-A Plot"));
		LabeledMatrix plot = gui.getCurrentView();
		assertEquals("A", plot.getColumnLabel(0));
		assertEquals("M", plot.getColumnLabel(1));
		float[] n1 = column(0, "Signal Mean"), n2 = column(1, "Signal Mean");
		for (int s = 0; s < 6; s++) {
			assertEquals((log2(n1[s]) + log2(n2[s])) / 2, plot.getValue(s, 0), 1e-4);
			assertEquals(log2(n1[s]) - log2(n2[s]), plot.getValue(s, 1), 1e-4);
		}
		// spot 1 has equal discs in both channels, spot 3 twice as bright in channel 1
		assertEquals(0, plot.getValue(1, 1), 0.1);
		assertEquals(1, plot.getValue(3, 1), 0.1);

	}

	@Test
	void normalizedLogValuesAreRaisedBackBeforeTheMaPoints() throws Exception {
		PlotTypePanel panel = (PlotTypePanel) gui.getPlotsPanel();
		ImageConfig config = gui.getWorkspace().getSource();
		SwingUtilities.invokeAndWait(() -> {
			// The log and correction settings must be in place before normalizeAction runs.
			// doClick toggles the box, so this expects Normalized to be unchecked until now.
			config.getTakeLogModel().setSelected(true);
			config.getLogBaseModel().setSelectedItem("Base 2");
			config.getCorrectionModel().setSelectedItem(UiStrings.transformationOptions[2]);
			gui.getTerms().getAction(ImageneActions.normalizeAction).actionPerformed(null);
			((JComboBox) find(panel, "M-A Plot")).setSelectedItem("M-A Plot");
			((JCheckBox) find(panel, "Normalized")).doClick();
		});
		// the normalized signal means are log2 values less the image median: M and A come out as
		// their difference and mean
		float[][][] normalized = gui.getWorkspace().getGrid().getColorMap().getNormalized();
		LabeledMatrix plot = gui.getCurrentView();
		// spot 1 is equal in both channels but lies below the channel 1 median
		assertTrue(plot.getValue(1, 1) < -0.5);
		for (int s = 0; s < 6; s++) {
			float v1 = normalized[0][0][s], v2 = normalized[1][0][s];
			assertEquals((v1 + v2) / 2, plot.getValue(s, 0), 1e-4);
			assertEquals(v1 - v2, plot.getValue(s, 1), 1e-4);
		}
	}
}
