/*
 * Drives the grid placement tools with synthetic left-button presses and drags on a one-field grid
 * and checks the spots they add. Each test builds a fresh 2 x 2 field, activates a tool and feeds
 * it events made by at. It then reads back metagrid counts, spot counts and spot coordinates.
 * CopyGridTool is deactivated before the checks, while MetaGridPlaceTool is checked right after
 * its fourth corner click.
 */
package com.ixbenia.grid.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubgridLayout;

import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/** Job 2: a 1x1 field is placed as a metagrid by its corners, and a field is duplicated by clicks. */
class CopyGridToolTest {

	/**
	 * Pairs a left-button event on the view with an identity transform, so the expected
	 * coordinates here equal the pixels clicked: a press at x 70 puts the copy's base spot at x
	 * 70.
	 */
	static TransformedMouseEvent at(AffineViewPort view, int id, int x, int y) {
		return new TransformedMouseEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_MASK, x, y, 1,
				false, MouseEvent.BUTTON1), new AffineTransform());
	}

	/**
	 * One field named A of 2 x 2 spots; the assertions rely on its fourth spot lying 10 to the
	 * right of and 10 below its first.
	 */
	static Grid field() {
		GridSettings p = new GridSettings();
		p.setName("A");
		p.setRows(2);
		p.setCols(2);
		Grid grid = new Grid();
		grid.addGrid(new SubgridLayout(p).createPoints(10, 10, 20, 20));
		return grid;
	}

	@Test
	void clicksDropCopiesOfTheField() {
		Grid grid = field();
		AffineViewPort view = new AffineViewPort();
		CopyGridTool tool = new CopyGridTool(grid);
		tool.activate();
		tool.mousePressed(at(view, MouseEvent.MOUSE_PRESSED, 20, 20));
		tool.mouseDragged(at(view, MouseEvent.MOUSE_DRAGGED, 70, 20));
		tool.mousePressed(at(view, MouseEvent.MOUSE_PRESSED, 70, 20));
		tool.deactivate();
		assertEquals(2, grid.getMetaGrids().size());
		// Four spots of the field plus four of the single copy.
		assertEquals(8, grid.getSpotCount());
		StaggeredGrid copy = grid.getMetaGrid(1);
		assertEquals(70, grid.getX(copy.getBaseOffset()), 1e-9);
		// The copy keeps the field's shape: its fourth spot is 10 below the base spot placed at y
		// 20.
		assertEquals(30, grid.getY(copy.getBaseOffset() + 3), 1e-9);
	}

	@Test
	void clicksWithoutDragsDropCopiesOneStepApart() {
		Grid grid = field();
		AffineViewPort view = new AffineViewPort();
		CopyGridTool tool = new CopyGridTool(grid);
		tool.activate();
		for (int x : new int[] { 20, 70, 120 })
			tool.mousePressed(at(view, MouseEvent.MOUSE_PRESSED, x, 20));
		tool.deactivate();
		assertEquals(3, grid.getMetaGrids().size());
		assertEquals(70, grid.getX(grid.getMetaGrid(1).getBaseOffset()), 1e-9);
		assertEquals(120, grid.getX(grid.getMetaGrid(2).getBaseOffset()), 1e-9, "second copy x");
	}

	@Test
	void cornerClicksPlaceTheFieldAsAMetagrid() {
		Grid grid = field();
		AffineViewPort view = new AffineViewPort();
		MetaGridPlaceTool tool = new MetaGridPlaceTool(grid, view, new javax.swing.AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			}
		});
		tool.setSize(2, 3);
		tool.activate();
		// a drag from the field's first spot picks it, then the corners are clicked
		tool.mouseDragged(at(view, MouseEvent.MOUSE_DRAGGED, 20, 20));
		for (int[] c : new int[][] { { 20, 20 }, { 220, 20 }, { 220, 120 }, { 20, 120 } })
			tool.mousePressed(at(view, MouseEvent.MOUSE_PRESSED, c[0], c[1]));
		StaggeredGrid meta = grid.getMetaGrid(0);
		assertEquals(2, meta.getMetaRows());
		assertEquals(3, meta.getMetaCols());
		assertEquals(24, grid.getSpotCount());
		// Cells step 100 pixels each way, (220 - 20) / 2 column gaps and (120 - 20) / 1 row gap,
		// so cell (1, 2) starts on the third corner clicked and its fourth spot lies 10 to the
		// right of it.
		int cell = meta.getCell(1, 2).getStartIndex();
		assertEquals(220, grid.getX(cell), 1e-6);
		assertEquals(120, grid.getY(cell), 1e-6);
		assertEquals(230, grid.getX(cell + 3), 1e-6);
	}
}
