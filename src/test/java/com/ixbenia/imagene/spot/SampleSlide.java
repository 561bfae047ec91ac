package com.ixbenia.imagene.spot;

import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.imagene.DataSession;
import com.ixbenia.imagene.ResourceRef;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;

/**
 * Data the io and batch tests make: a 2 x 3 spot grid, 16-bit TIFF images with a bright disc at
 * every spot, and the session and quantification the program builds from them.
 */
public class SampleSlide {

	/**
	 * Spot centres are at x 20, 36, 52 and y 20, 36, all inside the 80 x 64 image.
	 */
	public static final int WIDTH = 80, HEIGHT = 64, OFFSET = 20;
	public static final String[] IDS = {"g1", "g2", "g3", "g4", "g5", "g6"};

	/** Two rows of three spots, 16 pixels apart, radius 4, the first at (20, 20). */
	public static Grid grid() throws Exception {
		GridSettings settings = new GridSettings();
		settings.setMetaRows(1);
		settings.setMetaCols(1);
		settings.setRows(2);
		settings.setCols(3);
		settings.setMinDiameter(8);
		settings.setMaxDiameter(8);
		settings.setName("F1");
		Grid grid = new SubgridLayout(settings).getGrid();
		// This shifts every spot by OFFSET; the discs drawn in image() assume the first spot at
		// (20, 20) and a spacing of 16.
		double[] xs = grid.getXs(), ys = grid.getYs();
		for (int i = 0; i < xs.length; i++) {
			xs[i] += OFFSET;
			ys[i] += OFFSET;
		}
		grid.setPositionsAll(xs, ys);
		grid.setInfo(GridDataSet.load(new Grid.SpotIndex(grid), IDS, new ResourceRef("ids")));
		return grid;
	}

	/** A TIFF with a disc of the given brightness on a background of 100 at every spot. */
	public static File image(File dir, String name, int signal) {
		ShortProcessor p = new ShortProcessor(WIDTH, HEIGHT);
		p.setValue(100);
		p.fill();
		p.setValue(signal);
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 3; c++)
				p.fillOval(OFFSET + 16 * c - 3, OFFSET + 16 * r - 3, 7, 7);
		File f = new File(dir, name);
		new FileSaver(new ImagePlus(name, p)).saveAsTiff(f.getPath());
		return f;
	}

	/** A session holding both channel images and the grid, as the batch builds it. */
	public static DataSession session(File dir) throws Exception {
		DataSession session = new DataSession();
		session.getSource().initialize();
		for (int i = 0; i < 2; i++) {
			// ch0 gets a signal of 1000 and ch1 a signal of 2000, both on a background of 100.
			File f = image(dir, "ch" + i + ".tif", 1000 + 1000 * i);
			// The directory is passed with a trailing separator and the file name apart.
			session.getImageData().addImage(BaseRasterWarp.openFileAt(dir.getPath() + File.separator, f.getName(), 0, null));
		}
		Grid g = grid();
		session.getGrid().addGrid(g);
		// The ids are set on the session grid as well as on the added subgrid.
		session.getGrid().setInfo(g.getInfo());
		return session;
	}

	/** Runs the quantification on the session and returns its snapshot. */
	public static Snapshot quantify(DataSession session) throws Exception {
		QuantificationTask task = new QuantificationTask(session) { };
		task.run();
		// The task's failure becomes the cause, so a test fails with the task's own error.
		if (task.failure != null)
			throw new Exception(task.failure);
		return task.output;
	}
}
