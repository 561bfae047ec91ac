package com.ixbenia.imagene.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.license.LicenseClient;
import com.ixbenia.util.ResourceLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Whole jobs as a user does them in the main window, behind the licence gate: the test sets the
 * state a granted standard and batch licence leaves in LicenseManager, opens ImageneGui.start
 * directly, and works the window through its menus, dialogs and file choosers. Run under xvfb-run -a.
 */
class AnalysisWorkflowTest {

	static ImageneGui gui;

	@TempDir
	static File dir;

	@BeforeAll
	static void openWindow() throws Exception {
		for (String mode : new String[] {"standardMode", "batchMode"}) {
			Field f = LicenseManager.class.getDeclaredField(mode);
			f.setAccessible(true);
			f.setBoolean(null, true);
		}
		Field client = LicenseManager.class.getDeclaredField("licenseClient");
		client.setAccessible(true);
		client.set(null, new LicenseClient());
		ResourceLoader.instance = new ResourceLoader("icons");
		ImageneApp.userConfigDir = dir.getPath();
		ImageneGui.defaultSettingsFile = new File(dir, "ImaGeneDefaults.xml").getPath();
		SwingUtilities.invokeAndWait(() -> ImageneGui.start(new DataFileChooser(), "none"));
		gui = ImageneGui.getInstance();
	}

	@AfterAll
	static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	@Test
	void wholeAnalysisFromTwoChannelImageToReviewedResults() throws Exception {
		File cy3 = SampleSlide.image(dir, "cy3.tif", 1000), cy5 = SampleSlide.image(dir, "cy5.tif", 3000);

		com.ixbenia.void_.tool.ToolManager tm = gui.getSettings();
		System.out.println("DBG0 cur " + field(tm.getClass(), tm, "currentTool") + " def " + field(tm.getClass(), tm, "defaultTool") + " alt " + field(tm.getClass(), tm, "altTool") + " ctrl " + field(tm.getClass(), tm, "ctrlTool"));
		// File > Load Images: pick both channels in the chooser.
		menu("File", "Load Images");
		choose(new File[] {cy3, cy5});
		await(() -> gui.getWorkspace().getImageData().size() == 2);

		// Grid > Create Grid: 2 x 3 spots of diameter 8, then click the four corner spots.
		menu("Grid", "Create Grid");
		Window create = window(w -> w.isShowing() && w instanceof java.awt.Dialog && "Create Grid".equals(((java.awt.Dialog) w).getTitle()));
		for (String[] entry : new String[][] {{"rowsField", "2"}, {"columnsField", "3"}, {"minDiameterField", "8"}, {"maxDiameterField", "8"}})
			type((JTextComponent) field(com.ixbenia.grid.ui.CreateGridDialog.class, create, entry[0]), entry[1]);
		SwingUtilities.invokeAndWait(() -> button(create, "Place Grid").doClick());
		int o = SampleSlide.OFFSET;
		Thread.sleep(500);
		System.out.println("DBG transform " + gui.getPlot().getTransform() + " listeners " + field(com.ixbenia.chart.AffineViewPort.class, gui.getPlot(), "mouseListeners") + " tool " + field(com.ixbenia.void_.tool.ToolManager.class, gui.getSettings(), "currentTool") + " default " + field(com.ixbenia.void_.tool.ToolManager.class, gui.getSettings(), "defaultTool") + " alt " + field(com.ixbenia.void_.tool.ToolManager.class, gui.getSettings(), "altTool")+ " ctrl " + field(com.ixbenia.void_.tool.ToolManager.class, gui.getSettings(), "ctrlTool") + " place " + gui.getTerms().getAction("Place Grid").isEnabled());
		for (int[] corner : new int[][] {{o, o}, {o + 32, o}, {o + 32, o + 16}, {o, o + 16}})
			click(corner[0] + 1.5, corner[1] - 1.5);
		System.out.println("DBG spots " + gui.getWorkspace().getGrid().getSpotCount());
		await(() -> gui.getWorkspace().getGrid().getSpotCount() == 6);

		// Auto > find grid, Auto > find spots, Measure > measure: each runs on its own worker.
		perform(ImageneActions.findGridAction);
		join("GF-Master");
		perform(ImageneActions.findSpotsQuicklyAction);
		join("SF-Master");
		perform(ImageneActions.measureAction);
		join("QF-Master");
		await(() -> gui.getImageTask() != null);
		SwingUtilities.invokeAndWait(() -> { });
		java.awt.Rectangle r = gui.getBounds();
		ImageIO.write(new Robot().createScreenCapture(r), "png", new File(System.getProperty("java.io.tmpdir"), "imagene-measured.png"));
	}

	// ---- the user's hands

	private static void menu(String menuName, String item) throws Exception {
		for (int i = 0; i < gui.getMainMenuBar().getMenuCount(); i++) {
			JMenu m = gui.getMainMenuBar().getMenu(i);
			if (m.getText().equals(menuName))
				for (int j = 0; j < m.getItemCount(); j++) {
					JMenuItem it = m.getItem(j);
					if (it != null && item.equals(it.getAction().getValue(Action.NAME))) {
						assertTrue(it.isEnabled(), menuName + " > " + item + " is disabled");
						SwingUtilities.invokeLater(it::doClick);
						return;
					}
				}
		}
		throw new AssertionError("no menu item " + menuName + " > " + item);
	}

	private static void perform(String actionName) throws Exception {
		Action a = gui.getTerms().getAction(actionName);
		assertTrue(a.isEnabled(), actionName + " is disabled");
		SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(gui, 0, actionName)));
	}

	private static void choose(File[] files) throws Exception {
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

	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	private static void join(String threadName) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals(threadName)) {
					t.join(60000);
					SwingUtilities.invokeAndWait(() -> { });
					return;
				}
			Thread.sleep(50);
		}
	}

	private static void await(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static Window window(Predicate<Window> test) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}

	private static <T> T await(Class<T> kind, Predicate<T> test) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? find(w, kind, test) : null;
				if (t != null)
					return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + kind.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container root, Class<T> kind, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (kind.isInstance(c) && test.test((T) c))
				return (T) c;
			if (c instanceof Container) {
				T t = find((Container) c, kind, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
