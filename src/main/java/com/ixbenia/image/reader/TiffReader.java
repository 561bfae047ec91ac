package com.ixbenia.image.reader;

import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.RandomAccessStream;
import ij.io.TiffDecoder;

import java.awt.Component;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

/**
 * Reads a TIFF through ImageJ's decoder and keeps only pages whose width is non-zero. Every page
 * index taken by the accessors counts kept pages only, not pages in the file.
 */
public class TiffReader
  extends BaseImageReader
{
  protected ImageInfo[] infos;
  protected Component parent;
  private RandomAccessStream ownedStream;

  public TiffReader(String paramString1, String paramString2, Component paramComponent)
    throws IOException
  {
    this.parent = paramComponent;
    try
    {
      // The first pass counts pages with a non-zero width to size the array, and the second copies
      // them in file order. For example, decoded widths 0, 512, 512, 0 give an infos array of
      // length 2 holding decoded pages 1 and 2.
      // ImageJ's decoder leaves inputStream null when it opens the file by path, so the pages
      // share a stream opened here; the extra tags are read through it as well.
      RandomAccessStream localStream = this.ownedStream = new RandomAccessStream(new RandomAccessFile(new java.io.File(paramString1, paramString2), "r"));
      ImageInfo[] arrayOfFileInfo = ImageInfo.fromTiff(new TiffDecoder(paramString1, paramString2).getTiffInfo(), localStream);
      for (int m = 0; m < arrayOfFileInfo.length; m++)
        arrayOfFileInfo[m].inputStream = localStream;
      int i = 0;
      for (int j = 0; j < arrayOfFileInfo.length; j++)
        if (arrayOfFileInfo[j].width != 0)
          i++;
      this.infos = new ImageInfo[i];
      int j = 0;
      for (int k = 0; k < arrayOfFileInfo.length; k++)
        if (arrayOfFileInfo[k].width != 0)
          this.infos[(j++)] = arrayOfFileInfo[k];
      // A two-page file with one image page takes the gel metadata from the skipped page
      if ((this.infos.length == 1) && (arrayOfFileInfo.length == 2) && (this.infos[0].gelRatio == 1.0D))
      {
        System.err.println("entering hack");
        ImageInfo localFileInfo = this.infos[0] == arrayOfFileInfo[0] ? arrayOfFileInfo[1] : arrayOfFileInfo[0];
        this.infos[0].gelRatio = localFileInfo.gelRatio;
        this.infos[0].gelEncoding = localFileInfo.gelEncoding;
        System.err.println("hack encoding=" + this.infos[0].gelEncoding);
        System.err.println("hack ratio=" + this.infos[0].gelRatio);
      }
      // Only a result with a single kept page has its channel name cleared. Multi-page results
      // keep one name per page.
      if (this.infos.length == 1)
        this.infos[0].channelName = null;
    }
    catch (IOException localIOException)
    {
      close();
      // The rethrown exception carries the decoder's message but not its cause or stack trace.
      throw new IOException("Couldn't open as a tiff file:" + localIOException.getMessage());
    }
    if (this.infos == null)
      throw new IOException("Couldn't open as a tiff file");
  }

  /**
   * Applies the same page filtering and gel-metadata copy as the path constructor, but hands the
   * stream straight to the decoder and logs the page counts.
   */
  public TiffReader(InputStream paramInputStream, String paramString, Component paramComponent)
    throws IOException
  {
    this.parent = paramComponent;
    TiffDecoder localTiffDecoder = new TiffDecoder(paramInputStream, paramString);
    ImageInfo[] arrayOfFileInfo = null;
    this.infos = null;
    try
    {
      FileInfo[] localDecoded = localTiffDecoder.getTiffInfo();
      arrayOfFileInfo = ImageInfo.fromTiff(localDecoded, (RandomAccessStream)localDecoded[0].inputStream);
      int i = 0;
      int k;
      System.err.println("original page count=" + arrayOfFileInfo.length);
      for (k = 0; k < arrayOfFileInfo.length; k++)
        if (arrayOfFileInfo[k].width != 0)
          i++;
      this.infos = new ImageInfo[i];
      System.err.println("corrected page count=" + this.infos.length);
      k = 0;
      for (int m = 0; m < arrayOfFileInfo.length; m++)
        if (arrayOfFileInfo[m].width != 0)
        {
          System.err.println("keeping page " + m);
          this.infos[(k++)] = arrayOfFileInfo[m];
        }
      // A two-page file with one image page takes the gel metadata from the skipped page
      if ((this.infos.length == 1) && (arrayOfFileInfo.length == 2) && (this.infos[0].gelRatio == 1.0D))
      {
        System.err.println("entering hack");
        ImageInfo localFileInfo = this.infos[0] == arrayOfFileInfo[0] ? arrayOfFileInfo[1] : arrayOfFileInfo[0];
        this.infos[0].gelRatio = localFileInfo.gelRatio;
        this.infos[0].gelEncoding = localFileInfo.gelEncoding;
        System.err.println("hack encoding=" + this.infos[0].gelEncoding);
        System.err.println("hack ratio=" + this.infos[0].gelRatio);
      }
      if (this.infos.length == 1)
        this.infos[0].channelName = null;
    }
    catch (IOException localIOException)
    {
      throw new IOException("Couldn't open as a tiff file:" + localIOException.getMessage());
    }
    if (this.infos == null)
      throw new IOException("Couldn't open as a tiff file");
  }

  @Override
  public int getCount()
  {
    return this.infos.length;
  }

  private Object readPixels()
    throws IOException
  {
    return readPixels(0);
  }

  private Object readPixels(int paramInt)
    throws IOException
  {
    // Pixels are always read through the first kept page's stream, whatever the page index. It is
    // rewound to byte 0 so each read starts from the same position regardless of earlier reads.
    // The cast requires that stream to be a RandomAccessStream.
    InputStream localInputStream = this.infos[0].inputStream;
    ((RandomAccessStream)localInputStream).seek(0);
    ProgressMonitor localProgressMonitor = null;
    // A progress dialog appears only when a parent component was given. Both delays are zero so it
    // pops up at once instead of after Swing's default wait.
    if (this.parent != null)
    {
      ProgressMonitorInputStream localObject = new ProgressMonitorInputStream(this.parent, "Reading " + this.infos[paramInt].fileName, localInputStream);
      localInputStream = localObject;
      localProgressMonitor = localObject.getProgressMonitor();
      localProgressMonitor.setMillisToDecideToPopup(0);
      localProgressMonitor.setMillisToPopup(0);
      System.err.println("task length: " + localProgressMonitor.getMaximum());
    }
    Object localObject = readPixels(this.infos[paramInt], localInputStream, localProgressMonitor);
    return localObject;
  }

  private static Object readPixels(FileInfo paramFileInfo, InputStream paramInputStream)
    throws IOException
  {
    System.err.println("TiffReader readPixels");
    Object localObject = new ImageReader(paramFileInfo).readPixels(paramInputStream);
    if (localObject == null)
      System.err.println("TiffReader pixels==null");
    return localObject;
  }

  /**
   * The monitor may be null when there is no parent component; when present it is closed after the
   * pixels are read.
   */
  private static Object readPixels(FileInfo paramFileInfo, InputStream paramInputStream, ProgressMonitor paramProgressMonitor)
    throws IOException
  {
    Object localObject = readPixels(paramFileInfo, paramInputStream);
    if (paramProgressMonitor != null)
      paramProgressMonitor.close();
    return localObject;
  }

  @Override
  public ImageInfo getInfo()
  {
    return getInfo(0);
  }

  @Override
  public ImageInfo getInfo(int paramInt)
  {
    return this.infos[paramInt];
  }

  @Override
  public WritableRaster readRaster(int paramInt)
    throws IOException
  {
    return readRaster(this.infos[paramInt], readPixels(paramInt));
  }

  @Override
  public WritableRaster readRaster()
    throws IOException
  {
    System.err.println("TiffReader readRaster");
    return readRaster(0);
  }

  @Override
  public double[] getStatistics()
    throws IOException
  {
    return getStatistics(0);
  }

  @Override
  public double[] getStatistics(int paramInt)
    throws IOException
  {
    // Only types 1 and 2 are supported, and anything else throws. The page index only selects the
    // type; the arrays returned are clones of the inherited statistics, so callers can change them
    // freely.
    int i = getType(paramInt);
    if (i == 1)
      return this.intStatistics.clone();
    if (i == 2)
      return this.floatStatistics.clone();
    throw new IOException("Unsupported image type");
  }

  @Override
  public void close()
  {
    // After close, every accessor fails, because infos is null.
    this.infos = null;
    this.parent = null;
    if (this.ownedStream != null)
    {
      try
      {
        this.ownedStream.close();
      }
      catch (IOException localIOException)
      {
      }
      this.ownedStream = null;
    }
  }
}
