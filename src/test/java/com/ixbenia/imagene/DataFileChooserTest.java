package com.ixbenia.imagene;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.grid.gal.GalFile;
import com.ixbenia.imagene.io.MageMlWriter2;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imaging.config.ImageConfig;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void geneIdFileIsAppliedToTheGrid() throws Exception {
		File ids = new File(dir, "ids.txt");
		try (FileWriter w = new FileWriter(ids)) {
			w.write("Field\tMetarow\tMetacol\tRow\tCol\tID\n");
			for (int i = 0; i < 6; i++)
				w.write("F1\t1\t1\t" + (i / 3 + 1) + "\t" + (i % 3 + 1) + "\tx" + i + "\n");
		}
		Grid grid = SampleSlide.grid();
		grid.setInfo(files.loadGrid(new ResourceRef(ids.getPath()), false));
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
