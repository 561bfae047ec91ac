/*
 * Draws two single-channel test images of twenty bright spots, the second moved by (4, -3) pixels.
 * ImageAligner aligns the second onto the first, and the result is applied to the image set. The
 * check maps the first spot's centre in the moved image back through the second image's transform
 * and expects the unmoved centre (20, 20).
 */
package com.ixbenia.imagene.alignment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ColorImageData;
import com.ixbenia.image.ImageSet;

import java.awt.geom.Point2D;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

/** Job 4: a second channel drawn a few pixels off is found and registered back. */
class ImageAlignerTest {

	/**
	 * Builds a 200 x 160 16-bit image with background 100 and twenty discs of radius 6 (squared
	 * distance up to 36) whose level rises by 150 per spot; the identity lookup table maps each
	 * raw value to itself.
	 */
	static BaseRasterWarp spots(int dx, int dy) {
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, 200, 160, 1, null);
		double[] lut = new double[65536];
		for (int i = 0; i < lut.length; i++)
			lut[i] = i;
		for (int y = 0; y < 160; y++)
			for (int x = 0; x < 200; x++) {
				int v = 100;
				for (int k = 0; k < 20; k++) {
					// uneven spacing so that only one shift lines the rows and columns up
					double cx = 20 + 37 * (k % 5) + 3 * (k % 5) * (k % 5) + dx, cy = 20 + 31 * (k / 5) + 2 * (k / 5) * (k / 5) + dy;
					if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 36)
						v = 1000 + 150 * k;
				}
				r.setSample(x, y, 0, v);
			}
		return new ColorImageData(r, lut, (java.io.InputStream) null, "c.tif", 0, "c", 10.0);
	}

	@Test
	void shiftedChannelIsRegisteredOntoTheFirst() {
		ImageSet images = new ImageSet();
		images.addImage(spots(0, 0));
		images.addImage(spots(4, -3));
		// as AutoAlignImagesAction applies it
		images.applyTransform(1, ImageAligner.alignImages(images.getImage(0), images.getImage(1)));
		// Spot 0 is at (20, 20) in the first image and at (24, 17) in the second, since dx = 4 and
		// dy = -3.
		Point2D p = images.getImage(1).getTransform().transform(new Point2D.Double(24, 17), null);
		assertEquals(20, p.getX(), 1e-9);
		assertEquals(20, p.getY(), 1e-9);
	}
}
