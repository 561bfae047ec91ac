package com.ixbenia.util;

import com.ixbenia.image.ImageSet;
import com.ixbenia.math.ImageGrid;

import java.awt.Rectangle;
import java.awt.image.Raster;

/**
 * Combines the images of a set over one region.
 */
public final class FrameFilters {

    private FrameFilters() { }

    /**
     * Sums the values of every image in the set over the region, each image seen through its own
     * transform. Cell (x, y) of the result is pixel (bounds.x + x, bounds.y + y).
     */
    public static ImageGrid sumTransformedFrames (ImageSet images, Rectangle bounds) {
        ImageGrid sum = new ImageGrid(bounds.width, bounds.height);
        for (int i=0; i<images.size(); i++) {
            Raster region = images.getImage(i).getRegion(bounds);
            // Only band 0 is read, using bounds.x and bounds.y as raster coordinates. The values
            // come back row by row and are matched by index to sum.data.
            double[] values = region.getSamples(bounds.x, bounds.y, bounds.width, bounds.height, 0, (double[])null);
            for (int k=0; k<values.length; k++) {
                sum.data[k] += values[k];
            }
        }
        return sum;
    }
}
