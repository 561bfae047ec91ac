/*
 * Drives one main window, shared by every test, through its actions and menus and checks what each
 * leaves behind. The window is opened once with a standard licence granted and disposed after all
 * tests, so the static gui field is the state the tests share and a test that adds images clears
 * them at its end. Most actions run through perform, which waits on the event thread. The capture
 * and about actions show a chooser or dialog, so they are posted with invokeLater, leaving the
 * test thread free to await that window with SwingDriver and answer it.
 */
package com.ixbenia.imagene.ui;

import static harness.SwingDriver.await;
import static harness.SwingDriver.find;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.imagene.config.ConfigPanel;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.action.ImageneActions;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window behind the licence gate: ImageneGui.start is called directly (mode "imagene",
 * which builds the wizard), with the licence state a granted standard licence leaves in
 * LicenseManager. Run under xvfb-run -a.
 */
class ImageneGuiTest {

	static ImageneGui gui;

	@BeforeAll
	static void openWindow() throws Exception {
		MainWindow.grant("standardMode");
		gui = MainWindow.open("imagene", Files.createTempDirectory("gui").toFile());
	}

	@AfterAll
	static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	@Test
	void windowOpensWithMenusToolbarsAndTabsAllBoundToActions() throws Exception {
		assertTrue(gui.isShowing());
		JMenuBar bar = gui.getMainMenuBar();
		assertEquals(8, bar.getMenuCount());
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				JMenuItem item = menu.getItem(j);
				// JMenu.getItem gives null for entries that are not menu items, such as
				// separators, so only real items must carry an Action.
				if (item != null)
					assertNotNull(item.getAction(), menu.getText() + " item " + j);
			}
		}
		// Every button found in the tool bar, however deeply nested, must have an Action, and a
		// count of zero fails so an empty tool bar cannot pass.
		assertTrue(checkButtons(gui.getToolBar()) > 0);
		assertEquals(2, gui.mainTabs.getTabCount());
		assertTrue(gui.getDockModel().getTabCount() >= 1);
	}

	/**
	 * Walks the tree depth first, asserting each AbstractButton has an Action and returning how
	 * many it met. A button is counted but never descended into, so a tool bar with two buttons
	 * and a panel holding one more gives 3.
	 */
	private int checkButtons(Container c) {
		int n = 0;
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton) {
				assertNotNull(((AbstractButton) child).getAction(), child.toString());
				n++;
			} else if (child instanceof Container) {
				n += checkButtons((Container) child);
			}
		}
		return n;
	}

	@Test
	void panelsThatAreDoneLetGoOfTheImagesAndTheGrid() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ImageSet images = gui.getWorkspace().getImageData();
			// The cast is needed because DefaultListSelectionModel, not the ListSelectionModel
			// interface, exposes its listener list.
			DefaultListSelectionModel selection = (DefaultListSelectionModel) images.getSelectionModel();
			int listeners = selection.getListSelectionListeners().length;
			// Building a panel and disposing it at once must leave the count unchanged, so
			// whatever the panel adds to the shared selection model, dispose removes.
			new ImageListPanel(images, gui.getTerms(), gui.getImageSet(), gui.getPlot()).dispose();
			assertEquals(listeners, selection.getListSelectionListeners().length);

			new NewGridPanel(gui).cleanUp();
			gui.getWorkspace().getGrid().getEditGuard().setIndices(new int[0]);
		});
	}

	@Test
	void clearAllEmptiesImagesAndGrid() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.getTerms().getAction(ImageneActions.clearAllAction)
				.actionPerformed(new java.awt.event.ActionEvent(gui, 0, "clear")));
		assertEquals(0, gui.getWorkspace().getImageData().size());
		assertEquals(0, gui.getWorkspace().getGrid().getSpotCount());
		assertFalse(gui.getTerms().getAction(ImageneActions.undoAction).isEnabled());
	}

	@Test
	void settingsActionOpensTheParameterSettingsFrame() throws Exception {
		Action settings = gui.getTerms().getAction(ImageneActions.settingsAction);
		perform(settings);
		Window frame = await(Frame.class, f -> "ImaGene Parameter Settings".equals(f.getTitle()));
		assertNotNull(find((Container) frame, ConfigPanel.class));
		assertFalse(settings.isEnabled());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void wizardActionHidesAndShowsTheWizardAndKeepsTheSetting() throws Exception {
		Action wizard = gui.getTerms().getAction(ImageneActions.wizardOffAction);
		assertTrue(gui.getWizard().isVisible());
		// One action toggles: the first call hides the wizard, clears the on-top preference and
		// renames itself Wizard On, and the second restores visibility and preference.
		perform(wizard);
		assertFalse(gui.getWizard().isVisible());
		assertFalse(gui.getPreferences().isOnTop());
		assertEquals("Wizard On", wizard.getValue(Action.NAME));
		perform(wizard);
		assertTrue(gui.getWizard().isVisible());
		assertTrue(gui.getPreferences().isOnTop());
	}

	@Test
	void screenCaptureSavesTheImageDisplayAsTiff() throws Exception {
		// The chooser gets a path without an extension; the test then expects the file at that
		// path plus .tif.
		File target = Files.createTempDirectory("capture").resolve("main").toFile();
		Action capture = gui.getTerms().getAction(ImageneActions.screenCaptureAction);
		// invokeLater returns at once, so this thread can find and approve the chooser while the
		// action is still showing it.
		SwingUtilities.invokeLater(() -> capture.actionPerformed(new ActionEvent(gui, 0, "capture")));
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		File tif = new File(target.getPath() + ".tif");
		// File.length is 0 both while the file is missing and while it is empty, so this polls up
		// to 100 times 100 ms, ten seconds; if nothing appears, the read or the assertion below
		// fails.
		for (int i = 0; i < 100 && tif.length() == 0; i++)
			Thread.sleep(100);
		byte[] head = Files.readAllBytes(tif.toPath());
		// A TIFF file starts with the byte-order mark II or MM, so the first two bytes must be
		// equal and one of those letters.
		assertTrue(head.length > 8 && head[0] == head[1] && (head[0] == 'M' || head[0] == 'I'));
	}

	@Test
	void undoAndRedoRevertAndReapplyAnImageFlip() throws Exception {
		File dir = Files.createTempDirectory("img").toFile();
		// A 16-bit grey 8 by 8 image with the sample at x 1, y 2 set to 1000, so the picture is
		// not uniform.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_USHORT_GRAY);
		image.getRaster().setSample(1, 2, 0, 1000);
		ImageIO.write(image, "tiff", new File(dir, "cy3.tif"));
		BaseRasterWarp raster = BaseRasterWarp.openFileAt(dir.getPath() + File.separator, "cy3.tif", 0, null);
		ImageSet images = gui.getWorkspace().getImageData();
		SwingUtilities.invokeAndWait(() -> {
			images.addImage(raster);
			images.getSelectionModel().setSelectionInterval(0, 0);
		});
		// flipItem is private to ImageListPanel, so it is read by reflection from the main view's
		// images panel.
		Field flipField = ImageListPanel.class.getDeclaredField("flipItem");
		flipField.setAccessible(true);
		JCheckBoxMenuItem flip = (JCheckBoxMenuItem) flipField.get(gui.getMainView().imagesPanel);
		SwingUtilities.invokeAndWait(flip::doClick);
		assertTrue(raster.isMirrored());

		Action undo = gui.getTerms().getAction(ImageneActions.undoAction);
		Action redo = gui.getTerms().getAction(ImageneActions.redoAction);
		assertTrue(undo.isEnabled());
		perform(undo);
		assertFalse(raster.isMirrored());
		assertTrue(redo.isEnabled());
		perform(redo);
		assertTrue(raster.isMirrored());
		// Clears the added image so later tests on the shared window start without it.
		perform(gui.getTerms().getAction(ImageneActions.clearAllAction));
	}

	@Test
	void aboutShowsVersionAndLicenceHolder() throws Exception {
		Action about = gui.getTerms().getAction(ImageneActions.aboutAction);
		SwingUtilities.invokeLater(() -> about.actionPerformed(new ActionEvent(gui, 0, "about")));
		// The dialog is found through its JOptionPane; its message is read and the window disposed
		// before asserting, so a failing check leaves no dialog open.
		Window dialog = SwingUtilities.getWindowAncestor(await(JOptionPane.class, p -> true));
		String message = String.valueOf(find((Container) dialog, JOptionPane.class).getMessage());
		SwingUtilities.invokeAndWait(dialog::dispose);
		assertTrue(message.contains("Imagene 9.0.100"), message);
		// The standard edition matches the licence granted in openWindow.
		assertTrue(message.contains("Unregistered User") && message.contains("Standard version"), message);
	}

	@Test
	void helpAndSupportReportWhenNoBrowserOpensThePage() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is swapped for a buffer to catch what the two actions print when no browser
		// opens their pages; finally restores it even if an action throws.
		System.setErr(new PrintStream(printed, true));
		try {
			perform(gui.getTerms().getAction(ImageneActions.helpAction));
			perform(gui.getTerms().getAction(ImageneActions.supportAction));
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("help/index.html"), printed.toString());
		assertTrue(printed.toString().contains("http://www.ixbenia.example/support"), printed.toString());
	}

	/**
	 * Runs the action on the event thread and waits for it to return, so it suits only actions
	 * that do not wait on a modal dialog.
	 */
	private static void perform(Action action) throws Exception {
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(gui, 0, "test")));
	}
}
