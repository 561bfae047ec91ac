package com.ixbenia.grid.placement;

import static harness.SwingDriver.await;
import static harness.SwingDriver.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.grid.action.GridActions;
import com.ixbenia.grid.ui.MetaFieldPanel;
import com.ixbenia.imagene.action.ImageneActions;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imagene.ui.MainWindow;
import com.ixbenia.swing.UndoRedoManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 6: the adjust and tag tools as GridActions registers them in the main window, driven by mouse
 * events dispatched to the window's AffineViewPort, and the grid actions. The main window is
 * started behind the licence gate with the state a granted standard licence leaves (as
 * ImageneGuiTest does). Run under xvfb-run -a.
 */
class AdjustToolsTest {

	static ImageneGui gui;
	static Grid grid;
	static AffineViewPort view;

	@BeforeAll
	static void openWindow() throws Exception {
		// The grant must come before open, so the window opens past the licence gate.
		MainWindow.grant("standardMode");
		gui = MainWindow.open("imagene", Files.createTempDirectory("gui").toFile());
		grid = gui.getWorkspace().getGrid();
		view = gui.getPlot();
	}

	@AfterAll
	static void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
	}

	/**
	 * Field A: a 1x2 metagrid of 2x2 subgrids, spots 10 apart, subgrids at x 20 and 120, y 20; field
	 * B: one 2x2 subgrid at (20, 120). Screen and data coordinates are the same.
	 */
	@BeforeEach
	void twoFields() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			grid.reset();
			// Clears the history so the setup steps below are never undoable.
			UndoRedoManager.getInstance().clear2();
			grid.addGrid(field("A", 20, 20));
			// The placement callback is not needed here, so it does nothing.
			MetaGridPlaceTool place = new MetaGridPlaceTool(grid, view, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
				}
			});
			place.setSize(1, 2);
			place.activate();
			// The drag at field A's first spot picks the field. The two presses then place the 1x2
			// metagrid's cells at x 20 and 120.
			place.mouseDragged(CopyGridToolTest.at(view, MouseEvent.MOUSE_DRAGGED, 20, 20));
			place.mousePressed(CopyGridToolTest.at(view, MouseEvent.MOUSE_PRESSED, 20, 20));
			place.mousePressed(CopyGridToolTest.at(view, MouseEvent.MOUSE_PRESSED, 120, 20));
			place.deactivate();
			grid.addGrid(field("B", 20, 120));
			// the edit history's snapshot is taken of the two fields, so undo goes back to them
			grid.getSavedState().execute("setup");
			// Clears again so "setup" itself is not an undo step.
			UndoRedoManager.getInstance().clear2();
			// The identity transform keeps screen and data coordinates equal, which the
			// coordinates in every test rely on.
			view.applyTransform(new AffineTransform());
		});
	}

	static Grid field(String name, double x, double y) {
		GridSettings p = new GridSettings();
		p.setName(name);
		p.setRows(2);
		p.setCols(2);
		p.setMinDiameter(8);
		p.setMaxDiameter(8);
		// Spots are 10 apart from (x, y): (x, y), (x+10, y), (x, y+10), (x+10, y+10). With min and
		// max diameter both 8, the spot size is fixed at 8.
		return new SubgridLayout(p).createPoints(10, 10, x, y);
	}

	static void mouse(int id, int x, int y) throws Exception {
		// Dispatched synchronously on the event thread, so each event is handled before the next
		// is sent.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static void drag(int[]... points) throws Exception {
		// Press at the first point, drag through the rest, release at the last. A single point is
		// a plain click.
		mouse(MouseEvent.MOUSE_PRESSED, points[0][0], points[0][1]);
		for (int i = 1; i < points.length; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, points[i][0], points[i][1]);
		int[] last = points[points.length - 1];
		mouse(MouseEvent.MOUSE_RELEASED, last[0], last[1]);
	}

	static void perform(String name) throws Exception {
		Action action = gui.getTerms().getAction(name);
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(gui, 0, name)));
	}

	static double[][] positions() {
		// Entry i holds spot i's (x, y). With fields A and B, spots 0..7 are A and 8..11 are B.
		double[][] xy = new double[grid.getSpotCount()][];
		for (int i = 0; i < xy.length; i++)
			xy[i] = new double[] {grid.getX(i), grid.getY(i)};
		return xy;
	}

	/** The spots that moved between two position lists, each by (dx, dy). */
	static int[] moved(double[][] before, double[][] after, double dx, double dy) {
		// Returns the spots whose position changed. It fails if any of them moved by anything but
		// (dx, dy), so with (0, 0) any moved spot fails.
		return java.util.stream.IntStream.range(0, before.length)
				.filter(i -> before[i][0] != after[i][0] || before[i][1] != after[i][1])
				.peek(i -> {
					assertEquals(before[i][0] + dx, after[i][0], 1e-6, "x of spot " + i);
					assertEquals(before[i][1] + dy, after[i][1], 1e-6, "y of spot " + i);
				}).toArray();
	}

	@Test
	void eachAdjustToolMovesWhatItSelectsAndUndoesInOneStep() throws Exception {
		double[][] start = positions();
		// Each case's drags add up to (4, 4); for the spot tool, (20,20)→(23,24) is (3,4) and
		// (23,24)→(24,24) is (1,0). The row/col drag starts on spot 1 at (30,20), so column spots
		// 1 and 3 move. The rectangle encloses spots 0 and 1 at y 20. The lasso encloses spots 6
		// and 7 at y 30 of the second subgrid.
		Object[][] cases = {
				// tool, gesture that selects (or null), two drags that move, spots moved (each by 4, 4)
				{GridActions.ADJUST_SPOT, null, new int[][][] {{{20, 20}, {22, 21}, {23, 24}}, {{23, 24}, {24, 24}}},
						new int[] {0}},
				// the second drags of the subgrid and metagrid start inside the outline, off the corner handles
				{GridActions.ADJUST_SUBGRID, null, new int[][][] {{{121, 21}, {124, 25}}, {{128, 29}, {129, 29}}},
						new int[] {4, 5, 6, 7}},
				{GridActions.ADJUST_METAGRID, null, new int[][][] {{{21, 21}, {24, 25}}, {{78, 29}, {79, 29}}},
						new int[] {0, 1, 2, 3, 4, 5, 6, 7}},
				{GridActions.ADJUST_ROW_COL, null, new int[][][] {{{31, 21}, {34, 25}}, {{34, 25}, {35, 25}}},
						new int[] {1, 3}},
				{GridActions.RECTANGLE_ADJUST, new int[][] {{15, 15}, {35, 25}},
						new int[][][] {{{25, 20}, {28, 24}}, {{28, 24}, {29, 24}}}, new int[] {0, 1}},
				{GridActions.LASSO_ADJUST, new int[][] {{115, 25}, {135, 25}, {135, 35}, {115, 35}},
						new int[][][] {{{125, 30}, {128, 34}}, {{128, 34}, {129, 34}}}, new int[] {6, 7}},
		};
		for (Object[] c : cases) {
			String tool = (String) c[0];
			// Every case starts from the setup positions, because the previous case was undone.
			perform(tool);
			if (c[1] != null)
				drag((int[][]) c[1]);
			// the second drag of the same selection joins the first one's undo step
			for (int[][] d : (int[][][]) c[2])
				drag(d);
			assertArrayEquals((int[]) c[3], moved(start, positions(), 4, 4), tool);
			// A single undo entry must cover both drags. It is named after the tool, except for
			// the subgrid and metagrid tools (see gridLabel).
			assertEquals("Undo " + gridLabel(tool), UndoRedoManager.getInstance().getUndoAction().getValue(Action.NAME));
			perform(ImageneActions.undoAction);
			assertArrayEquals(new int[0], moved(start, positions(), 0, 0), tool + " undone");
		}
	}

	@Test
	void tagToolsWriteTheFlagChosenFromTheirMenu() throws Exception {
		perform(GridActions.TAG_SPOTS);
		chooseFromPopup("Poor Spot Flag");
		drag(new int[] {15, 15}, new int[] {35, 25});
		perform(GridActions.TAG_SPOTS_WITH_LASSO);
		chooseFromPopup("Negative Spot Flag");
		drag(new int[] {115, 25}, new int[] {135, 25}, new int[] {135, 35}, new int[] {115, 35});
		// Spots 0 and 1 carry the rectangle tool's flag and spots 6 and 7 the lasso's; all others
		// stay 0.
		assertArrayEquals(new int[] {6, 6, 0, 0, 0, 0, 7, 7, 0, 0, 0, 0}, grid.getSpotIndexes());
	}

	/** A right press opens the tag tools' menu (the release lands on the menu); an item is picked. */
	private static void chooseFromPopup(String label) throws Exception {
		// A right press at (200, 200), off the grid, with the popup-trigger flag set.
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON3_MASK, 200, 200, 1, true, MouseEvent.BUTTON3)));
		SwingUtilities.invokeAndWait(() -> {
			// The open popup is the first element of the menu selection path.
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (Component item : menu.getComponents())
				if (label.equals(((AbstractButton) item).getText()))
					((AbstractButton) item).doClick();
		});
	}

	@Test
	void gridActionsHideClearDeleteEditAndConvertAField() throws Exception {
		double[][] start = positions();
		AbstractButton hide = find(gui, AbstractButton.class,
				b -> b.getAction() == gui.getTerms().getAction(GridActions.HIDE_GRID));
		SwingUtilities.invokeAndWait(hide::doClick);
		// isFlag is true while the grid is hidden, and the button then offers "Show Grid".
		assertTrue(grid.isFlag());
		assertEquals("Show Grid", hide.getToolTipText());
		SwingUtilities.invokeAndWait(hide::doClick);
		assertFalse(grid.isFlag());

		perform(GridActions.CLEAR_GRID);
		assertEquals(0, grid.getSpotCount());
		perform(ImageneActions.undoAction);
		assertArrayEquals(start, positions());

		// a click with the metagrid tool selects field A, which is then deleted
		perform(GridActions.ADJUST_METAGRID);
		// A single-point drag is a click at (21,21), on field A's first spot.
		drag(new int[] {21, 21});
		perform(GridActions.CLEAR_METAGRID);
		// Only field B's four spots remain.
		assertArrayEquals(new double[][] {{20, 120}, {30, 120}, {20, 130}, {30, 130}}, positions());
		perform(ImageneActions.undoAction);
		assertArrayEquals(start, positions());

		// picking the tool again drops its outline, so the click selects the restored field
		perform(GridActions.ADJUST_METAGRID);
		drag(new int[] {21, 21});
		Action properties = gui.getTerms().getAction(GridActions.EDIT_GRID_PROPERTIES);
		assertTrue(properties.isEnabled());
		// invokeLater keeps the test thread free to await the dialog the action opens.
		SwingUtilities.invokeLater(() -> properties.actionPerformed(new ActionEvent(gui, 0, "properties")));
		JDialog dialog = await(JDialog.class, d -> "MetaGrid Properties".equals(d.getTitle()));
		JTextField name = find(dialog, JTextField.class, f -> "A".equals(f.getText()));
		MetaFieldPanel panel = find(dialog, MetaFieldPanel.class, f -> true);
		// The diameter fields are private, so they are read by reflection.
		JTextField minDiameter = (JTextField) field(panel, "minDiameterField"), maxDiameter = (JTextField) field(panel, "maxDiameterField");
		assertEquals("8.0", minDiameter.getText());
		assertEquals("8.0", maxDiameter.getText());
		SwingUtilities.invokeAndWait(() -> {
			maxDiameter.setText("12");
			// postActionEvent commits each text field as Enter would.
			maxDiameter.postActionEvent();
			name.setText("Left");
			name.postActionEvent();
			dialog.dispose();
		});
		SwingUtilities.invokeAndWait(() -> {
			// the dialog's closed event, which records the edit, has been handled
		});
		assertEquals("Left", grid.getMetaGrid(0).getName());
		// The untouched minimum diameter stays 8.
		assertEquals(8, grid.getMetaGrid(0).getMinDiam());
		assertEquals(12, grid.getMetaGrid(0).getMaxDiam());
		assertEquals("Undo Edit Field Properties", UndoRedoManager.getInstance().getUndoAction().getValue(Action.NAME));

		perform(GridActions.CONVERT_TO_SINGLE_SUBGRID);
		// The conversion finishes off the event thread. This waits up to 100 × 100 ms = 10 s for
		// field A to leave slot 0.
		for (int i = 0; i < 100 && grid.getMetaGrid(0).getName().equals("Left"); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
			// the conversion's closing step on the event thread has run
		});
		StaggeredGrid converted = grid.getMetaGrid(1);
		assertEquals("Left", converted.getName());
		// The 1x2 metagrid of 2x2 subgrids becomes one 2x4 subgrid in a 1x1 metagrid.
		assertArrayEquals(new int[] {1, 1, 2, 4}, new int[] {converted.getMetaRows(), converted.getMetaCols(),
				converted.getRows(), converted.getCols()});
		double[][] now = positions();
		// The converted field follows B's four spots at indices 4..11, row by row: x 20, 30, 120,
		// 130 at y 20, then at y 30.
		assertArrayEquals(new double[][] {{20, 20}, {30, 20}, {120, 20}, {130, 20}, {20, 30}, {30, 30}, {120, 30}, {130, 30}},
				Arrays.copyOfRange(now, 4, 12));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static String gridLabel(String tool) {
		switch (tool) {
		case GridActions.ADJUST_SUBGRID:
			return "Adjust SubGrid";
		case GridActions.ADJUST_METAGRID:
			return "Adjust MetaGrid";
		default:
			return tool;
		}
	}
}
