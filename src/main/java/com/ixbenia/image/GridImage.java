/*
 * Holds one image of an ImageSet at a fixed index together with its display settings, so the image
 * can be taken out of the set and rebuilt there later. The constructor records where the image
 * comes from (directory, file name, channel index and input stream), and loadSettings copies the
 * transform, mirrored and float flags, statistics, visibility and color into fields. applySettings
 * pushes those fields back onto the image now at the index, while write reopens the image from its
 * stream or file, applies them and inserts it at the index.
 */
package com.ixbenia.image;

import com.ixbenia.image.ui.LookupTableModel;

import ij.io.RandomAccessStream;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;

public class GridImage {

    private ImageSet imageSet;
    private final int index;
    private Color backgroundColor;
    private boolean visible;
    private LookupTableModel quality;
    private boolean smoothing;
    private boolean interpolate;
    private AffineTransform transform;
    private String path;
    private String fileName;
    private int bitDepth;
    private InputStream stream;

    public GridImage(ImageSet imageSet, int index) {
        this.imageSet = imageSet;
        this.index = index;
        path = imageSet.getImage(this.index).getDirectory();
        fileName = imageSet.getImage(this.index).getFileName();
        bitDepth = imageSet.getImage(this.index).getChannelIndex();
        stream = imageSet.getImage(this.index).getInputStream();
        loadSettings();
    }

    /**
     * Settings are read first because loadSettings looks up getImage(index), which needs the image
     * still in the set.
     */
    public void refresh() {
        loadSettings();
        imageSet.removeImage(index);
    }

    public void write() throws IOException {
        BaseRasterWarp image;
        // A stream takes precedence over the directory and file name; it is rewound to 0 so the
        // image is read from its start even if the stream was read before.
        if (stream != null) {
            ((RandomAccessStream) stream).seek(0);
            image = BaseRasterWarp.openStream(stream, fileName, bitDepth, getExtension(fileName), null);
        } else {
            image = BaseRasterWarp.openFileAt(path, fileName, bitDepth, null);
        }
        image.setTransform(transform);
        image.setMirrored(interpolate);
        image.setFloatMode(smoothing);
        // The quality is taken from a lookup table snapshot, not a number, and is set on the new
        // image's own statistics.
        image.getStatistics().copyFrom(quality);
        imageSet.insertImage(index, image);
        imageSet.setVisible(index, visible);
        imageSet.setColor(index, backgroundColor);
    }

    public void loadSettings() {
        backgroundColor = imageSet.getColor(index);
        visible = imageSet.isVisible(index);
        quality = imageSet.getImage(index).getStatistics();
        smoothing = imageSet.getImage(index).isFloatMode();
        interpolate = imageSet.getImage(index).isMirrored();
        transform = imageSet.getImage(index).getTransform();
    }
    
    public void applySettings() {
        BaseRasterWarp image = imageSet.getImage(index);
        image.setTransform(transform);
        image.setMirrored(interpolate);
        image.setFloatMode(smoothing);
        image.getStatistics().copyFrom(quality);
        imageSet.setVisible(index, visible);
        imageSet.setColor(index, backgroundColor);
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the dot is the last
     * character: "scan.tif" gives "tif", "scan." gives "".
     */
    private String getExtension(String path) {
        int index = path.lastIndexOf('.');
        if (index >= 0 && index < path.length() - 1) {
            return path.substring(index + 1);
        } else {
            return "";
        }
    }
}
