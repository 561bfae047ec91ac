package com.ixbenia.util;

import com.ixbenia.imagene.spot.FlagContext;

/**
 * Shape descriptors of a spot's signal region.
 */
public final class ShapeFeatures {

    private ShapeFeatures() { }

    /**
     * Returns { centre x, centre y, area, equivalent diameter } of the pixels flagged as signal
     * (flag 1), the centre in image pixel coordinates at pixel centres. An empty region gives the
     * centre of the bounds, area 0 and diameter 0.
     */
    public static float[] computeFeaturesQuick (FlagContext context) {
        int[] flags = context.getFlags();
        int width = context.getWidth();
        double sx = 0, sy = 0;
        int area = 0;
        for (int i=0; i<flags.length; i++) {
            if (flags[i] == 1) {
                // Flags are row-major with width entries per row, so index 7 at width 5 is column
                // 2, row 1, relative to the bounds.
                sx += i % width;
                sy += i / width;
                area++;
            }
        }
        float cx, cy;
        if (area > 0) {
            // Adding 0.5 moves from a pixel's corner to its centre: bounds.x 10 and a mean column
            // of 2 give 12.5.
            cx = (float)(context.getBounds().x + sx / area + 0.5);
            cy = (float)(context.getBounds().y + sy / area + 0.5);
        } else {
            cx = (float)context.getBounds().getCenterX();
            cy = (float)context.getBounds().getCenterY();
        }
        // The diameter is that of a circle of equal area: area 12 gives 2 * sqrt(12 / π) ≈ 3.91.
        return new float[] { cx, cy, area, (float)(2 * Math.sqrt(area / Math.PI)) };
    }
}
