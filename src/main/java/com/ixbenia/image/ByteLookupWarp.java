/*
 * Holds a single-channel image as unsigned bytes in a raster and draws it into other rasters
 * through affine transforms. Each render path inverts the transform, maps every destination pixel
 * back to a source position by adding 0.5 and truncating, and writes zero where that position
 * falls outside the source. Source bytes are read as 0..255 and used as indices into a lookup
 * table: the statistics table, the values array or one the caller passes. The histogram, extremes
 * and percentile methods scan the same byte buffer, and refresh rewrites it in place through an
 * inverting table.
 */
package com.ixbenia.image;

import com.ixbenia.image.ui.LookupTableModel;
import com.ixbenia.util.Histogram;
import com.ixbenia.util.Sorting;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;

import java.awt.image.DataBufferDouble;

public class ByteLookupWarp
        extends BaseRasterWarp {
    public ByteLookupWarp(Raster raster, double[] values, String channelName, String origin)
    {
        super(raster, values, channelName, origin, 0, null);
    }

    public ByteLookupWarp(Raster raster, double[] values, String channelName, String origin, int originLevel, String originChannel)
    {
        super(raster, values, channelName, origin, originLevel, originChannel);
    }

    public ByteLookupWarp(Raster raster, double[] values, String channelName, String origin, int originLevel, String originChannel, double resolution)
    {
        super(raster, values, channelName, origin, originLevel, originChannel, resolution);
    }

    public ByteLookupWarp(Raster raster, double[] values, InputStream stream, String channelName, int originLevel, String originChannel, double resolution)
    {
        super(raster, values, stream, channelName, originLevel, originChannel, resolution);
    }

    @Override
    protected int[] computeHistogram() {
        return Histogram.countBytes(getPixels());
    }

    @Override
    protected int computeMaxValue() {
        byte[] pixels = getPixels();
        // The mask makes the signed byte unsigned, so a stored 0xC8 (-56) reports 200.
        return 0xff & pixels[Histogram.maxIndex(pixels)];
    }

    @Override
    protected int computeMinValue() {
        byte[] pixels = getPixels();
        return 0xff & pixels[Histogram.minIndex(pixels)];
    }

    @Override
    protected LookupTableModel createStatistics() {
        // Statistics cover the full unsigned byte range 0..255; the window starts at the data's
        // minimum and maximum.
        return new LookupTableModel(minValue, maxValue, 0, 255);
    }

    private byte[] getPixels() {
        return ((DataBufferByte) raster.getDataBuffer()).getData();
    }

    @Override
    public void render(WritableRaster raster, AffineTransform transform) throws NoninvertibleTransformException
    {
        // Cloning keeps this.transform unchanged; after preConcatenate a source point passes
        // through this.transform first, then through the caller's transform.
        AffineTransform trans = (AffineTransform) this.transform.clone();
        trans.preConcatenate(transform);
        renderInto(raster, trans);
    }

    @Override
    public void renderInto(WritableRaster raster, AffineTransform transform) throws NoninvertibleTransformException {
        // Only the given transform is inverted here, so it must already include this warp's own
        // transform, as render arranges.
        AffineTransform trans = transform.createInverse();
        double[] mat = new double[6];
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, so the lines below compute col = m00*i +
        // m01*j + m02 and row = m10*i + m11*j + m12.
        trans.getMatrix(mat);

        byte[] g2d = ((DataBufferByte) raster.getDataBuffer()).getData();
        byte[] rasd = ((DataBufferByte) this.raster.getDataBuffer()).getData();

        // Scanline strides can exceed the width, so rows are addressed by stride rather than by
        // width.
        int g2s = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();
        int ras = ((ComponentSampleModel) this.raster.getSampleModel()).getScanlineStride();

        int height1 = raster.getHeight();
        int width1 = raster.getWidth();

        int height2 = this.raster.getHeight();
        int width2 = this.raster.getWidth();

        // Any byte 0..255 can index this table, so it needs 256 entries.
        byte[] dl = statistics.getLut();

        // map each pixel into raster
        int g2n = 0;
        for (int j = 0; j < height1; j++) {
            for (int i = 0; i < width1; i++) {
                // With a 0.5 scale, i = 3 gives 1.5 + 0.5 = 2.0, so col 2; the cast truncates
                // toward zero, so -0.7 + 0.5 also lands on col 0.
                int col = (int) (i * mat[0] + j * mat[2] + mat[4] + 0.5);
                int row = (int) (i * mat[1] + j * mat[3] + mat[5] + 0.5);

                if (0 <= col && col < width2 && 0 <= row && row < height2) {
                    // The source index assumes one sample per pixel and rows starting at col 0 of
                    // each stride.
                    g2d[g2n] = dl[0xff & rasd[col + row * ras]];
                }
                else {
                    g2d[g2n] = (byte) 0;
                }

                g2n++;
            }
            // Skips the padding at the end of each destination row, e.g. stride 8 and width 6
            // skips 2 slots.
            g2n += g2s - width1;
        }
    }

    @Override
    public void renderCopy(WritableRaster raster, AffineTransform transform) throws NoninvertibleTransformException {
        AffineTransform trans = (AffineTransform) this.transform.clone();
        trans.preConcatenate(transform);
        trans = trans.createInverse();

        double[] mat = new double[6];
        trans.getMatrix(mat);

        byte[] g2d = ((DataBufferByte) raster.getDataBuffer()).getData();
        byte[] rasd = ((DataBufferByte) this.raster.getDataBuffer()).getData();

        int g2s = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();
        int ras = ((ComponentSampleModel) this.raster.getSampleModel()).getScanlineStride();

        int height1 = raster.getHeight();
        int width1 = raster.getWidth();

        int height2 = this.raster.getHeight();
        int width2 = this.raster.getWidth();

        int g2n = 0;
        for (int j = 0; j < height1; j++) {
            for (int i = 0; i < width1; i++) {
                int col = (int) (i * mat[0] + j * mat[2] + mat[4] + 0.5);
                int row = (int) (i * mat[1] + j * mat[3] + mat[5] + 0.5);

                if (0 <= col && col < width2 && 0 <= row && row < height2) {
                    // Raw bytes are copied with no lookup table, so display windowing is not
                    // applied.
                    g2d[g2n] = rasd[col + row * ras];
                }
                else {
                    g2d[g2n] = (byte) 0;
                }

                g2n++;
            }
            g2n += g2s - width1;
        }
    }

    @Override
    public void renderFill(WritableRaster raster, AffineTransform transform) throws
            NoninvertibleTransformException {
        // Delegates with a zero value to the values-array path.
        renderWithValue(raster, transform, 0.0);
    }

    @Override
    public void renderWithValue(WritableRaster raster, AffineTransform transform, double value)
            throws NoninvertibleTransformException {
        // Uses this warp's values array as the table, so output samples are in the values' units
        // rather than raw bytes.
        renderWithValues(raster, transform, values, value);
    }

    @Override
    public void renderWithValues(WritableRaster raster, AffineTransform transform, double[] lut, double value)
            throws NoninvertibleTransformException {
        AffineTransform trans = (AffineTransform) this.transform.clone();
        trans.preConcatenate(transform);
        trans = trans.createInverse();

        double[] mat = new double[6];
        trans.getMatrix(mat);

        // The destination must be backed by doubles; any other buffer type fails this cast.
        double[] g2d = ((DataBufferDouble) raster.getDataBuffer()).getData();
        byte[] rasd = ((DataBufferByte) this.raster.getDataBuffer()).getData();

        int g2s = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();
        int ras = ((ComponentSampleModel) this.raster.getSampleModel()).getScanlineStride();

        int height1 = raster.getHeight();
        int width1 = raster.getWidth();
        int height2 = this.raster.getHeight();
        int width2 = this.raster.getWidth();

        // map each pixel into raster
        int g2n = 0;
        for (int j = 0; j < height1; j++) {
            for (int i = 0; i < width1; i++) {
                int col = (int) (i * mat[0] + j * mat[2] + mat[4] + 0.5);
                int row = (int) (i * mat[1] + j * mat[3] + mat[5] + 0.5);

                if (0 <= col && col < width2 && 0 <= row && row < height2) {
                    // The caller's table must cover indices 0..255; outside pixels get 0.0.
                    g2d[g2n] = lut[0xff & rasd[col + row * ras]];
                }
                else {
                    g2d[g2n] = 0.0;
                }

                g2n++;
            }
            g2n += g2s - width1;
        }
    }

    @Override
    public void refresh() {
        byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
        for (int i = 0; i < data.length; i++) {
            // Every byte, padding included, is replaced through the inverting table in one pass.
            data[i] = invertedByteLut[0xff & data[i]];
        }

        // swap the two stored extremes after inverting
        int previousMax = 0xff & invertedByteLut[maxValue];
        maxValue = 0xff & invertedByteLut[minValue];
        minValue = previousMax;
    }

    @Override
    public double interpolate(double p) {
        byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
        // The rank passed is data.length * p truncated, e.g. 1000 bytes and p = 0.5 give 500; the
        // selected byte is then mapped through values.
        return values[0xff & Sorting.selectByte(data, (int) (data.length * p))];
    }

    @Override
    protected DataBuffer createDataBuffer(int size) {
        return new DataBufferByte(size);
    }

    @Override
    protected int toDataIndex(int x) {
        // Returns the unsigned byte at flat index x, or 0 when x lies outside the buffer, e.g. x =
        // -1.
        try {
            byte[] imgData = ((DataBufferByte) raster.getDataBuffer()).getData();
            int data = imgData[x];
            return 0xff & data;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Builds column and row profiles by summing mapped values; a 2x2 image with values 1, 2 over
     * 3, 4 yields x sums {4, 6} and y sums {3, 7}.
     */
    @Override
    public double[][] getSamples() {
        int height = raster.getHeight();
        int width = raster.getWidth();

        double[] xSamples = new double[width];
        double[] ySamples = new double[height];

        int offset = 0;
        int lineStride = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();
        byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();

        int index;
        double value;

        // offset moves by the stride, so padding bytes are never summed.
        for (int y = 0; y < height; y++, offset += lineStride) {
            index = offset;
            for (int x = 0; x < width; x++, index++) {
                value = values[0xff & data[index]];
                xSamples[x] += value;
                ySamples[y] += value;
            }
        }
        return new double[][]{xSamples, ySamples};
    }
}
