package com.ixbenia.image.reader;

import ij.io.FileInfo;

import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Base of the readers that name their pages by count, info and raster (TiffReader, GelReader). It
 * answers the ImageReader calls through those names, so ImageReader.open can return them.
 */
public abstract class BaseImageReader extends ImageReader
{
	/**
	 * This is the same object as ImageReader.imageFilter, not a copy.
	 */
	public static final FileFilter FILE_FILTER = imageFilter;

	/** Linear value table of 8-bit pages, returned by getStatistics for type 1. */
	protected double[] intStatistics = lut8;

	/** Linear value table of 16-bit pages, returned by getStatistics for type 2. */
	protected double[] floatStatistics = lut16;

	public abstract int getCount();

	public abstract ImageInfo getInfo();

	public abstract ImageInfo getInfo(int page);

	public abstract WritableRaster readRaster()
		throws IOException;

	public abstract WritableRaster readRaster(int page)
		throws IOException;

	public abstract double[] getStatistics()
		throws IOException;

	public abstract double[] getStatistics(int page)
		throws IOException;

	public abstract void close();

	/** Bytes per pixel of the page: 1 or 2. */
	public int getType(int page)
		throws IOException
	{
		// bytesPerPixel reads the type of page 0, so every page reports the same type.
		return bytesPerPixel(page);
	}

	public static WritableRaster readRaster(FileInfo info, Object pixels)
		throws IOException
	{
		// This lets callers outside the package reach the protected makeRaster.
		return makeRaster(info, pixels);
	}

	public int getImageCount()
	{
		// These overrides send each ImageReader call to the abstract method with the matching
		// name.
		return getCount();
	}

	public ImageInfo getFileInfo()
	{
		return getInfo();
	}

	public ImageInfo getFileInfo(int imageNumber)
	{
		return getInfo(imageNumber);
	}

	public WritableRaster getRaster()
		throws IOException
	{
		return readRaster();
	}

	public WritableRaster getRaster(int imageNumber)
		throws IOException
	{
		return readRaster(imageNumber);
	}

	public double[] getLut()
		throws IOException
	{
		return getStatistics();
	}

	public double[] getLut(int imageNumber)
		throws IOException
	{
		return getStatistics(imageNumber);
	}

	public void dispose()
	{
		// Only close is called here, so ImageReader.dispose does not run and lut8 and lut16 stay
		// set.
		close();
	}
}
