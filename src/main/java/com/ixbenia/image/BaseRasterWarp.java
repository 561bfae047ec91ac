package com.ixbenia.image;

import com.ixbenia.image.reader.ImageInfo;
import com.ixbenia.image.reader.ImageReader;
import com.ixbenia.image.ui.LookupTableModel;
import com.ixbenia.util.ArrayTotals;
import com.ixbenia.util.SafeRounding;

import ij.io.FileInfo;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.InputStream;

import java.awt.image.DataBufferDouble;

public abstract class BaseRasterWarp {
    
    /**
     * Indexed by an unsigned 16-bit sample, so the table holds 65536 entries: Short.MAX_VALUE -
     * Short.MIN_VALUE + 1 = 32767 + 32768 + 1.
     */
    static short invertedShortLut[] = new short[Short.MAX_VALUE - Short.MIN_VALUE + 1];
    static byte invertedByteLut[] = new byte[256];
    boolean floatMode = false;
    boolean mirrored = false;
    LookupTableModel statistics;
    protected int histogram[];
    protected int minValue;
    protected int maxValue;
    protected double values[];
    protected float floatValues[];
    protected AffineTransform transform;
    protected Raster raster;
    protected boolean dirty;
    protected String directory;
    protected String fileName;
    
    /**
     * the image index of this image in the file it came
     * from
     */
    protected int channelIndex;
    
    /** the channel name of this image */
    protected String channelName;
    
    /** the combined channel_file name */
    private String fullName;
    
    static {
        for (int i = 0; i < invertedShortLut.length; i++) {
            // The cast wraps into short, so index 0 stores (short) 65535 = -1 and index 65535
            // stores 0; read the entry back as unsigned with & 0xFFFF.
            invertedShortLut[i] = (short) (65535 - i);
        }
        for (int i = 0; i < invertedByteLut.length; i++) {
            // Same wrap for bytes: index 0 stores (byte) 255 = -1, read back as unsigned with &
            // 0xFF.
            invertedByteLut[i] = (byte) (255 - i);
        }
    }
    public static BaseRasterWarp open(String directory, String fileName) throws java.io.IOException {
        return openFile(directory, fileName, null);
    }
    public static BaseRasterWarp openFile(String directory, String fileName, Component message) throws java.io.IOException {
        return openFileAt(directory, fileName, 0, message);
    }
    public static BaseRasterWarp openFileAt(String directory, String fileName, int index, Component message) throws java.io.IOException {
        ImageReader imageFileSet = ImageReader.open(directory, fileName, message);
        ImageInfo info = imageFileSet.getFileInfo(index);
        String channelName = info.channelName;
        //channelName could be null so set it to its index if
        // more than one image per file
        if ((info.channelName == null) && (imageFileSet.getImageCount() > 1)) {
            channelName = "" + index;
        }
        // Only 16-bit unsigned gray, 8-bit gray and 8-bit color are accepted; any other file type
        // throws before an object is built.
        if (info.fileType == FileInfo.GRAY16_UNSIGNED) {
            return new ColorImageData(imageFileSet.getRaster(index), imageFileSet.getLut(index), info.directory, info.fileName, index, channelName, info.getMicronsPerPixel());
        } else if ((info.fileType == FileInfo.GRAY8) || (info.fileType == FileInfo.COLOR8)) {
            return new ByteLookupWarp(imageFileSet.getRaster(index), imageFileSet.getLut(index), info.directory, info.fileName, index, channelName, info.getMicronsPerPixel());
        } else
            throw new IllegalArgumentException("Unsupported Image type");
    }
    
    /**
     * Convert double values to floats.
     * @param doubleValues values in double form
     * @return values cast to float form
     */
    private static float[] toFloatArray(double doubleValues[]) {
        float results[] = new float[doubleValues.length];
        for (int i = 0; i < doubleValues.length; i++) {
            results[i] = (float) doubleValues[i];
        }
        return results;
    }
    
    public static BaseRasterWarp[] openAll(String directory, String fileName, Component message) throws java.io.IOException {
        
        ImageReader imageFileSet = ImageReader.open(directory, fileName, message);
        BaseRasterWarp results[] = new BaseRasterWarp[imageFileSet.getImageCount()];
        for (int index = 0; index < imageFileSet.getImageCount(); index++) {
            
            ImageInfo info = imageFileSet.getFileInfo(index);
            String channelName = info.channelName;
            //channelName could be null so set it to its index if
            // more than one image per file
            if ((info.channelName == null) && (imageFileSet.getImageCount() > 1)) {
                channelName = "" + index;
            }
            if (info.fileType == FileInfo.GRAY16_UNSIGNED) {
                results[index] = new ColorImageData(imageFileSet.getRaster(index), imageFileSet.getLut(index), info.directory, info.fileName, index, channelName, info.getMicronsPerPixel());
            } else if ((info.fileType == FileInfo.GRAY8) || (info.fileType == FileInfo.COLOR8)) {
                results[index] = new ByteLookupWarp(imageFileSet.getRaster(index), imageFileSet.getLut(index), info.directory, info.fileName, index, channelName, info.getMicronsPerPixel());
            } else
                throw new IllegalArgumentException("Unsupported Image type");
        }
        //close the stream that the file set left open
        if(imageFileSet.getFileInfo(0).inputStream != null){
            imageFileSet.getFileInfo(0).inputStream.close();
        }
        return results;
    }
    public static FileInfo readFileInfo(String directory, String fileName, int slice, Component message) throws java.io.IOException {
        ImageReader imageSet = ImageReader.open(directory, fileName, message);
        return imageSet.getFileInfo(slice);
    }
    /**
     * Construct the image given a database of values found
     * from a Raster
     * @param raster the database containing the image
     * @param values the values of the image
     */
    BaseRasterWarp(Raster raster, double values[], String directory, String fileName, int channelIndex, String channelName) {
        this.raster = raster;
        this.directory = directory;
        this.fileName = fileName;
        this.values = values;
        this.channelIndex = channelIndex;
        this.channelName = channelName;
        if (this.channelName == null) {
            fullName = fileName;
        } else {
            // Full name has the form channel_file, for example channel "2" and file "a.tif" give
            // "2_a.tif".
            fullName = this.channelName + '_' + this.fileName;
        }
        initialize();
    }
    /**
     * Construct the image given a database of values found
     * from a Raster
     * @param raster the database containing the image
     * @param values the values of the image
     */
    BaseRasterWarp(Raster raster, double values[], String directory, String fileName, int channelIndex, String channelName, double micronsPerPixel) {
        this.raster = raster;
        this.directory = directory;
        this.fileName = fileName;
        this.values = values;
        this.channelIndex = channelIndex;
        this.channelName = channelName;
        if (this.channelName == null) {
            fullName = fileName;
        } else {
            fullName = this.channelName + '_' + this.fileName;
        }
        // Set before initialize(), so subclass hooks called from there already see the scale.
        this.micronsPerPixel = micronsPerPixel;
        initialize();
    }
    
    public static BaseRasterWarp openStream(InputStream inputStream, String directoryName, int imageIndex, String fileName, Component message) throws java.io.IOException {
        ImageReader imageFileSet = ImageReader.open(inputStream, directoryName, fileName, message);
        ImageInfo info = imageFileSet.getFileInfo(imageIndex);
        String channelName = info.channelName;
        //channelName could be null so set it to its index if
        // more than one image per file
        if ((info.channelName == null) && (imageFileSet.getImageCount() > 1)) {
            channelName = "" + imageIndex;
        }
        BaseRasterWarp results = null;
        if (info.fileType == FileInfo.GRAY16_UNSIGNED) {
            // This constructor keeps the info's stream rather than a directory, so getDirectory()
            // returns null for images opened this way.
            results = new ColorImageData(imageFileSet.getRaster(imageIndex), imageFileSet.getLut(imageIndex), info.inputStream, info.fileName, imageIndex, channelName, info.getMicronsPerPixel());;
        } else if ((info.fileType == FileInfo.GRAY8) || (info.fileType == FileInfo.COLOR8)) {
            results = new ByteLookupWarp(imageFileSet.getRaster(imageIndex), imageFileSet.getLut(imageIndex), info.inputStream, info.fileName, imageIndex, channelName, info.getMicronsPerPixel());;
        } else
            throw new IllegalArgumentException("Unsupported Image type");
        
        // The caller's stream is closed here even though the built image keeps a reference to the
        // info's stream through getInputStream().
        inputStream.close();
        return results;
    }
    public static FileInfo readStreamInfo(InputStream inputStream, String directoryName, int imageIndex, String fileName, Component message) throws java.io.IOException {
        ImageReader imageSet = ImageReader.open(inputStream, directoryName, fileName, message);
        return imageSet.getFileInfo(imageIndex);
    }
    
    public BaseRasterWarp(Raster raster, double values[], InputStream inputStream, String fileName, int channelIndex, String channelName, double micronsPerPixel) {
        this.raster = raster;
        this.values = values;
        this.inputStream = inputStream;
        this.channelIndex = channelIndex;
        this.channelName = channelName;
        this.fileName = fileName;
        if (this.channelName == null) {
            fullName = this.fileName;
        } else {
            fullName = this.channelName + '_' + this.fileName;
        }
        this.micronsPerPixel = micronsPerPixel;
        initialize();
    }
    
    /// Initialize the data for this BaseRasterWarp. called from the constructor
    private void initialize() {
        // Float copy is made once; later changes to values are not reflected in floatValues.
        floatValues = new float[values.length];
        for (int i = 0; i < floatValues.length; i++) {
            floatValues[i] = (float) values[i];
        }
        
        transform = new AffineTransform();
        histogram = computeHistogram();
        double entropy = entropy(histogram);
        System.out.println("image entropy:" + entropy);
        
        
        maxValue = computeMaxValue();
        minValue = computeMinValue();
        statistics = createStatistics();
    }
    /**
     * simple image entropy computation
     */
    protected static double entropy(int histogram[]) {
        // An all-zero histogram gives sum 0 and every p is NaN, which fails p > 0, so the result
        // is 0.
        double sum = ArrayTotals.sum(histogram);
        double result = 0.0;
        for (int i = 0; i < histogram.length; i++) {
            double p = histogram[i]/sum;
            if (p > 0)
                result -= p * Math.log(p);
        }
        // Dividing by ln 2 gives entropy in bits; for example two equally filled bins give -2 *
        // 0.5 * ln 0.5 / ln 2 = 1 bit.
        return result/Math.log(2.0);
    }
    
    /**
     * compute the histogram of this image's values.
     */
    protected abstract int[] computeHistogram();
    
    public int[] getHistogram() {
        return histogram;
    }
    
    protected abstract int computeMaxValue();
    
    protected abstract int computeMinValue();
    
    protected abstract LookupTableModel createStatistics();
    /**
     * Return a pointer to the transform.
     */
    public AffineTransform getTransform() {
        return transform;
    }
    /**
     * Set the tranform
     */
    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }
    
    /**
     * @return Bounds size
     */
    public Rectangle2D getTransformedBounds() {
        Rectangle untransformedBounds = raster.getBounds();
        return transform.createTransformedShape(untransformedBounds).getBounds2D();
    }
    /**
     * @return Bounds size
     */
    public Rectangle getBounds() {
        return raster.getBounds();
    }
    public LookupTableModel getStatistics() {
        return statistics;
    }
    public byte[] getStatisticsBytes() {
        return statistics.getLut();
    }
    /**
     * Return the image values as a double array. This array
     * may be cast to a float array using getFloatValues().
     * @return the values of the image, as a double array
     */
    public double[] getValues() {
        return values;
    }
    /**
     * Return the image values as a float array. This array
     * has 1:1 correspondence with the double values array,
     * as returned by the getValues() call.
     * @return the values of the image, as a float array
     */
    public float[] getFloatValues() {
        return floatValues;
    }
    /**
     * Turn floating mode on/off.  This method does nothing if the selected
     * mode is already active.
     * @param floatMode true iff new float mode is true.
     */
    public void setFloatMode(boolean floatMode) {
        if (floatMode == this.floatMode) {
            return;
        }
        // The histogram is rescaled in place on every mode switch, before refresh() runs with the
        // new mode.
        ArrayTotals.rescale(histogram);
        this.floatMode = floatMode;
        refresh();
    }
    /**
     * Refresh the image data after the float mode has changed.
     */
    protected abstract void refresh();
    /**
     * True if the current image is in float mode.
     * @return true iff float mode is on.
     */
    public boolean isFloatMode() {
        return floatMode;
    }
    /**
     * True if the current image is in mirroring mode.
     * @return true iff we are mirroring the image.
     */
    public boolean isMirrored() {
        return mirrored;
    }
    public void setMirrored(boolean mirror) {
        // Calling again with the same value is a no-op; calling with the opposite value
        // concatenates the flip a second time, which cancels the first.
        if (mirrored == mirror) {
            return;
        }
        mirrored = mirror;
        // Mirroring about the raster center: translate the center to the origin, flip x, translate
        // back. For width 100 the center is 50, so x = 0 maps to 100 and x = 100 maps to 0.
        double width = raster.getWidth() / 2.0;
        double height = raster.getHeight() / 2.0;
        // Concatenation applies the last step to points first, so the sequence here runs from the
        // bottom up.
        transform.concatenate(AffineTransform.getTranslateInstance(width, height));
        // The four-element constructor sets only the linear part (m00, m10, m01, m11) with no
        // translation, i.e. x becomes -x.
        transform.concatenate(new AffineTransform(new double[]{-1.0, 0.0, 0.0, 1.0}));
        transform.concatenate(AffineTransform.getTranslateInstance(-width, -height));
    }
    /**
     * render this image given a tranform of its origin.
     * @param destination the destination raster
     * @param transformation transformation to apply to this raster's transform
     * before applying to the destination raster.
     */
    public void render(WritableRaster destination, AffineTransform transformation) throws NoninvertibleTransformException {
        // A clone keeps this image's own transform unchanged. preConcatenate applies the caller's
        // transformation after the image transform.
        AffineTransform merger = (AffineTransform) transform.clone();
        merger.preConcatenate(transformation);
        renderInto(destination, merger);
    }
    /**
     * do the transformation of our internal raster onto the
     * destination raster.  This transform is expected to already be
     * concatenated with our initial transform.
     */
    public abstract void renderInto(WritableRaster destination, AffineTransform transform) throws NoninvertibleTransformException;
    /**
     * copy the image into the destination.
     */
    public abstract void renderCopy(WritableRaster destination, AffineTransform transform) throws NoninvertibleTransformException;
    /**
     * fill the destination with this image's values.
     */
    public abstract void renderFill(WritableRaster destination, AffineTransform transform) throws NoninvertibleTransformException;
    /**
     * render into the destination using the given value.
     */
    public abstract void renderWithValue(WritableRaster destination, AffineTransform transform, double argb) throws NoninvertibleTransformException;
    /**
     * render into the destination using the given values and value.
     */
    public abstract void renderWithValues(WritableRaster destination, AffineTransform transform,
            double outBuf[], double argb) throws NoninvertibleTransformException;
    /**
     * return a raster database which corresponds to a region of this image.
     * @param region for which data is returned
     * @return a subregion corresponding to the rectangle range
     */
    public WritableRaster getRegion(Rectangle region) {
        WritableRaster subRaster = createRasterSize(region.width, region.height);
        // Shifting by -region.x, -region.y puts the region's top-left corner at 0,0 of the new
        // raster.
        AffineTransform translator = AffineTransform.getTranslateInstance(-region.x, -region.y);
        try {
            renderFill(subRaster, translator);
        } catch (NoninvertibleTransformException ex) {
            // A non-invertible transform leaves the raster at its initial contents and still
            // returns it.
            System.out.println("???" + ex);
        }
        // The returned child shares data with subRaster and reports its origin at region.x,
        // region.y, so callers address it in image coordinates.
        return subRaster.createWritableTranslatedChild(region.x, region.y);
    }
    /**
     * return a raster database which corresponds to a region of this image.
     * @param region for which data is returned
     * @return a subregion corresponding to the rectangle range
     */
    public WritableRaster getRegionWithValue(Rectangle region, double value) {
        WritableRaster subRaster = createRasterSize(region.width, region.height);
        AffineTransform translator = AffineTransform.getTranslateInstance(-region.x, -region.y);
        try {
            renderWithValue(subRaster, translator, value);
        } catch (NoninvertibleTransformException ex) {
            System.out.println("???" + ex);
        }
        return subRaster.createWritableTranslatedChild(region.x, region.y);
    }
    /**
     * return a raster database which corresponds to a region of this image.
     * @param region for which data is returned
     * @return a subregion corresponding to the rectangle range
     */
    public WritableRaster getRegionWithValues(Rectangle region, double values[], double outOfBoundsValue) {
        WritableRaster subRaster = createRasterSize(region.width, region.height);
        AffineTransform translator = AffineTransform.getTranslateInstance(-region.x, -region.y);
        try {
            renderWithValues(subRaster, translator, values, outOfBoundsValue);
        } catch (NoninvertibleTransformException ex) {
            System.out.println("???" + ex);
        }
        return subRaster.createWritableTranslatedChild(region.x, region.y);
    }
    /**
     * return a raster database which corresponds to a region of this image.
     * @param region for which data is returned
     * @return a subregion corresponding to the rectangle range
     */
    public WritableRaster getRegionCopy(Rectangle region) {
        // Unlike the other region methods, this raster uses the subclass data type rather than
        // doubles.
        WritableRaster subRaster = createRaster(region.width, region.height);
        AffineTransform translator = AffineTransform.getTranslateInstance(-region.x, -region.y);
        try {
            renderCopy(subRaster, translator);
        } catch (NoninvertibleTransformException ex) {
            System.out.println("???" + ex);
        }
        return subRaster.createWritableTranslatedChild(region.x, region.y);
    }
    /**
     * Interpolate the value for this image at a given index.
     * @param index the index, as a double value
     * @return the interpolated value at this point.
     */
    public abstract double interpolate(double index);
    /**
     * Create a buffer to hold data in memory of this type.
     */
    protected abstract DataBuffer createDataBuffer(int pixelFootprint);
    /**
     * Create a writable raster database which corresponds to a region of
     * memory in which to place our image.
     * @return a database which corresponds to the given dimensions and this image for size and type.
     */
    public WritableRaster createRaster(int width, int height) {
        return createRasterAt(0, 0, width, height);
    }
    /**
     * Create a writable raster database with initial x and ys specified
     * @param x the initial x for this image location
     * @param y the initial y for this image location
     * @return a database which corresponds to the given dimensions and this image for size and type.
     */
    public WritableRaster createRasterAt(int x, int y, int width, int height) {
        // One bank with one sample per pixel, pixel stride 1 and scanline stride equal to width,
        // so sample (x, y) sits at y * width + x.
        DataBuffer dataBuffer = createDataBuffer(height * width);
        return Raster.createWritableRaster(
                new PixelInterleavedSampleModel(
                dataBuffer.getDataType(),
                width, height,
                1,
                width,
                new int[1]),
                dataBuffer,
                new java.awt.Point(x, y));
    }
    /**
     * Create an underlying sample model that is double in nature.
     * @return a database which corresponds to the given dimensions and this image for size and type.
     */
    public WritableRaster createDoubleRaster(int x, int y, int width, int height) {
        DataBuffer dataBuffer = new DataBufferDouble(width * height);
        return Raster.createWritableRaster(
                new PixelInterleavedSampleModel(
                dataBuffer.getDataType(),
                width, height,
                1,
                width,
                new int[1]),
                dataBuffer,
                new java.awt.Point(x, y));
    }
    /**
     * Create an underlying sample model that is double in nature.
     * @return a database which corresponds to the given dimensions and this image for size and type.
     */
    public WritableRaster createRasterSize(int width, int height) {
        return createDoubleRaster(0, 0, width, height);
    }
    /**
     * Create an underlying sample model that is double in nature.
     * @return a database which corresponds to the given dimensions and this image for size and type.
     */
    public WritableRaster createRasterFor(Rectangle bounds) {
        return createDoubleRaster(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    /**
     * return the combined channel_file name of the image
     */
    public String getFullName() {
        return fullName;
    }
    /**
     * return the fileName of the image
     */
    public String getFileName() {
        return fileName;
    }
    
    /**
     * return the channelName of the image, if any
     */
    public String getChannelName() {
        return channelName;
    }
    
    public int getChannelIndex() {
        return channelIndex;
    }
    
    /**
     * Return the directory for this image.
     */
    public String getDirectory() {
        return directory;
    }
    /**
     * Set the directory for this image.
     */
    public void setDirectory(String directory) {
        // A new String is made from the argument, so null throws NullPointerException.
        this.directory = new String(directory);
    }
    /**
     * return the value of the image, determined by the transform
     */
    public double valueAt(Point2D worldPoint) {
        return values[indexAt(worldPoint)];
    }
    /**
     * return the index of the image, determined by the transform
     */
    public int indexAt(Point2D worldPoint) {
        Point2D inverseImagePoint = new Point2D.Double();
        try {
            transform.inverseTransform(worldPoint, inverseImagePoint);
        } catch (NoninvertibleTransformException e) {
            // If the transform cannot be inverted, the inverse point stays at 0,0 and the lookup
            // proceeds from there.
            System.out.println("You caught me!");
        }
        return indexOf(
                (int) SafeRounding.roundDoubleToLong(inverseImagePoint.getX()),
                (int) SafeRounding.roundDoubleToLong(inverseImagePoint.getY()));
    }
    protected int indexOf(int x, int y) {
        // Negative coordinates and coordinates beyond the width or height fall back to index 0.
        if ((x < 0) || (y < 0) || (x >= raster.getWidth()) || (y >= raster.getHeight()))
            return 0;
        // Row-major: in a 100-wide raster, x = 3, y = 2 gives 203 before toDataIndex maps it to
        // this image's data.
        return toDataIndex(raster.getWidth() * y + x);
    }
    /**
     * Convert an index into the underlying image to an index into this image's data.
     * @param inputIndex index into the underlying image.
     */
    protected abstract int toDataIndex(int inputIndex);
    public double getMicronsPerPixel() {
        return micronsPerPixel;
    }
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    public int getSelectedIndex() {
        return selectedIndex;
    }
    public InputStream getInputStream() {
        return inputStream;
    }
    public abstract double[][] getSamples();
    static double[] ramp;
    static {
        // A 65536-entry table holding each index as a double, so an unsigned 16-bit sample maps
        // straight to its value.
        ramp = new double[Short.MAX_VALUE - Short.MIN_VALUE + 1];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = i;
        }
    }
    static double[] squareTable;
    static {
        squareTable = new double[Short.MAX_VALUE - Short.MIN_VALUE + 1];
        for (int i = 0; i < squareTable.length; i++) {
            // The cast to double comes before the multiply, so the largest entry is 65535 * 65535
            // = 4294836225 without int overflow.
            squareTable[i] = (double) i * i;
        }
    }
    
    
    protected double micronsPerPixel;
    /**
     * -1 means nothing is selected yet.
     */
    protected int selectedIndex = -1;
    protected InputStream inputStream;
    @Override
    protected void finalize() {
        System.err.println("finalizing image data");
    }
    
    public int getMinValue() {
        return minValue;
    }
    
    public int getMaxValue() {
        return maxValue;
    }
    
    public Raster getRaster() {
        return raster;
    }
}
