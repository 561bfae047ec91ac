package com.ixbenia.imagene.ui;

import static harness.SwingDriver.await;
import static harness.SwingDriver.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.AUTOUPDATE.ProductUpdater;
import com.ixbenia.grid.ui.CreateGridDialog;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.void_.histogram.PlotTypePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

/**
 * Whole jobs as a user does them in the main window, behind the licence gate: the test sets the
 * state a granted standard and batch licence leaves in LicenseManager, opens ImageneGui.start
 * directly, and works the window through its menus, dialogs and file choosers. Run under xvfb-run -a.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalysisWorkflowTest {

	static ImageneGui gui;

	@TempDir
	static File dir;

	@BeforeAll
	static void openWindow() throws Exception {
		MainWindow.grant("standardMode", "batchMode");
		// allowedTemplates is static. It gets a fresh empty set so that addAllowedTemplates starts
		// from nothing, whatever an earlier class in the same JVM left there.
		Field templates = LicenseManager.class.getDeclaredField("allowedTemplates");
		templates.setAccessible(true);
		templates.set(null, new HashSet<>());
		Method addTemplates = LicenseManager.class.getDeclaredMethod("addAllowedTemplates");
		addTemplates.setAccessible(true);
		addTemplates.invoke(null);
		// Keeps the user config out of the real home folder.
		ImageneApp.userConfigDir = dir.getPath();
		gui = MainWindow.open("none", dir);
	}

	@AfterAll
	static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	@Test
	@Order(1)
	void wholeAnalysisFromTwoChannelImageToReviewedResults() throws Exception {
		// Each channel gets its own level, 20000 and 40000. Because the levels differ, a swapped
		// channel tab fails assertSignalMedians.
		File cy3 = SampleSlide.image(dir, "cy3.tif", 20000), cy5 = SampleSlide.image(dir, "cy5.tif", 40000);

		// File > Load Images: both channels picked in the chooser are shown, in one step the user can undo.
		menu("File", "Load Images");
		choose(cy3, cy5);
		await(() -> gui.getWorkspace().getImageData().size() == 2);
		// Loading ends after the wait above, so events the load queued run before visibility and
		// undo are read.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(gui.getWorkspace().getImageData().isVisible(0) && gui.getWorkspace().getImageData().isVisible(1));
		assertTrue(gui.getTerms().getAction(ImageneActions.undoAction).isEnabled());

		// Grid > Create Grid: 2 x 3 spots of diameter 8; then a click near each corner spot places it.
		menu("Grid", "Create Grid");
		JDialog create = await(JDialog.class, d -> "Create Grid".equals(d.getTitle()));
		for (String[] entry : new String[][] {{"rowsField", "2"}, {"columnsField", "3"}, {"minDiameterField", "8"}, {"maxDiameterField", "8"}})
			type((JTextComponent) field(CreateGridDialog.class, create, entry[0]), entry[1]);
		SwingUtilities.invokeAndWait(() -> button(create, "Place Grid").doClick());
		int o = SampleSlide.OFFSET;
		// The corner points put the 3 columns 16 apart (span 32) and the 2 rows 16 apart (span
		// 16). Each click is off by 1.5 in x and y, about 2.1 in all, which is inside the radius 4
		// of an 8-wide spot.
		for (int[] corner : new int[][] {{o, o}, {o + 32, o}, {o + 32, o + 16}, {o, o + 16}})
			click(corner[0] + 1.5, corner[1] - 1.5);
		assertEquals(6, gui.getWorkspace().getGrid().getSpotCount());

		// Auto > find the grid, Auto > find the spots, Measure: each runs on its own worker thread.
		menu("Auto", ImageneActions.findGridAction);
		// The menu click only queues the action, so join waits for the named worker to start and
		// then to end.
		join("GF-Master");
		menu("Auto", ImageneActions.findSpotsQuicklyAction);
		join("SF-Master");
		menu("Measure", ImageneActions.measureAction);
		join("QF-Master");
		// The table panel appears after the worker ends, so it is awaited and then pending events
		// are flushed.
		await(() -> gui.getImageTask() != null);
		SwingUtilities.invokeAndWait(() -> { });

		// The raw table, one row a spot and one tab a channel: each spot reads its disc, not the background.
		JTabbedPane left = gui.mainTabs;
		// Raw Data must be the selected tab, because assertSignalMedians requires the table to be
		// showing.
		SwingUtilities.invokeAndWait(() -> left.setSelectedIndex(left.indexOfTab("Raw Data")));
		MeasurementTablePanel raw = gui.getImageTask();
		assertSignalMedians(raw, 20000, 40000);

		// Measuring normalized the data and opened the Plots tab.
		JTabbedPane right = gui.getDockModel();
		assertEquals(6, ((ImageneSettingsPanel) right.getComponentAt(right.indexOfTab("Normalized_Data"))).getTable().getRowCount());
		int plots = right.indexOfTab("Plots");
		SwingUtilities.invokeAndWait(() -> right.setSelectedIndex(plots));
		assertTrue(right.getComponentAt(plots) instanceof PlotTypePanel && right.getComponentAt(plots).isShowing());

		// Measure again: the new measurement replaces the open one, with one Plots tab and the new Normalized_Data table.
		menu("Measure", ImageneActions.measureAction);
		join("QF-Master");
		// The old panel stays until the new one replaces it, so only a different panel shows that
		// the second measurement is open.
		await(() -> gui.getImageTask() != raw);
		SwingUtilities.invokeAndWait(() -> right.setSelectedIndex(right.indexOfTab("Normalized_Data")));
		// The exact title list fails on a second Plots tab or on a leftover Normalized_Data.
		assertEquals("Composite cy3.tif cy5.tif Plots Normalized_Data", java.util.stream.IntStream.range(0, right.getTabCount())
				.mapToObj(right::getTitleAt).collect(java.util.stream.Collectors.joining(" ")));
		assertEquals(6, ((ImageneSettingsPanel) right.getSelectedComponent()).getTable().getRowCount());
		MeasurementTablePanel again = gui.getImageTask();
		assertSignalMedians(again, 20000, 40000);

		// Save the results into a folder of the user's choice, then File > Review Results of the saved .sst.
		File results = new File(dir, "results");
		results.mkdir();
		// This uses invokeLater because Save opens a modal chooser, and invokeAndWait would not
		// return while it is open.
		SwingUtilities.invokeLater(() -> button(again, "Save").doClick());
		choose(results);
		answer("Results_Saved", "OK");
		File sst = new File(results, "cy3.sst");
		assertTrue(sst.isFile());

		menu("File", ImageneActions.reviewAction);
		// The confirmation comes before the chooser, so it is answered first.
		answer("Current measurement table will be closed", "Yes");
		choose(sst);
		await(() -> gui.getImageTask() != null && gui.getImageTask() != again);
		SwingUtilities.invokeAndWait(() -> left.setSelectedIndex(left.indexOfTab("Raw Data")));
		assertEquals(2, gui.getWorkspace().getImageData().size());
		assertSignalMedians(gui.getImageTask(), 20000, 40000);
		assertTrue(right.indexOfTab("Normalized_Data") >= 0 && right.indexOfTab("Plots") >= 0);

		// Closing the reviewed table gives the window back for the next analysis.
		SwingUtilities.invokeLater(() -> button(gui.getImageTask(), "Close").doClick());
		answer("Measurement_data_lost", "Yes");
		await(() -> gui.getImageTask() == null);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(-1, right.indexOfTab("Plots"));
		assertEquals("Preview", left.getTitleAt(1));
		assertTrue(gui.getTerms().getAction(ImageneActions.editBatchAction).isEnabled());
	}

	@Test
	@Order(2)
	void autoUpdateAsksTheUpdateServerAndKeepsTheChosenFrequency() throws Exception {
		File releases = new File(dir, "releases");
		releases.mkdir();
		Files.writeString(new File(releases, "r91.properties").toPath(),
				"product=ImaGene\nversion=9.1\nfeatures=Faster gridding\nzip=r91.zip\n");
		// Port 0 lets the system pick a free port, which the URL below reads back.
		HttpServer server = UpdateServer.start(0, releases, Map.of(LicenseManager.getHostInfo(), "12/31/40"));
		// Points the updater at the local server. The finally block clears it so no later test
		// reaches the stopped server.
		System.setProperty("update.query.url", "http://localhost:" + server.getAddress().getPort() + "/product_update.asp?type=1&product=");
		try {
			// Help > Auto-Update: the user picks Weekly, checks now, declines the offered version and closes.
			menu("Help", ImageneActions.updateAction);
			JDialog update = await(JDialog.class, d -> "ImaGene 9.0.100".equals(d.getTitle()));
			SwingUtilities.invokeAndWait(() -> button(update, "Weekly").doClick());
			// Check for Updates Now opens a modal question, so it is clicked with invokeLater and
			// answered below.
			SwingUtilities.invokeLater(() -> button(update, "Check for Updates Now").doClick());
			answer("Version 9.1 of ImaGene is available.\nFaster gridding", "No");
			SwingUtilities.invokeAndWait(() -> button(update, "Done").doClick());
			SwingUtilities.invokeAndWait(() -> { }); // the closed event, which records the choice, has been handled
		} finally {
			server.stop(0);
			System.clearProperty("update.query.url");
		}
		assertEquals(ProductUpdater.WEEKLY, gui.getPreferences().getUpdateType());
		assertEquals(LocalDate.now(), gui.getPreferences().getLastUpdate().toZonedDateTime().toLocalDate());
	}

	/** Last: running a batch hands the process over to the batch window and closes the main window. */
	@Test
	@Order(3)
	void batchEditorRunsAnAddedEntryIntoItsOutputFolder() throws Exception {
		File batch = new File(dir, "batch"), out = new File(dir, "out");
		batch.mkdir();
		out.mkdir();
		File image = SampleSlide.image(batch, "slide.tif", 2000), grid = new File(batch, "slide.grd"), settings = new File(batch, "settings.xml");
		// The grid and settings file are written first so each chooser has a real file to pick.
		DataFileChooser files = new DataFileChooser();
		files.exportGrid(new ResourceRef(grid.getPath()), SampleSlide.grid());
		files.setProcessor(new ImageConfig("batch"), new ResourceRef(settings.getPath()));

		// File > Batch Editor, Add Batch Entries: image, grid, settings and output folder picked in their choosers.
		menu("File", ImageneActions.editBatchAction);
		BatchEditorPanel editor = await(BatchEditorPanel.class, p -> true);
		BatchEntryPanel entry = (BatchEntryPanel) field(BatchEditorPanel.class, editor, "runner");
		// Add Batch Entries opens the entry dialog. invokeLater keeps the test thread free while
		// it is shown.
		SwingUtilities.invokeLater(() -> button(editor, "Add Batch Entries").doClick());
		for (Object[] pick : new Object[][] {{"imagesButton", image}, {"gridFileButton", grid}, {"configButton", settings}, {"outputDirButton", out}}) {
			AbstractButton browse = (AbstractButton) field(BatchEntryPanel.class, entry, (String) pick[0]);
			// Waits until the dialog holding this browse button is up before clicking it.
			await(AbstractButton.class, b -> b == browse);
			SwingUtilities.invokeLater(browse::doClick);
			choose((File) pick[1]);
		}
		AbstractButton ok = (AbstractButton) field(BatchEntryPanel.class, entry, "okButton");
		await(AbstractButton.class, b -> b == ok && b.isEnabled());
		SwingUtilities.invokeAndWait(ok::doClick);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, ((JTable) field(BatchEditorPanel.class, editor, "batchTable")).getRowCount());

		// Run: the batch window works through the entry on its own thread.
		SwingUtilities.invokeLater(() -> button(editor, "Run").doClick());
		join("BR-Master");
		assertTrue(new File(out, "slide.sst").isFile());
		assertTrue(new File(out, "slide_final.grd").isFile());
		assertTrue(Files.readString(new File(out, "log.txt").toPath()).contains("slide.tif"));
		assertFalse(gui.isDisplayable());
		// Disposes the batch window and any other left open. @AfterAll then disposes the main
		// window once more.
		for (Window w : Window.getWindows())
			SwingUtilities.invokeAndWait(w::dispose);
	}

	/** Reads the Signal Median column of the raw table on each channel's tab. */
	private static void assertSignalMedians(MeasurementTablePanel raw, int... medians) throws Exception {
		JTabbedPane channels = find(raw, JTabbedPane.class, t -> true);
		for (int channel = 0; channel < medians.length; channel++) {
			int index = channel;
			SwingUtilities.invokeAndWait(() -> channels.setSelectedIndex(index));
			JTable table = find(raw, JTable.class, t -> true);
			// Checks that find returned the table of the selected tab, the only one showing.
			assertTrue(table.isShowing());
			assertEquals(6, table.getRowCount());
			int column = table.getColumnModel().getColumnIndex("Signal Median");
			for (int row = 0; row < 6; row++)
				assertEquals((float) medians[channel], table.getValueAt(row, column), "channel " + channel + " row " + row);
		}
	}

	// ---- the user's hands

	/** Clicks the item of the menu that carries the action of that name in the window's action map. */
	private static void menu(String menuName, String actionName) throws Exception {
		// The item is matched by the identity of its Action, not by its label.
		Action action = gui.getTerms().getAction(actionName);
		for (int i = 0; i < gui.getMainMenuBar().getMenuCount(); i++) {
			JMenu m = gui.getMainMenuBar().getMenu(i);
			for (int j = 0; m.getText().equals(menuName) && j < m.getItemCount(); j++) {
				JMenuItem item = m.getItem(j);
				if (item != null && item.getAction() == action) {
					// A disabled item fails here instead of being clicked without effect.
					assertTrue(item.isEnabled(), menuName + " > " + actionName + " is disabled");
					// This uses invokeLater because an item may open a modal dialog that would
					// hold invokeAndWait.
					SwingUtilities.invokeLater(item::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + menuName + " > " + actionName);
	}

	/** Presses the button of the option pane whose message starts so. */
	private static void answer(String message, String buttonText) throws Exception {
		JOptionPane pane = await(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(message));
		SwingUtilities.invokeLater(() -> button(pane, buttonText).doClick());
	}

	/**
	 * Picks the files in the open chooser and approves them. A single-select chooser gets only the
	 * first file, and an empty list throws.
	 */
	private static void choose(File... files) throws Exception {
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
	}

	private static void click(double x, double y) throws Exception {
		Component canvas = gui.getPlot();
		// Turns image coordinates into canvas pixels through the plot's current transform.
		Point2D p = gui.getPlot().getTransform().transform(new Point2D.Double(x, y), null);
		SwingUtilities.invokeAndWait(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
		});
	}

	private static void type(JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * The field is looked up on type, so it may be declared on a superclass of owner's class.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static void join(String threadName) throws Exception {
		// Lets the queued menu click run, so the thread has a chance to start.
		SwingUtilities.invokeAndWait(() -> { });
		// Up to 100 polls 50 ms apart, about 5 seconds, for the thread to appear, then up to 60
		// seconds for it to end.
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals(threadName)) {
					t.join(60000);
					assertFalse(t.isAlive(), threadName + " still runs");
					// Lets events the worker posted before ending run before the caller asserts.
					SwingUtilities.invokeAndWait(() -> { });
					return;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no thread " + threadName);
	}
}
