/*
 * Turns a classifier's per-pixel labels for one spot into a segmentation mask by fitting a normal
 * model to the intensities of the pixels labelled 1 and of those labelled 0, then cutting between
 * the two fits. computeFlags asks the wrapped FlagRule for labels. fitThresholds then gives a
 * lower cut where the fits cross and an upper cut above both means, and classify relabels each
 * pixel against these cuts. The code falls back to the binarized input labels stored in lastMask,
 * and sets split, in three cases: the fit is rejected, a half-plane two-group test cannot separate
 * the groups, or the grown region is too small. Results are smoothed by RegionGrowing's majority
 * filter, may have enclosed -1 holes filled, and pass through markExceeding and preserveMarkers.
 * lastMask, split, skipSmoothing and threshold are fields rewritten by each call, so calls on one
 * instance share that state.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.math.ArrayStats;
import com.ixbenia.math.MutableDouble;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.util.IndexOps;

import java.awt.Rectangle;

public class ThresholdSegmenter
        implements FlagRule {
    /**
     * Supplies the starting labels. Its 1 and 0 pixels are the two groups whose intensities are
     * modelled, and classify and binarize carry its -2 pixels through unchanged.
     */
    FlagRule classifier;
    double scale = 1;

    /**
     * Patch bounds from the current FlagContext. Their width and height give the row-major layout
     * the majority-filter calls need.
     */
    private Rectangle bounds;

    /**
     * Label that classify gives a pixel whose value disagrees with its input label: an input 1
     * below the lower cut, or a non-1 inside the band.
     */
    public static final int LABEL_UNSURE = -3;

    /**
     * Holds the binarized input labels when fitThresholds rejects the fit, otherwise null.
     * fitThresholds sets it in both cases, so inside computeFlags it always reflects the current
     * call.
     */
    private int[] lastMask;

    /**
     * Base p-value cutoff for the two-group test. It is used unchanged once the smaller group has
     * at least 56 pixels.
     */
    public static final double EPSILON = 1e-15;
    /**
     * Cutoff from the latest call that reached the two-group test; it is overwritten each time.
     */
    public double threshold = EPSILON;
    /**
     * True when the latest computeFlags call fell back to the binarized labels.
     */
    private boolean split = false;
    /**
     * When true, computeFlags fills enclosed -1 holes before its final steps, except on the
     * test-failure path, which returns early.
     */
    private boolean refine = false;
    /**
     * Pixel count below which the test cutoff starts to loosen as the smaller group shrinks.
     */
    private int sizeLimit = 60;
    /**
     * Integer divisor: the cutoff's exponent rises by one for every five pixels missing below
     * sizeLimit, and any remainder is dropped.
     */
    private int sizeDivisor = 5;
    /**
     * Set by fitThresholds when the middle slice of good values mostly matches its sorted copy
     * outside headless mode. The full good sample is then used, and TwoGroupTest is built with
     * smoothing off.
     */
    private boolean skipSmoothing = false;

    /**
     * Builds a RingMask classifier from ringIn and ringOut, and enables hole refinement when ring
     * is true.
     */
    public ThresholdSegmenter(boolean ring, boolean bottomQuartile, float ringIn,
                              float ringOut, float bottomMultiplier, float topQuartile, float topMultiplier, float blankMultiplier) {
        this(new RingMask(ringIn, ringOut));
        refine = ring;
    }

    /**
     * Uses the given rule as the source of starting labels; refine stays off.
     */
    public ThresholdSegmenter(FlagRule clas) {
        classifier = clas;
    }

    /**
     * Returns one label per patch pixel. Control takes one of three paths chosen by fitThresholds:
     * a NaN lower cut reuses the binarized labels, a rejected fit merges them with the cut-based
     * labels, and an accepted fit runs the half-plane test and region growing.
     */
    @Override
    public int[] computeFlags(FlagContext fc) {
        int[] labels = classifier.computeFlags(fc);
        float[] vals = fc.getPixelValues();
        bounds = fc.getBounds();

        // Cleared first so that split reflects only this call; fitThresholds or a fallback branch
        // may set it again.
        split = false;
        MutableDouble bottomEstimate_ = new MutableDouble(0);
        MutableDouble topEstimate_ = new MutableDouble(Double.POSITIVE_INFINITY);
        // Besides the two cuts, this sets lastMask to null for an accepted fit and to the
        // binarized labels otherwise.
        fitThresholds(fc, labels, vals, bottomEstimate_, topEstimate_);
        float bottomEstimate = (float) bottomEstimate_.value;
        float topEstimate = (float) topEstimate_.value;

        int[] res;
        int[] old;
        int[] pass;
        if (!Float.isNaN(bottomEstimate)) {
            res = classify(labels, vals, bottomEstimate, topEstimate);
        } else {
            res = labels.clone();
        }

        // A NaN lower cut always makes fitThresholds store the binarized labels, so lastMask is
        // non-null on this branch.
        if (Float.isNaN(bottomEstimate)) {
            res = lastMask;
        } else if (lastMask != null) {
            pass = classify(labels, vals, bottomEstimate, topEstimate);
            res = RegionGrowing.majorityFilter(vals,
                    mergeLabels(lastMask, pass),
                    bounds.width, bounds.height, bottomEstimate, topEstimate);
        } else {
            // Accepted fit. The copy in old keeps the cut-based labels for a later fallback merge,
            // because pass is reassigned below.
            pass = classify(labels, vals, bottomEstimate, topEstimate);
            old = new int[pass.length];
            System.arraycopy(pass, 0, old, 0, pass.length);

            // Only pixels classed 1 or 0 inside fc.getSortOrder() are split into the good and bad
            // samples for the group test.
            int[] angleDisc = partitionByAngle(labels, fc);

            int[] positionIndices = fc.getSortOrder();

            // angleDisc is read in sort order, so the test groups are the half-plane survivors
            // among the pixels fitThresholds modelled.
            int[] angleDiscLabels = ArrayUtils.gather(angleDisc, positionIndices);
            int[] goodPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                    .equalIntScalar(angleDiscLabels, 1)));
            int[] badPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                    .equalIntScalar(angleDiscLabels, 0)));

            float[] posGood = ArrayUtils.gather(fc.getPixelValues(), goodPositions);
            float[] posBad = ArrayUtils.gather(fc.getPixelValues(), badPositions);

            // Both rows are padded with zeros to the longer group's length, and the true counts
            // travel separately in sampleSizes. Example: 40 good and 25 bad pixels give a 2 x 40
            // array whose bad row ends in 15 zeros.
            int newLength = Math.max(posGood.length, posBad.length);
            float[][] tmpRes = new float[2][newLength];

            for (int i = 0; i < newLength; i++) {
                if (i < posGood.length) {
                    tmpRes[0][i] = posGood[i];
                } else {
                    tmpRes[0][i] = 0;
                }
                if (i < posBad.length) {
                    tmpRes[1][i] = posBad[i];
                } else {
                    tmpRes[1][i] = 0;
                }
            }

            int[] sampleSizes = new int[2];
            sampleSizes[0] = posGood.length;
            sampleSizes[1] = posBad.length;

            float[] tmpValues = new float[vals.length];
            System.arraycopy(vals, 0, tmpValues, 0, vals.length);

            // The test's smoothing flag is the inverse of the skipSmoothing value that
            // fitThresholds chose for this call.
            TwoGroupTest test = new TwoGroupTest(sampleSizes, sampleSizes[0] + sampleSizes[1], 2, true, !skipSmoothing);

            test.load(tmpValues, tmpRes);
            double pl = test.normalPValue();

            int cellSize = Math.min(sampleSizes[0], sampleSizes[1]);

            // The exponent uses integer division. Example: with 30 pixels in the smaller group,
            // (60 - 30) / 5 = 6, so the cutoff is 1e-15 x 10^6 = 1e-9. With 56 or more pixels the
            // exponent is 0 and the cutoff stays 1e-15.
            threshold = EPSILON * Math.pow(10, Math.max(0, sizeLimit - cellSize) / sizeDivisor);

            // A p-value above the cutoff means the half-planes do not separate the groups, so the
            // binarized labels are used. This path returns at once and skips the refine step.
            if (pl > threshold) {
                lastMask = binarize(labels);

                old = mergeLabels(lastMask, old);

                split = true;
                // Same merge-and-smooth fallback as the rejected-fit branch, built here on the
                // cut-based labels saved in old.
                pass = RegionGrowing.majorityFilter(vals, old,
                        bounds.width, bounds.height, bottomEstimate,
                        topEstimate);

                pass = RegionGrowing.markExceeding(vals, pass,
                        bottomEstimate, topEstimate);
                pass = RegionGrowing.preserveMarkers(pass, labels);

                return pass;
            } else {
                // The groups separate. The cut-based mask is grown from the input labels, and only
                // the grown component overlapping the most input-1 pixels is kept.
                int[] grown = RegionGrowing.growMask(labels,
                        vals, pass, bounds,
                        bottomEstimate, topEstimate);
                Rectangle grownBounds = fc.getBounds();

                ComponentLabeler grl = new ComponentLabeler(grown,
                        grownBounds.width, grownBounds.height);
                int[] grownLabels = grl.getLabels();
                int[] compSizes = new int[grl.getCount()];
                // Counts, per component, the pixels that were 1 both before and after growing.
                // grownLabels indexes compSizes directly, so its values must be below getCount().
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i] == 1 && grown[i] == 1) {
                        compSizes[grownLabels[i]]++;
                    }
                }
                int dominant = IndexOps.argMax(compSizes);
                // Grown pixels in every other component become -1, leaving a single object before
                // smoothing.
                for (int i = 0; i < grown.length; i++) {
                    if (grown[i] == 1 && grownLabels[i] != dominant) {
                        grown[i] = -1;
                    }
                }
                res = RegionGrowing.majorityFilter(vals, grown,
                        grownBounds.width, grownBounds.height,
                        bottomEstimate, topEstimate);

                int[] regionIndices = fc.getSortOrder();
                int[] regionClasses = ArrayUtils.gather(res, regionIndices);
                int[] regionPositive = ArrayUtils.gather(regionIndices, ArrayOps
                        .trueIndices(ArrayOps.equalIntScalar(regionClasses, 1)));

                // Size check: the code falls back when the positive pixels in sort order number
                // fewer than 20% of a circle whose radius is the location size. Example: size 10
                // gives an area of about 314, so 62 or fewer positive pixels trigger the fallback.
                double radius = fc.getLocation().getSize();
                double cellArea = Math.PI * radius * radius;
                if (regionPositive.length < 0.2 * cellArea) {
                    lastMask = binarize(labels);

                    old = mergeLabels(lastMask, old);

                    split = true;
                    res = RegionGrowing.majorityFilter(vals, old,
                            grownBounds.width, grownBounds.height,
                            bottomEstimate, topEstimate);
                }
            }
        }

        // Runs on every path that does not return early, including the NaN and rejected-fit paths.
        if (refine) {
            res = RegionGrowing.majorityFilter(vals,
                    floodFillRegions(res, fc),
                    bounds.width, bounds.height,
                    bottomEstimate, topEstimate);
        }

        // Final steps shared by the non-returning paths. The original labels are passed again so
        // preserveMarkers can consult the classifier's output.
        pass = RegionGrowing.markExceeding(vals, res,
                bottomEstimate, topEstimate);
        pass = RegionGrowing.preserveMarkers(pass, labels);
        return pass;
    }

    /**
     * Labels each pixel from its input label and its value against the band [bottom, top]. An
     * input -2 stays -2. Below the band gives 0, or LABEL_UNSURE for an input 1. In the band gives
     * 1 for an input 1, else LABEL_UNSURE. Above the band, or a NaN value, gives -1. Example: with
     * band [50, 200], an input-1 pixel at 40 and an input-0 pixel at 120 both become -3.
     */
    private int[] classify(int[] labels, float[] vals, float bottomEstimate, float topEstimate) {
        int[] result = new int[vals.length];
        for (int i = 0; i < vals.length; i++) {
            if (labels[i] == -2) {
                result[i] = -2;
            } else {
                if (vals[i] < bottomEstimate) {
                    if (labels[i] == 1) {
                        result[i] = LABEL_UNSURE;
                    } else {
                        result[i] = 0;
                    }
                } else {
                    if (vals[i] <= topEstimate &&
                            vals[i] >= bottomEstimate) {
                        if (labels[i] == 1) {
                            result[i] = 1;
                        } else {
                            result[i] = LABEL_UNSURE;
                        }
                    } else {
                        result[i] = -1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fits a normal model to each labelled group and writes the lower cut to bottomEstimate_ and
     * the upper cut to topEstimate_. It also sets skipSmoothing, and on a rejected fit it sets
     * lastMask and split.
     */
    private void fitThresholds(FlagContext fc, int[] labels, float[] vals, MutableDouble bottomEstimate_,
                               MutableDouble topEstimate_) {

        int[] positionIndices = fc.getSortOrder();

        int[] cellClasses = ArrayUtils.gather(labels, positionIndices);

        int[] goodPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, 1)));
        int[] badPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, 0)));

        // Only the 20%-80% slice of good positions, taken in sort order, is used unless
        // skipSmoothing switches to the full group below.
        float[] goodValues = extractSpan(goodPositions, vals, .2f, .8f);
        // Counts the positions where the slice equals its sorted copy element by element. More
        // than three quarters turns on skipSmoothing, but never in headless mode.
        int sortedCount = ArrayOps.trueIndices(ArrayOps.equalFloats(goodValues, IndexOps.sortedCopy(goodValues)))
                .length;
        skipSmoothing = sortedCount > goodValues.length * .75 && !ImageneGui.isHeadlessMode();
        if (skipSmoothing) {
            goodValues = ArrayUtils.gather(vals, goodPositions);
        }
        float muGood = (float) ArrayStats.mean(goodValues);
        // Deviations are widened by 2.16 before use, so the upper cut below lies about 6.5
        // unscaled deviations above a mean.
        float sdGood = (float) ArrayStats.stdDev(goodValues) * 2.16f;


        float[] badValues = extractSpan(badPositions, vals, .2f, .8f);
        float muBad = (float) ArrayStats.mean(badValues);
        float sdBad = (float) ArrayStats.stdDev(badValues) * 2.16f;


        // Ratio of the two densities' peak heights, which reduces to sdGood / sdBad. It is
        // computed from the deviations before the zero guard below.
        float ratio = (float) (1 / (Math.sqrt(2 * Math.PI) * sdBad)) /
                (float) (1 / (Math.sqrt(2 * Math.PI) * sdGood));

        // A zero deviation, as from a group whose values are all equal, is replaced by 0.1 so that
        // findCrossover neither divides by zero in its log ratio nor takes the log of zero.
        if (sdGood == 0) {
            sdGood = .1f;
        }
        if (sdBad == 0) {
            sdBad = .1f;
        }

        bottomEstimate_.value = findCrossover(muGood, sdGood, muBad, sdBad, ratio);
        // Example: muGood 100 with scaled sdGood 10, and muBad 40 with scaled sdBad 5, give
        // max(130, 55) = 130.
        topEstimate_.value = Math.max(muGood + sdGood * 3, muBad + sdBad * 3);

        // The fit is rejected when the 0 group's mean is not below the 1 group's, or when the
        // crossover is negative or NaN.
        if (muBad >= muGood || (bottomEstimate_.value < 0) || (Double.isNaN(bottomEstimate_.value))) {
            lastMask = binarize(labels);
            split = true;
        } else {
            lastMask = null;
        }
    }

    /**
     * Returns the values at a middle slice of indices, taken by position in the index array, from
     * floor(start x n) up to ceil(stop x n) exclusive. Example: with n = 10, 0.2 and 0.8 select
     * indices[2] to indices[7], six values. With n = 1 the one value is kept, and with n = 0 the
     * result is empty.
     */
    private float[] extractSpan(int[] indices, float[] values, float startFraction, float stopFraction) {
        int startIdx = (int) Math.floor(startFraction * indices.length);
        int endIdx = (int) Math.ceil(stopFraction * indices.length);
        float[] selected = new float[endIdx - startIdx];

        for (int i = 0; i < selected.length; i++) {
            selected[i] = values[indices[i + startIdx]];
        }

        return selected;
    }

    // Intersection point of the two fitted normal distributions
    private float findCrossover(float muGood, float sigGood, float muBad, float sigBad, float ratio) {
        // Solves a x^2 + b x + c = 0, built from both means and deviations. Equal deviations make
        // a zero and the equation linear. If the means are also equal, b is zero too and the
        // result is NaN, which fitThresholds rejects.
        float sigGoodSqr = sigGood * sigGood;
        float sigBadSqr = sigBad * sigBad;

        float a = sigGoodSqr - sigBadSqr;
        float b = 2 * (sigBadSqr * muGood - sigGoodSqr * muBad);
        float c = (float) (sigGoodSqr * muBad * muBad - sigBadSqr * muGood * muGood
                - sigGoodSqr * sigBadSqr * Math.log(sigGood / sigBad));

        float i1;

        if (a == 0) {
            i1 = -c / b;
        } else {
            // A negative discriminant gives NaN roots. Neither range test below then holds, so NaN
            // is returned and the fit is rejected.
            float x1 = (float) Math.sqrt(b * b - 4 * a * c);
            float z1, z2;
            z1 = (-b + x1) / (2 * a);
            z2 = (-b - x1) / (2 * a);

            // z1 is kept only when it lies strictly between the means; otherwise z2 is taken
            // without a range check.
            if (muBad < z1 && z1 < muGood) {
                i1 = z1;
            } else {
                i1 = z2;
            }

            // Root not between the means: solve again including the density ratio
            if (i1 >= muGood || i1 <= muBad) {
                // The log of sdGood / sdBad is replaced by the log of sdGood / (sdBad x ratio).
                // When neither deviation hit the zero guard, ratio equals sdGood / sdBad, so this
                // log is about zero and the retry solves without that term. The result may still
                // lie outside the means.
                x1 = (float) Math.sqrt(b * b - 4 * a * (sigGoodSqr * muBad * muBad - sigBadSqr * muGood * muGood
                        - sigGoodSqr * sigBadSqr * (float) Math.log(sigGood / (sigBad * ratio))));

                z1 = (-b + x1) / (2 * a);
                z2 = (-b - x1) / (2 * a);

                if (muBad < z1 && z1 < muGood) {
                    i1 = z1;
                } else {
                    i1 = z2;
                }
            }
        }
        return i1;
    }

    /**
     * Keeps 1 and -2 and maps every other label, including -1 and LABEL_UNSURE, to 0.
     */
    private static int[] binarize(int[] labels) {
        int[] result = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == 1) {
                result[i] = 1;
            } else {
                if (labels[i] != -2) {
                    result[i] = 0;
                } else {
                    result[i] = -2;
                }
            }
        }
        return result;
    }

    /**
     * Splits the patch with a line through its centre and relabels the two input groups by side.
     * Slopes come from 8 steps of 45 degrees starting at 10 radians. Because tan repeats every 180
     * degrees, only 4 distinct lines are tried. For each line, the mean 0-group value on each side
     * is taken, and the side with the lowest mean over all tries wins.
     */
    private static int[] partitionByAngle(int[] labels, FlagContext fc) {
        int[] result = new int[labels.length];
        System.arraycopy(labels, 0, result, 0, labels.length);

        int[] positionIndices = fc.getSortOrder();

        int[] cellClasses = ArrayUtils.gather(labels, positionIndices);

        int[] goodPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, 1)));
        int[] badPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, 0)));

        float[] posGood = ArrayUtils.gather(fc.getPixelValues(), goodPositions);
        float[] posBad = ArrayUtils.gather(fc.getPixelValues(), badPositions);

        int width = fc.getBounds().width;
        int height = fc.getBounds().height;

        float arc = 10f;

        float slope = 0;

        float meanIn = 0;
        float meanOut = 0;

        // Starts far above any likely mean, so the first non-empty side sets the minimum. With no
        // 0-group pixels, slope stays 0 and out stays true, so 1-group pixels above the middle row
        // become -1.
        float outMean = 1000000000000000f;

        int nDivisions = 8;

        boolean out = true;

        for (int n = 0; n < nDivisions; n++) {
            float tmpSlope = (float) Math.tan(arc + n * Math.toRadians(360) / nDivisions);
            float tmpMeanOut = 0;
            float tmpMeanIn = 0;

            int countOut = 0, countIn = 0;

            for (int i = 0; i < posBad.length; i++) {
                // A pixel at row index / width and column index % width is on the out side when
                // (height/2 - row) <= slope x (column - width/2), using integer halves, with rows
                // counted upward from the centre.
                if (height / 2 - (badPositions[i] / width) <=
                        tmpSlope *
                                ((badPositions[i] % width) -
                                        width / 2)) {
//                    greater
                    tmpMeanOut += posBad[i];
                    countOut++;
                } else {
//                    lesser
                    tmpMeanIn += posBad[i];
                    countIn++;
                }
            }

            // Both sides are checked against one running minimum, so out records which side of the
            // winning line held it.
            if (countOut > 0) {
                tmpMeanOut = tmpMeanOut / countOut;
                if (tmpMeanOut < outMean) {
                    outMean = tmpMeanOut;
                    out = true;
                    slope = tmpSlope;
                }
            }
            if (countIn > 0) {
                tmpMeanIn = tmpMeanIn / countIn;
                if (tmpMeanIn < outMean) {
                    outMean = tmpMeanIn;
                    out = false;
                    slope = tmpSlope;
                }
            }
        }

        // 0-group pixels on the winning, lowest-mean side and 1-group pixels on the other side
        // become -1. The surviving 1s and 0s therefore lie on opposite sides of the line.
        for (int i = 0; i < posBad.length; i++) {
            if (height / 2 - (badPositions[i] / width) <=
                    slope *
                            ((badPositions[i] % width) -
                                    width / 2)) {
                if (out) {
                    result[badPositions[i]] = -1;
                }
            } else {
                if (!out) {
                    result[badPositions[i]] = -1;
                }
            }
        }

        for (int i = 0; i < posGood.length; i++) {
            if (height / 2 - (goodPositions[i] / width) <=
                    slope *
                            ((goodPositions[i] % width) -
                                    width / 2)) {
                if (!out) {
                    result[goodPositions[i]] = -1;
                }
            } else {
                if (out) {
                    result[goodPositions[i]] = -1;
                }
            }
        }

        return result;
    }

    /**
     * Finds -1 pixels in sort order that cannot be reached from a 0 pixel through 4-connected -1
     * pixels. It relabels them 1 when their median value is below the median of the 1 pixels.
     * Reachability comes from repeated sweeps: a -1 pixel is marked when a neighbour is 0 or an
     * already marked -1.
     */
    private static int[] floodFillRegions(int[] labels, FlagContext fc) {
        int[] result = new int[labels.length];
        System.arraycopy(labels, 0, result, 0, labels.length);

        int[] positionIndices = fc.getSortOrder();

        int[] cellClasses = ArrayUtils.gather(labels, positionIndices);

        int[] goodPositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, 1)));
        int[] unsurePositions = ArrayUtils.gather(positionIndices, ArrayOps.trueIndices(ArrayOps
                .equalIntScalar(cellClasses, -1)));

        float[] unsureValues = ArrayUtils.gather(fc.getPixelValues(), unsurePositions);
        float[] goodValues = ArrayUtils.gather(fc.getPixelValues(), goodPositions);

        int width = fc.getBounds().width;
        int height = fc.getBounds().height;

        int[] unvisitedRemainder = null;
        boolean f;
        boolean[] fill, visited;
        boolean fc_;
        int fIndex, xPosition, yPosition, uIndex;

        if (unsurePositions.length > 0) {
            visited = new boolean[unsurePositions.length];
            fill = new boolean[labels.length];
            fIndex = 0;
            uIndex = 0;
            fc_ = true;
            f = false;

            for (int i = 0; i < unsurePositions.length; i++) {
                visited[i] = false;
            }

            for (int i = 0; i < labels.length; i++) {
                fill[i] = false;
            }

            // Each sweep that keeps the loop going marks at least one new pixel, so there are at
            // most one more sweep than -1 pixels.
            while (fc_) {
                fc_ = false;
                for (int i = 0; i < unsurePositions.length; i++) {
                    if (!visited[i]) {
                        xPosition = unsurePositions[i] % width;
                        yPosition = unsurePositions[i] / width;

                        if (xPosition > 0) {
                            // Every test rechecks visited[i], so a pixel is marked and counted in
                            // fIndex at most once, even when several neighbours qualify.
                            if (!visited[i] && labels[unsurePositions[i] - 1] == 0) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                            if (!visited[i] && labels[unsurePositions[i] - 1] == -1 &&
                                    fill[unsurePositions[i] - 1]) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                        }
                        if (xPosition < width - 1) {
                            if (!visited[i] && labels[unsurePositions[i] + 1] == 0) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                            if (!visited[i] && labels[unsurePositions[i] + 1] == -1 &&
                                    fill[unsurePositions[i] + 1]) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                        }
                        if (yPosition > 0) {
                            if (!visited[i] && labels[unsurePositions[i] - width] == 0) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                            if (!visited[i] && labels[unsurePositions[i] - width] == -1 &&
                                    fill[unsurePositions[i] - width]) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;

                            }
                        }
                        if (yPosition < height - 1) {
                            if (!visited[i] && labels[unsurePositions[i] + width] == 0) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                            if (!visited[i] && labels[unsurePositions[i] + width] == -1 &&
                                    fill[unsurePositions[i] + width]) {
                                visited[i] = true;
                                fill[unsurePositions[i]] = true;
                                fc_ = true;
                                fIndex++;
                            }
                        }
                    }
                }
            }

            // fIndex equals the number of marked pixels, so these arrays fit the unmarked ones
            // exactly. Example: 12 -1 pixels with 9 reached leave 3, gathered in sort order.
            if (fIndex != unsurePositions.length) {
                float[] unvisited = new float[unsurePositions.length - fIndex];
                unvisitedRemainder = new int[unsurePositions.length - fIndex];
                for (
                        int i = 0, j = 0;
                        i < unsurePositions.length; i++) {
                    if (!visited[i]) {
                        unvisited[j] = unsureValues[i];
                        unvisitedRemainder[j] = unsurePositions[i];
                        j++;
                    }
                }
                f = (ArrayStats.median(unvisited) < ArrayStats.median(goodValues));
            }

            // f stays false when every -1 pixel was reached, so this loop only runs when
            // unvisitedRemainder has been built.
            if (((unsurePositions.length) - fIndex) > 0 && f) {
                for (int i = 0; i < unvisitedRemainder.length; i++) {
                    result[unvisitedRemainder[i]] = 1;
                }
            }
        }
        return result;
    }

    /**
     * Starts from lastMask and writes -1 where the cut-based labels contradict it: a -1 over a 0
     * or a 1, or a 1 over a 0. Other cases keep the lastMask value, such as LABEL_UNSURE over a 1
     * or anything over -2. Entries past the shorter array stay 0.
     */
    private static int[] mergeLabels(int[] lastMask, int[] pass) {
        int[] old = new int[pass.length];
        for (int i = 0; i < pass.length && i < lastMask.length; i++) {
            if ((lastMask[i] == 0 && pass[i] == -1)
                    || (lastMask[i] == 1 && pass[i] == -1)
                    || (lastMask[i] == 0 && pass[i] == 1)) {
                old[i] = -1;
            } else {
                old[i] = lastMask[i];
            }
        }
        return old;
    }

    /**
     * Reports whether the last computeFlags call fell back to the binarized labels.
     */
    public boolean isSplit() {
        return split;
    }

    public boolean isEnabled() {
        return true;
    }
}
