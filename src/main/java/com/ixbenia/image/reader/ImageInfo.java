package com.ixbenia.image.reader;

import ij.io.FileInfo;
import ij.io.RandomAccessStream;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * FileInfo of one image page with the TIFF tags that ImageJ's decoder does not keep: the page name
 * (tag 285), the GEL encoding (33445, 2 = square root) and the GEL scale (33446).
 */
public class ImageInfo extends FileInfo
{
	public static final int TAG_PAGE_NAME = 285;
	public static final int TAG_GEL_ENCODING = 33445;
	public static final int TAG_GEL_RATIO = 33446;

	/** Used when a file has no resolution; the callers fall back to 10 microns per pixel too. */
	public static final double DEFAULT_MICRONS_PER_PIXEL = 10.0;

	public double gelRatio = 1.0;
	public int gelEncoding;
	public String channelName;

	public ImageInfo()
	{
	}

	/** Copies every field of info. */
	public ImageInfo(FileInfo info)
	{
		// Only public fields of FileInfo are copied, and fields added by this class keep their
		// defaults. References are copied, so arrays are shared with info.
		for (Field f : FileInfo.class.getFields())
		{
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try
			{
				f.set(this, f.get(info));
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public double getMicronsPerPixel()
	{
		return getMicronsPerPixel(this);
	}

	/** The pixel width of info in microns, from ImageJ's pixelWidth and unit. */
	public static double getMicronsPerPixel(FileInfo info)
	{
		// A null unit counts as empty and gives the default.
		String unit = info.unit == null ? "" : info.unit.trim().toLowerCase();
		if (unit.equals("inch"))
			return info.pixelWidth * 25400;
		if (unit.equals("cm"))
			return info.pixelWidth * 10000;
		if (unit.equals("mm"))
			return info.pixelWidth * 1000;
		if (unit.equals("micron") || unit.equals("um") || unit.equals("\u00b5m"))
			return info.pixelWidth;
		return DEFAULT_MICRONS_PER_PIXEL;
	}

	/**
	 * Wraps the pages decoded by ImageJ and adds the tags above, read from the image file
	 * directories of the same TIFF (page i takes directory i).
	 */
	public static ImageInfo[] fromTiff(FileInfo[] decoded, RandomAccessStream in)
		throws IOException
	{
		ImageInfo[] infos = new ImageInfo[decoded.length];
		for (int i = 0; i < decoded.length; i++)
			infos[i] = new ImageInfo(decoded[i]);

		in.seek(0);
		// "II" (0x4949) means little-endian. Any other mark is read as big-endian.
		int order = in.read() << 8 | in.read();
		boolean intel = order == 0x4949;
		// Offset 4 holds the offset of the first image file directory.
		in.seek(4);
		long ifd = readInt(in, intel);
		// A next offset of 0 ends the chain. Directories beyond the decoded pages are never read.
		for (int page = 0; ifd > 0 && page < infos.length; page++)
		{
			in.seek(ifd);
			int entries = readShort(in, intel);
			for (int e = 0; e < entries; e++)
			{
				// Entries are 12 bytes each and follow the 2-byte count. For example, entry 3 of a
				// directory at 8 starts at 46.
				long pos = ifd + 2 + 12L * e;
				in.seek(pos);
				int tag = readShort(in, intel);
				int type = readShort(in, intel);
				long count = readInt(in, intel);
				// A SHORT (type 3) value sits in the first two bytes of the value field.
				long value = type == 3 ? readShort(in, intel) : readInt(in, intel);
				if (tag == TAG_PAGE_NAME)
				{
					byte[] text = new byte[(int) count];
					// Values longer than 4 bytes lie at the offset held in the field. Shorter ones
					// lie in the field itself, at pos + 8.
					if (count > 4)
						in.seek(value);
					else
						in.seek(pos + 8);
					in.readFully(text);
					int end = 0;
					// The name stops at the first zero byte, or at count bytes if there is none.
					while (end < text.length && text[end] != 0)
						end++;
					infos[page].channelName = new String(text, 0, end, "ISO-8859-1");
				}
				else if (tag == TAG_GEL_ENCODING)
				{
					infos[page].gelEncoding = (int) value;
				}
				else if (tag == TAG_GEL_RATIO && type == 5)
				{
					in.seek(value);
					long num = readInt(in, intel);
					long den = readInt(in, intel);
					// A RATIONAL is two 4-byte ints at the offset. A zero denominator leaves the
					// ratio at 1.0.
					infos[page].gelRatio = den == 0 ? 1.0 : (double) num / den;
				}
			}
			// Each entry seeks on its own, so this jumps past the last entry to the next-directory
			// offset.
			in.seek(ifd + 2 + 12L * entries);
			ifd = readInt(in, intel);
		}
		return infos;
	}

	private static int readShort(RandomAccessStream in, boolean intel)
		throws IOException
	{
		int a = in.read();
		int b = in.read();
		// For example, bytes 0x01 0x02 give 0x0201 in Intel order and 0x0102 otherwise.
		return intel ? (b << 8 | a) : (a << 8 | b);
	}

	private static long readInt(RandomAccessStream in, boolean intel)
		throws IOException
	{
		long lo = readShort(in, intel);
		long hi = readShort(in, intel);
		// The first 16 bits read are the low half in Intel order and the high half otherwise.
		return intel ? (hi << 16 | lo) : (lo << 16 | hi);
	}
}
