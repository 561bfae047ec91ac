/*
 * Renders image channels, or a labelled layer, into a cached byte image the size of the bounds,
 * then draws it at the bounds' position. draw rebuilds the buffer only when the size changes and
 * shifts the transform so the bounds origin lands on pixel (0, 0). It then picks all channels, one
 * channel or a layer from selectedChannel. For a layer, the base rendering in image is blended
 * with a per-pixel label raster from the layer's warp. Depending on mode, the blend either tints
 * every pixel through colorLut or paints only pixels on label boundaries through edgeLut.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.LutImageRenderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class BlendRenderer extends LutImageRenderer {

  /**
   * Label values read from the layer raster; in ALT_MODE, pixels labelled BYTE_OUTLINE keep their
   * rendered colour.
   */
  public static final byte BYTE_NONE = 0;
  public static final byte BYTE_FILL = 1;
  public static final byte BYTE_OUTLINE = 2;

  public static int DEFAULT_MODE = 0;
  public static int ALT_MODE = 1;

  ImageSet layerSource;

  /**
   * Selects the blend in blendRaster: only DEFAULT_MODE tints, and any other value, including this
   * initial ALT_MODE, draws edges.
   */
  private int mode = ALT_MODE;

  /**
   * Indexed [band][label]: label 1 sets only band 2 to 255 and label 2 only band 1, and every
   * other label maps to 0 in all bands, so in DEFAULT_MODE a label 0 pixel is averaged with black,
   * e.g. 200 becomes 100.
   */
  protected static final byte[][] colorLut = new byte[3][256];
  protected static final byte[][] edgeLut = new byte[3][256];

  static {
    colorLut[2][1] = (byte) 0xff;
    colorLut[1][2] = (byte) 0xff;
    // Bands 1 and 2 start at 255 for every label and band 0 at 0, so label 0 gives (0, 255, 255);
    // the lines below then make label 1 (0, 0, 255) and label 2 (0, 255, 0).
    Arrays.fill(edgeLut[2], (byte) 0xff);
    Arrays.fill(edgeLut[1], (byte) 0xff);
    edgeLut[0][1] = 0;
    edgeLut[1][1] = 0;
    edgeLut[2][1] = (byte) 0xff;
    edgeLut[0][2] = 0;
    edgeLut[1][2] = (byte) 0xff;
    edgeLut[2][2] = 0;
  }

  public BlendRenderer(ImageSet channels, ImageSet layers) {
    super(channels);
    layerSource = layers;
  }

  @Override
  public void draw(Graphics2D g, AffineTransform xForm, Rectangle imageBounds, ImageObserver observer) throws NoninvertibleTransformException {
    // The image and raster are rebuilt only when the bounds size changes, and valid is reset so
    // cached output is not reused.
    if (image == null || image.getWidth() != imageBounds.width || image.getHeight() != imageBounds.height) {
      image = createImage(imageBounds.width, imageBounds.height);
      raster = createRaster(imageBounds.width, imageBounds.height);
      valid = false;
    }

    // Copied so the caller's transform is left unchanged; pre-concatenating the (-x, -y) shift
    // puts the bounds' top-left at buffer pixel (0, 0), and the translate passed to
    // drawRenderedImage below undoes it.
    AffineTransform transform = new AffineTransform(xForm);
    if (imageBounds.x != 0 || imageBounds.y != 0)
      transform.preConcatenate(AffineTransform.getTranslateInstance(-imageBounds.x, -imageBounds.y));

    // -1 means all channels, and indexes past the channel count address layers, e.g. with 3
    // channels a selectedChannel of 4 renders layer 1.
    if (selectedChannel == -1) {
      renderChannels(transform, image, raster);
    }
    else if (selectedChannel < channels.size()) {
      renderChannel(selectedChannel, transform, image, raster);
    }
    else {
      renderLayer(selectedChannel - channels.size(), transform, image, raster);
    }

    g.drawRenderedImage(image, AffineTransform.getTranslateInstance(imageBounds.x, imageBounds.y));
  }

  /**
   * Renders a base image first, then has the layer's warp render through raster with the same
   * transform and blends the result into image's own raster in place; when the layer has no warp,
   * the base rendering stays as it is.
   */
  public void renderLayer(int layerIndex, AffineTransform xForm, BufferedImage image, WritableRaster raster) throws NoninvertibleTransformException {
    renderChannel(layerIndex, xForm, image, raster);
    WritableRaster layer = image.getRaster();
    BaseRasterWarp warp = layerSource.getImage(layerIndex);
    if (warp == null) return;
    warp.renderCopy(raster, xForm);
    blendRaster(layer, raster);
  }

  // In DEFAULT_MODE the layer colours are averaged into the target; otherwise only region edges are painted.
  private void blendRaster(WritableRaster target, Raster source) {
    // The target is read as three interleaved bytes per pixel and the source as one label byte per
    // pixel, both walked in step for w*h pixels.
    int w = target.getWidth();
    int h = target.getHeight();
    int targetStride = ((PixelInterleavedSampleModel) target.getSampleModel()).getScanlineStride();
    int sourceStride = ((PixelInterleavedSampleModel) source.getSampleModel()).getScanlineStride();
    byte[] targetData = ((DataBufferByte) target.getDataBuffer()).getData();
    byte[] sourceData = ((DataBufferByte) source.getDataBuffer()).getData();
    int pos = 0; // position in target byte array, counting all bands
    int spos = 0; // position in source byte array
    if (mode == DEFAULT_MODE) {
      for (int i = 0; i < w * h; i++, pos += 3) {
        int si = 0xff & sourceData[spos++];
        // Each band becomes the mean of its value and the label colour, e.g. band 2 at 100 with
        // label 1 becomes (100 + 255) / 2 = 177.
        targetData[pos] = average(0xff & targetData[pos], 0xff & colorLut[0][si]);
        targetData[pos + 1] = average(0xff & targetData[pos + 1], 0xff & colorLut[1][si]);
        targetData[pos + 2] = average(0xff & targetData[pos + 2], 0xff & colorLut[2][si]);
      }
    }
    else {
      for (int i = 0; i < w * h; i++, spos++, pos += 3) {
        int si = 0xff & sourceData[spos];
        if (si == BYTE_OUTLINE)
          continue;
        // A pixel counts as an edge when its label differs from the one above, below, left or
        // right; the modulo tests stop left and right neighbours from wrapping to the adjacent
        // row, and the length tests keep reads inside the array.
        if ((spos > sourceStride && sourceData[spos] != sourceData[spos - sourceStride]) ||
                (spos + sourceStride < sourceData.length && sourceData[spos] != sourceData[spos + sourceStride]) ||
                (spos > 0 && spos % sourceStride != 0 && sourceData[spos] != sourceData[spos - 1]) ||
                (spos + 1 < sourceData.length && (spos + 1) % sourceStride != 0 && sourceData[spos] != sourceData[spos + 1])) {
          targetData[pos] = edgeLut[0][si];
          targetData[pos + 1] = edgeLut[1][si];
          targetData[pos + 2] = edgeLut[2][si];
        }
      }
    }
  }

  /**
   * Integer mean of two unsigned bytes, rounded down; the sum is at most 510, so the result always
   * fits back into a byte.
   */
  private final static byte average(int a, int b) {
    return (byte) ((a + b) / 2);
  }
}
