package com.ixbenia.imagene;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.action.LoadGeneIdsAction;
import com.ixbenia.grid.gal.GalFile;
import com.ixbenia.imagene.io.MageMlWriter2;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.util.ResourceLoader;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	DataFileChooser files = new DataFileChooser(new DataSession());

	@Test
	void gridFileRoundTrip() throws Exception {
		Grid grid = SampleSlide.grid();
		files.exportGrid(new ResourceRef(new File(dir, "slide").getPath()), grid);

		File grd = new File(dir, "slide.grd");
		Grid back = files.readGrid(new ResourceRef(grd.getPath())).getGrid();
		assertEquals(6, back.getSpotCount());
		assertArrayEquals(grid.getXs(), back.getXs(), 1e-9);
		assertArrayEquals(SampleSlide.IDS, back.getGeneIDs());
		assertFalse(files.isReady(new ResourceRef(grd.getPath())));
	}

	@Test
	void unreadableGridFileIsRefused() throws Exception {
		File grd = new File(dir, "bad.grd");
		Files.writeString(grd.toPath(), "not a grid");
		Exception e = assertThrows(Exception.class, () -> files.readGrid(new ResourceRef(grd.getPath())));
		assertEquals("Invalid Grid file", e.getMessage());
	}

	@Test
	void galTemplateIsLoadedBack() throws Exception {
		Grid grid = SampleSlide.grid();
		File gal = new File(dir, "slide.gal");
		GalFile writer = new GalFile(gal, 0.1);
		writer.setContents(new GridSignature(grid, grid.getInfo()));
		assertTrue(writer.save());

		assertEquals(DataFileChooser.TYPE_GAL, DataFileChooser.detectFileType(gal));
		GridSignature template = files.loadSource(new ResourceRef(gal.getPath()), true);
		assertEquals(6, template.grid.getSpotCount());
		template.grid.setInfo(template.metadata);
		assertArrayEquals(SampleSlide.IDS, template.grid.getGeneIDs());
	}

	@Test
	void mageArrayDesignIsReadBack() throws Exception {
		ImageneApp.userWorkingDir = dir.getPath();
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
		assertTrue(e.getMessage().startsWith("Unable to parse file"));
	}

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
		user.setDaemon(true);
		user.start();
		try {
			assertNull(files.createFromPanel(null, 17, null));
		} finally {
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
		SwingDriver.await(() -> done[0] || SwingDriver.showing(JOptionPane.class, p -> true) != null);
		JOptionPane asked = SwingDriver.showing(JOptionPane.class, p -> true);
		if (asked != null) SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(asked).dispose());
		assertNull(asked, () -> "asked: " + asked.getMessage());
		assertTrue(load.wasSuccessful());
		assertArrayEquals(new String[] {"x0", "x1", "x2", "x3", "x4", "x5"}, grid.getGeneIDs());
	}

	@Test
	void settingsRoundTrip() throws Exception {
		ImageConfig config = new ImageConfig("test");
		config.setDirty(true);
		files.setProcessor(config, new ResourceRef(new File(dir, "settings").getPath()));

		ImageConfig back = files.getProcessor(new ResourceRef(new File(dir, "settings.xml").getPath()));
		assertTrue(back.isDirty());
	}
}
