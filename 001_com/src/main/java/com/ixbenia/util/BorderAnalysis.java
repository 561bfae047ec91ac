package com.ixbenia.util;

import com.ixbenia.imagene.spot.FlagContext;

/**
 * Measures of the border of a spot's signal region.
 */
public final class BorderAnalysis {

    private BorderAnalysis() { }

    /**
     * Roundness 4*pi*area / perimeter^2 of the pixels flagged as signal (flag 1); the perimeter
     * counts pixel edges between signal and anything else, the bounds' edge included. 0 for an
     * empty region.
     */
    public static double computeRoundness (FlagContext context) {
        int[] flags = context.getFlags();
        int width = context.getWidth();
        int height = context.getHeight();
        int area = 0, perimeter = 0;
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (flags[y * width + x] != 1) continue;
                area++;
                if (x == 0 || flags[y * width + x - 1] != 1) perimeter++;
                if (x == width - 1 || flags[y * width + x + 1] != 1) perimeter++;
                if (y == 0 || flags[(y - 1) * width + x] != 1) perimeter++;
                if (y == height - 1 || flags[(y + 1) * width + x] != 1) perimeter++;
            }
        }
        if (area == 0) return 0;
        return 4 * Math.PI * area / ((double)perimeter * perimeter);
    }
}
