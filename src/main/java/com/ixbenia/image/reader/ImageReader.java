package com.ixbenia.image.reader;

import ij.io.FileInfo;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.filechooser.FileFilter;

public abstract class ImageReader 
{	
	/** 
	 * Create an ImageReader for a file.
	 *
	 * @param directory The directory that contains the file.
	 * @param fileName The name of the file.
	 * @param component The component to use as a progress monitor.  
	 * Can be null.
	 *  
	 * @return an ImageReader for the file.
	 * 
	 * @throws IOException Thrown if an error occurs or the file type
	 * is not recognized.
	 */
	public static ImageReader open(String directory, String fileName,
			Component component)
		throws IOException
	{
		// The reader is chosen only by the file extension, compared case-insensitively. The file
		// contents are not checked here.
		ImageReader reader;
		String ext = getExtension(fileName);
		
		if ("tif".equalsIgnoreCase(ext) ||"tiff".equalsIgnoreCase(ext))
		{
			reader = new TiffReader(directory, fileName, component);
		}
		else if ("gel".equalsIgnoreCase(ext))
		{
			reader = new GelReader(directory, fileName, component);
		}
		else if ("inf".equalsIgnoreCase(ext))
		{
			// An "inf" file holds only the header. EditionInfo reads the pixels from a sibling
			// file with the same name and an "img" extension.
			reader = new EditionInfo(directory, fileName, component);
		}
		else
		{
			throw new IOException("Unrecognized file type: " + ext);
		}
		return reader;
	}

	/** 
	 * Create an ImageReader for a file.
	 *
	 * @param inputStream The stream that contains the file.
	 * @param fileName The name of the file.
	 * @param fileExtension The file's extension.
	 * @param component The component to use as a progress monitor.  
	 * Can be null.
	 *  
	 * @return an ImageReader for the file.
	 * 
	 * @throws IOException Thrown if an error occurs or the file type
	 * is not recognized.
	 */
	public static ImageReader open(InputStream inputStream, String fileName,
			String fileExtension, Component component)
		throws IOException
	{
		ImageReader reader;
		
		if ("tif".equalsIgnoreCase(fileExtension) || "tiff".equalsIgnoreCase(fileExtension))
		{
			reader = new TiffReader(inputStream, fileName, component);
		}
		else if ("gel".equalsIgnoreCase(fileExtension))
		{
			reader = new GelReader(inputStream, fileName, component);
		}
		else if ("inf".equalsIgnoreCase(fileExtension))
		{
			reader = new EditionInfo(inputStream, fileName, component);
		}
		else
		{
			throw new IOException("Unrecognized file type: " + fileExtension);
		}
		return reader;
	}

	/**
	 * Free any resources associated with this ImageReader.
	 */
	public void dispose()
	{
		// help gc
		lut8 = null;
		lut16 = null;
	}
	
	/**
	 * Return the number of images in this file.  Default behavior is
	 * to return 1.
	 * 
	 * @return the number of images in this file.
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */
	public int getImageCount()
		throws IOException
	{
		// Subclasses whose files hold several images override this. The indexed getters below fall
		// back to the single-image versions.
		return 1;
	}
	
	/**
	 * Return the FileInfo object for this image.  
	 * 
	 * @param imageNumber The index of the image to return info for.
	 * 
	 * @return FileInfo the FileInfo object for this image.
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */	
	public ImageInfo getFileInfo(int imageNumber)
		throws IOException
	{
		return getFileInfo();
	}
	
	/**
	 * Return the FileInfo object for this image.  This provides the
	 * default behavior.  Implementations should override <code>getFileInfo(int)</code>.
	 * 
	 * @return FileInfo The FileInfo object for the image.
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */
	public abstract ImageInfo getFileInfo()
		throws IOException;
	
	/**
	 * Return the data from this file.  Default behavior is to return 
	 * the first image.
	 * 
	 * @param imageNumber The index of the image to return.
	 * 
	 * @return a Raster containing the image data.
	 * 
	 * @throws IOException Thrown if an error occurs.
	 */
	public WritableRaster getRaster(int imageNumber)
		throws IOException
	{
		return getRaster();
	}
	
	/**
	 * This provides the default behavior.  Implementations should override
	 * <code>getRaster(int)</code>.
	 * 
	 * @return a Raster containing the image data.
	 */
	public abstract WritableRaster getRaster()
		throws IOException;
	
	/**
	 * Return a lut for the given image.  Default behavior is to return
	 * a lut appropriate for the first image.
	 * 
	 * @param imageNumber The index of the image
	 * 
	 * @return double[] a LUT.
	 * 
	 * @throws IOException thrown if an error occurs.
	 */
	public double[] getLut(int imageNumber)
		throws IOException
	{
		return getLut();
	}
	
	/**
	 * Return the LUT to use with this Raster, or <code>null</code>, if
	 * the Raster is linear.
	 */
	public abstract double[] getLut()
		throws IOException;
	
	/**
	 * Return the number of bytes per pixel for this image (1 or 2).
	 * 
	 * @return The number of bytes per pixel.
	 * 
	 * @throws IOException Thrown if the file type is not 1 or 2 bytes
	 * per pixel.
	 */
	protected int bytesPerPixel()
		throws IOException
	{
		return bytesPerPixel(0);
	}
	
	/**
	 * Return the number of bytes per pixel for this image (1 or 2).
	 * 
	 * @return The number of bytes per pixel.
	 * 
	 * @throws IOException Thrown if the file type is not 1 or 2 bytes
	 * per pixel.
	 */
	protected int bytesPerPixel(int imageNumber)
		throws IOException
	{
		// The type is always taken from the first image's FileInfo.
		int fileType = getFileInfo(0).fileType;
		switch(fileType)
		{
		case FileInfo.GRAY8:
		case FileInfo.COLOR8:
			// COLOR8 counts as one byte per pixel, like GRAY8.
			return 1;
		case FileInfo.GRAY16_SIGNED:
		case FileInfo.GRAY16_UNSIGNED:
			return 2;
		default:
			throw new IOException("Unsupported image type: " + fileType);
		}
	}
	
	/**
	 * Make a Raster out of <code>pixels</code>.  Create a single-band
	 * Raster of the size given by <code>fileInfo</code>.
	 * 
	 * @param fileInfo The info giving the width and height of the image.
	 * @param pixels An array of byte or short datatype.
	 */
	protected static WritableRaster makeRaster(FileInfo fileInfo, Object pixels)
		throws IOException
	{	
		DataBuffer buffer;
		if (pixels.getClass().getComponentType() == short.class)
		{
			buffer = new DataBufferUShort((short[])pixels, ((short[])pixels).length);
		}
		else if (pixels.getClass().getComponentType() == byte.class)
		{
			buffer = new DataBufferByte((byte[])pixels, ((byte[])pixels).length);
		}
		else
		{
			throw new IOException("Only 8 and 16 bit images are supported");
		}
	
		// One band, a pixel stride of 1 and a scanline stride of width. The pixels are row-major
		// with no padding, so the array needs at least width * height elements.
		return Raster.createWritableRaster(
			new PixelInterleavedSampleModel(
				buffer.getDataType(), fileInfo.width, fileInfo.height, 
				1, fileInfo.width, new int[] {0}),
			buffer, new Point(0,0));
	}
	
	/** 
	 * Return the extension for the given file.
	 * 
	 * @param fileName The name of the file.
	 * 
	 * @return The extension for the file or the empty string ("") if
	 * the file has no extension.
	 */
	public static String getExtension(String fileName)
	{
		int pos = fileName.lastIndexOf('.');
		String ext;
		if (pos < 0 || pos >= fileName.length()-1)
		{
			ext = "";
		}
		else
		{
			ext = fileName.substring(pos+1);
		}
		
		return ext;
	}	
	
	/**
	 * Return <code>true</code> if this file type is supported by this
	 * program.
	 * 
	 * @param fileName The name of the file to test.
	 * 
	 * @return <code>true</code> if this file type is supported by this
	 * program.
	 */
	public static boolean isSupported(String fileName)
	{
		// Keep this list in step with open() and imageFilter.
		String ext = getExtension(fileName);		
		if ("tif".equalsIgnoreCase(ext)
			|| "tiff".equalsIgnoreCase(ext)
			|| "gel".equalsIgnoreCase(ext)
			|| "inf".equalsIgnoreCase(ext))
		{
			return true;
		}
		return false;
	}
	
	protected static final int LUT_SIZE_8 = 256;
	
	/**
	 * 65536 entries cover every 16-bit unsigned value, 0 to 65535.
	 */
	protected static final int LUT_SIZE_16 = 65536;
	
	/** lut that maps pixel values to doubles (for 8 bit images) */
	protected double[] lut8 = new double[LUT_SIZE_8]; 
	
	/** lut that maps pixel values to doubles (for 16 bit images) */
	protected double[] lut16 = new double[LUT_SIZE_16]; 
	
	/**
	 * Identity tables, so entry i holds i. They are the linear mapping from pixel value to double.
	 * Each reader has its own, so dispose frees only this reader's tables.
	 */
	{
		for (int i = 0; i < lut8.length; i++)
		{
			lut8[i] = i;
		}
		for (int i = 0; i < lut16.length; i++)
		{
			lut16[i] = i;
		}
	}
	
	public static final FileFilter imageFilter = new FileFilter()
	{
		public boolean accept(File f)
		{
			// Directories are accepted so that a file chooser can still navigate into them.
			if (f.isDirectory())
			{
				return true;
			}
			
			String ext = getExtension(f.getName());
			if (!"tif".equalsIgnoreCase(ext)
				&& !"tiff".equalsIgnoreCase(ext)
				&& !"gel".equalsIgnoreCase(ext)
				&& !"inf".equalsIgnoreCase(ext))
			{
				return false;
			}
			
			return true;
		}
		public String getDescription()
		{
			// This description names *.tif only. The filter also accepts "tiff",
			// case-insensitively.
			return "Image files (*.tif, *.gel, *.inf)";
		}
	};
	
}
