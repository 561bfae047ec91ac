/*
 * Writes small image files into a JUnit temporary directory and loads them through
 * BaseRasterWarp.openAll, checking pixel samples, channel names, pixel size and the value tables
 * produced for TIFF, gel and inf/img input. The expected numbers follow from the pages and bytes
 * written in each test.
 */
package com.ixbenia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.image.reader.ImageReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: images load through BaseRasterWarp.openAll into an ImageSet, as the load action does. */
class ImageLoadTest {

	@TempDir
	Path tmp;

	/**
	 * The directory is passed with a trailing separator, as openAll takes the directory and the
	 * file name apart.
	 */
	private String dir() {
		return tmp.toString() + File.separator;
	}

	@Test
	void loadsSixteenBitTwoPageTiffWithPageNames() throws IOException {
		// Six samples fill a 3 by 2 page row by row, so sample (2, 0) of page a is the third,
		// 65535, and sample (2, 1) of page b is the last, 40000.
		TestImages.Page a = new TestImages.Page(3, 2, 16, 0, 1000, 65535, 7, 8, 9);
		a.name = "Cy3 532";
		a.pixelsPerCm = 1000;
		TestImages.Page b = new TestImages.Page(3, 2, 16, 5, 4, 3, 2, 1, 40000);
		b.name = "Cy5 635";
		b.pixelsPerCm = 1000;
		TestImages.writeTiff(tmp.resolve("two.tif").toFile(), a, b);

		BaseRasterWarp[] images = BaseRasterWarp.openAll(dir(), "two.tif", null);
		ImageSet set = new ImageSet();
		for (BaseRasterWarp image : images)
			set.addImage(image);

		assertEquals(2, set.size());
		assertTrue(set.getImage(0) instanceof ColorImageData);
		assertEquals("Cy3 532", set.getImage(0).getChannelName());
		assertEquals("Cy5 635", set.getImage(1).getChannelName());
		assertEquals(65535, set.getImage(0).getRaster().getSample(2, 0, 0));
		assertEquals(40000, set.getImage(1).getRaster().getSample(2, 1, 0));
		// 1000 pixels per cm is 10000 microns over 1000 pixels, so 10 microns per pixel.
		assertEquals(10.0, set.getImage(1).getMicronsPerPixel(), 1e-9);
		// The two images take green and red in the order they were added.
		assertEquals(java.awt.Color.GREEN, set.getColor(0));
		assertEquals(java.awt.Color.RED, set.getColor(1));
	}

	@Test
	void loadsEightBitTiffWithoutChannelName() throws IOException {
		TestImages.writeTwoChannels(tmp.toFile());

		BaseRasterWarp[] images = BaseRasterWarp.openAll(dir(), "red.tif", null);

		assertEquals(1, images.length);
		assertTrue(images[0] instanceof ByteLookupWarp);
		assertNull(images[0].getChannelName());
		assertEquals(200, images[0].getRaster().getSample(0, 1, 0));
		assertEquals(5.0, images[0].getMicronsPerPixel(), 1e-9);
	}

	@Test
	void gelSquareRootEncodingIsScaledBack() throws IOException {
		TestImages.Page p = new TestImages.Page(2, 1, 16, 7, 300);
		p.gelEncoding = 2;
		p.ratioNum = 3;
		p.ratioDen = 2;
		TestImages.writeTiff(tmp.resolve("scan.gel").toFile(), p);

		BaseRasterWarp image = BaseRasterWarp.openAll(dir(), "scan.gel", null)[0];

		// With square root encoding and a 3/2 ratio, a stored 7 reads back as 7 squared times 1.5,
		// which is 73.5.
		assertEquals(7 * 7 * 1.5, image.getValues()[7], 1e-9);
		assertEquals(300 * 300 * 1.5, image.getValues()[300], 1e-9);
	}

	@Test
	void linearGelKeepsValues() throws IOException {
		// No gel encoding is set on this page, so the table returns stored values unchanged.
		TestImages.writeTiff(tmp.resolve("plain.gel").toFile(), new TestImages.Page(2, 1, 16, 7, 300));

		BaseRasterWarp image = BaseRasterWarp.openAll(dir(), "plain.gel", null)[0];

		assertEquals(300.0, image.getValues()[300], 1e-9);
	}

	@Test
	void loadsInfImgPair() throws IOException {
		try (PrintWriter w = new PrintWriter(tmp.resolve("plate.inf").toFile())) {
			w.println("header");
			w.println("x");
			w.println("y");
			w.println("100");
			w.println("1000");
			w.println("8");
			w.println("3");
			w.println("2");
			w.println("4000");
			w.println("4");
		}
		// Six bytes fill the 3 by 2 plate; 255 is written as a signed byte and read back as the
		// unsigned sample 255.
		try (FileOutputStream out = new FileOutputStream(tmp.resolve("plate.img").toFile())) {
			out.write(new byte[] {0, 1, 2, (byte) 128, (byte) 200, (byte) 255});
		}

		BaseRasterWarp image = BaseRasterWarp.openAll(dir(), "plate.inf", null)[0];
		ImageSet set = new ImageSet(image);

		assertEquals(1, set.size());
		assertEquals(3, image.getRaster().getWidth());
		assertEquals(255, image.getRaster().getSample(2, 1, 0));
		// 10 * 10^(latitude * i / range): pixel 128 of an 8-bit plate is 10 * 10^2.
		assertEquals(1000.0, image.getValues()[128], 1e-6);
		// Pixel 0 maps to exactly zero, so this assertion uses no tolerance.
		assertEquals(0.0, image.getValues()[0], 0.0);

		// a reader that is done frees only its own tables
		ImageReader.open(dir(), "plate.inf", null).dispose();
		TestImages.writeTwoChannels(tmp.toFile());
		assertEquals(200.0, ImageReader.open(dir(), "red.tif", null).getLut()[200]);
	}

	@Test
	void unknownExtensionIsRejected() throws IOException {
		tmp.resolve("notes.txt").toFile().createNewFile();
		// The file exists, but the .txt extension is expected to make openAll fail with
		// IOException.
		assertThrows(IOException.class, () -> BaseRasterWarp.openAll(dir(), "notes.txt", null));
	}
}
