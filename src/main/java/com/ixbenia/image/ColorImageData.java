/*
 * Holds an image whose samples are unsigned 16-bit values kept in the inherited raster's
 * DataBufferUShort, and derives statistics and resampled views from them. The histogram, minimum
 * and maximum, and per-axis sums read the raw sample array, with each sample masked to 0..65535
 * before it is used as an index. The render methods walk every destination pixel, map it back
 * through an inverted affine transform to the nearest source pixel, and write that sample through
 * a lookup table, as a raw copy, or as a fill value when it lands outside the source. The private
 * entropy routines build count arrays from bit planes, neighbour differences or block medians, and
 * hand them to the inherited entropy method. refresh rewrites the samples in place through
 * invertedShortLut and swaps the stored extremes to match.
 */
package com.ixbenia.image;

import com.ixbenia.image.ui.LookupTableModel;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.util.Sorting;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;
import java.util.Arrays;

import java.awt.image.DataBufferDouble;

/**
 * Sample access here casts the raster's buffer to DataBufferUShort, so the raster must be built on
 * one; otherwise these casts throw ClassCastException.
 */
public class ColorImageData extends BaseRasterWarp
{


  public ColorImageData(Raster raster, double[] values, String name, String unit)
  {
    // Delegates with image number 0 and an empty chip type.
    this(raster, values, name, unit, 0, "");
  }

  public ColorImageData(Raster raster, double[] values, String name, String unit, int imageNumber, String chiptype)
  {
    super(raster, values, name, unit, imageNumber, chiptype);
  }
    public ColorImageData(Raster raster, double[] values, String name, String unit, int imageNumber, String chiptype, double scanSpeed)
  {
    super(raster, values, name, unit, imageNumber, chiptype, scanSpeed);
  }

    public ColorImageData(Raster raster, double[] values, InputStream elutionFile, String name, int imageNumber, String chipType, double scanSpeed)
  {
    super(raster, values, elutionFile, name, imageNumber, chipType, scanSpeed);
  }

  @Override
    protected int[] computeHistogram()
  {
    // The raw shorts go straight to ArrayUtils.histogram; the bins come from that helper, not from
    // the unsigned masking used elsewhere in this class.
    final short[] data = getShortSamples();
    return ArrayUtils.histogram(data);
  }

  private void bitPlaneEntropy()
  {
    final short[] data8 = getShortSamples();
    // One pair of counts for each of the 16 bit planes: index 0 counts samples with the bit clear,
    // index 1 counts samples with it set.
    int[][] counts = new int[16][2];
    double[] entropies = new double[16];
    double sum = 0;
    for (int bit = 0; bit < 16; bit++)
    {
      // The short is sign-extended in the test below, but the mask only covers bits 0..15, so the
      // extended high bits never affect the result.
      int mask = 1 << bit;
      int[] c = counts[bit];
      for (int i = 0; i < data8.length; i++)
      {
        if ((mask & data8[i]) != 0)
          c[1]++;
        else
          c[0]++;
      }
      entropies[bit] = entropy(c);
      sum += entropies[bit];
    }
  }

  private void predictionResidualEntropy()
  {
    final short[] data8 = getShortSamples();
    int maxVal = 65536;
    int lookbackLength = 5;
    int[] residuals = new int[2 * maxVal+1];
    int center = maxVal + 1;
    for (int i = lookbackLength; i < data8.length; i++)
    {
      // Java shorts are signed, so masking with 0xffff reads the stored value as unsigned; a
      // stored -1 reads as 65535.
      int sample = data8[i] & 0xffff;
      int sum = 0;
      for (int j = 0; j < lookbackLength; j++)
      {
        sum += data8[i - 1 - j] & 0xffff;
      }
      // Integer division truncates the average of the previous five samples: 10, 11, 12, 13, 15
      // sum to 61, giving 12, so a sample of 14 gives a residual of 2.
      int avg = sum / lookbackLength;
      int diff = sample - avg;
      residuals[center + diff]++;
    }
    entropy(residuals);
  }


  private void sequentialEntropy()
  {
    final short[] data = getShortSamples();
    int[] count = new int[65536];
    for (int j = 1; j < data.length; j++)
      count[0xffff & (data[j] - data[j - 1])]++;
    double res = entropy(count);
    System.out.println("Sequential entropy = " + res);
  }

  private void printBlockEntropy(int blockSize)
  {
    final short[] data = getShortSamples();
    final int rows = raster.getHeight();
    final int columns = raster.getWidth();
    // Rounding up keeps partial blocks at the edges: a width of 10 with blockSize 4 gives 3 block
    // columns, the last only 2 pixels wide.
    final int blockRows = (int) Math.ceil(raster.getHeight() / (1.0 * blockSize));
    final int blockColumns = (int) Math.ceil(raster.getWidth() / (1.0 * blockSize));

    short[] medians = new short[blockRows * blockColumns];
    for (int i = 0; i < blockRows; i++)
    {
      for (int j = 0; j < blockColumns; j++)
      {
        medians[i * blockColumns + j] = blockMedian(data, blockSize, rows, columns, i, j);
      }
    }

    int[] counts = new int[0x10000];
    for (int i = 0; i < rows; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        // Each pixel is compared with the median of the block it falls in, and the wrapped
        // difference picks the bin, so a pixel equal to its block median counts in bin 0.
        int v = 0xffff & (medians[(i / blockSize) * blockColumns + (j / blockSize)] - data[i * columns + j]);
        counts[v]++;
      }
    }
    System.out.println("" + blockSize + " Block entropy = " + entropy(counts));
  }

  private void printBlockInterpolatedEntropy(int blockSize)
  {
    final short[] data = getShortSamples();
    final int rows = raster.getHeight();
    final int columns = raster.getWidth();
    final int blockRows = (int) Math.ceil(raster.getHeight() / (1.0 * blockSize));
    final int blockColumns = (int) Math.ceil(raster.getWidth() / (1.0 * blockSize));

    short[] medians = new short[blockRows * blockColumns];
    for (int i = 0; i < blockRows; i++)
    {
      for (int j = 0; j < blockColumns; j++)
      {
        medians[i * blockColumns + j] = blockMedian(data, blockSize, rows, columns, i, j);
      }
    }

    int[] counts = new int[65536];
    // The two shifts split a block into halves for the neighbour search; blockSize 5 gives shift 2
    // and shift2 3.
    int shift = blockSize / 2;
    int shift2 = blockSize - shift;
    for (int i = 0; i < rows; i++)
    {
      for (int j = 0; j < columns; j++)
      {
        // Block indices are clamped to the grid, so at the edges two or all four of the chosen
        // medians can be the same block.
        final int blockIMin = Math.max(0, (i - shift) / blockSize);
        final int blockIMax = Math.min(blockRows - 1, (i + shift2) / blockSize);
        final int blockJMin = Math.max(0, (j - shift) / blockSize);
        final int blockJMax = Math.min(blockColumns - 1, (j + shift2) / blockSize);
        short med1 = medians[blockIMin * blockColumns + blockJMin];
        short med2 = medians[blockIMax * blockColumns + blockJMin];
        short med3 = medians[blockIMin * blockColumns + blockJMax];
        short med4 = medians[blockIMax * blockColumns + blockJMax];

        // Weights run from 0 up to just below 1 across a block: with blockSize 4, shift2 is 2, so
        // row 3 gets wi = (5 % 4) / 4 = 0.25.
        final double wi = ((i + shift2) % blockSize) / (1.0 * blockSize);
        final double wj = ((j + shift2) % blockSize) / (1.0 * blockSize);
        // Bilinear blend of the four neighbouring medians, rounded to the nearest integer and
        // narrowed back to a short.
        short median = (short) Math.round(med1 * (1 - wj) * (1 - wi) + med3 * wj * (1 - wi) + med2 * (1 - wj) * wi + med4 * wj * wi);
        int v = 0xffff & (median - data[i * columns + j]);
        counts[v]++;
      }
    }
    System.out.println("" + blockSize + " Block interpolated entropy = " + entropy(counts));
  }

  /**
   * Copies one block's samples, sorts them with Arrays.sort and returns the element at index
   * length / 2; for an even count this is the upper of the two middle elements, index 2 of 4.
   */
  private static short blockMedian(short[] data, int blockSize, int rows, int columns, int blockI, int blockJ)
  {
    int i1 = blockI * blockSize;
    int j1 = blockJ * blockSize;
    // The end bounds are clamped so edge blocks that run past the image only take the pixels that
    // exist.
    int i2 = Math.min(rows, (blockI + 1) * blockSize);
    int j2 = Math.min(columns, (blockJ + 1) * blockSize);
    short[] block = new short[(i2 - i1) * (j2 - j1)];
    int blockpos = 0;
    for (int i = i1; i < i2; i++)
    {
      for (int j = j1; j < j2; j++)
      {
        block[blockpos++] = data[i * columns + j];
      }
    }
    Arrays.sort(block);

    return block[block.length / 2];
  }


  @Override
  protected int computeMaxValue()
  {
    final short[] data = getShortSamples();
    // Sorting.argmaxShort supplies only an index; the sample at that index is masked so the
    // returned maximum is in 0..65535.
    final int index = Sorting.argmaxShort(data);
    return 0xffff & data[index];
  }

  @Override
  protected int computeMinValue()
  {
    final short[] data = getShortSamples();
    final int index = Sorting.argminShort(data);
    return 0xffff & data[index];
  }

  @Override
  protected LookupTableModel createStatistics()
  {
    // Walks the histogram downward from its top bin, subtracting each bin's count until the
    // remaining count falls to 99.9% and then to 99.5% of the pixels; with 1000 pixels the limits
    // are 999 and 995.
    int remainingPixels = raster.getWidth() * raster.getHeight();
    int limit999 = (int) (0.999 * remainingPixels);
    int limit995 = (int) (0.995 * remainingPixels);
    int i = histogram.length - 1;
    while (i >= 0 && remainingPixels > limit999)
    {
      remainingPixels -= histogram[i];
      i--;
    }
    while (i >= 0 && remainingPixels > limit995)
    {
      remainingPixels -= histogram[i];
      i--;
    }
    // The histogram covers the full unsigned 16-bit range 0..65536; the window starts at the
    // data's minimum and maximum.
    return new LookupTableModel(minValue, maxValue, 0, 65536);
  }

  private short[] getShortSamples()
  {
    // getData returns the buffer's live array, not a copy, so writes through it (as in refresh)
    // change the image itself.
    return ((DataBufferUShort) raster.getDataBuffer()).getData();
  }


  /**
   * Sums the mapped sample values along both axes.
   *
   * @return an array of two collapsed summaries: per-column sums, then per-row sums
   */
  @Override
  public double[][] getSamples()
  {
    final int rows = raster.getHeight();
    final int columns = raster.getWidth();
    double[] result1 = new double[columns];
    double[] result2 = new double[rows];
    // Row i of the buffer starts at i * stride, which can be wider than the image width.
    final int stride = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();

    final short[] data = ((DataBufferUShort) raster.getDataBuffer()).getData();

    for (int i = 0; i < rows; i++)
    {
      int pos = i * stride;
      for (int j = 0; j < columns; j++)
      {
        final short sample = (short) (0xffff & data[pos]);
        // The values table maps each raw 16-bit sample to the value summed here.
        double val = values[0xffff & sample];
        result1[j] += val;
        result2[i] += val;
        pos++;
      }
    }

    return new double[][]{result1, result2};
  }

  @Override
  public void renderInto(WritableRaster newRaster, AffineTransform finalTransform) throws NoninvertibleTransformException
  {
    // Only finalTransform is inverted here; renderCopy and renderWithValues first prepend this
    // image's own transform.
    final AffineTransform inverse = finalTransform.createInverse();

    final double[] invTransfo = new double[6];
    inverse.getMatrix(invTransfo);

    final byte[] outBuffer = ((DataBufferByte) newRaster.getDataBuffer()).getData();
    final short[] sourceBuffer = ((DataBufferUShort) raster.getDataBuffer()).getData();
    final int stride = ((ComponentSampleModel) newRaster.getSampleModel()).getScanlineStride();
    final int sourceStride = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();

    final int newRasterHeight = newRaster.getHeight();
    final int newRasterWidth = newRaster.getWidth();
    final int sourceHeight = raster.getHeight();
    final int sourceWidth = raster.getWidth();

    // The lookup table from the statistics gives one display byte for each unsigned sample value.
    final byte[] palette = statistics.getLut();
    for (int i = 0; i < newRasterHeight; i++)
    {
      int k = i * stride;

      for (int j = 0; j < newRasterWidth; j++)
      {
        // invTransfo holds the matrix in AffineTransform.getMatrix order {m00, m10, m01, m11, m02,
        // m12}; adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel,
        // so 2.6 becomes 3.
        final int rawY = (int) (j * invTransfo[0] + i * invTransfo[2] + invTransfo[4] + 0.5);
        final int rawX = (int) (j * invTransfo[1] + i * invTransfo[3] + invTransfo[5] + 0.5);
        // Destination pixels whose back-mapped position falls outside the source are written as 0
        // rather than skipped, so earlier content never shows through.
        if (0 <= rawY && rawY < sourceWidth && 0 <= rawX && rawX < sourceHeight)
        {
          // rawY is used as the column and rawX as the row of the source buffer.
          int pos = rawY + rawX * sourceStride;
          final short value = sourceBuffer[pos];
          final byte v = palette[0xffff & value];
          outBuffer[k] = v;
        }
        else
        {
          outBuffer[k] = 0;
        }
        k++;
      }
    }
  }

  @Override
  public void renderCopy(WritableRaster newRaster, AffineTransform finalTransform) throws NoninvertibleTransformException
  {
    // The clone keeps this image's transform unchanged; preConcatenate makes finalTransform apply
    // after the image's own transform.
    final AffineTransform effectiveTransform = (AffineTransform) transform.clone();
    effectiveTransform.preConcatenate(finalTransform);

    final AffineTransform inverse = effectiveTransform.createInverse();

    final double[] invTransfo = new double[6];
    inverse.getMatrix(invTransfo);

    // The destination must also be an unsigned-short raster, because samples are copied unchanged
    // with no lookup.
    final short[] outBuffer = ((DataBufferUShort) newRaster.getDataBuffer()).getData();
    final short[] sourceBuffer = ((DataBufferUShort) raster.getDataBuffer()).getData();
    final int stride = ((ComponentSampleModel) newRaster.getSampleModel()).getScanlineStride();
    final int sourceStride = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();

    final int newRasterHeight = newRaster.getHeight();
    final int newRasterWidth = newRaster.getWidth();
    final int sourceHeight = raster.getHeight();
    final int sourceWidth = raster.getWidth();

    for (int i = 0; i < newRasterHeight; i++)
    {
      int k = i * stride;

      for (int j = 0; j < newRasterWidth; j++)
      {
        final int rawY = (int) (j * invTransfo[0] + i * invTransfo[2] + invTransfo[4] + 0.5);
        final int rawX = (int) (j * invTransfo[1] + i * invTransfo[3] + invTransfo[5] + 0.5);
        if (0 <= rawY && rawY < sourceWidth && 0 <= rawX && rawX < sourceHeight)
        {
          int pos = rawY + rawX * sourceStride;
          final short value = sourceBuffer[pos];
          outBuffer[k] = value;
        }
        else
        {
          outBuffer[k] = 0;
        }
        k++;
      }
    }
  }

  /**
   * Render the transformed image into the provided raster, filling pixels outside the image with 0
   *
   * @param transformedRaster the image to put data within
   * @param transform         the transform to apply to the position
   * @throws NoninvertibleTransformException if the combined transform cannot be inverted
   */
  @Override
  public void renderFill(WritableRaster transformedRaster, AffineTransform transform) throws NoninvertibleTransformException
  {
    // Pixels outside the source become 0 after the image's own values table is applied to those
    // inside.
    renderWithValue(transformedRaster, transform, 0);
  }

  @Override
  public void renderWithValue(WritableRaster transformedRaster, AffineTransform transformation, double value) throws NoninvertibleTransformException
  {
    // Uses the image's own values table as the sample lookup.
    renderWithValues(transformedRaster, transformation, values, value);
  }

  /**
   * Render the transformed image into the provided raster, mapping each sample through the given table
   *
   * @param transformedRaster the image to put data within
   * @param transform         the transform to apply to the position
   * @param valueLUT          the table of values to be used by the rendering loop
   * @param fill              the value used for pixels outside the image
   * @throws NoninvertibleTransformException if the combined transform cannot be inverted
   */
  @Override
  public void renderWithValues(WritableRaster transformedRaster, AffineTransform transform, double[] valueLUT, double fill) throws NoninvertibleTransformException
  {
    // this.transform is the image's own transform; the parameter named transform is the extra one
    // applied after it.
    final AffineTransform effectiveTransform = (AffineTransform) this.transform.clone();
    effectiveTransform.preConcatenate(transform);

    final AffineTransform inverse = effectiveTransform.createInverse();

    final double[] invTransfo = new double[6];
    inverse.getMatrix(invTransfo);

    // The destination raster must be backed by a DataBufferDouble, since mapped values are written
    // as doubles.
    final double[] outBuffer = ((DataBufferDouble) transformedRaster.getDataBuffer()).getData();
    final short[] sourceBuffer = ((DataBufferUShort) raster.getDataBuffer()).getData();
    final int stride = ((ComponentSampleModel) transformedRaster.getSampleModel()).getScanlineStride();
    final int sourceStride = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();

    final int newRasterHeight = transformedRaster.getHeight();
    final int newRasterWidth = transformedRaster.getWidth();
    final int sourceHeight = raster.getHeight();
    final int sourceWidth = raster.getWidth();

    for (int i = 0; i < newRasterHeight; i++)
    {
      int k = i * stride;

      for (int j = 0; j < newRasterWidth; j++)
      {
        final int rawY = (int) (j * invTransfo[0] + i * invTransfo[2] + invTransfo[4] + 0.5);
        final int rawX = (int) (j * invTransfo[1] + i * invTransfo[3] + invTransfo[5] + 0.5);
        if (0 <= rawY && rawY < sourceWidth && 0 <= rawX && rawX < sourceHeight)
        {
          int pos = rawY + rawX * sourceStride;
          final short value = sourceBuffer[pos];
          final double v = valueLUT[0xffff & value];
          outBuffer[k] = v;
        }
        else
        {
          outBuffer[k] = fill;
        }
        k++;
      }
    }
  }

  @Override
  public void refresh()
  {
    final DataBufferUShort dataBuffer = ((DataBufferUShort) raster.getDataBuffer());
    final short[] data = dataBuffer.getData();
    // Each sample is replaced in place by its entry in invertedShortLut, indexed by the unsigned
    // value.
    for (int i = 0; i < data.length; i++)
    {
      final int x = data[i] & 0xffff;
      data[i] = invertedShortLut[x];

    }

    // the lookup inverts the samples, so the two extremes trade places
    int newMax = 0xffff & invertedShortLut[minValue];
    int newMin = 0xffff & invertedShortLut[maxValue];
    // Both new extremes are computed before either field is assigned, because the new minimum is
    // read through the old maxValue.
    maxValue = newMax;
    minValue = newMin;
  }

  @Override
  public double interpolate(double position)
  {
    final DataBufferUShort dataBuffer = ((DataBufferUShort) raster.getDataBuffer());
    final short[] data = dataBuffer.getData();
    // position is a fraction of the sample count, truncated to an index: 0.5 over 1000 samples
    // asks Sorting.selectShort for index 500, and the masked result indexes the values table.
    int sample = 0xffff & com.ixbenia.util.Sorting.selectShort(data, (int) (data.length * position));
    return values[sample];
  }


  @Override
  protected DataBuffer createDataBuffer(int dataSize)
  {
    // Buffers created here are unsigned 16-bit, matching the DataBufferUShort casts in the rest of
    // the class.
    return new DataBufferUShort(dataSize);
  }

  @Override
  protected int toDataIndex(int sampleValue)
  {
    final short[] data = ((DataBufferUShort) raster.getDataBuffer()).getData();
    try
    {
      // sampleValue is used as a position in the sample array and the unsigned sample there is
      // returned; a position past either end, such as one equal to the array length, yields 0
      // through the catch below.
      return 0xffff & data[sampleValue];
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      return 0;
    }
  }

    
 
}
