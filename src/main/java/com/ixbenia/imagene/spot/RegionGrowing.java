package com.ixbenia.imagene.spot;

import java.awt.Rectangle;

/**
 * Utility methods to grow default segmentation masks with simple region growing and smoothing.
 */
public class RegionGrowing {

    /**
     * This method marks all the pixels that are within
     * the limits and are connected to the seed pixels.
     * After growing, the results are smoothed and
     * enclosed pixels are filled.
     * @param restrictedRegion
     *      pixels marked 1 here are never filled with background
     * @param values
     *      intensity values assigned to each pixel.
     * @param seedRegion
     *      array indicating which pixels are used as seeds (0/1):
     *      0 = background seed, 1 = foreground seed
     * @param R
     *      area of the spot being processed
     * @param threshold
     *      threshold separating background and foreground
     * @param maxThreshold
     *      that is the maximum value allowed for foreground
     * @return the array marking the pixels:
     *      0 = background, 1 = signal, -1 = not assigned
     */
    public static int[] growMask(int[] restrictedRegion, float[] values, int[] seedRegion, Rectangle R,
                                 float threshold, float maxThreshold) {
        // The single threshold is passed as both threshold and minThreshold, so background (below
        // it) and signal (at or above it) never compete for a pixel.
        return growMaskWithSmoothing(restrictedRegion, values, seedRegion, R, threshold, threshold, maxThreshold, true);
    }

    public static int[] growMaskWithSmoothing(int[] restrictedRegion, float[] values, int[] seedRegion, Rectangle R,
                                              float threshold, float minThreshold, float maxThreshold, boolean smooth) {

        // Work on a copy so seedRegion stays intact. The later steps read its original -2 markers.
        // In the copy, -3 means a pixel that neither pass has claimed yet.
        int[] region = seedRegion.clone();
        // Each pixel is set to 0 or 1 before it is pushed, so it enters the stack at most once and
        // a stack of the same length cannot overflow.
        int[] indices = new int[seedRegion.length];
        int width = R.width;
        int height = R.height;

        // grow the area surrounding the spot, using the
        // background-seeds as growing seeds.

        for (int i = 0; i < seedRegion.length; i++) {
            // Only background seeds start this pass. Pixels are in row-major order, so values and
            // seedRegion must hold width * height entries.
            if (seedRegion[i] != 0)
                continue;
            int ind = 0;
            indices[ind] = i;
            while (ind >= 0) {
                int idx = indices[ind--];
                // Row-major decode, e.g. width 10 and idx 23 give x 3, y 2.
                int x = idx % width;
                int y = idx / width;

                // grow into unassigned neighbours whose
                // intensity is below the threshold.
                if (x > 0) {
                    // Only pixels still at -3 are claimed. Seeds and pixels already grown are
                    // never taken over.
                    if ((region[idx - 1] == -3) && (values[idx - 1] < threshold)) {
                        region[idx - 1] = 0;
                        ind = ind + 1;
                        indices[ind] = idx - 1;
                    }
                }
                if (x < (width - 1)) {
                    if ((region[idx + 1] == -3) && (values[idx + 1] < threshold)) {
                        region[idx + 1] = 0;
                        ind = ind + 1;
                        indices[ind] = idx + 1;
                    }
                }
                if (y > 0) {
                    if ((region[idx - width] == -3) && (values[idx - width] < threshold)) {
                        region[idx - width] = 0;
                        ind = ind + 1;
                        indices[ind] = idx - width;
                    }
                }
                if (y < (height - 1)) {
                    if ((region[idx + width] == -3) && (values[idx + width] < threshold)) {
                        region[idx + width] = 0;
                        ind = ind + 1;
                        indices[ind] = idx + width;
                    }
                }
            }
        }

        // extend the area of the spot, using the
        // signal-seeds as growing seeds.
        for (int i = 0; i < seedRegion.length; i++) {

            // This pass runs after the background pass. When minThreshold is below threshold, a
            // pixel in between that both passes could reach keeps the background label it got
            // first.
            if (seedRegion[i] != 1)
                continue;

            int ind = 0;
            indices[ind] = i;

            while (ind >= 0) {
                int idx = indices[ind--];
                int x = idx % width;
                int y = idx / width;

                // grow into unassigned neighbours whose intensity
                // lies within [minThreshold, maxThreshold].
                if (x > 0) {
                    // Both bounds are inclusive, unlike the strict test of the background pass.
                    if (region[idx - 1] == -3 && minThreshold <= values[idx - 1] && values[idx - 1] <= maxThreshold) {
                        region[idx - 1] = 1;
                        ind = ind + 1;
                        indices[ind] = idx - 1;
                    }
                }
                if (x < (width - 1)) {
                    if (region[idx + 1] == -3 && minThreshold <= values[idx + 1] && values[idx + 1] <= maxThreshold) {
                        region[idx + 1] = 1;
                        ind = ind + 1;
                        indices[ind] = idx + 1;
                    }
                }
                if (y > 0) {
                    if (region[idx - width] == -3 && minThreshold <= values[idx - width] && values[idx - width] <= maxThreshold) {
                        region[idx - width] = 1;
                        ind = ind + 1;
                        indices[ind] = idx - width;
                    }
                }
                if (y < (height - 1)) {
                    if (region[idx + width] == -3 && minThreshold <= values[idx + width] && values[idx + width] <= maxThreshold) {
                        region[idx + width] = 1;
                        ind = ind + 1;
                        indices[ind] = idx + width;
                    }
                }
            }
        }

        // assign -1 to neighboring pixels not marked.
        for (int i = 0; i < region.length; i++) {
            // Any pixel still at -3 was reached by neither pass and becomes -1, the start set of
            // the majority filter.
            if (region[i] == -3 && seedRegion[i] != -2)
                region[i] = -1;
        }
        if (smooth) {
            // find the largest homogeneous region surrounding the spot
            // and grow the spot according to this: each time when the
            // signal-background boundary is reached, count the number of
            // neighbouring pixels assigned to background or signal,
            // and mark with this assignment where the number of
            // pixels of one type is larger than the number of pixels of
            // the other type(s) and larger than 0.
            region = majorityFilter(values, region, width, height, threshold, minThreshold);
            // Runs in place on the filtered copy, so it must come after majorityFilter has
            // returned its result.
            fillEnclosed(region, seedRegion, restrictedRegion, width, height);
        }
        return region;
    }


    /**
     * Mark as signal all pixel neighbourhoods that contain more signal
     * than background-pixels, and vice-versa.
     * A copy of the region is modified during the run.
     */
    public static int[] majorityFilter(float[] values, int[] seedRegion, int width, int height, float threshold, float minThreshold) {
        // The input is not modified. The caller takes the returned array.
        int[] region = seedRegion.clone();
        int[] indices = new int[seedRegion.length];
        // Marks pixels already on the stack, so none is pushed twice and the stack never outgrows
        // the region.
        boolean[] checked = new boolean[seedRegion.length];
        int ind = -1;

        // setup array of boundary pixels
        for (int i = 0; i < region.length; i++) {
            // Only unassigned (-1) pixels start here. Pixels already 0 or 1 are never revisited.
            if (region[i] == -1) {
                indices[++ind] = i;
                checked[i] = true;
            }
        }

        // mark pixels at boundaries according to majority filter.
        while (ind >= 0) {
            int idx = indices[ind--];
            checked[idx] = false;
            int x = idx % width;
            int y = idx / width;

            // count the neighbouring signal, background and other pixels.
            int nsigpix = 0;
            // Only the four direct neighbours are counted. -2, -1 and any other code all count as
            // "other". Edge pixels have fewer neighbours, so two background neighbours can decide
            // a corner.
            int nbkgpix = 0;
            int nothpix = 0;

            // count neighbour pixels 
            if (x > 0) {
                int neighbourReg = pixelState(region, idx - 1);
                if (neighbourReg == 1)
                    nsigpix++;
                else if (neighbourReg == 0)
                    nbkgpix++;
                else
                    nothpix++;
            }
            if (x < (width - 1)) {
                int neighbourReg = pixelState(region, idx + 1);
                if (neighbourReg == 1)
                    nsigpix++;
                else if (neighbourReg == 0)
                    nbkgpix++;
                else
                    nothpix++;
            }
            if (y > 0) {
                int neighbourReg = pixelState(region, idx - width);
                if (neighbourReg == 1)
                    nsigpix++;
                else if (neighbourReg == 0)
                    nbkgpix++;
                else
                    nothpix++;
            }
            if (y < (height - 1)) {
                int neighbourReg = pixelState(region, idx + width);
                if (neighbourReg == 1)
                    nsigpix++;
                else if (neighbourReg == 0)
                    nbkgpix++;
                else
                    nothpix++;
            }
            // A tie leaves the pixel unchanged. For example, 2 background, 1 signal and 1 other
            // neighbour give background, but only if the value is below minThreshold. Signal needs
            // a value strictly above threshold.
            boolean changed = false;
            // mark pixel if it is surrounded by signal or background
            // ...and it has a more likely value...
            if (nbkgpix > nsigpix && nbkgpix > nothpix && values[idx] < minThreshold) {
                // ...and it's not empty.
                if (seedRegion[idx] != -2) {
                    region[idx] = 0;
                    changed = true;
                }
            } else if (nsigpix > nbkgpix && nsigpix > nothpix && values[idx] > threshold) {
                if (seedRegion[idx] != -2) {
                    region[idx] = 1;
                    changed = true;
                }
            }

            // recompute the position of boundary points for the filter
            if (changed) {
                // A pixel that changed can tip its unassigned neighbours, so those are queued
                // again. Pixels already 0 or 1 are never re-queued, which bounds the loop.
                if (x > 0) {
                    int neighbor = idx - 1;
                    if (!checked[neighbor] && region[neighbor] != 1 && region[neighbor] != 0) {
                        indices[++ind] = neighbor;
                        checked[neighbor] = true;
                    }
                }
                if (x < (width - 1)) {
                    int neighbor = idx + 1;
                    if (!checked[neighbor] && region[neighbor] != 1 && region[neighbor] != 0) {
                        indices[++ind] = neighbor;
                        checked[neighbor] = true;
                    }
                }
                if (y > 0) {
                    int neighbor = idx - width;
                    if (!checked[neighbor] && region[neighbor] != 1 && region[neighbor] != 0) {
                        indices[++ind] = neighbor;
                        checked[neighbor] = true;
                    }
                }
                if (y < (height - 1)) {
                    int neighbour = idx + width;
                    if (!checked[neighbour] && region[neighbour] != 1 && region[neighbour] != 0) {
                        indices[++ind] = neighbour;
                        checked[neighbour] = true;
                    }
                }
            }
        }
        return region;
    }

    /**
     * Unassign pixels whose values are too big for their assignment.
     */
    public static int[] markExceeding(float[] intensK,int[] region, float avg, float medianValueUsedForBgNormalization) {
        final float t;
        
        // Math.min with a NaN would give NaN, so every comparison would be false and nothing would
        // be unassigned. This falls back to the median instead.
        if (Float.isNaN(avg))
            t = medianValueUsedForBgNormalization;
        else
            t = Math.min(1.5f * avg , medianValueUsedForBgNormalization);

        // Tests read the original region, so one pixel's change does not affect another pixel's
        // test.
        int[] newReg = new int[region.length];
        System.arraycopy(region, 0, newReg, 0, newReg.length);
        for (int i = 0; i < newReg.length; i++) {
            // background pixel with too high an intensity -> not assigned
            if (region[i] == 0 && intensK[i] > t) {
                newReg[i] = -1;
            // signal pixel above the upper limit -> not assigned
            } else if (region[i]==1 && intensK[i] > medianValueUsedForBgNormalization) {
                newReg[i] = -1;
            }
        }
        return newReg;
    }

    /**
     * All previous changes (majority filter and pixels' intensity) may remove the '-2' marker from pixels.
     * Put them back
     */
    public static int[] preserveMarkers(int[] region, int[] marker) {
        int[] newReg = new int[region.length];
        System.arraycopy(region, 0, newReg, 0, region.length);
        for (int i = 0; i < newReg.length; i++) {
            // Every pixel marked -2 in marker is forced back to -2 in the copy, whatever it
            // became.
            if (marker[i] == -2)
                newReg[i] = -2;
        }
        return newReg;
    }

    /**
     * Folds every code other than 1, 0 and -2 into -1.
     */
    private static int pixelState(int[] region, int idx) {
        if (region[idx] == 1)
            return 1;
        if (region[idx] == 0)
            return 0;
        if (region[idx] == -2)
            return -2;
        return -1;
    }


    /**
     * Turn signal pixels into background where more of their eight
     * neighbours are background than signal, then re-check the
     * signal neighbours of every pixel so changed.
     *
     * @param region
     *                 the image with the pixels colored
     * @param seedRegion
     *                 pixels marked -2 here are left unchanged
     * @param restrictedRegion
     *                 pixels marked 1 here are left unchanged
     * @param width
     *                 the image width
     * @param height
     *                 the image height
     */
    private static void fillEnclosed(int[] region, int[] seedRegion, int[] restrictedRegion, int width, int height) {
        // keep track of pixels already checked
        boolean[] done = new boolean[region.length];
        // stack of pixel indices to process.
        int[] ind = new int[region.length];
        // Index of the top of the stack. -1 means empty. done keeps each pixel on the stack at
        // most once.
        int ins = -1;

        // start from all signal pixels.
        for (int i = 0; i < region.length; i++) {
            // Only signal pixels are ever queued, and a pixel only changes from 1 to 0, so the run
            // ends.
            if (region[i] == 1) {
                done[i] = true;
                ind[++ins] = i;
            }
        }

        while (ins >= 0) {
            int idx = ind[ins--];
            // Clearing done lets this pixel be queued again if a neighbour later turns to
            // background.
            done[idx] = false;
            int x = idx % width;
            int y = idx / width;

            // count number of neighbours assigned to background and signal
            int bkg = 0, sig = 0;
            // count neighbours horizontally and vertically
            if (x > 0) {
                // Unassigned and -2 neighbours count as neither background nor signal.
                if (region[idx - 1] == 1)
                    sig++;
                else
                    if (region[idx - 1] == 0)
                        bkg++;
            }
            if (x < (width - 1)) {
                if (region[idx + 1] == 1)
                    sig++;
                else
                    if (region[idx + 1] == 0)
                        bkg++;
            }
            if (y > 0) {
                if (region[idx - width] == 1)
                    sig++;
                else
                    if (region[idx - width] == 0)
                        bkg++;
            }
            if (y < (height - 1)) {
                if (region[idx + width] == 1)
                    sig++;
                else
                    if (region[idx + width] == 0)
                        bkg++;
            }

            // count neighbours diagonally as well
            if (x > 0 && y > 0) {
                if (region[idx - 1 - width] == 1)
                    sig++;
                else
                    if (region[idx - 1 - width] == 0)
                        bkg++;
            }
            if (x < (width - 1) && y > 0) {
                if (region[idx + 1 - width] == 1)
                    sig++;
                else
                    if (region[idx + 1 - width] == 0)
                        bkg++;
            }
            if (x > 0 && y < (height - 1)) {
                if (region[idx - 1 + width] == 1)
                    sig++;
                else
                    if (region[idx - 1 + width] == 0)
                        bkg++;
            }
            if (x < (width - 1) && y < (height - 1)) {
                if (region[idx + 1 + width] == 1)
                    sig++;
                else
                    if (region[idx + 1 + width] == 0)
                        bkg++;
            }

            // fill the pixel if more background pixels and
            // ...it is neither restricted nor excluded...
            if (bkg > sig && restrictedRegion[idx] != 1 && seedRegion[idx] != -2) {
                // For example, 5 background and 3 signal neighbours turn the pixel to background.
                // A 4:4 tie keeps it.
                region[idx] = 0;
                // move to adjacent points:

                // mark pixels horizontally and vertically
                if (x > 0) {
                    // Only signal neighbours are re-checked, since only they can change now.
                    if (region[idx - 1] == 1 && !done[idx - 1]) {
                        done[idx - 1] = true;
                        ind[++ins] = idx - 1;
                    }
                }
                if (x < (width - 1)) {
                    if (region[idx + 1] == 1 && !done[idx + 1]) {
                        done[idx + 1] = true;
                        ind[++ins] = idx + 1;
                    }
                }
                if (y > 0) {
                    if (region[idx - width] == 1 && !done[idx - width]) {
                        done[idx - width] = true;
                        ind[++ins] = idx - width;
                    }
                }
                if (y < (height - 1)) {
                    if (region[idx + width] == 1 && !done[idx + width]) {
                        done[idx + width] = true;
                        ind[++ins] = idx + width;
                    }
                }
                // and diagonally.
                if (x > 0 && y > 0) {
                    if (region[idx - 1 - width] == 1 && !done[idx - 1 - width]) {
                        done[idx - 1 - width] = true;
                        ind[++ins] = idx - 1 - width;
                    }
                }
                if (x < (width - 1) && y > 0) {
                    if (region[idx + 1 - width] == 1 && !done[idx + 1 - width]) {
                        done[idx + 1 - width] = true;
                        ind[++ins] = idx + 1 - width;
                    }
                }
                if (x > 0 && y < (height - 1)) {
                    if (region[idx - 1 + width] == 1 && !done[idx - 1 + width]) {
                        done[idx - 1 + width] = true;
                        ind[++ins] = idx - 1 + width;
                    }
                }
                if (x < (width - 1) && y < (height - 1)) {
                    if (region[idx + 1 + width] == 1 && !done[idx + 1 + width]) {
                        done[idx + 1 + width] = true;
                        ind[++ins] = idx + 1 + width;
                    }
                }
            }
        }
    }
}
