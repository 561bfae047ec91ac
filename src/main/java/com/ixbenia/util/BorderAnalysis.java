package com.ixbenia.util;

import com.ixbenia.imagene.spot.FlagContext;

/**
 * Measures of the border of a spot's signal region.
 */
public final class BorderAnalysis {

    private BorderAnalysis() { }

    /**
     * Roundness 4*pi*area / perimeter^2 of the pixels flagged as signal (flag 1), at most 1, as
     * RegionStats measures circularity: the perimeter counts each pixel beside the signal (left,
     * right, above, below) that is not signal once, and each step past the bounds' edge. A round
     * spot gives about 1, a square about 0.785. 0 for an empty region.
     */
    public static double computeRoundness (FlagContext context) {
        int[] flags = context.getFlags();
        int width = context.getWidth();
        int height = context.getHeight();
        // This array is shared across the whole scan, so a background pixel touching several
        // signal pixels adds to the perimeter only once.
        boolean[] counted = new boolean[flags.length];
        int area = 0, perimeter = 0;
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                if (flags[y * width + x] != 1) continue;
                area++;
                // A lone signal pixel gives area 1 and perimeter 4, so its roundness is 4*pi/16,
                // about 0.785.
                perimeter += border(flags, counted, width, height, x - 1, y) + border(flags, counted, width, height, x + 1, y)
                        + border(flags, counted, width, height, x, y - 1) + border(flags, counted, width, height, x, y + 1);
            }
        }
        if (area == 0) return 0;
        return Math.min(4 * Math.PI * area / ((double)perimeter * perimeter), 1);
    }

    /**
     * 1 for a position past the bounds or a non-signal pixel not counted before, else 0.
     */
    private static int border (int[] flags, boolean[] counted, int width, int height, int x, int y) {
        // Out-of-bounds steps are never recorded in counted, so each one adds 1.
        if (x < 0 || y < 0 || x >= width || y >= height) return 1;
        int i = y * width + x;
        if (flags[i] == 1 || counted[i]) return 0;
        counted[i] = true;
        return 1;
    }
}
