/*
 * Quantifies a sample slide in a fresh session for each test and checks the files written from its
 * Snapshot: raw data text through DataFileChooser.applyConfig, the analysis table through
 * ExportWriter, MAGE-ML through MageMlWriter, and a snapshot file read back through getConfig.
 * Text files are checked by finding the marker lines of their sections and counting or comparing
 * the lines between them. The slide gives two images and six spots, so six data rows and two image
 * columns are expected throughout.
 */
package com.ixbenia.imagene.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imagene.spot.Snapshot;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Jobs 2 to 4: raw results, the normalized table, MAGE-ML results and review snapshots. */
class ResultFilesTest {

	@TempDir
	File dir;

	DataSession session;
	DataFileChooser files;
	File out;

	@BeforeEach
	void quantifiedSlide() throws Exception {
		// Each test starts from a new session rooted in its own temporary directory, so settings
		// changed by one test start over in the next.
		session = SampleSlide.session(dir);
		files = new DataFileChooser(session);
		out = new File(dir, "out");
	}

	/** The rows of the Raw Data section below its column header (the header's Field Dimensions also start with F1). */
	private List<String> spotRows(File f) throws Exception {
		// The slice starts two lines past "Begin Raw Data", skipping that marker and the column
		// header, and stops just before "End Raw Data".
		List<String> lines = Files.readAllLines(f.toPath());
		return lines.subList(lines.indexOf("Begin Raw Data") + 2, lines.indexOf("End Raw Data"));
	}

	private String spotHeader(File f) throws Exception {
		// The column header is the first line that starts with Field and Meta Row after trimming;
		// get throws if no line does.
		return Files.readAllLines(f.toPath()).stream().filter(l -> l.trim().startsWith("Field\tMeta Row")).findFirst().get();
	}

	@Test
	void rawDataOfAllImagesGoesToOneFileWithTheSelectedColumns() throws Exception {
		session.getSource().getMedianModel().setValue(false);
		Snapshot snapshot = SampleSlide.quantify(session);
		files.applyConfig(new ResourceRef(out.getPath()), snapshot, session, false);

		// Even with all images in one text file, a per-image ch0.sst is expected beside
		// rawdata.txt.
		assertTrue(new File(out, "ch0.sst").isFile());
		File raw = new File(out, "rawdata.txt");
		String header = spotHeader(raw);
		assertTrue(header.contains("Signal Mean 1") && header.contains("Signal Mean 2"), header);
		// Median off drops the signal and background medians; "Ignored Median" has its own switch.
		assertFalse(header.contains("Signal Median") || header.contains("Background Median"), header);
		assertEquals(6, spotRows(raw).size());
	}

	@Test
	void separateChannelsGiveOneFilePerImage() throws Exception {
		session.getSource().setFilePerChannel(true);
		Snapshot snapshot = SampleSlide.quantify(session);
		files.applyConfig(new ResourceRef(out.getPath()), snapshot, session, false);

		// With one file per channel, the combined file is absent and each image's file holds all
		// six rows.
		assertFalse(new File(out, "rawdata.txt").exists());
		assertEquals(6, spotRows(new File(out, "ch0.txt")).size());
		assertEquals(6, spotRows(new File(out, "ch1.txt")).size());
	}

	@Test
	void separateFieldsGiveOneFilePerSubgrid() throws Exception {
		session.getSource().setFilePerField(true);
		Snapshot snapshot = SampleSlide.quantify(session);
		files.applyConfig(new ResourceRef(out.getPath()), snapshot, session, false);

		assertFalse(new File(out, "rawdata.txt").exists());
		// All six spots are expected in field F1, so its file holds every row.
		assertEquals(6, spotRows(new File(out, "rawdataF1.txt")).size());
	}

	@Test
	void normalizedTableHasNestedSections() throws Exception {
		Snapshot snapshot = SampleSlide.quantify(session);
		JTable table = new JTable(new DefaultTableModel(new Object[][] {{"g1", 1.5}, {"g2", 2.25}}, new Object[] {"Gene ID", "Ratio"}));
		File f = new File(dir, "normalized.txt");
		ExportWriter.setNormalized(true);
		ExportWriter.setEditionName("Test Edition");
		ExportWriter.writeAnalysisTable(table, f, session, snapshot);

		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("Begin Header", lines.get(0));
		assertTrue(lines.contains("\tEdition\tTest Edition"));
		assertTrue(lines.contains("\tBegin Field Dimensions"));
		assertTrue(lines.contains("End Header"));
		assertTrue(lines.contains("Begin Normalization") && lines.contains("End Normalization"));
		int raw = lines.indexOf("Begin Raw Data");
		// Each table row is written tab-prefixed with numbers to four decimals, 1.5 as 1.5000, and
		// the section closes right after the last row.
		assertEquals(List.of("\tGene ID\tRatio", "\tg1\t1.5000", "\tg2\t2.2500", "End Raw Data"), lines.subList(raw + 1, raw + 5));
	}

	@Test
	void mageMlResultsHoldEverySpotsValues() throws Exception {
		ImageneApp.userWorkingDir = dir.getPath();
		// An empty MAGE-ML.dtd is placed in the working directory set just above, before the file
		// is written and parsed.
		Files.writeString(new File(dir, "MAGE-ML.dtd").toPath(), "");
		Snapshot snapshot = SampleSlide.quantify(session);
		File xml = new File(dir, "Cy3_slide.xml");
		MageMlWriter.write(xml, session.getGrid(), snapshot, xml.getName(), "BioAssay1");

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		String data = doc.getElementsByTagName("DataInternal").item(0).getTextContent();
		String[] cells = data.split("\t");
		// Each spot takes an equal share of the cells and each image half of that share; the first
		// cell of an image's half is compared with its first measure.
		int perSpot = cells.length / 6;
		assertEquals(0, cells.length % 6);
		for (int spot = 0; spot < 6; spot++)
			for (int image = 0; image < 2; image++)
				assertEquals(snapshot.measures[image].values[0][spot],
						Float.parseFloat(cells[spot * perSpot + image * perSpot / 2]));

		// the default settings hide some measures: only the shown ones are listed and written
		Snapshot.MeasureSet m = snapshot.measures[0];
		List<String> shown = List.of(m.namesShown);
		assertTrue(shown.size() < m.names.length);
		// Per image the writer lists the shown measures, one more entry and the flag names, so 2
		// images give 2 * perImage types and 6 spots give 6 * 2 * perImage cells.
		int perImage = shown.size() + 1 + m.flagNames.length;
		assertEquals(2 * perImage, ((Element) doc.getElementsByTagName("QuantitationTypes_assnreflist").item(0)).getElementsByTagName("*").getLength());
		assertEquals(6 * 2 * perImage, cells.length);
		// k advances only on shown names, so hidden measures are skipped and the first cells of
		// spot 0 follow the order of names.
		for (int j = 0, k = 0; j < m.names.length; j++)
			if (shown.contains(m.names[j]))
				assertEquals(m.values[j][0], Float.parseFloat(cells[k++]), m.names[j]);
	}

	@Test
	void snapshotIsSavedAndReviewed() throws Exception {
		Snapshot snapshot = SampleSlide.quantify(session);
		File sst = new File(dir, "slide.sst");
		// The snapshot goes to disk and is read back through the chooser; names, every value row
		// and the second image's file name must match.
		SnapshotFile.writeSnapshot(snapshot, sst);

		Snapshot back = files.getConfig(new ResourceRef(sst.getPath()));
		assertEquals(2, back.getImageCount());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(snapshot.measures[i].names, back.measures[i].names);
			for (int k = 0; k < snapshot.measures[i].values.length; k++)
				assertArrayEquals(snapshot.measures[i].values[k], back.measures[i].values[k]);
		}
		assertEquals(snapshot.images[1].fileName, back.images[1].fileName);
	}
}
