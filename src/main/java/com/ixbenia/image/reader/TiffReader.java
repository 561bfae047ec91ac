/*
 * Reads multi-page TIFF files through ImageJ's decoder and exposes the pages with a non-zero width
 * as numbered image pages. Both constructors decode the page descriptions and drop the empty
 * pages. When a two-page file has one image page, they copy gel metadata from the skipped page,
 * and they clear the channel name of a lone page. Pixel reads rewind the shared stream, optionally
 * wrap it in a progress monitor, and let ImageJ's ImageReader decode the page into an array that
 * readRaster converts.
 */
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

public class TiffReader
  extends BaseImageReader
{
  /**
   * Kept pages in file order. Page numbers passed to the other methods index this array, and close
   * sets it to null.
   */
  protected ImageInfo[] infos;
  protected Component parent;
  /**
   * Set only by the file constructor, so close releases a stream only for readers opened by path.
   */
  private RandomAccessStream ownedStream;

  public TiffReader(String directory, String fileName, Component parent)
    throws IOException
  {
    this.parent = parent;
    try
    {
      // The first pass counts pages with a non-zero width to size the array, and the second copies
      // them in file order. For example, decoded widths 0, 512, 512, 0 give an infos array of
      // length 2 holding decoded pages 1 and 2.
      // ImageJ's decoder leaves inputStream null when it opens the file by path, so the pages
      // share a stream opened here; the extra tags are read through it as well.
      RandomAccessStream stream = this.ownedStream = new RandomAccessStream(new RandomAccessFile(new java.io.File(directory, fileName), "r"));
      ImageInfo[] pages = ImageInfo.fromTiff(new TiffDecoder(directory, fileName).getTiffInfo(), stream);
      for (int m = 0; m < pages.length; m++)
        pages[m].inputStream = stream;
      int keptCount = 0;
      for (int j = 0; j < pages.length; j++)
        if (pages[j].width != 0)
          keptCount++;
      this.infos = new ImageInfo[keptCount];
      int j = 0;
      for (int k = 0; k < pages.length; k++)
        if (pages[k].width != 0)
          this.infos[(j++)] = pages[k];
      // A two-page file with one image page takes the gel metadata from the skipped page
      if ((this.infos.length == 1) && (pages.length == 2) && (this.infos[0].gelRatio == 1.0D))
      {
        System.err.println("entering hack");
        ImageInfo skippedPage = this.infos[0] == pages[0] ? pages[1] : pages[0];
        this.infos[0].gelRatio = skippedPage.gelRatio;
        this.infos[0].gelEncoding = skippedPage.gelEncoding;
        System.err.println("hack encoding=" + this.infos[0].gelEncoding);
        System.err.println("hack ratio=" + this.infos[0].gelRatio);
      }
      if (this.infos.length == 1)
        this.infos[0].channelName = null;
    }
    catch (IOException ex)
    {
      // close releases the stream opened above before the error is rethrown with the decoder's
      // message appended.
      close();
      throw new IOException("Couldn't open as a tiff file:" + ex.getMessage());
    }
    if (this.infos == null)
      throw new IOException("Couldn't open as a tiff file");
  }

  /**
   * Stream variant. It does not set ownedStream, so close leaves the decoder's stream open.
   */
  public TiffReader(InputStream stream, String fileName, Component parent)
    throws IOException
  {
    this.parent = parent;
    TiffDecoder decoder = new TiffDecoder(stream, fileName);
    ImageInfo[] pages = null;
    this.infos = null;
    try
    {
      FileInfo[] decoded = decoder.getTiffInfo();
      // The first description's stream is passed as the stream for all pages. readPixels later
      // seeks on it, so it must be a RandomAccessStream.
      pages = ImageInfo.fromTiff(decoded, (RandomAccessStream)decoded[0].inputStream);
      int keptCount = 0;
      int k;
      System.err.println("original page count=" + pages.length);
      for (k = 0; k < pages.length; k++)
        if (pages[k].width != 0)
          keptCount++;
      this.infos = new ImageInfo[keptCount];
      System.err.println("corrected page count=" + this.infos.length);
      k = 0;
      for (int m = 0; m < pages.length; m++)
        if (pages[m].width != 0)
        {
          System.err.println("keeping page " + m);
          this.infos[(k++)] = pages[m];
        }
      // A two-page file with one image page takes the gel metadata from the skipped page
      if ((this.infos.length == 1) && (pages.length == 2) && (this.infos[0].gelRatio == 1.0D))
      {
        System.err.println("entering hack");
        ImageInfo skippedPage = this.infos[0] == pages[0] ? pages[1] : pages[0];
        this.infos[0].gelRatio = skippedPage.gelRatio;
        this.infos[0].gelEncoding = skippedPage.gelEncoding;
        System.err.println("hack encoding=" + this.infos[0].gelEncoding);
        System.err.println("hack ratio=" + this.infos[0].gelRatio);
      }
      if (this.infos.length == 1)
        this.infos[0].channelName = null;
    }
    catch (IOException ex)
    {
      throw new IOException("Couldn't open as a tiff file:" + ex.getMessage());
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

  private Object readPixels(int page)
    throws IOException
  {
    // Every page is read from the stream of page 0, which both constructors share across pages. It
    // is rewound to the start before each read, and page selects only the description ImageReader
    // follows.
    InputStream in = this.infos[0].inputStream;
    ((RandomAccessStream)in).seek(0);
    ProgressMonitor monitor = null;
    if (this.parent != null)
    {
      // With a parent component, the stream is wrapped so a progress dialog can appear. Both
      // delays are zero, so the dialog may pop up at once, and the monitor is closed after the
      // pixels are read.
      ProgressMonitorInputStream progressStream = new ProgressMonitorInputStream(this.parent, "Reading " + this.infos[page].fileName, in);
      in = progressStream;
      monitor = progressStream.getProgressMonitor();
      monitor.setMillisToDecideToPopup(0);
      monitor.setMillisToPopup(0);
      System.err.println("task length: " + monitor.getMaximum());
    }
    return readPixels(this.infos[page], in, monitor);
  }

  private static Object readPixels(FileInfo info, InputStream in)
    throws IOException
  {
    System.err.println("TiffReader readPixels");
    // ImageReader decodes the page described by info from the stream. A null result is only logged
    // and is passed back to the caller.
    Object pixels = new ImageReader(info).readPixels(in);
    if (pixels == null)
      System.err.println("TiffReader pixels==null");
    return pixels;
  }

  private static Object readPixels(FileInfo info, InputStream in, ProgressMonitor monitor)
    throws IOException
  {
    Object pixels = readPixels(info, in);
    if (monitor != null)
      monitor.close();
    return pixels;
  }

  @Override
  public ImageInfo getInfo()
  {
    return getInfo(0);
  }

  @Override
  public ImageInfo getInfo(int page)
  {
    return this.infos[page];
  }

  @Override
  public WritableRaster readRaster(int page)
    throws IOException
  {
    return readRaster(this.infos[page], readPixels(page));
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
  public double[] getStatistics(int page)
    throws IOException
  {
    // getType's result selects the statistics. A value of 1 returns a clone of intStatistics and 2
    // a clone of floatStatistics, so callers may change the array without touching the reader's
    // copy. Any other value throws IOException.
    int bytesPerPixel = getType(page);
    if (bytesPerPixel == 1)
      return this.intStatistics.clone();
    if (bytesPerPixel == 2)
      return this.floatStatistics.clone();
    throw new IOException("Unsupported image type");
  }

  @Override
  public void close()
  {
    // After close, infos is null, so the page methods must not be called again.
    this.infos = null;
    this.parent = null;
    if (this.ownedStream != null)
    {
      // Close failures are ignored, so close still finishes and clears the reference.
      try
      {
        this.ownedStream.close();
      }
      catch (IOException ex)
      {
      }
      this.ownedStream = null;
    }
  }
}
