package com.ixbenia.image.reader;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;

/** 
 * Reconstructs a gel image from the representation produced by Quantity One.
 * Look up in two steps
 * <ul>
 * <li>look up the binary value in the LUT.  Each entry in the lut contains a single number</li>
 * <li>Multiply the number by the gel_ratio</li>
 * </ul> 
 */
public class GelReader extends TiffReader
{
	/**
	 * Open a file for reading.
	 * 
	 * @param directory The directory the file is contained in.
	 * @param fileName The name of the file.
	 * @param component The Component to use to use for a progress monitor,
	 * or <code>null</code> if no monitor is desired.  
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */
	public GelReader(String directory, String fileName, 
		Component component)
		throws IOException
	{
		super(directory, fileName, component);
	}
	
	public GelReader(InputStream inputStream, String fileName,
		Component component)
		throws IOException
	{
		super(inputStream, fileName, component);
	}
	
	/**
	 * Return the lut for an image.
	 */
	public double[] getLut(int imageNumber)
		throws IOException
	{
		double[] l;
		int bpp = bytesPerPixel(imageNumber);
		if (bpp == 1)
		{
			l = squares8;
		}
		else if (bpp == 2)
		{
			l = squares16;
		}
		else
		{
			throw new IOException("Bad image type: " + (bpp));
		}
		
		// 2 marks square-root encoded gel data
		if (infos[imageNumber].gelEncoding == 2)
		{
			System.err.println("sqrt encoding");
			double ratio = getFileInfo().gelRatio;
			
			// todo: just add the byteOffsets to the raster
			l = l.clone();
			for (int i = 0; i < l.length; i++)
			{
				// Entry i becomes i * i * ratio. For example, value 3 with ratio 2.0 gives 18.
				l[i] *= ratio;
			}
		}
		else
		{
			System.err.println("linear encoding");
			return super.getLut(imageNumber);
		}
		
		return l;
	}
	
	/**
	 * squares16 holds values up to 65535 squared. The cast to double avoids the int overflow of i
	 * * i.
	 */
	private final static double[] squares16 = new double[LUT_SIZE_16];
	private static double[] squares8;
	static
	{
		for (int i = 0; i < squares16.length; i++)
		{
			squares16[i] = (double)i*i;
		}
		squares8 = new double[LUT_SIZE_8];
		for (int i = 0; i < squares8.length; i++)
		{
			squares8[i] = i*i;
		}
	}
}
