/*
 * Builds synthetic 16-bit images of a 3 x 4 spot layout, and a DataSession holding two such
 * channels and a grid whose points sit on the spot centres. The spot tests quantify, align or move
 * these spots. They change positions or pixels afterwards and compare their results against the
 * constants here.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ColorImageData;
import com.ixbenia.imagene.DataSession;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A drawn two-channel slide: 3 x 4 round spots of radius 8, 36 pixels apart from (25, 25), with
 * known signal on a known background and a little fixed noise (-5..5).
 */
class DrawnSlide {

	/**
	 * The last spot centre is at (25 + 3 * 36, 25 + 2 * 36) = (133, 97), which leaves room for its
	 * radius inside 160 x 130.
	 */
	static final int W = 160, H = 130, ROWS = 3, COLS = 4, PITCH = 36, FIRST = 25, RADIUS = 8;

	/**
	 * Spot k is at column k % COLS and row k / COLS, moved by (dx, dy); a non-positive signal
	 * leaves that spot undrawn, and a later spot overwrites an earlier one where discs overlap.
	 */
	static BaseRasterWarp image(int background, int[] signal, double dx, double dy) {
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, W, H, 1, null);
		double[] lut = new double[65536];
		for (int i = 0; i < lut.length; i++)
			lut[i] = i;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int v = background;
				for (int k = 0; k < signal.length; k++) {
					double cx = FIRST + PITCH * (k % COLS) + dx, cy = FIRST + PITCH * (k / COLS) + dy;
					if (signal[k] > 0 && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= RADIUS * RADIUS)
						v = signal[k];
				}
				// The noise is a fixed function of x and y in -5..5, so runs repeat exactly; a
				// pixel at 65535 gets none, so a saturated spot stays at the top of the range. For
				// x = 1, y = 0 the term is 7919 % 11 - 5 = 10 - 5 = 5.
				r.setSample(x, y, 0, v == 65535 ? v : v + (int) ((x * 7919L + y * 104729L) % 11) - 5);
			}
		return new ColorImageData(r, lut, (java.io.InputStream) null, "drawn.tif", 0, "ch", 10.0);
	}

	/** Both channels and a grid placed on the drawn spots. */
	static DataSession session(int[] signal0, int[] signal1) {
		DataSession session = new DataSession();
		// Channel 0 has background 100 and channel 1 background 200, both drawn with no offset.
		session.getImageData().addImage(image(100, signal0, 0, 0));
		session.getImageData().addImage(image(200, signal1, 0, 0));
		GridSettings p = new GridSettings();
		p.setName("A");
		p.setRows(ROWS);
		p.setCols(COLS);
		// The minimum and maximum diameter are both 18, two pixels more than a drawn spot.
		p.setMinDiameter(2 * RADIUS + 2);
		p.setMaxDiameter(2 * RADIUS + 2);
		// Points are laid out PITCH apart starting at (FIRST, FIRST), which puts them on the drawn
		// centres.
		session.getGrid().addGrid(new SubgridLayout(p).createPoints(PITCH, PITCH, FIRST, FIRST));
		return session;
	}

	/**
	 * One value per spot, rising by step: signals(1000, 100) gives 1000, 1100, ..., 2100.
	 */
	static int[] signals(int base, int step) {
		int[] s = new int[ROWS * COLS];
		for (int k = 0; k < s.length; k++)
			s[k] = base + step * k;
		return s;
	}
}
