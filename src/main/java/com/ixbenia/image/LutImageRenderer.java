/*
 * Composites the channels of an image set into a 3-byte BGR image for display, one colour-tinted
 * channel on top of another, or shows a single channel as grey. draw sizes two reusable buffers to
 * the repaint area, shifts the transform so that area starts at pixel 0,0, then either
 * renderChannels or renderChannel fills the image. Each channel is first rendered into the
 * one-byte-per-pixel scratch raster and then mapped through a per-band lookup table into the BGR
 * image. State-change events and channel selection are passed on to the single registered toggle
 * listener.
 */
package com.ixbenia.image;

import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.chart.Layer;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Renders the channels of an image set into a BGR image through per-channel lookup tables.
 */
public class LutImageRenderer implements Layer, StateListener {

    /**
     * Destination image, kept between draws and rebuilt only when the repaint rectangle changes
     * size.
     */
    protected BufferedImage image;
    /**
     * Single-band scratch raster the same size as image; every channel is rendered here first and
     * then mapped into image, so the two must always share width and height.
     */
    protected WritableRaster raster;
    protected ImageSet channels;
    /**
     * -1 means composite all visible channels; any other value renders only that channel in grey.
     */
    protected int selectedChannel = -1;
    protected boolean valid;
    private ToggleListener toggleListener;

    /**
     * Maps each value v to itself in all three bands, giving grey output.
     */
    protected static final byte[][] identityLut;
    /**
     * Maps each value v to 255 - v in all three bands; for example 0 becomes 255 and 200 becomes
     * 55.
     */
    protected static final byte[][] invertedLut;

    static {
        identityLut = createLut(new double[]{1, 1, 1});
        invertedLut = reverseLut(createLut(new double[]{1, 1, 1}));
    }


    public LutImageRenderer(ImageSet images) {
        this.channels = images;
        // Registers this renderer with the image set, so that its state changes reach
        // onStateChange.
        images.addObserver(this);
    }

    public void addListener(ToggleListener viewerToggleListener) {
        this.toggleListener = viewerToggleListener;
    }

    public void removeListener(ToggleListener viewerToggleListener) {
        this.toggleListener = null;
    }

    public void onAttach(ToggleListener viewerToggleListener) {
    }

    /**
     * Only events with flag sixteen matter here; they clear valid and notify the listener, passing
     * true when flag ten or flag one is also set.
     */
    public void onStateChange(FlagEvent event) {
        if (event.isFlagSixteen()) {
            valid = false;
            if (toggleListener != null) {
                toggleListener.onToggle(new ToggleEvent(this, (event.isFlagTen() || event.isFlagOne())));
            }
        }

    }


    public Rectangle2D getBounds() {
        return channels.getBounds();
    }


    public void setSelectedChannel(int channel) {
        // Any value below -1 is clamped to -1, the composite mode.
        if (channel < -1) {
            channel = -1;
        }
        this.selectedChannel = channel;
        if (toggleListener != null) {
            toggleListener.onToggle(new ToggleEvent(this, true));
        }
    }

    /**
     * Paints the image to the supplied Graphics2D.
     *
     * @param g        Graphics2D to paint image to.
     * @param transfm  Transformation used to map the source image to the
     *                 destination Graphics2D.
     * @param rect     Area of destination that must be (re)painted.
     * @param observer ImageObserver that receives notification during loading.
     */
    public void draw(Graphics2D g, AffineTransform transfm, Rectangle rect, ImageObserver observer) throws NoninvertibleTransformException {
        // Both buffers are recreated together because applyLut and addColor walk them pixel for
        // pixel in lockstep.
        if (image == null || image.getWidth() != rect.width || image.getHeight() != rect.height) {
            image = createImage(rect.width, rect.height);
            raster = createRaster(rect.width, rect.height);
            valid = false;
        }

        // Works on a copy so the caller's transform is left unchanged.
        AffineTransform xf = new AffineTransform(transfm);
        if (rect.x != 0 || rect.y != 0) {
            // Pre-concatenating the shift makes the rectangle's top-left the buffer's origin; with
            // rect at (100, 50), a point that transfm sends to (100, 50) lands on buffer pixel (0,
            // 0), and the translation at drawRenderedImage moves it back.
            xf.preConcatenate(AffineTransform.getTranslateInstance(-rect.x, -rect.y));
        }

        if (selectedChannel == -1) {
            renderChannels(xf, image, raster);
        } else {
            renderChannel(selectedChannel, xf, image, raster);
        }
        g.drawRenderedImage(image, AffineTransform.getTranslateInstance(rect.x, rect.y));
    }

    public void renderChannels(AffineTransform xf, BufferedImage image, WritableRaster raster) throws NoninvertibleTransformException {
        int width = image.getWidth();
        int height = image.getHeight();
        WritableRaster imageRaster = image.getRaster();

        // n follows i through skipped channels, so after the loop it holds the index of the first
        // visible channel.
        BaseRasterWarp layer = null;
        int n = -1;
        for (int i = 0; i < channels.size(); i++) {
            ++n;
            boolean disable = !channels.isVisible(i);
            if (disable) {
                continue;
            }
            layer = channels.getImage(i);
            break;
        }

        // With no visible channel the image is set to black. n has then run through every channel,
        // but it is not used on this path.
        if (layer == null) {
            clearRaster(imageRaster);
            return;
        }
        layer.render(raster, xf);

        // the first visible channel overwrites the image, later ones are added to it
        applyColor(imageRaster, raster, getChannelColor(n));

        // Remaining visible channels are tinted and added on top with saturation.
        for (int i = n+1; i < channels.size(); i++) {
            boolean disable = !channels.isVisible(i);
            if (disable) {
                continue;
            }

            layer = channels.getImage(i);

            layer.render(raster, xf);

            addColor(imageRaster, raster, getChannelColor(i));
        }

    }

    private byte[][] buildLut(double[] doubles) {
        if (channels.isToggleSelected()) {
            return reverseLut(createLut(doubles));
        } else {
            return createLut(doubles);
        }
    }

    private void clearRaster(WritableRaster imageRaster) {
        // Zeroing every byte of the BGR data leaves a black image.
        byte[] bytes = ((DataBufferByte) imageRaster.getDataBuffer()).getData();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
    }

    private static void applyColor(WritableRaster imageRaster, Raster srcRaster, double[] color) {

        // The lookup table scales each channel value by the colour component of each band.
        applyLut(imageRaster, srcRaster, createLut(color));
    }

    /**
     * The image buffer holds three bytes per pixel and the source one byte per pixel, so band b of
     * pixel p sits at 3 * p + b and its source value at p; both buffers are walked as tightly
     * packed rows.
     */
    private static void applyLut(WritableRaster imageRaster, Raster srcRaster, byte[][] lut) {
        int width = imageRaster.getWidth();
        int height = imageRaster.getHeight();

        int lutA = ((PixelInterleavedSampleModel) imageRaster.getSampleModel()).getScanlineStride();
        int lutB = ((PixelInterleavedSampleModel) srcRaster.getSampleModel()).getScanlineStride();

        byte[] lutAArray = ((DataBufferByte) imageRaster.getDataBuffer()).getData();
        byte[] lutBArray = ((DataBufferByte) srcRaster.getDataBuffer()).getData();
        for (int band = 0; band < 3; band++) {
            // A band whose table maps everything to 0 is cleared directly, without any lookups.
            if (isZero(lut[band])) {
                for (int y = band; y < 3 * width * height; y+=3) {
                    lutAArray[y] = 0;
                }
                continue;
            }
            byte[] lutBandArray = lut[band];
            int offsetA = band;
            int offsetB = 0;
            for (int y = 0; y < (width * height); y++) {
                // Masking with 0xff turns the signed byte into a table index from 0 to 255, so the
                // byte -1 reads entry 255.
                lutAArray[offsetA] = lutBandArray[0xff & lutBArray[offsetB]];

                offsetA += 3;
                offsetB++;
            }
        }

    }

    private static boolean isZero(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike applyColor, this adds the tinted channel to what the image already holds.
     */
    private void addColor(WritableRaster raster, WritableRaster rasterB, double[] doubles) {
        int width = raster.getWidth();
        int height = raster.getHeight();

        int lutA = ((PixelInterleavedSampleModel) raster.getSampleModel()).getScanlineStride();
        int lutB = ((PixelInterleavedSampleModel) rasterB.getSampleModel()).getScanlineStride();

        byte[] lutAArray = ((DataBufferByte) raster.getDataBuffer()).getData();
        byte[] lutBArray = ((DataBufferByte) rasterB.getDataBuffer()).getData();

        // An int table keeps products above 127 from turning negative before the sum is clamped.
        int[][] lut = createIntLut(doubles);
        int[] lutBands = null;
        for (int band = 0; band < 3; band++) {
            lutBands = lut[band];
            // A zero colour component adds nothing, so the band is skipped.
            if (doubles[band] == 0) {
                continue;
            }
            int offsetA = band;
            int offsetB = 0;
            for (int y = 0; y < (width * height); y++) {
                // saturating add
                int n = (0xff & lutAArray[offsetA]) + lutBands[0xff & lutBArray[offsetB]];
                // Sums above 255 are clamped; for example 200 + 100 = 300 is stored as 255, the
                // byte -1.
                lutAArray[offsetA] = n > 255 ? (byte) -1 : (byte) n;
                offsetA += 3;
                offsetB++;
            }
        }
    }

    private WritableRaster createRgbRaster(int width, int height) {
        DataBuffer dataBuffer = new DataBufferByte(height * width * 3);
        int pixelStride = 3;
        int scanlineStride = width * pixelStride;
        int[] bandOffsets = {0, 1, 2};
        SampleModel sm = new PixelInterleavedSampleModel(dataBuffer.getDataType(),
                width, height,
                pixelStride,
                scanlineStride,
                bandOffsets);
        return WritableRaster.createWritableRaster(sm, dataBuffer, new Point(0, 0));
    }

    public static BufferedImage createImage(int width, int height) {
        // TYPE_3BYTE_BGR stores each pixel's bytes as blue, green, red, which is the band order
        // used by the colour and lookup tables here.
        return new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    }

    public static WritableRaster createRaster(int width, int height) {
        // One byte per pixel with no row padding, matching the one-step source offset used by
        // applyLut and addColor.
        DataBuffer dataBuffer = new DataBufferByte(height * width);
        int pixelStride = 1;
        int scanlineStride = width * pixelStride;
        int[] bandOffsets = new int[1];
        SampleModel sm = new PixelInterleavedSampleModel(dataBuffer.getDataType(),
                width, height,
                pixelStride,
                scanlineStride,
                bandOffsets);
        return WritableRaster.createWritableRaster(sm, dataBuffer, new Point(0, 0));
    }

    public void renderChannel(int channel, AffineTransform xf, BufferedImage image, WritableRaster raster) throws NoninvertibleTransformException {
        WritableRaster imageRaster = image.getRaster();

        // The channel index is used as given; only the ImageSet decides what an index outside its
        // range does.
        BaseRasterWarp layer = channels.getImage(channel);

        layer.render(raster, xf);
        // The toggle selects inverted grey; otherwise the channel is shown in plain grey.
        if (channels.isToggleSelected()) {
            applyLut(imageRaster, raster, invertedLut);
        } else {
            applyLut(imageRaster, raster, identityLut);
        }
    }

    /**
     * Static and separate from any renderer instance: it renders one layer over rect into a new
     * grey image, and a translation alone maps the rectangle's origin to pixel 0,0.
     */
    public static BufferedImage renderLayer(BaseRasterWarp layer, Rectangle rect) {
        BufferedImage image = createImage(rect.width, rect.height);
        WritableRaster writableRaster = image.getRaster();
        WritableRaster raster = createRaster(rect.width, rect.height);

        try {
            layer.renderInto(raster, AffineTransform.getTranslateInstance(-rect.x, -rect.y));
        } catch (NoninvertibleTransformException e) {
        }
        applyLut(writableRaster, raster, identityLut);
        return image;
    }

    /**
     * Returns the color of the given channel as blue, green and red components.
     */
    protected final double[] getChannelColor(int channelIndex) {
        // Passing null makes getRGBColorComponents return a new array of red, green and blue in
        // the range 0 to 1. The array is reordered to blue, green, red to match the byte order of
        // the image.
        final float[] colorComponents = channels.getColor(channelIndex).getRGBColorComponents(null);
        double[] dColor;

        //BGR order
        dColor = new double[]{colorComponents[2],
                colorComponents[1],
                colorComponents[0]};

        return dColor;
    }

    /**
     * Each entry is v times the band factor, truncated; with a factor of 0.5, the value 255 maps
     * to 127 and 3 maps to 1.
     */
    protected static byte[][] createLut(double[] doubles) {
        byte[][] bytes = new byte[3][256];
        for (int band = 0; band < 3; band++) {
            for (int v = 0; v < 256; v++) {
                bytes[band][v] = (byte) (v * doubles[band]);
            }
        }
        return bytes;
    }

    /**
     * Same products as createLut, but kept as ints so addColor can sum them before clamping.
     */
    protected static int[][] createIntLut(double[] doubles) {
        int[][] bytes = new int[3][256];
        for (int band = 0; band < 3; band++) {
            for (int v = 0; v < 256; v++) {
                bytes[band][v] = (int) (v * doubles[band]);
            }
        }
        return bytes;
    }

    protected static int[][] unsignedLut(byte[][] bytes) {
        int[][] ints = new int[3][256];
        for (int band = 0; band < 3; band++) {
            for (int v = 0; v < 256; v++) {
                ints[band][v] = 0xff & bytes[band][v];
            }
        }
        return ints;
    }

    /**
     * Returns a copy of the lut with the entries of each band in reverse order.
     */
    protected static byte[][] reverseLut(final byte[][] bytes) {
        // The copy takes its size from the input, and every band is taken to be as long as the
        // first one.
        byte[][] reverseLut = new byte[bytes.length][bytes[0].length];
        for (int band = 0; band < reverseLut.length; band++) {
            for (int v = 0; v < reverseLut[band].length; v++) {
                reverseLut[band][v] = bytes[band][reverseLut[band].length - v - 1];
            }
        }
        return reverseLut;
    }

}
