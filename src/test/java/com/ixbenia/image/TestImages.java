/*
 * Writes small little-endian TIFF files, one image file directory per Page, for the image tests to
 * open. writeTiff lays out each page as its pixel strip, its resolution and ratio rationals and
 * its optional name, then its directory. It patches the previous next-directory pointer to chain
 * the pages. writeTwoChannels builds the two 8-bit channels the renderer tests compare against.
 */
package com.ixbenia.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes the small image files the image tests read (uncompressed little-endian TIFF pages). */
final class TestImages {

	/**
	 * One page's row-major pixels, one byte each or two when bits is 16. Tags are written only
	 * when set: name when non-null, pixelsPerCm and gelEncoding when nonzero, and the ratio pair
	 * only alongside gelEncoding.
	 */
	static final class Page {
		int width, height, bits;
		int[] pixels;
		String name;
		int gelEncoding;
		int ratioNum, ratioDen;
		int pixelsPerCm;

		Page(int width, int height, int bits, int... pixels) {
			this.width = width;
			this.height = height;
			this.bits = bits;
			this.pixels = pixels;
		}
	}

	private TestImages() {
	}

	static void writeTiff(File file, Page... pages) throws IOException {
		// Everything is built in a fixed 64 KiB buffer and written at once, so all pages together
		// must fit in it.
		ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42);
		// Position of the pending next-directory offset, first the header's and later each
		// directory's; it is overwritten when another directory follows, and the last stays 0 to
		// end the chain.
		int nextPointer = b.position();
		b.putInt(0);
		for (Page p : pages) {
			int data = b.position();
			for (int v : p.pixels) {
				if (p.bits == 16)
					b.putShort((short) v);
				else
					b.put((byte) v);
			}
			int dataLength = b.position() - data;
			align(b);
			int res = b.position();
			b.putInt(p.pixelsPerCm).putInt(1).putInt(p.pixelsPerCm).putInt(1);
			int ratio = b.position();
			b.putInt(p.ratioNum).putInt(p.ratioDen);
			int name = b.position();
			byte[] nameBytes = p.name == null ? new byte[0] : (p.name + "\0").getBytes(StandardCharsets.ISO_8859_1);
			b.put(nameBytes);
			align(b);

			List<int[]> e = new ArrayList<>();
			// Entries go in ascending tag order, as TIFF directories require: tag, type, count,
			// then the value or an offset to it.
			e.add(new int[] {256, 3, 1, p.width});
			e.add(new int[] {257, 3, 1, p.height});
			e.add(new int[] {258, 3, 1, p.bits});
			e.add(new int[] {259, 3, 1, 1});
			e.add(new int[] {262, 3, 1, 1});
			e.add(new int[] {273, 4, 1, data});
			e.add(new int[] {277, 3, 1, 1});
			e.add(new int[] {278, 3, 1, p.height});
			e.add(new int[] {279, 4, 1, dataLength});
			if (p.pixelsPerCm > 0) {
				e.add(new int[] {282, 5, 1, res});
				e.add(new int[] {283, 5, 1, res + 8});
			}
			if (p.name != null)
				e.add(new int[] {285, 2, nameBytes.length, name});
			if (p.pixelsPerCm > 0)
				e.add(new int[] {296, 3, 1, 3});
			if (p.gelEncoding != 0) {
				e.add(new int[] {33445, 4, 1, p.gelEncoding});
				e.add(new int[] {33446, 5, 1, ratio});
			}
			int ifd = b.position();
			b.putInt(nextPointer, ifd);
			b.putShort((short) e.size());
			for (int[] entry : e) {
				b.putShort((short) entry[0]).putShort((short) entry[1]).putInt(entry[2]);
				// A SHORT value fills the first two bytes of the 4-byte value field, padded with
				// zero.
				if (entry[1] == 3)
					b.putShort((short) entry[3]).putShort((short) 0);
				else
					b.putInt(entry[3]);
			}
			nextPointer = b.position();
			b.putInt(0);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(b.array(), 0, b.position());
		}
	}

	/**
	 * Pads to an even offset, since TIFF data offsets must be word-aligned.
	 */
	private static void align(ByteBuffer b) {
		if ((b.position() & 1) != 0)
			b.put((byte) 0);
	}

	/** Two 8-bit 2x2 channels in one file each: red.tif and green.tif, 5 microns per pixel. */
	static String[] writeTwoChannels(File dir) throws IOException {
		Page red = new Page(2, 2, 8, 0, 100, 200, 50);
		red.pixelsPerCm = 2000;
		Page green = new Page(2, 2, 8, 200, 0, 100, 50);
		green.pixelsPerCm = 2000;
		writeTiff(new File(dir, "red.tif"), red);
		writeTiff(new File(dir, "green.tif"), green);
		return new String[] {"red.tif", "green.tif"};
	}
}
