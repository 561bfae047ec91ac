/*
 * Exercises the main window's raw data table, the table sorter, the batch editor and two
 * configuration dialogs. One window is opened for all tests with standard and batch licences
 * granted and the user config directory pointed at a per-class temporary directory, which also
 * holds the sample slides and batch files the tests write. Private components are reached through
 * field, which reads them by reflection, and fieldOrNull, which returns null instead of throwing
 * so it can sit inside await's repeated predicates. Clicks that open choosers are posted with
 * invokeLater and each chooser is answered once await finds it.
 */
package com.ixbenia.imagene.ui;

import static harness.SwingDriver.await;
import static harness.SwingDriver.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.imagene.DataFileChooser;
import com.ixbenia.imagene.ImageneApp;
import com.ixbenia.imagene.LicenseManager;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.spot.BatchRunner;
import com.ixbenia.imagene.spot.SampleSlide;
import com.ixbenia.imagene.spot.Snapshot;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.swing.ControlType;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's panels and dialogs, behind the licence gate: the tests set the state a granted
 * standard and batch licence leaves in LicenseManager, then open ImageneGui.start directly. Run
 * under xvfb-run -a.
 */
class PanelsAndDialogsTest {

	static ImageneGui gui;

	@TempDir
	static File dir;

	@BeforeAll
	static void openWindow() throws Exception {
		MainWindow.grant("standardMode", "batchMode");
		// Set before open, so the window starts with the temporary directory as its user config
		// directory.
		ImageneApp.userConfigDir = dir.getPath();
		gui = MainWindow.open("none", dir);
	}

	@AfterAll
	static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	/**
	 * Looks only in the runtime class of owner, not its superclasses, so an inherited field throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	void rawDataTableShowsTheMeasurementsOfTheSnapshot() throws Exception {
		Snapshot snapshot = SampleSlide.quantify(SampleSlide.session(dir));
		SwingUtilities.invokeAndWait(() -> {
			gui.getWorkspace().getGrid().addGrid(snapshot.grid);
			gui.startImageTask(snapshot, false);
		});
		MeasurementDataSet table = gui.getImageTask().getDataSet();

		// Six rows, one per entry of SampleSlide.IDS, which the loop below checks against column
		// 5.
		assertEquals(6, table.getRowCount());
		// A table of a grid with two annotations, open at the same time, leaves this table's columns.
		Snapshot annotated = SampleSlide.quantify(SampleSlide.session(dir));
		annotated.grid.setInfo(GridDataSet.of(new Grid.SpotIndex(annotated.grid), SampleSlide.IDS,
				new String[] {"Name", "Plate"}, new String[][] {SampleSlide.IDS, SampleSlide.IDS}, new ResourceRef("ann")));
		assertEquals("Plate", new MeasurementDataSet(annotated).getColumnName(7));
		int first = table.firstDataColumn;
		assertEquals(snapshot.measures[0].names[0], table.getColumnName(first));
		for (int row = 0; row < 6; row++) {
			assertEquals(SampleSlide.IDS[row], table.getValueAt(row, 5));
			// Each row shows the first value array of the first measurement; the cast turns the
			// table's Object into a Float to compare with that value.
			assertEquals(snapshot.measures[0].values[0][row], (Float) table.getValueAt(row, first));
		}
		// Selecting index 1 switches the data columns to the second measurement, so row 0 now
		// shows its value and no longer the first one's.
		table.setSelectedIndex(1);
		assertEquals(snapshot.measures[1].values[0][0], (Float) table.getValueAt(0, first));
		assertNotEquals(table.getValueAt(0, first), snapshot.measures[0].values[0][0]);
	}

	@Test
	void sortedTableFollowsTheModelItIsGiven() {
		DefaultTableModel first = new DefaultTableModel(2, 1);
		ImageneTableModel sorter = new ImageneTableModel(first);
		JTable table = new JTable(sorter);
		// Swapping the wrapped model must carry through to the table, whose column count follows
		// the new two-column model.
		sorter.setModel(new DefaultTableModel(3, 2));
		assertEquals(2, table.getColumnCount());
		int[] events = {0};
		sorter.addTableModelListener(e -> events[0]++);
		// A change to the replaced model must raise no event, so the sorter has to stop listening
		// to it once setModel swaps models.
		first.setValueAt("old", 0, 0);
		assertEquals(0, events[0]);
	}

	@Test
	void batchEditorAddsAnEntryAndSavesTheBatchFile() throws Exception {
		SwingUtilities.invokeAndWait(() -> BatchEditorPanel.open(gui));
		BatchEditorPanel editor = await(BatchEditorPanel.class, p -> true);
		// runner is the editor's private entry panel, whose fields are filled before Add is
		// pressed.
		BatchEntryPanel entries = (BatchEntryPanel) field(editor, "runner");
		File image = SampleSlide.image(dir, "slide.tif", 1000);
		SwingUtilities.invokeAndWait(() -> entries.setValuesWithGrid(image.getPath(),
				new File(dir, "slide.grd").getPath(), new File(dir, "ids.txt").getPath(),
				new File(dir, "settings.xml").getPath(), dir.getPath()));

		// Add clears the images, which the user then picks in the file chooser of the entry dialog.
		SwingUtilities.invokeLater(() -> find(editor, AbstractButton.class, b -> "Add Batch Entries".equals(b.getText())).doClick());
		// Matched by identity against the entry panel's private button; fieldOrNull keeps the
		// predicate from throwing if the field is absent.
		AbstractButton images = await(AbstractButton.class, b -> b == fieldOrNull(entries, "imagesButton"));
		SwingUtilities.invokeLater(images::doClick);
		JFileChooser imageChooser = await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			imageChooser.setSelectedFiles(new File[] {image});
			imageChooser.approveSelection();
		});
		// Waits until OK is enabled as well as showing, which happens only after the image choice
		// lands.
		AbstractButton ok = await(AbstractButton.class, b -> b.isEnabled() && b == fieldOrNull(entries, "okButton"));
		SwingUtilities.invokeAndWait(ok::doClick);
		// Running an empty task and waiting for it lets the events queued by OK finish before the
		// rows are counted.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, ((javax.swing.JTable) field(editor, "batchTable")).getRowCount());

		File bch = new File(dir, "run.bch");
		SwingUtilities.invokeLater(() -> ((AbstractButton) fieldOrNull(editor, "saveButton")).doClick());
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(bch);
			chooser.approveSelection();
		});
		// Polls up to 50 times 100 ms, five seconds, for the saved file to appear.
		for (int i = 0; i < 50 && !bch.exists(); i++)
			Thread.sleep(100);

		// Reads the batch file back and checks its one entry keeps the chosen image and
		// destination paths.
		BatchRunner.BatchSet saved = new DataFileChooser().retrieveState(new ResourceRef(bch.getPath()));
		assertEquals(1, saved.size());
		assertEquals(image.getPath(), saved.getEntry(0).images[0].getReference().toString());
		assertEquals(dir.getPath(), saved.getEntry(0).destination.getReference().toString());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(editor).dispose());
	}

	private static Object fieldOrNull(Object owner, String name) {
		try {
			return field(owner, name);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void qualityDialogWritesItsFlagsIntoTheConfig() throws Exception {
		ImageConfig config = new ImageConfig();
		boolean before = config.getSaturationFlagModel().getValue();
		QualityDialog dialog = new QualityDialog(new Frame(), config, false);
		JCheckBox saturation = (JCheckBox) field(dialog, "saturationBox");
		SwingUtilities.invokeAndWait(saturation::doClick);
		// One click flips the flag in the config at once, with no OK step.
		assertEquals(!before, config.getSaturationFlagModel().getValue());
		// The box follows the config back, since both share the one ObservableBoolean.
		config.getSaturationFlagModel().setValue(before);
		assertEquals(before, saturation.isSelected());
		dialog.dispose();
	}

	@Test
	void controlTypeDialogAddsANewTypeToTheConfig() throws Exception {
		ImageConfig config = new ImageConfig();
		int count = config.getSpotCategories().size();
		ControlTypeDialog dialog = new ControlTypeDialog(new JFrame(), config, false, null);
		((JTextField) field(dialog, "typeNameField")).setText("Blank");
		// All five numeric fields get 0.5, so getMaxCv below must read it back from maxCvField.
		for (String name : new String[] {"minExpressionField", "maxExpressionField", "maxCvField", "minValueField", "maxValueField"})
			((JTextField) field(dialog, name)).setText("0.5");
		SwingUtilities.invokeAndWait(((AbstractButton) field(dialog, "okButton"))::doClick);

		// Pressing OK appends one category, so the new one sits at the old count, the end of the
		// list.
		assertEquals(count + 1, config.getSpotCategories().size());
		ControlType added = config.getSpotCategory(count);
		assertEquals("Blank", added.getName());
		assertEquals(0.5, added.getMaxCv());
	}
}
