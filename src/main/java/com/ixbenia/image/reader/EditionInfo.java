/*
 * Reads a grayscale image stored as a text header plus raw pixel data. Either constructor parses
 * the header through InfoParser and copies its width, height and depth into an ImageInfo.
 * getRaster later opens the pixel data and decodes it into a single-band raster. The pixel data
 * comes from the stream kept by the stream constructor, or else from a sibling file with the same
 * base name and an "img" extension. getLut builds a table that maps each raw value to an
 * exponential value computed from the header's calibration fields.
 */
package com.ixbenia.image.reader;

import ij.io.FileInfo;

import java.awt.Component;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.ProgressMonitorInputStream;

/**
 * Parse edition "inf" images.
 */
public class EditionInfo extends ImageReader
{
	public EditionInfo(String directory, String fileName,
		Component component)
		throws IOException
	{
		this.component = component;
		fileInfo = new ImageInfo();
		fileInfo.fileFormat = 10;
		
		BufferedReader reader = new BufferedReader(
			new FileReader(directory + File.separator + fileName));
		// InfoParser reads the reader to its end and throws IOException if there are fewer than
		// ten lines or a numeric field fails to parse.
		info = new InfoParser(reader);
		
		fileInfo.width = info.width;
		fileInfo.height = info.height;
		fileInfo.fileName = fileName;
		fileInfo.directory = directory;
		// A null stream makes getRaster open the pixel file from directory and fileName instead.
		fileInfo.inputStream = null;
		
		// The type chosen here picks the decoder in getRaster: a depth of 8 selects read8Bit, and
		// a depth of 12 or 16 falls to read16Bit.
		if (info.bitDepth <= 8)
		{
			fileInfo.fileType = FileInfo.GRAY8; 
		}
		else
		{
			fileInfo.fileType = FileInfo.GRAY16_UNSIGNED;
		} 
	}
	
	public EditionInfo(InputStream inputStream, String fileName, 
		Component component)
		throws IOException
	{
		this.component = component;
		fileInfo = new ImageInfo();
		fileInfo.fileFormat = 10;
		
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(inputStream));
		info = new InfoParser(reader);
		
		fileInfo.width = info.width;
		fileInfo.height = info.height;
		fileInfo.fileName = fileName;
		fileInfo.directory = null;
		// The stream that supplied the header is kept, so getRaster reads pixels from wherever
		// header parsing left it.
		fileInfo.inputStream = inputStream;
		
		if (info.bitDepth <= 8)
		{
			fileInfo.fileType = FileInfo.GRAY8; 
		}
		else
		{
			fileInfo.fileType = FileInfo.GRAY16_UNSIGNED;
		} 
	}
	
	public WritableRaster getRaster()
		throws IOException
	{
		InputStream in = null;
		try
		{
			if (fileInfo.inputStream != null)
			{
				// don't wrap in buffered stream more than once!
				if (fileInfo.inputStream instanceof BufferedInputStream)
				{
					in = fileInfo.inputStream;
				}
				else
				{
					in = new BufferedInputStream(fileInfo.inputStream);
				}
			}
			else
			{
				in = new BufferedInputStream(
					new FileInputStream(
						fileInfo.directory + File.separator
						+ withExtension(fileInfo.fileName, "img")));
			}
			// The progress monitor wraps the buffered stream, so it counts bytes as the decoders
			// consume them.
			if (component != null)
			{
				in = new ProgressMonitorInputStream(component, "Reading " + fileInfo.fileName, in);
			}
			
			switch (fileInfo.fileType)
			{
			case FileInfo.GRAY8:
				return read8Bit(in);
			default:
				return read16Bit(in); //todo: handle other bit depths?
			}
		}
		catch (Exception e)
		{
			// Every failure, including a short-data IOException, is printed and the method returns
			// null, so callers must check for null.
			e.printStackTrace();
		}
		finally
		{
			if (in != null) 
			{
				// Closing the outermost wrapper also closes the stream underneath, including one
				// handed to the stream constructor.
				in.close();
			}
		}
		return null;
	}
	
	public static String withExtension(String fileName, 
		String extension)
	{
		// lastIndexOf replaces only the final suffix, for example "a.b.inf" becomes "a.b.img", and
		// "scan" becomes "scan.img".
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
		{
			return fileName+'.'+extension;
		}
		else
		{
			return fileName.substring(0, pos)+'.'+extension;
		}
	}
	
	/**
	 * Read until the buffer is full or EOF is reached.
	 * 
	 * @param in The stream to read from.
	 * @param pixels The buffer to populate.
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */
	private int readFully(InputStream in, byte[] pixels)
		throws IOException
	{
		int count = 0;
		int bytesRead = 0;
		while (true)
		{
			// The loop stops when the buffer is full or a read returns zero or less; callers
			// reject any count that differs from the buffer length.
			bytesRead = in.read(pixels, count, pixels.length-count);
			
			count += bytesRead; //todo: broken
			
			if (count >= pixels.length || bytesRead <= 0)
			{
				break;
			}
		}
		return count;
	}
	
	private WritableRaster read16Bit(InputStream in)
		throws IOException
	{
		short[] data = new short[fileInfo.width*fileInfo.height];
		// Data is read one row at a time, with two bytes per pixel.
		byte[] bytes = new byte[2 * fileInfo.width];
		for (int i = 0; i < fileInfo.height; i++)
		{
			// TODO: i could probably do latitude lookup while datas are read
			int count = readFully(in, bytes);
			if (count != bytes.length)
			{
				System.out.println("count: " + count);
				System.err.println("width: " + fileInfo.width);
				System.err.println("height: " + fileInfo.height);
				System.err.println("i: " + i);
				
				throw new IOException("Bad Bas File");
			}
			int rowOffset = fileInfo.width * i;
			for (int j = 0; j < fileInfo.width; j++)
			{
				// Samples are big-endian: bytes 0x01 0x2C give 300. Masking stops a negative byte
				// from sign-extending over the high bits.
				short value = 
					(short)(((bytes[2*j]<<8) & 0xff00) | (bytes[2*j+1] & 0xff));
				data[rowOffset+j] = value;
			}
		}
		System.out.println("Finished readData16()");
		
		return makeRaster(fileInfo, data);
	}
	
	private WritableRaster read8Bit(InputStream in)
		throws IOException
	{	
		byte[] pixels = new byte[info.width * info.height];
		// The whole image must be read before EOF. Otherwise the file is rejected.
		int count = readFully(in, pixels);
		if (count != pixels.length)
		{
			throw new IOException("Bad Bas file");
		}
		
		return makeRaster(fileInfo, pixels);
	}
	
	public double[] getLut()
		throws IOException
	{
		double[] lut;
		int num;
		// The table size matches the pixel type: 256 entries for GRAY8 and 65536 for
		// GRAY16_UNSIGNED.
		int bpp = bytesPerPixel();
		if (bpp == 1)
		{
			num = LUT_SIZE_8;
			lut = new double[num];
		}
		else if (bpp == 2)
		{
			num = LUT_SIZE_16;
			lut = new double[num];
		}
		else
		{
			throw new IllegalStateException("bas files can only have 1 or 2 bytes per pixel.");
		}
		
		// With scale 1 and factor 10000, preexp is 4000, and t is that value divided by
		// sensitivity.
		double preexp = info.scale * 
			info.factor/10000.0*4000;
		double sensi = info.sensitivity;
		double t = preexp/sensi;
		double s = info.latitude;
		double grayscale, val;
		int i;
		
		// force 0 to be 0, because I'm paranoid about rounding errors :)
		lut[0] = 0;
		
		// Entry i holds t*10^(latitude*i/range). For depth 16, range is 2<<15, which is 65536. The
		// loop starts at 1 because entry 0 stays 0.
		for (i = 1; i < lut.length; i++)
		{
			grayscale = 0 + ((double)i) / info.range;
			val = t*Math.pow(10.0, s*grayscale);
			lut[i] = val;
		}
		
		return lut;
	}
	
	public ImageInfo getFileInfo()
	{
		return fileInfo;
	}
	
	/**
	 * The component may be null, which means no progress monitor is shown.
	 */
	Component component;
	ImageInfo fileInfo;
	InfoParser info;
}
