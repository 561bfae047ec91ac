/*
 * Exercises DataFileChooser as the hub that saves and reads grid files, GAL and MAGE-ML templates,
 * gene-ID files and processing settings. Each test writes into its own temporary directory.
 * Several tests are round trips, where data written by the chooser or a writer is read back and
 * compared with the SampleSlide grid or with what was written. The Load Template, Import Template
 * and Load Gene IDs actions run on the event thread through invokeLater because they open modal
 * dialogs. The test thread finds those dialogs through SwingDriver, answers them and waits for the
 * action to finish. The licence test flips static LicenseManager fields by reflection and restores
 * them in a finally block.
 */
package com.ixbenia.imagene;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.action.ImportTemplateAction;
import com.ixbenia.grid.action.LoadGeneIdsAction;
import com.ixbenia.grid.action.LoadTemplateAction;
import com.ixbenia.grid.gal.GalFile;
import com.ixbenia.imagene.io.MageMlWriter2;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imaging.config.ConfigMaps;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ResourceLoader;
import com.syrevan.common.io.ObservableFile;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import harness.SwingDriver;

/** Job 1: grids, templates, gene IDs and settings saved and loaded through the file hub. */
class DataFileChooserTest {

	@TempDir
	File dir;

	/**
	 * JUnit creates a new test instance per method, so each test gets its own chooser and
	 * DataSession.
	 */
	DataFileChooser files = new DataFileChooser(new DataSession());

	@Test
	void gridFileRoundTrip() throws Exception {
		Grid grid = SampleSlide.grid();
		// The path is given without an extension; the file read back below is slide.grd.
		files.exportGrid(new ResourceRef(new File(dir, "slide").getPath()), grid);

		File grd = new File(dir, "slide.grd");
		Grid back = files.readGrid(new ResourceRef(grd.getPath())).getGrid();
		assertEquals(6, back.getSpotCount());
		assertArrayEquals(grid.getXs(), back.getXs(), 1e-9);
		assertArrayEquals(grid.getYs(), back.getYs(), 1e-9);
		assertEquals("F1", back.getMetaGrid(0).getName());
		assertEquals(2, back.getMetaGrid(0).getRows());
		assertArrayEquals(SampleSlide.IDS, back.getGeneIDs());
		assertFalse(files.isReady(new ResourceRef(grd.getPath())));
	}

	@Test
	void unreadableGridFileIsRefused() throws Exception {
		File grd = new File(dir, "bad.grd");
		Files.writeString(grd.toPath(), "not a grid");
		Exception e = assertThrows(Exception.class, () -> files.readGrid(new ResourceRef(grd.getPath())));
		// Text that is not a grid is refused with an exception carrying this message.
		assertEquals("Invalid Grid file", e.getMessage());
	}

	@Test
	void galTemplateIsLoadedBack() throws Exception {
		// a GAL file of two blocks of 3 x 4 spots, as an arrayer writes it
		List<String> lines = new ArrayList<>(List.of("ATF\t1.0", "7\t5", "\"Type=GenePix ArrayList V1.0\"", "\"BlockCount=2\"",
				"\"BlockType=0\"", "\"Block1= 1000, 1000, 100, 4, 150, 3, 150\"", "\"Block2= 1800, 1000, 100, 4, 150, 3, 150\"",
				"Block\tColumn\tRow\tID\tName"));
		// Row-major within each block of 12: for n = 13 this gives block 2, column 2, row 1 and ID
		// g014.
		for (int n = 0; n < 24; n++)
			lines.add((n / 12 + 1) + "\t" + (n % 4 + 1) + "\t" + (n % 12 / 4 + 1) + "\t" + String.format("g%03d", n + 1) + "\tName" + n);
		File gal = new File(dir, "in.gal");
		Files.write(gal.toPath(), lines);
		assertEquals(DataFileChooser.TYPE_GAL, DataFileChooser.detectFileType(gal));
		GridSignature template = files.loadSource(new ResourceRef(gal.getPath()), false);
		// Applies the loaded metadata, including the gene IDs checked below, to the grid.
		template.grid.setInfo(template.metadata);
		assertEquals(24, template.grid.getSpotCount());
		assertEquals(2, template.grid.getMetaGrids().size());
		assertEquals("g001", template.grid.getGeneIDs()[0]);

		// written as Save Template writes a GAL file, and loaded back
		File out = new File(dir, "out.gal");
		GalFile writer = new GalFile(out, 0.1);
		writer.setContents(template);
		assertTrue(writer.save());
		GridSignature back = files.loadSource(new ResourceRef(out.getPath()), false);
		back.grid.setInfo(back.metadata);
		assertArrayEquals(template.grid.getGeneIDs(), back.grid.getGeneIDs());
		// Positions survive the GAL write and read to within 10 units.
		assertEquals(template.grid.getX(5), back.grid.getX(5), 10);
	}

	@Test
	void mageArrayDesignIsReadBack() throws Exception {
		ImageneApp.userWorkingDir = dir.getPath();
		// An empty MAGE-ML.dtd is placed in the working directory set just above, next to the
		// written document.
		Files.writeString(new File(dir, "MAGE-ML.dtd").toPath(), "");
		Grid grid = SampleSlide.grid();
		File xml = new File(dir, "design.xml");
		MageMlWriter2.writeDocument(xml, grid, "design");

		assertEquals(DataFileChooser.TYPE_MAGE, DataFileChooser.detectFileType(xml));
		GridSignature template = files.loadSource(new ResourceRef(xml.getPath()), true);
		assertEquals(6, template.grid.getSpotCount());
		assertArrayEquals(SampleSlide.IDS, template.grid.getGeneIDs());
	}

	@Test
	void xmlThatIsNotMageMlIsRefused() throws Exception {
		File xml = new File(dir, "other.xml");
		Files.writeString(xml.toPath(), "<other/>");
		Exception e = assertThrows(Exception.class, () -> files.loadSource(new ResourceRef(xml.getPath()), true));
		// A well-formed XML file that is not MAGE-ML is refused when parsed.
		assertTrue(e.getMessage().startsWith("Unable to parse file"));
	}

	@Test
	void aTemplateThatFailsToLoadLeavesThePlacedGrid() throws Exception {
		File xml = new File(dir, "other.xml");
		Files.writeString(xml.toPath(), "<other/>");
		// Grid > Load Template and Import Template with a grid placed, as GridActions joins them
		ResourceLoader.instance = new ResourceLoader("icons");
		Grid grid = SampleSlide.grid();
		for (AbstractAction action : List.of(new LoadTemplateAction(files, grid, null, null, new ObservableFile(dir)),
				new ImportTemplateAction(files, grid, null, null, new ObservableFile(dir)))) {
			boolean[] done = {false};
			// Run later on the event thread, since the action blocks in a modal chooser; done
			// turns true once it returns.
			SwingUtilities.invokeLater(() -> {
				action.actionPerformed(null);
				done[0] = true;
			});
			JFileChooser chooser = SwingDriver.await(JFileChooser.class, c -> true);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(xml);
				chooser.approveSelection();
			});
			// The failed load shows an error pane, and its window is disposed so the action can
			// return.
			JOptionPane error = SwingDriver.await(JOptionPane.class, p -> true);
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(error).dispose());
			SwingDriver.await(() -> done[0]);
			assertEquals("Invalid Template.", error.getMessage());
			// The placed grid keeps its 6 spots and gene IDs after each failed load.
			assertEquals(6, grid.getSpotCount(), action.getClass().getSimpleName());
			assertArrayEquals(SampleSlide.IDS, grid.getGeneIDs());
		}
	}

	/**
	 * Writes a static LicenseManager field by reflection, hence the null target.
	 */
	private static void setLicence(String field, Object value) throws Exception {
		Field f = LicenseManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * A lite licence never allows user-defined templates: Load/Import Template offers .tpl only, not
	 * GAL or MAGE-ML. (The .tpl licence check in loadSource cannot be reached: GridSignature is not
	 * Serializable, so no .tpl can be read.)
	 */
	@Test
	void liteLicenceDoesNotOfferUserDefinedTemplates() throws Exception {
		setLicence("liteMode", true);
		setLicence("allowedTemplates", new HashSet<>(Set.of("Agilent")));
		List<FileFilter> offered = new ArrayList<>();
		// Polls every 50 ms for a showing dialog and takes its first content component as the file
		// chooser. It records the offered filters and cancels on the event thread, which lets
		// createFromPanel return.
		Thread user = new Thread(() -> {
			while (offered.isEmpty()) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
						offered.addAll(List.of(chooser.getChoosableFileFilters()));
						SwingUtilities.invokeLater(chooser::cancelSelection);
					}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		// Daemon, so a thread still polling cannot keep the JVM alive.
		user.setDaemon(true);
		user.start();
		try {
			assertNull(files.createFromPanel(null, 17, null));
		} finally {
			// Restored even when the call fails, since the fields are static and outlive this
			// test.
			setLicence("liteMode", false);
			setLicence("allowedTemplates", null);
		}
		assertTrue(offered.contains(DataFileChooser.TPL_FILTER));
		assertFalse(offered.contains(DataFileChooser.GAL_FILTER) || offered.contains(DataFileChooser.MAGE_FILTER));
	}

	@Test
	void geneIdFileIsAppliedToTheGrid() throws Exception {
		File ids = new File(dir, "ids.txt");
		try (FileWriter w = new FileWriter(ids)) {
			w.write("Field\tMetarow\tMetacol\tRow\tCol\tID\n");
			// For i = 4 this writes row 2, column 2 and ID x4 in field F1.
			for (int i = 0; i < 6; i++)
				w.write("F1\t1\t1\t" + (i / 3 + 1) + "\t" + (i % 3 + 1) + "\tx" + i + "\n");
		}
		// Grid > Load Gene IDs, as GridActions joins it: the file picked in the chooser is applied
		// without asking for a field name, since the gene-ID set's name clashes with no field.
		ResourceLoader.instance = new ResourceLoader("icons");
		Grid grid = SampleSlide.grid();
		LoadGeneIdsAction load = new LoadGeneIdsAction(files, grid, null, false);
		boolean[] done = {false};
		SwingUtilities.invokeLater(() -> {
			load.actionPerformed(null);
			done[0] = true;
		});
		JFileChooser chooser = SwingDriver.await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(ids);
			chooser.approveSelection();
		});
		// Waits until the action returns or a question pane shows; a pane is disposed before the
		// check fails, so it is not left blocking the event thread.
		SwingDriver.await(() -> done[0] || SwingDriver.showing(JOptionPane.class, p -> true) != null);
		JOptionPane asked = SwingDriver.showing(JOptionPane.class, p -> true);
		if (asked != null) SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(asked).dispose());
		assertNull(asked, () -> "asked: " + asked.getMessage());
		assertTrue(load.wasSuccessful());
		assertArrayEquals(new String[] {"x0", "x1", "x2", "x3", "x4", "x5"}, grid.getGeneIDs());

		// a file without the header line gives the same IDs; an empty set clears them
		Files.write(ids.toPath(), Files.readAllLines(ids.toPath()).stream().skip(1).map(l -> l.substring(l.indexOf('\t') + 1)).toList());
		grid.setInfo(files.loadGrid(new ResourceRef(ids.getPath()), false));
		assertArrayEquals(new String[] {"x0", "x1", "x2", "x3", "x4", "x5"}, grid.getGeneIDs());
		grid.setInfo(GridDataSet.create());
		// An empty data set leaves every spot with an empty ID.
		assertArrayEquals(new String[] {"", "", "", "", "", ""}, grid.getGeneIDs());
	}

	@Test
	void settingsRoundTrip() throws Exception {
		ImageConfig config = new ImageConfig("test");
		config.addDefaultCategories();
		config.setFilePerField(true);
		config.notifier().setText("Mouse");
		config.getBackgroundScopeModel().setSelectedItem("Local");
		config.getScopeModel().setSelectedItem("SubGrid");
		config.getCorrectionModel().setSelectedItem("Lowess");
		config.getSubgrid().setSelected(true);
		config.getChannel2().setSelected(true);
		config.getSpotNameModel().setSelectedItem("POSITIVE");
		config.getWindowLengthModel().setValue(7.);
		config.getSignalHighModel().setValue(0.8);
		config.getBackgroundWidthModel().setValue(12.);
		config.getIgnoredThresholdModel().setValue(40.);
		config.getMeasureStdev().setValue(false);
		config.setPoorAnd(true);
		config.getSpotCategory(1).setMaxCv(0.25);
		config.getSpotCategory(1).getIds().addElement("spike*");
		// Saved under the name settings; the file read back below is settings.xml.
		files.setProcessor(config, new ResourceRef(new File(dir, "settings").getPath()));

		ImageConfig back = files.getProcessor(new ResourceRef(new File(dir, "settings.xml").getPath()));
		assertTrue(back.isFilePerField());
		// The flat maps compare every setting at once, and the checks after it pick out a few by
		// name.
		assertEquals(ConfigMaps.toFlatMap(config), ConfigMaps.toFlatMap(back));
		assertEquals("Local", back.getBackgroundScopeName());
		assertEquals("POSITIVE", back.getSpotNameModel().getSelectedItem());
		assertEquals(0.25, back.getSpotCategory(1).getMaxCv());
		// Spike-7 is looked up in category 1, the category the spike* pattern was added to.
		assertEquals(1, back.getConfigHandler().lookup("Spike-7"));
	}
}
