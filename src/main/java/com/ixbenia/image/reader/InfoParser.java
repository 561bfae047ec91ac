package com.ixbenia.image.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text header made of one value per line. Lines 0 to 2 are skipped. Lines 3 to 9 hold, in
 * order, scale, factor, bit depth, width, height, sensitivity and latitude.
 */
class InfoParser
{
	public InfoParser(BufferedReader in)
		throws IOException
	{
		try
		{
			List list = readLines(in);
				
			// At least 10 lines are required so that every index from 3 to 9 exists. Extra lines
			// are ignored.
			if (list.size() < 10)
			{
				throw new IOException("Bad Bas info file");
			}
				
			// the first three lines are not used
			int r = 3;
			scale = Integer.parseInt(getField(list, r++));
			factor = Integer.parseInt(getField(list, r++));
			bitDepth = Integer.parseInt(getField(list, r++));
			// 2 << (bitDepth-1) equals 2^bitDepth. For example, bit depth 16 gives 65536 and bit
			// depth 8 gives 256. A bit depth of 0 or less gives a meaningless shift count.
			range = (2 << (bitDepth-1));
			width = Integer.parseInt(getField(list, r++));
			height = Integer.parseInt(getField(list, r++));
			sensitivity = Float.parseFloat(getField(list, r++)); 
			latitude = Float.parseFloat(getField(list, r++));
			System.out.println("Sens:" + sensitivity + " lat:" + latitude);
		}
		catch (NumberFormatException nfe)
		{
			// Number errors are rethrown as IOException, so callers only have to handle one
			// failure type.
			throw new IOException("Bad Bas info file: " + nfe.getMessage());
		}
	}
	
	private String getField(List list, int col)
	{
		return (String)list.get(col);
	}
	
	private static List readLines(BufferedReader in)
		throws IOException
	{
		String line;
		// Reads every line to EOF. The reader is not closed here.
		List list = new ArrayList(10);
		while ((line = in.readLine()) != null)
		{
			list.add(line);
		}
		return list;
	}

	final int scale;
	
	/** Each pixel value of 10,000 corresponds to 4000 PSL */
	final int factor;
	
	/** The bit depth per pixel value */
	final int bitDepth;
	
	final int range;
	
	/** Height of the image in pixels */
	final int height;

	/** Width of the image in pixels */
	final int width;
	
	/** Used to compute PSL from gray scale */
	final float sensitivity;
	
	/** Used to compute PSL from gray scale */
	final float latitude;
}
