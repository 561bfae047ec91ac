package com.ixbenia.imagene.spot;

import VisualNumerics.math.Statistics;

import com.ixbenia.math.ArrayStats;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.util.ShapeFeatures;

import java.awt.geom.Point2D;
import java.util.Arrays;

/**
 * Holds per-spot statistics read once from a FlagContext in the constructor, and derives shape and
 * coverage scores from its pixel index lists. Pixel lists hold linear indices into the region
 * bounds, index = y * width + x.
 */
public class RegionStats
{

    private final float[] signalValues;

    private final float[] backgroundValues;

    private final float[] pixelValues;

    private final FlagContext source;


    private final int[] ringPixels;

    private final int[] outerPixels;

    private final int[] regionPixels;

    private final double centerX;

    private final double centerY;

    private final double radius;

    private final double signalMean;

    private final double signalStdev;

    private final double backgroundMean;

    private final double backgroundStdev;

    private final double nullMarker;

    private final int width;

    private final int height;


    public RegionStats(final FlagContext source)

    {

        this.source = source;
        nullMarker = FlagRule.FLAG_INVALID;
        width = source.getBounds().width;
        height = source.getBounds().height;

        signalValues = source.getSelectedValues();

        // An empty signal list gets mean 0 and stdev 1 rather than dividing by a zero length, so
        // both final fields are always assigned.
        if (signalValues.length > 0)


        {
            //compute the mean signal value
            signalMean = (ArrayUtils.sum(signalValues)) / signalValues.length;
            //compute the standard deviation of the signal values
            signalStdev = ArrayStats.stdDev(signalValues);
        }


        else
        {
            signalMean = 0;
            signalStdev = 1;
        }
        //same for the background values

        backgroundValues = source.getOffValues();

        // Same rule as for the signal: an empty background list gets mean 0 and stdev 1.
        if (backgroundValues.length > 0)
        {
            backgroundMean = (ArrayUtils.sum(backgroundValues)) / backgroundValues.length;
            backgroundStdev = ArrayStats.stdDev(backgroundValues);
        }
        else
        {
            backgroundMean = 0;
            backgroundStdev = 1;
        }


        //retrieve the region pixel values

        pixelValues = source.getPixelValues();

        //retrieve the pixels of the ring surrounding the spot
        ringPixels = source.getRingPixels();
        //retrieve the pixels of the outer region surrounding the spot
        outerPixels = source.getOuterPixels();

        //retrieve the pixels contained in the region of interest
        regionPixels = source.getRegionPixels();

        //locate the spot center relative to the upper left corner of the region bounds
        Point2D center = null;
        // Elements 0 and 1 of the quick shape features are used as the spot centre in transformed
        // coordinates, and element 3 sets the radius.
        float[] shapes = ShapeFeatures.computeFeaturesQuick(source);
        Point2D cent = new Point2D.Double(shapes[0], shapes[1]);
        try
        {
            // Maps the centre back through the inverse of the source transform. If that fails,
            // only a message is printed and center stays null.
            center = (source.getTransform().createInverse()).transform(cent, null);
        }
        catch (Exception exception)
        {
            System.out.println("Inverse transform failed in ComplexMeasurements!");
        }
        // Half of shapes[3], rounded up: 7 gives a radius of 4, and 8 also gives 4.
        radius = Math.ceil(shapes[3]/2.0);
        final Point2D.Double upperleft = new Point2D.Double(source.getBounds().x,
                                                            source.getBounds().y);

        // Shifts the centre into the same frame as the pixel indices, relative to the upper left
        // corner of the bounds.
        centerX = center.getX() - upperleft.getX();
        centerY = center.getY() - upperleft.getY();


    }

    /**
     * Widens each float to a double so float arrays can be passed to the double-based median.
     */
    private double[] toDoubleArray(final float[] x)

    {
        final double[] d = new double[x.length];
        for (int i = 0; i < x.length; i++)
        {
            d[i] = x[i];
        }

        return d;

    }


    /**
     * Finds how many points in the array are inside the spot circle.
     *
     * @param etchedspot        A region of identified flagged pixels
     * @return                  The number of flagged pixels inside the spot circle
     */
    private int countInside(final int[] etchedspot)

    {

        //finds the number of pixels in the region which lie inside the spot interior

        int counter = 0;
        int x;
        int y;
        for (int i = 0; i < etchedspot.length; i++)
        {
            // Splits a linear index into column and row. With width 10, index 37 gives y 3 and x
            // 7.
            y = etchedspot[i] / width;
            x = etchedspot[i] - y * width;
            // The test is strict, so a pixel exactly on the circle counts as outside. This matches
            // the >= in countOutside, so for the same array inside + outside always equals its
            // length.
            if ((((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY))) <
                    radius * radius)
            {

                counter++;

            }
        }

        return counter;

    }

    /**
     * relevant is indexed by position in etchedspot, not by pixel index, so the two arrays must be
     * parallel.
     */
    private int countInsideMarked(final int[] etchedspot, boolean[] relevant)

    {

        //finds the number of marked pixels in the region which lie inside the spot interior

        int counter = 0;
        int x;
        int y;
        for (int i = 0; i < etchedspot.length; i++)
        {
            y = etchedspot[i] / width;
            x = etchedspot[i] - y * width;
            // A pixel is counted only when it is both inside the circle and flagged at the same
            // position in relevant.
            if (((((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY))) <
                    radius * radius) && (relevant[i]))
            {

                counter++;

            }
        }

        return counter;

    }


    /**
     * Finds how many points in the array are outside the spot circle.
     *
     * @param etchedspot        A region of identified flagged pixels
     * @return                  The number of flagged pixels outside the spot circle
     */
    private int countOutside(final int[] etchedspot)

    {

        //finds the number of pixels in the region which lie outside the spot interior

        int counter = 0;
        int x;
        int y;
        for (int i = 0; i < etchedspot.length; i++)
        {
            y = etchedspot[i] / width;
            x = etchedspot[i] - y * width;
            if ((((x - centerX) * (x - centerX)) + ((y - centerY) * (y - centerY))) >=
                    radius * radius)
            {

                counter++;

            }
        }

        return counter;

    }


    /**
     * Returns one minus the fraction of the spot circle covered by region, ring
     * and out-of-bounds pixels, floored at zero.
     *
     */
    public float computeScore()

    {

        //count the circle pixels that fall outside the region bounds

        int extracounter = 0;
        // Scans the bounding square of the circle. Only cells that are inside the circle and
        // outside the region bounds are counted, so the part of the spot cut off by the image edge
        // still counts as covered.
        for (int x1 = (int) (centerX - radius); x1 <= (int) (centerX + radius); x1++)
        {
            for (int y1 = (int) (centerY - radius); y1 <= (int) (centerY + radius); y1++)
            {

                if ((((x1 < 0) || (x1 >= source.getBounds().width) || (y1 < 0) || (y1 >= source.getBounds().height))) &&
                        ((((x1 - centerX) * (x1 - centerX)) + ((y1 - centerY) * (y1 - centerY))) <
                                radius * radius))
                {

                    extracounter++;

                }
            }
        }

        int regionInside = countInside(regionPixels);
        int regionOutside = countOutside(regionPixels);
        int interiorInside = countInside(ringPixels);
        int interiorOutside = countOutside(ringPixels);
        int exteriorInside = countInside(outerPixels);
        int exteriorOutside = countOutside(outerPixels);
        //number of pixels that are in spot
        int in = exteriorInside + regionInside + interiorInside;
        //number of pixels that are out of spot
        int out = interiorOutside + regionOutside + exteriorOutside;


        //compute the fraction of the pixels inside the spot that belong to the region, the ring or lie out of bounds
        float interiorFraction = (float) (regionInside + interiorInside + extracounter) / in;
        //compute the outer pixels outside the spot relative to the number of signal values
        float exteriorFraction = (float) exteriorOutside / signalValues.length;


        float temp;

        // Floors the score at zero. An interiorFraction of 1.2 gives 0, and 0.25 gives 0.75.
        if (1 - interiorFraction >= 0)
        {
            temp = 1 - interiorFraction;
        }
        else
        {
            temp = 0;
        }

        return temp;


    }


    //score variant counting only the marked region pixels; returns one minus the marked fraction, floored at zero

    public float computeScoreWithMask(boolean[] relevant)
    {

        //count the circle pixels that fall outside the region bounds

        int extracounter = 0;
        // Same out-of-bounds circle count as in computeScore.
        for (int x1 = (int) (centerX - radius); x1 <= (int) (centerX + radius); x1++)
        {
            for (int y1 = (int) (centerY - radius); y1 <= (int) (centerY + radius); y1++)
            {

                if ((((x1 < 0) || (x1 >= source.getBounds().width) || (y1 < 0) || (y1 >= source.getBounds().height))) &&
                        ((((x1 - centerX) * (x1 - centerX)) + ((y1 - centerY) * (y1 - centerY))) <
                                radius * radius))
                {

                    extracounter++;

                }
            }
        }

        // keeping from computeRegionStats is passed as the mask here, so the marked pixels are
        // those flagged as connected to the background.
        int markedInside = countInsideMarked(regionPixels, relevant);
        int regionInside = countInside(regionPixels);
        int regionOutside = countOutside(regionPixels);
        int interiorInside = countInside(ringPixels);
        int interiorOutside = countOutside(ringPixels);
        int exteriorInside = countInside(outerPixels);
        int exteriorOutside = countOutside(outerPixels);
        //number of pixels that are in spot
        int in = exteriorInside + regionInside + interiorInside;
        //number of pixels that are out of spot
        int out = interiorOutside + regionOutside + exteriorOutside;


        //compute the fraction of the pixels inside the spot that are marked region, ring or out-of-bounds pixels
        float interiorFraction = (float) (markedInside + interiorInside + extracounter) / in;
        //compute the outer pixels outside the spot relative to the number of signal values
        float exteriorFraction = (float) exteriorOutside / signalValues.length;


        float temp;

        if (1 - interiorFraction >= 0)
        {
            temp = 1 - interiorFraction;
        }
        else
        {
            temp = 0;
        }

        return temp;


    }


    /**
     * Finds the minimum of two doubles
     *
     */

    private double minimum(final double a,
                           final double b)

    {

        if (a < b)
        {
            return a;
        }


        return b;

    }


    /**
     * Finds the maximum of two doubles
     *
     */

    private double maximum(final double a,
                           final double b)

    {

        if (a > b)
        {
            return a;
        }


        return b;

    }

    //computes the circularity of a flagged region


    private float computeCircularity(boolean relevant[],
                                     int counter) {

        // Works on a copy so the marks 2 (border) and 3 (interior neighbour) never reach the
        // source mask. Cells that still hold -1 are the ones not yet claimed.
        int[] imageIndex = new int[source.getFlags().length];
        System.arraycopy(source.getFlags(), 0, imageIndex, 0, source.getFlags().length);

        // Each border entry comes from a distinct -1 cell, because the cell is set to 2 as soon as
        // it is added. Sizing this array by the region length therefore assumes every -1 cell
        // belongs to regionPixels.
        int[] borderIndex = new int[regionPixels.length];
        int counterB = 0;
        int interiorIndex = 0;
        int pixx = 0;
        int[] regionIndex = new int[regionPixels.length + ringPixels.length];
        int countbad = 0;

        for (int i = 0; i < borderIndex.length; i++) {
            borderIndex[i] = -1;
        }

        for (int i = 0; i < outerPixels.length; i++) {
            int ind = outerPixels[i];
            // A remainder greater than 0 means the pixel is not in the left column. An edge pixel
            // instead adds one to pixx, the count of neighbours that fall outside the image.
            if ((ind % width) > 0) {
                if (imageIndex[ind - 1] == -1) {
                    borderIndex[counterB] = ind - 1;
                    counterB = counterB + 1;
                    imageIndex[ind - 1] = 2;
                    //test for whether this pixel is relevant
                    int kk = 0;
                    boolean cont1 = true;
                    // Linear search for the neighbour's position in regionPixels, so relevant can
                    // be indexed in parallel. It relies on every -1 cell being listed in
                    // regionPixels.
                    while (cont1) {
                        if (regionPixels[kk] == (ind - 1)) {
                            cont1 = false;
                        }
                        kk = kk + 1;
                    }
                    if (relevant[kk - 1]) {
                        countbad = countbad + 1;
                    }
                }
            }
            else {
                pixx = pixx + 1;
            }
            // (ind + 1) % width is 0 only when ind is in the last column, so this is the
            // right-edge test.
            if (((ind + 1) % width) > 0) {
                if (imageIndex[ind + 1] == -1) {
                    borderIndex[counterB] = ind + 1;
                    counterB = counterB + 1;
                    imageIndex[ind + 1] = 2;
                    //test for whether this pixel is relevant
                    int kk = 0;
                    boolean cont1 = true;
                    while (cont1) {
                        if (regionPixels[kk] == (ind + 1)) {
                            cont1 = false;
                        }
                        kk = kk + 1;
                    }
                    if (relevant[kk - 1]) {
                        countbad = countbad + 1;
                    }
                }
            }
            else {
                pixx = pixx + 1;
            }
            if ((ind - width) >= 0) {
                if (imageIndex[ind - width] == -1) {
                    borderIndex[counterB] = ind - width;
                    counterB = counterB + 1;
                    imageIndex[ind - width] = 2;
                    //test for whether this pixel is relevant
                    int kk = 0;
                    boolean cont1 = true;
                    while (cont1) {
                        if (regionPixels[kk] == (ind - width)) {
                            cont1 = false;
                        }
                        kk = kk + 1;
                    }
                    if (relevant[kk - 1]) {
                        countbad = countbad + 1;
                    }
                }
            }
            else {
                pixx = pixx + 1;
            }

            // Neighbours beyond the last row fall outside the mask length and count toward pixx.
            if (((ind + width)) < imageIndex.length) {
                if (imageIndex[ind + width] == -1) {
                    borderIndex[counterB] = ind + width;
                    counterB = counterB + 1;
                    imageIndex[ind + width] = 2;
                    //test for whether this pixel is relevant
                    int kk = 0;
                    boolean cont1 = true;
                    while (cont1) {
                        if (regionPixels[kk] == (ind + width)) {
                            cont1 = false;
                        }
                        kk = kk + 1;
                    }
                    if (relevant[kk - 1]) {
                        countbad = countbad + 1;
                    }
                }
            }
            else {
                pixx = pixx + 1;
            }

        }

        // Second pass: neighbours of outer pixels that still hold 0 are marked 3 once each and
        // counted as interior perimeter.
        for (int i = 0; i < outerPixels.length; i++) {
            int ind = outerPixels[i];
            // ind - (ind / width) * width is ind % width. Since it is an integer, > 0.1 is the
            // same as > 0.
            if (((ind - ((ind / width) * width)) > 0.1) && (imageIndex[ind - 1] == 0)) {
                regionIndex[interiorIndex] = ind - 1;
                interiorIndex = interiorIndex + 1;
                imageIndex[ind - 1] = 3;
            }
            if ((((ind + 1) - (((ind + 1) / width) * width)) > 0.1) && (imageIndex[ind + 1] == 0)) {
                regionIndex[interiorIndex] = ind + 1;
                interiorIndex = interiorIndex + 1;
                imageIndex[ind + 1] = 3;
            }
            if (((ind - width) >= 0) && (imageIndex[ind - width] == 0)) {
                regionIndex[interiorIndex] = ind - width;
                interiorIndex = interiorIndex + 1;
                imageIndex[ind - width] = 3;
            }

            if (((ind + width)) < imageIndex.length && (imageIndex[ind + width] == 0)) {
                regionIndex[interiorIndex] = ind + width;
                interiorIndex = interiorIndex + 1;
                imageIndex[ind + width] = 3;
            }
        }

        //area of large ring = outerPixels.length + counter
        //perimeter of large ring = relevant border pixels + interior neighbours + out-of-bounds neighbours
        int perimeter = countbad + interiorIndex;
        // Circularity 4πA/P², capped at 1, with area = outer pixels + counter. For example, A =
        // 100 and P = 40 gives about 0.785. When the perimeter is 0, the division gives Infinity,
        // which the cap turns into 1.
        return (float) Math.min(4 * Math.PI * ((double) outerPixels.length + counter) / ((double) (perimeter + pixx) * (perimeter + pixx)), 1.0);
    }



    /**
     *
     * Computes the border count, the area, the median border score, the circularity
     * and the fraction of the perimeter lying outside the region bounds.
     *
     */
    public float[] computeShapeStats()
    {
        // Pixel values are read by absolute pixel index, so this array must cover the full mask.
        int[] imageIndex = new int[source.getFlags().length];
        float[] imageValues = source.getPixelValues();
        float[] shapeStats = new float[5];
        System.arraycopy(source.getFlags(),0,imageIndex,0,source.getFlags().length);

        // As in computeCircularity, border entries are distinct -1 cells, so the region length
        // bounds their number.
        int[] borderIndex = new int[regionPixels.length];
        int counterB =0;
        int interiorIndex = 0;
        int pixx = 0;
        int[] regionIndex = new int[regionPixels.length+ringPixels.length];

        for (int i=0; i<borderIndex.length; i++)
        {
            borderIndex[i] = -1;
        }

        for (int i=0; i<outerPixels.length; i++)
        {
            int ind = outerPixels[i];
            if ((ind%width)>0)
            {
                if (imageIndex[ind-1] == -1)
                {
                    borderIndex[counterB] = ind-1;
                    counterB = counterB+1;
                    imageIndex[ind-1]=2;
                }
            }
            else
            {
                pixx = pixx+1;
            }
            if (((ind+1)%width)>0)
            {
                if (imageIndex[ind+1] == -1)
                {
                    borderIndex[counterB] = ind+1;
                    counterB = counterB+1;
                    imageIndex[ind+1]=2;
                }
            }
            else
            {
                pixx = pixx+1;
            }
            if ((ind-width)>=0)
            {
                if (imageIndex[ind-width] == -1)
                {
                    borderIndex[counterB] = ind-width;
                    counterB = counterB+1;
                    imageIndex[ind-width]=2;
                }
            }
            else
            {
                pixx = pixx+1;
            }

            if (((ind+width))<imageIndex.length)
            {
                if (imageIndex[ind+width] == -1)
                {
                    borderIndex[counterB] = ind+width;
                    counterB = counterB+1;
                    imageIndex[ind+width]=2;
                }
            }
            else
            {
                pixx = pixx+1;
            }

        }

        for (int i=0; i<outerPixels.length; i++)
        {
            int ind = outerPixels[i];
            if (((ind-((ind/width)*width)) > 0.1) && (imageIndex[ind-1]==0))
            {
                regionIndex[interiorIndex] = ind-1;
                interiorIndex = interiorIndex+1;
                imageIndex[ind-1] = 3;
            }
            if ((((ind+1)-(((ind+1)/width)*width))>0.1) && (imageIndex[ind+1]==0))
            {
                regionIndex[interiorIndex] = ind+1;
                interiorIndex= interiorIndex+1;
                imageIndex[ind+1] = 3;
            }
            if (((ind-width)>=0)&&(imageIndex[ind-width]==0))
            {
                regionIndex[interiorIndex] = ind-width;
                interiorIndex = interiorIndex+1;
                imageIndex[ind-width] = 3;
            }

            if (((ind+width))<imageIndex.length &&(imageIndex[ind+width]==0))
            {
                regionIndex[interiorIndex] = ind+width;
                interiorIndex = interiorIndex+1;
                imageIndex[ind+width] = 3;
            }
        }

        //perimeter before the border is grown
        int initialPerimeter = counterB+interiorIndex;
        int previous;

        //grow the border into adjacent region pixels until no more are added
        do
        {
            // Each pass adds region cells that touch an existing border cell in any of the four
            // directions. Scan order can let one pass add a chain of cells, and the loop stops
            // after the first pass that adds none.
            previous = counterB;
            for (int i=0; i<regionPixels.length; i++)
            {
                int indexer = regionPixels[i];
                // failed stops one cell from being added more than once when several of its
                // neighbours are border cells.
                int failed = 0;
                if (imageIndex[indexer] == -1)
                {
                    //test left neighbor
                    if ((((indexer-((indexer/width)*width))) > 0.1) && (imageIndex[indexer-1]==2))
                    {
                        borderIndex[counterB] = indexer;
                        counterB = counterB+1;
                        imageIndex[indexer]=2;
                        failed = 1;
                    }
                    if ((((indexer+1)-(((indexer+1)/width)*width))>0.1) && (failed == 0) && (imageIndex[indexer+1]==2))
                    {
                        borderIndex[counterB] = indexer;
                        counterB = counterB+1;
                        imageIndex[indexer]=2;
                        failed = 1;
                    }
                    if (((indexer-width)>=0)&&(failed == 0) &&(imageIndex[indexer-width]==2))
                    {
                        borderIndex[counterB] = indexer;
                        counterB = counterB+1;
                        imageIndex[indexer]=2;
                        failed = 1;
                    }

                    if (((indexer+width))<imageIndex.length && (failed == 0) &&(imageIndex[indexer+width]==2))
                    {
                        borderIndex[counterB] = indexer;
                        counterB = counterB+1;
                        imageIndex[indexer]=2;
                        failed = 1;
                    }
                }
            }
        }
        while (previous < counterB);


        int[] newBounds = new int[counterB];
        float[] newValues = new float[counterB];
        System.arraycopy(borderIndex, 0, newBounds, 0, counterB);
        for (int i=0; i<counterB; i++)
        {
            newValues[i] = imageValues[newBounds[i]];
        }

        Arrays.sort(newValues);


        // Remains NaN when no border pixel was found.
        float transMax = Float.NaN;
        //find a median
        if (counterB > 0)
        {
            // Picks a lower middle pair and averages it. counterB 4 gives indices 1 and 2;
            // counterB 3 gives 0 and 1; counterB 1 gives element 0 alone.
            int median = (int) Math.floor(counterB/2.0);
            if (median>0)
                median = median-1;
            if (median<(counterB-1))
                transMax = (newValues[median]+newValues[median+1])/2.0f;
            else
                transMax = newValues[median];
        }

        shapeStats[0] = counterB;
        // Area of the grown shape: outer pixels plus every border cell added, including grown
        // ones.
        shapeStats[1] = outerPixels.length+counterB;

        shapeStats[2] = transMax;

        shapeStats[3] = (float)Math.min(4*Math.PI*outerPixels.length/((double)(initialPerimeter+pixx)*(initialPerimeter+pixx)), 1);

        // Fraction of the initial perimeter that lies on the image edge. When both counts are 0,
        // this is 0/0, which gives NaN.
        shapeStats[4] = (float) pixx/(initialPerimeter+pixx);

        return shapeStats;
    }




    /**
     *
     *  Removes the region pixels connected to the background. If pixels remain and their median
     *  is below the signal median, returns a flag, the masked score and the circularity;
     *  otherwise returns null.
     *
     */

    public float[] computeRegionStats()
    {

        float[] intensities = null;

        if (pixelValues.length>0)
        {
            int[] imageIndex = source.getFlags();
  // keeping is parallel to pixelValues and regionPixels and is indexed by position. keepingPixels
  // is indexed by absolute pixel index so neighbours can be looked up directly.
  boolean[] keeping = new boolean[pixelValues.length];
            boolean[] keepingPixels = new boolean[imageIndex.length];
            boolean part = true;
            int counter=0;
            int pixx = 0;

            //mark the region pixels connected to the background


            for (int i=0; i<keeping.length; i++)
            {
                keeping[i] = false;
            }
            for (int i=0; i<keepingPixels.length; i++)
            {
                keepingPixels[i] = false;
            }
            // Repeats full sweeps until one sweep marks nothing. A region pixel becomes marked
            // when a neighbour holds 0 in the mask, or when a neighbour is itself a region cell
            // (-1) already marked. Marks spread one step or more per sweep, depending on scan
            // order.
            while (part)
            {
                part = false;

                for (int i=0; i<pixelValues.length; i++)
                {
                    int ind;
                    if (!keeping[i])
                    {
                        // Assumes regionPixels and pixelValues have the same length, because both
                        // are walked with the same i.
                        int x = regionPixels[i]%width;
                        int y = regionPixels[i]/width;
//test to the left
                        if (x>0)
                        {
                            ind = regionPixels[i]-1;

                            if (!keeping[i] && imageIndex[ind]==0)
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                            if (!keeping[i] && imageIndex[ind]==-1 && keepingPixels[ind])
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                        }

//test to the right

                        if (x<width-1)
                        {
                            ind = regionPixels[i]+1;



                            if (!keeping[i] && imageIndex[ind] ==0)
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                            if (!keeping[i] && imageIndex[ind]==-1 && keepingPixels[ind])
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                        }

                        //test below
                        if (y>0)
                        {
                            ind = regionPixels[i]-width;



                            if (!keeping[i] && imageIndex[ind]==0)
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                            if (!keeping[i] && imageIndex[ind]==-1 && keepingPixels[ind])
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                        }

                        //test above
                        if (y<height-1)
                        {
                            ind = regionPixels[i]+width;



                            if (!keeping[i] && imageIndex[ind]==0)
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                            if (!keeping[i] && imageIndex[ind]==-1 && keepingPixels[ind])
                            {

                                keeping[i] = true;
                                keepingPixels[regionPixels[i]] = true;
                                part = true;
                                counter = counter+1;
                            }

                        }
                    }
                }
            }

            double[] regionValues = null;
            int[] tempval = null;
            boolean larger = false;
            // When every pixel is marked, nothing remains, larger stays false and the method
            // returns null.
            if (counter != pixelValues.length)
            {
                regionValues = new double[pixelValues.length-counter];
                tempval = new int[pixelValues.length-counter];
                int indy = 0;
                for (int i=0; i<pixelValues.length; i++)
                {
                    if (keeping[i] == false)
                    {
                        regionValues[indy] = pixelValues[i];
                        tempval[indy] = regionPixels[i];
                        indy = indy+1;
                    }
                }



                //determine if the remaining region values are dimmer than the signal values
                source.setDoubleValues(regionValues);
                source.setRegionPixels(tempval);
                // Compares the median of the remaining pixels with the median of all signal
                // values. larger is true when the remaining pixels are dimmer.
                double medianSig = Statistics.median(regionValues);
                double medianBack = Statistics.median(toDoubleArray(signalValues));
                if (medianSig < medianBack)
                    larger = true;

            }

            if ((pixelValues.length - counter > 0) && (larger))
            {
                intensities = new float[3];
                // Element 0 is a fixed flag of 1, meaning the region was found dimmer.
                intensities[0] = 1;
                intensities[1] = computeScoreWithMask(keeping);
                // The remaining pixel count becomes the extra area added to the outer pixels in
                // the circularity.
                intensities[2] = computeCircularity(keeping, pixelValues.length-counter);




            }

        }



        return intensities;
    }




    /**
     * Returns the fraction of signal values that are equal to the supplied value
     *
     * @param test      The value tested
     */

    public float fractionEqualTo(final float test)

    {
        int count = 0;

        for (int i = 0; i < signalValues.length; i++)

        {
            // Values within 1e-5 of test count as equal. An empty signal list gives 0/0, which is
            // NaN.
            if (Math.abs(signalValues[i] - test) < 0.00001)
            {
                count++;
            }
        }


        return ((float) count) / signalValues.length;


    }

    /**
     * This method computes the angle of the point (signal mean, signal stdev).
     * This angle is then converted to a score between 0 and 1, where an angle of zero
     * translates to a score of 1 and an angle of 45 degrees (or more) translates into
     * a score of 0.
     *
     */

    public static double computeSignalAngle(java.lang.String[] content, double[] stats)

    {

        //indices of the mean and stdev
        int meanindex = -1;
        int stdevindex = -1;

        //find the indices

        for (int i = 0; i < content.length; i++)
        {

            if (content[i].equals("Signal Mean"))
            {
                meanindex = i;
            }

            else if (content[i].equals("Signal Stdev"))
            {

                stdevindex = i;
            }

        }

        double score;
        if ((stdevindex == -1) || (meanindex == -1))
        {
            // A missing label gives a score of 0 instead of an index error.
            System.out.println("Index zero");
            score = 0;
        }
        else
        {
            //compute the angle, take the bounded difference score between 0 and 1
            double angle = Math.atan2(stats[stdevindex], stats[meanindex]);
            // The angle is atan2(stdev, mean), and the score is 1 - 4·angle/π clamped to [0, 1].
            // Mean 10 with stdev 0 gives 1; stdev equal to mean gives π/4 and a score of 0.
            // Negative angles clamp to 1.
            score = Math.min(1.0, Math.max(0, 1 - 4 * angle / Math.PI));
        }


        return score;
    }

    /**
     * Computes the difference between signal mean and background mean
     *
     */

    public static double computeMeanDifference(java.lang.String[] content, double[] stats)

    {

        //indices of the signal mean and background mean
        int meanindex = -1;
        int backindex = -1;
        for (int i = 0; i < content.length; i++)

        {

            if (content[i].equals("Signal Mean"))
            {
                meanindex = i;
            }

            if (content[i].equals("Background Mean"))
            {
                backindex = i;
            }
        }

        // Either label missing gives 0, which is indistinguishable from equal means.
        if ((meanindex == -1) || (backindex == -1))
        {

            return 0;
        }


        return stats[meanindex] - stats[backindex];
    }


    /**
     * Signal mode minus background mode, looked up by label. It returns 0 if either label is
     * absent.
     */
    public static double computeModeDifference(java.lang.String[] content, double[] stats)

    {

        int modeSigIndex = -1;
        int modeBackIndex = -1;
        for (int i = 0; i < content.length; i++)

        {

            if (content[i].equals("Signal Mode"))
            {
                modeSigIndex = i;
            }

            if (content[i].equals("Background Mode"))
            {
                modeBackIndex = i;
            }
        }

        if ((modeSigIndex == -1) || (modeBackIndex == -1))
        {
            return 0;
        }


        return stats[modeSigIndex] - stats[modeBackIndex];


    }


    /**
     * Returns 0 when the label is absent.
     */
    public static double getSignalStdev(java.lang.String[] content, double[] stats)

    {
        //index of the stdev
        int stdevindex = -1;
        for (int i = 0; i < content.length; i++)

        {

            if (content[i].equals("Signal Stdev"))
            {
                stdevindex = i;
            }
        }

        if (stdevindex == -1)
        {
            return 0;
        }


        return stats[stdevindex];

    }


    /**
     * Returns 0 when the label is absent.
     */
    public static double getBackgroundStdev(java.lang.String[] content, double[] stats)

    {
        int index = -1;
        for (int i = 0; i < content.length; i++)

        {

            if (content[i].equals("Background Stdev"))
            {
                index = i;
            }
        }

        if (index == -1)
        {
            return 0;
        }


        return stats[index];

    }


}
