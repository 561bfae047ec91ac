/*
 * Runs BatchRunner on a batch file written into a temporary folder, with images, a grid and a
 * settings file produced through SampleSlide and DataFileChooser. The tests check what each entry
 * writes to its destination, the flags reported to the progress listener, and the run log.
 * LicenseManager's private static batchMode field is set through reflection before each test and
 * cleared after it, so every test shares that global state. The last test clears it and answers
 * the resulting dialog from a background thread.
 */
package com.ixbenia.imagene.spot;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.io.RunLogger;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: a batch file runs end to end. The batch checks the licence first; these tests begin
 * behind that check, with the batch licence state a granted checkout leaves.
 */
class BatchRunnerTest {

	@TempDir
	File dir;

	/**
	 * The same chooser writes the grid and settings inputs, reads the batch file back, and is
	 * handed to BatchRunner.
	 */
	DataFileChooser files = new DataFileChooser();
	/**
	 * Collects one line per setFlag call, the boolean and then the settings text, in call order;
	 * the tests read each entry's outcome from it.
	 */
	List<String> flags = new ArrayList<>();

	/**
	 * Only setFlag records anything; the other callbacks do nothing.
	 */
	MeasurementListener progress = new MeasurementListener() {
		public void setLabel(String label, int flagIndex) { }
		public void setCount(int count) { }
		public void setName(String name) { }
		public void setFlag(boolean toBeSet, String settings) { flags.add(toBeSet + " " + settings); }
		public void setLevel(int level) { }
		public void finish() { }
	};

	/**
	 * The field is static, so null stands for the instance; getDeclaredField fails if the field is
	 * renamed.
	 */
	private static void setBatchLicence(boolean granted) throws Exception {
		Field f = LicenseManager.class.getDeclaredField("batchMode");
		f.setAccessible(true);
		f.setBoolean(null, granted);
	}

	@BeforeEach
	void grantBatchLicence() throws Exception {
		setBatchLicence(true);
	}

	/**
	 * Clearing the flag after each test keeps a granted batch licence from carrying over to other
	 * tests in the same JVM.
	 */
	@AfterEach
	void dropBatchLicence() throws Exception {
		setBatchLicence(false);
	}

	/**
	 * Only the first image and the destination vary; the second image, grid and configuration
	 * always name the files runBatch writes, with channel 0 for both images, names Cy3 and Cy5,
	 * and normalization on.
	 */
	private String entry(String image, String destination) {
		return "<Entry><Image>" + image + "</Image><Image2>" + new File(dir, "ch1.tif") + "</Image2>"
			+ "<Grid>" + new File(dir, "slide.grd") + "</Grid><Configuration>" + new File(dir, "settings.xml") + "</Configuration>"
			+ "<Destination>" + destination + "</Destination><Channel>0</Channel><Channel2>0</Channel2>"
			+ "<ChannelName>Cy3</ChannelName><ChannelName2>Cy5</ChannelName2><Normalize>true</Normalize></Entry>";
	}

	/** Writes the images, grid and settings, then a .bch with the given entries, and runs it. */
	private File runBatch(String... entries) throws Exception {
		// The inputs are rewritten on every call, so each test starts from the same files.
		SampleSlide.image(dir, "ch0.tif", 1000);
		SampleSlide.image(dir, "ch1.tif", 2000);
		// The entries name slide.grd and settings.xml, so these calls, given base names without
		// extension, must produce files with those names.
		files.exportGrid(new ResourceRef(new File(dir, "slide").getPath()), SampleSlide.grid());
		files.setProcessor(new ImageConfig("batch"), new ResourceRef(new File(dir, "settings").getPath()));
		File bch = new File(dir, "run.bch");
		Files.writeString(bch.toPath(), "<?xml version=\"1.0\"?><Batch>" + String.join("", entries) + "</Batch>");

		// The .bch file is read back through the same chooser into a BatchSet, and MAGE-ML output
		// is enabled on it before the run.
		BatchRunner.BatchSet batch = files.retrieveState(new ResourceRef(bch.getPath()));
		batch.setMageMlEnabled(true);
		File log = new File(dir, "batchlog.txt");
		RunLogger logger = new RunLogger(log);
		// run is called directly, so the batch runs on the test thread; the logger is closed
		// before the log file is returned for reading.
		new BatchRunner(batch, progress, logger, false, files).run();
		logger.close();
		return log;
	}

	@Test
	void batchOfTwoEntriesWritesEachEntrysOutputsAndTheLog() throws Exception {
		File out1 = new File(dir, "out1"), out2 = new File(dir, "out2");
		out1.mkdir();
		out2.mkdir();
		File log = runBatch(entry(new File(dir, "ch0.tif").getPath(), out1.getPath()),
				entry(new File(dir, "ch0.tif").getPath(), out2.getPath()));

		// Both entries use ch0.tif, so each destination gets files named from ch0, with the
		// MAGE-ML file prefixed by the channel name Cy3.
		for (File out : new File[] {out1, out2}) {
			assertTrue(new File(out, "ch0_final.grd").isFile());
			assertTrue(new File(out, "ch0.sst").isFile());
			assertTrue(new File(out, "ch0_normalized.txt").isFile());
			assertTrue(new File(out, "MAGEML" + File.separator + "Cy3_ch0.xml").isFile());
		}
		// A successful entry reports a flag starting with true, so two entries give two.
		assertEquals(2, flags.stream().filter(s -> s.startsWith("true")).count(), flags.toString());
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("Control spots PASSED"), text);
		assertTrue(text.contains("# of Empty Spots:"), text);
	}

	@Test
	void entryWithMissingImageIsLoggedAsFailedAndTheBatchGoesOn() throws Exception {
		File out = new File(dir, "out");
		out.mkdir();
		// The failing entry comes first, so the test shows the second one still runs after it.
		File log = runBatch(entry(new File(dir, "missing.tif").getPath(), out.getPath()),
				entry(new File(dir, "ch0.tif").getPath(), out.getPath()));

		// A failed entry reports false with a text that starts with its first channel name and
		// names the missing file.
		assertTrue(flags.get(0).startsWith("false Cy3_") && flags.get(0).contains("missing.tif failed"), flags.toString());
		assertTrue(flags.get(1).startsWith("true"), flags.toString());
		assertTrue(Files.readString(log.toPath()).contains("missing.tif failed"));
		assertTrue(new File(out, "ch0.sst").isFile());
	}

	@Test
	void entryWithAnImageIdAndNoChannelNamesLoadsAndRuns() throws Exception {
		File out = new File(dir, "out");
		out.mkdir();
		// Replacing both channel names with an ImageId gives an entry with no channel names at
		// all.
		runBatch(entry(new File(dir, "ch0.tif").getPath(), out.getPath())
				.replace("<ChannelName>Cy3</ChannelName><ChannelName2>Cy5</ChannelName2>", "<ImageId>slide-1</ImageId>"));

		assertEquals(1, flags.size(), flags.toString());
		assertTrue(flags.get(0).startsWith("true"), flags.toString());
		assertTrue(new File(out, "ch0.sst").isFile());
	}

	@Test
	void withoutABatchLicenceTheBatchIsRefused() throws Exception {
		setBatchLicence(false);
		File out = new File(dir, "out");
		out.mkdir();
		List<Object> messages = new ArrayList<>();
		// The refusal is shown as a dialog. This thread polls every 50 ms for a showing JDialog,
		// records the message of the option pane inside it, and disposes of it so runBatch can
		// return.
		Thread user = new Thread(() -> {
			while (messages.isEmpty()) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						// JOptionPane.createDialog puts the option pane into the dialog's content
						// pane as its only component, so it is taken as component 0.
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						messages.add(pane.getMessage());
						w.dispose();
					}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		// As a daemon, the thread does not keep the JVM alive if no dialog ever appears.
		user.setDaemon(true);
		user.start();
		File log = runBatch(entry(new File(dir, "ch0.tif").getPath(), out.getPath()));

		assertTrue(messages.get(0).toString().startsWith("A license for running Batches could not be found."));
		// The refusal comes before any entry runs: the log is empty, no flag was reported, and the
		// destination folder stays empty.
		assertEquals("", Files.readString(log.toPath()));
		assertTrue(flags.isEmpty());
		assertEquals(0, out.list().length);
	}
}
