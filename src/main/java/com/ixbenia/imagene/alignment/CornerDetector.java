/*
 * Finds candidate spot positions in an image set by cutting the image, or a padded region of it,
 * into square tiles and recording for each tile the position and value of its strongest box-sum
 * response over an integral image of gradient votes. One of the setup calls (placeAt,
 * initializeSampling or placeInRegionScored) must run before sampler, because it fills the
 * per-tile peak arrays that the iterator reads. Tiles are handled in blocks so each extracted
 * patch spans roughly TILE_SPAN pixels. The sampler then returns peaks inside a shape from the
 * highest score down, skipping any that lie within radius of a peak already returned from a
 * neighbouring tile.
 */
package com.ixbenia.imagene.alignment;

import com.ixbenia.image.ImageSet;
import com.ixbenia.math.ImageGrid;
import com.ixbenia.util.BinaryHeap;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.WritableRaster;

import java.awt.image.DataBufferDouble;

/** Finds x and y coordinates of grid peaks using a slide-window Haar-like kernel convolution */
public class CornerDetector extends SpotPlacer {
    /**
     * Target block side in pixels; dividing it by tileStep gives the number of tiles per block
     * side, so with a tile step of 16 each block covers 32 by 32 tiles.
     */
    private static final int TILE_SPAN = 512;
    public static boolean verbose = false;
    
    private ImageSet imageSource;
    /**
     * Per-tile results indexed row-major as tileRow*tileCols + tileCol; positions are in image
     * coordinates once accumulateBlock has run.
     */
    private int[] peakX, peakY;
    private double[] peakScores;
    private double firstScale;
    private Rectangle bounds;
    /**
     * margin is windowSize minus radius; it offsets a tile's scan origin within its patch and
     * places the summed square inside the window.
     */
    private int tileStep, tileRows, tileCols, radius, windowSize, margin;
    private Rectangle2D.Double region = null;
    private double[] scales = null;
    private int sumSide;
    
    /** Basic interface */
    @Override
    public void placeAt(ImageSet source, double subgridRadius, double separation) {
        // Fixed overlap of one half, so with radius 20 the summed square has side 7.
        initializeSampling(source, subgridRadius, .5, separation);
    }
    
    /** Sets up peak sampling over the whole image; the tile step is half of {@code step}. */
    public void initializeSampling(ImageSet source, double radius, double overlap, double step) {
        this.imageSource = source;
        this.radius = (int) Math.round(radius);
        this.bounds = imageSource.getBounds().getBounds();
        // Tiles are half the requested step, so a step of 40 gives 20-pixel tiles.
        this.tileStep = (int) Math.floor(step/2.);
        scales = new double[source.size()];
        // this.radius/2 is integer division before scaling; with radius 20 and overlap .5 this
        // gives round(10*(2/3)) = 7.
        this.sumSide = (int) Math.round(this.radius/2*(1 - (2*overlap/3)));
        System.out.println("sum side length=" + sumSide);
        for(int i=0; i < source.size(); i++)
            scales[i] = imageSource.getImage(i).interpolate(.5);
        this.firstScale = scales[0];
        // Integer arithmetic: radius 20 gives a window of 30 and a margin of 10.
        windowSize  = this.radius*3/2;    // about 1.5 times the radius
        margin = windowSize - this.radius;
        buildSamplingGrid();
    }
    
    /** Not supported by this placer. */
    @Override
    public void placeInRegion(ImageSet source, double subgridRadius, double separation, Rectangle2D.Double region) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void placeInRegionScored(ImageSet source, double subgridRadius, double maxDistance, Rectangle2D.Double region, double[] scales) {
        // Region variant of setup: same tile step and summed-square size as initializeSampling
        // with overlap .5, but the caller supplies the per-channel values instead of having them
        // computed, and only blocks that touch the region are scanned.
        this.imageSource = source;
        this.region = region;
        this.radius = (int) Math.round(subgridRadius);
        this.bounds = imageSource.getBounds().getBounds();
        this.tileStep = (int) Math.floor(maxDistance/2.);
        this.scales = scales;
        this.sumSide = (int) Math.round(radius/2*(1 - (2*.5/3)));
        this.firstScale = scales[0];
        this.windowSize  = radius*3/2;    // about 1.5 times the radius
        // Guarantees a margin of at least 4; with radius 6 the window grows from 9 to 13, so the
        // margin becomes 7.
        if(this.windowSize < this.radius + 4) this.windowSize += 4; // enlarge windows that leave too small a margin
        this.margin = this.windowSize - this.radius;
        buildRegionTiles();
    }
    
    /**
     * Returns the per-channel values stored by the most recent setup call.
     */
    @Override public double[] getScores() {
        return this.scales;
    }

    @Override
    public SpotSampler sampler(Shape shape) {
        return new ShapeIterator(shape);
    }

    /** Returns true if no selected neighbouring peak lies within the radius of the given peak */
    private boolean isSeparated(int index, boolean[] selection) {
        // Recovers the tile row and column from the row-major peak index.
        int y = index/tileCols, x = index - y*tileCols;
        for(int row=-1; row <= 1; row++) {
            if(row + y < 0 || row + y >= tileRows) continue;
            for(int col=-1; col <= 1; col++) {
                if(col + x < 0 || col + x >= tileCols || (row == 0 && col == 0)) continue;
                int otherIndex = (y + row)*tileCols + x + col;
                if(selection[otherIndex]) {
                    int gapX = peakX[otherIndex] - peakX[index], gapY = peakY[otherIndex] - peakY[index];
                    // A selected peak in any of the up to 8 adjacent tiles that lies at a squared
                    // distance of at most radius squared rejects this peak; tiles farther away are
                    // not examined.
                    if(gapX*gapX + gapY*gapY <= radius*radius) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Finds the strongest Haar-like filter response and its position in each
     * tile over the whole image, processing the image in blocks.
     */
    private void buildSamplingGrid() {
        this.bounds = imageSource.getBounds().getBounds();
        // Rounded up so a partial tile at the right or bottom edge still gets its own entry.
        tileRows = (int) Math.ceil((double)bounds.height/tileStep);
        tileCols = (int) Math.ceil((double)bounds.width/tileStep);
        peakScores = new double[tileRows*tileCols];
        peakX = new int[tileRows*tileCols];
        peakY = new int[tileRows*tileCols];
        
        int tileSpan = TILE_SPAN/tileStep; // tiles per block side
        Rectangle patch = new Rectangle();
        for(int startRow = 0; startRow < tileRows; startRow += tileSpan) {
            patch.y = startRow*tileStep + bounds.y - margin/2;
            int thisTileRows = Math.min(tileSpan, tileRows - startRow);
            // A patch holds the window plus one tile step per tile, so every scan position in the
            // block has its full window available.
            patch.height = windowSize + tileStep*thisTileRows;
            for(int startCol = 0; startCol < tileCols; startCol += tileSpan) {
                patch.x = startCol*tileStep + bounds.x - margin/2;
                int thisTileCols = Math.min(tileSpan, tileCols - startCol);
                patch.width = windowSize + tileStep*thisTileCols;
                ImageGrid integralImage = extractPatch(patch);
                accumulateBlock(integralImage, startCol, startRow, thisTileCols, thisTileRows, bounds);
            }
        }
    }
    
    private void buildRegionTiles() {
        this.bounds = imageSource.getBounds().getBounds();
        Rectangle searchBounds = region.getBounds();
        // Pads the region by twice the radius on every side so that peaks near its edge still get
        // tiles.
        searchBounds.setBounds(searchBounds.x - 2*radius, searchBounds.y - 2*radius, searchBounds.width + 4*radius, searchBounds.height + 4*radius);
        tileRows = (int) Math.ceil((double)searchBounds.height/tileStep);
        tileCols = (int) Math.ceil((double)searchBounds.width/tileStep);
        peakScores = new double[tileRows*tileCols];
        peakX = new int[tileRows*tileCols];
        peakY = new int[tileRows*tileCols];
        
        int tileSpan = TILE_SPAN/tileStep; // tiles per block side
        Rectangle patch = new Rectangle();
        for(int startRow = 0; startRow < tileRows; startRow += tileSpan) {
            patch.y = startRow*tileStep + searchBounds.y - margin/2;
            int thisTileRows = Math.min(tileSpan, tileRows - startRow);
            patch.height = windowSize + tileStep*thisTileRows;
            for(int startCol = 0; startCol < tileCols; startCol += tileSpan) {
                patch.x = startCol*tileStep + searchBounds.x - margin/2;
                int thisTileCols = Math.min(tileSpan, tileCols - startCol);
                patch.width = windowSize + tileStep*thisTileCols;
                // Skips blocks whose patch does not intersect the unpadded region, leaving those
                // tiles at score 0 and position (0,0).
                if(patch.x + patch.width <= region.getBounds().x || patch.y + patch.height <= region.getBounds().y
                    || patch.x >= region.getBounds().x + region.getBounds().width
                    || patch.y >= region.getBounds().y + region.getBounds().height) continue;
                ImageGrid integralImage = extractPatch(patch);
                accumulateBlock(integralImage, startCol, startRow, thisTileCols, thisTileRows, searchBounds);
            }
        }
    }
    
    private ImageGrid extractPatch(Rectangle bounds) {
        WritableRaster raster = null;
        double[][] rasterValues = new double[imageSource.size()][];
        double[] separations = new double[imageSource.size()];
        for(int channel=0; channel < rasterValues.length; channel++) {
            // Uses the stored per-channel values when setup supplied them and otherwise computes
            // each one again from the image.
            if(scales != null) separations[channel] = scales[channel];
            else separations[channel] = imageSource.getImage(channel).interpolate(.5);
            raster = imageSource.getImage(channel).getRegionWithValue(bounds, separations[channel]);
            rasterValues[channel] = ((DataBufferDouble) raster.getDataBuffer()).getData();
        }
        // Width and height come from the last channel's raster, so all channels are taken to
        // return rasters of the same size.
        return new ImageGrid(rasterValues, raster.getWidth(), raster.getHeight());
    }
    
    /** Compute the filter responses for one block of tiles and store the strongest response and its position for each tile */
    private void accumulateBlock(ImageGrid imageArray, int startCol, int startRow, int nCols, int nRows, Rectangle bounds) {
        // Gradient votes are converted into an integral image so each window sum in haarResponse
        // costs four lookups.
        ImageGrid votes = imageArray.gradientVoting(radius/2.d);
        ImageGrid summed = votes.integralImage();
        ImageGrid bandpassed = null;
        // findBlockMax stores block-local coordinates; adding this origin, which includes the
        // margin, moves them into image or search-bounds coordinates.
        int x0 = bounds.x + startCol*tileStep + margin, y0 = bounds.y + startRow*tileStep + margin;
        for(int y=0; y < nRows; y++) {
            for(int x=0; x < nCols; x++) {
                int index = (startRow+y)*tileCols + (startCol+x);
                findBlockMax(summed, x, y, index);
                peakX[index] += x0;
                peakY[index] += y0;
            }
        }
    }

    /**
     * Scans the tile at (startX,startY) of a block and stores its strongest
     * filter response and that response's position within the block.
     */
    private void findBlockMax(ImageGrid intImage, int startX, int startY, int index) {
        double maxVal = Double.NEGATIVE_INFINITY;
        int maxX = 0, maxY = 0;
        int patchStartX = startX*tileStep, patchStartY = startY*tileStep;
        for(int y = patchStartY; y < patchStartY + tileStep; y++) {
            for(int x = patchStartX; x < patchStartX + tileStep; x++) {
                double corkscrew = haarResponse(intImage, y, x);
                // Strict comparison keeps the first maximum in row-major scan order when scores
                // tie.
                if(corkscrew > maxVal)
                    { maxVal = corkscrew; maxX = x; maxY = y; }
            }
        }
        peakScores[index] = maxVal;
        peakX[index] = maxX;
        peakY[index] = maxY;
    }

    /**
     * Compute the sum over a square of side sumSide placed inside the window
     * at (j, i), read from the integral image.
     */
    private double haarResponse(ImageGrid intImage, int i, int j) {
        // The summed square starts at (margin+radius)/2 - sumSide/2 from the scan point; with
        // margin 10, radius 20 and side 7 it covers offsets 12 to 19, near the window's middle.
        int rmargin = (margin + radius)/2 - sumSide/2, rpixel = rmargin + sumSide;
        // Standard integral-image box sum: bottom-right minus the two opposite corners plus
        // top-left.
        return intImage.get(j+rpixel, i+rpixel) - intImage.get(j+rpixel, i+rmargin) - intImage.get(j+rmargin, i+rpixel) + intImage.get(j+rmargin, i+rmargin);
    }
    
    /**
     * Greedy non-maximum suppression over peaks whose positions lie inside a shape.
     */
    private class ShapeIterator implements SpotSampler {
        IndexHeap queue;
        boolean[] selected;
        int current;

        private ShapeIterator(Shape shape) {
            int nInRange = 0;
            for(int i=0; i < peakX.length; i++)
                if(shape.contains(peakX[i], peakY[i])) nInRange++;
            System.out.println("Shape: " + shape.getBounds().x + " " + shape.getBounds().y + " " + shape.getBounds().width + " " + shape.getBounds().height);
            System.err.println(peakX.length + ", but " + nInRange + " in range, " + (peakX.length - nInRange) + " out of range");
            int[] sortedIndices = new int[nInRange];
            int validIndex = 0;
            for(int i=0; i < peakX.length; i++)
                if(shape.contains(peakX[i], peakY[i])) sortedIndices[validIndex++] = i;
            // The heap reorders sortedIndices in place.
            this.queue = new IndexHeap(sortedIndices);
            // Sized for every tile, because isSeparated looks up neighbours by their global tile
            // index.
            selected = new boolean[peakScores.length];
            // Loads the first accepted peak so that hasNext is correct before the first call to
            // next.
            advance();
        }

        /**
         * The array must have room for three values: x, y and score, in that order.
         */
        public void next(double[] out) {
            out[0] = peakX[current];
            out[1] = peakY[current];
            out[2] = peakScores[current];
            advance();
        }

        public boolean hasNext() {
            return current >= 0;
        }

        private void advance() {
            while(!queue.isEmpty()) {
                int pi = queue.pop2();
                // Peaks come off the heap in falling score order, so a peak is dropped only when a
                // higher-scoring neighbour within radius has already been accepted.
                if(isSeparated(pi, selected)) {
                    selected[pi] = true;
                    current = pi;
                    return;
                }
            }
            // -1 marks the end of iteration for hasNext.
            current = -1;
        }

    }
    
    // max-heap of peak indices ordered by peak score
    private class IndexHeap extends BinaryHeap {
        /**
         * Heap of peak indices; its slots are rearranged by swap while peakScores itself stays
         * fixed.
         */
        int[] order;
        
        IndexHeap() {
            order = new int[peakScores.length];
            for(int i=0; i < order.length; i++)
                order[i] = i;
            buildHeap(order.length);
        }
        
        IndexHeap(int[] preselectedIndices) {
            order = preselectedIndices;
            buildHeap(order.length);
        }

        /** Compare using the default heap ordering, maximum first */
        @Override protected boolean isLess(int i, int j) {
            return peakScores[order[i]] > peakScores[order[j]];
        }

        @Override protected void swap(int i, int j) {
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }

        /** Remove the top entry and return its peak index */
        public int pop2() {
            // The top index is read before pop, which reorders the array.
            int out = order[0];
            pop();
            return out;
        }
    }
}
