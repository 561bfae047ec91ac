/*
 * Fits a circle to each selected cell of a SubGrid and writes the fitted centre and radius back
 * into that cell. Each cell gets a search ellipse and a pixel box from a ShapeSource. The box,
 * widened by the margin, is summed from the image and clamped. Every candidate diameter is scored
 * by inner-versus-surround contrast from an integral image, then refined by correlating with a
 * ring mask. Optionally a second pass refits cells that were snapped to a smoothed estimate.
 * Neighbouring fits that overlap are then settled against that estimate. Subclasses can override
 * tick and isCancelled to follow progress and stop the work.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.image.ImageSet;
import com.ixbenia.math.CurveException;
import com.ixbenia.math.ImageGrid;
import com.ixbenia.math.KernelFactory;
import app.intlist.ArrayOps;
import com.ixbenia.util.FrameFilters;
import com.ixbenia.util.Sorting;

import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * Locates a grid of spots on an image.
 */
public class SpotLocator {
    /**
     * Candidate diameters in whole pixels, ascending; the index into this array also indexes both
     * mask arrays and the per-diameter score arrays.
     */
    private int[] diameters;
    /**
     * One pair of kernels per diameter, each a square of side diameter plus twice the margin.
     */
    private ImageGrid[] innerMasks, outerMasks;
    /**
     * Pixels of context kept around each cell box; scoreCandidates reads up to this many pixels
     * outside a candidate, so frames are cut with this margin added on every side.
     */
    private int margin;
    private double searchRadius, smoothing;
    private boolean twoPass, absolute;
    /**
     * Fraction of the smallest spot's area used by clampToQuantile to decide how many of the
     * brightest pixels get clamped.
     */
    private double coverage = 0.2;

    /**
     * Builds the kernels from diameters and margin, so both must be set first; for diameter 10 and
     * margin 4 each kernel is 18 pixels square and centred at 9.
     */
    private void buildMasks() {
        innerMasks = new ImageGrid[diameters.length];
        outerMasks = new ImageGrid[diameters.length];
        for (int i = 0; i < diameters.length; i++) {
            int size = diameters[i] + 2 * margin;
            double centre = size / 2.;
            innerMasks[i] = KernelFactory.makeRingKernel(diameters[i] / 2., centre, centre, 0.5, margin - 0.5, size);
            outerMasks[i] = KernelFactory.makeRingKernel(diameters[i] / 2., 3., centre, centre, 0.5, margin - 0.5, size);
        }

    }


    /**
     * Construct a novel SpotLocator.
     * @param minimumDiameter the minimum spot diameter, in pixels
     * @param maximumDiameter the maximum spot diameter, in pixels
     * @param experimental if <code>true</code>, run a second fitting pass within a narrower search region
     * @param searchRadius the search radius, in pixels
     * @param smoothing the degree of smoothing applied to the initial guesses for each spot center
     */
    public SpotLocator(int minimumDiameter, int maximumDiameter, boolean experimental, double searchRadius, double smoothing, boolean absolute) {
        // The experimental flag only switches on the second fitting pass in locate.
        twoPass = experimental;
        this.searchRadius = searchRadius;
        this.smoothing = smoothing;
        this.absolute = absolute;
        // Diameters run from minimum to maximum inclusive, so 8 and 12 give five entries; a
        // maximum below the minimum minus one makes the array size negative and throws.
        diameters = new int[maximumDiameter - minimumDiameter + 1];
        for (int i = 0; i < diameters.length; i++) diameters[i] = minimumDiameter + i;
        // The margin must be assigned before buildMasks, which sizes every kernel from it.
        margin = 4;
        buildMasks();
    }

    /**
     * Find spots in a region of an image and set the corresponding GridLocations.
     *
     * @param image    the unfiltered image
     * @param grid     the array of grid guesses for the spot positions
     * @param selected which locations to find
     */
    public void locate(ImageSet image, SubGrid grid, boolean[] selected) throws CancelledException {

        // The first pass searches a very wide ellipse around each cell's current position, so the
        // box from the cell rectangle is the real limit.
        double[] confidence = fitSpots(image, grid, new ScaledShapeSource(), selected);
        if (twoPass)
            try {
                // If smoothing fails, the first-pass positions and confidences are kept and the
                // error is only printed.
                boolean[] reselected = markConfident(grid, confidence, selected);
                confidence = fitSpots(image, grid, new HalfExpandedShapeSource(), reselected);
            } catch (CurveException e) {
                System.err.println("unable to wrangle");
                System.err.println(e);
                e.printStackTrace();
            }

        //resolve overlaps
        try {
            // Estimates are computed once, from the final confidences, and shared by both overlap
            // sweeps.
            double[][] estimates = estimateCentres(grid, confidence, selected);
            resolveOverlaps(grid, estimates, selected);
            // A second sweep catches pairs that still overlap after the first sweep moved one of
            // their members.
            resolveOverlaps(grid, estimates, selected);
        } catch (CurveException e) {
            System.err.println("unable to wrangle");
            System.err.println(e);
            e.printStackTrace();

        }


    }

    /**
     * Checks each cell against its up to eight row and column neighbours, so every adjacent pair
     * is visited once from each side. Cells on the grid edge have fewer neighbours because the
     * window is clipped to the grid.
     */
    private void resolveOverlaps(SubGrid grid, double[][] estimates, boolean[] selected) {
        int count = 0;
        int rows = grid.getRowCount();
        int cols = grid.getColCount();
        for (int index = 0; index<grid.getSize(); index++) {
            GridLocation loc = grid.getCell(index);
            int row = loc.getRow(), col = loc.getCol();
            int minRow = Math.max(row - 1, 0), maxRow = Math.min(row + 1, rows - 1),
                    minCol = Math.max(col - 1, 0), maxCol = Math.min(col + 1, cols - 1);
            for (int row1 = minRow; row1 <= maxRow; row1++)
                for (int col1 = minCol; col1 <= maxCol; col1++)
                    if (row1 !=row || col1 != col) {
                        GridLocation loc2 = grid.getCellAt(row1, col1);
                        if (overlaps(loc, loc2)) {
                            int index2 = loc2.getIndex();
                            // Of two overlapping neighbours, the one farther from its smoothed
                            // estimate is snapped to that estimate; the other is left in place.
                            if (squaredDistance(estimates[0][index], estimates[1][index],loc.getX(), loc.getY()) > squaredDistance(estimates[0][index2], estimates[1][index2],loc2.getX(), loc2.getY()))
                                loc.set(estimates[0][index], estimates[1][index], loc.getSize());
                            else
                                loc2.set(estimates[0][index2], estimates[1][index2], loc2.getSize());
                        }
                    }
        }

    }

    /**
     * Squared Euclidean distance; callers compare squares to avoid a square root.
     */
    private static double squaredDistance(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2-y1)*(y2-y1);
    }

    /**
     * Two cells overlap when the distance between their centres is less than the sum of their
     * sizes; for sizes 3 and 4 at distance 6, 49 exceeds 36, so they overlap.
     */
    private static boolean overlaps(GridLocation l1, GridLocation l2) {
        double sum = l1.getSize() + l2.getSize();
        return sum*sum > squaredDistance(l1.getX(), l1.getY(), l2.getX(), l2.getY());
    }

    /**
     * Weights each cell for the LocalRegression: 4 for cells not being fitted, 3 for fitted cells
     * with positive confidence, and 1 for fitted cells with zero confidence.
     */
    private double[][] estimateCentres(SubGrid grid, final double[] confidence, boolean[] selected) throws CurveException {
        double[] weights = new double[confidence.length];
        for (int i = 0; i < weights.length; i++) {
            if (!selected[i])
                weights[i] = 4.;
            else if (confidence[i] > 0)
                weights[i] = 3.;
            else
                weights[i] = 1.;
        }
        return new LocalRegression(smoothing, grid, weights).evaluate();
    }

    /**
     * Selected cells whose third estimate row exceeds the squared search radius are moved to their
     * smoothed position and are the only cells marked for refitting. For a search radius of 5, a
     * value above 25 marks the cell.
     */
    private boolean[] markConfident(SubGrid grid, final double[] confidence, boolean[] selected) throws CurveException {
        double[][] estimates = estimateCentres(grid, confidence, selected);
        double search = searchRadius * searchRadius;
        boolean[] reselected = new boolean[confidence.length];
        for (int i = 0; i < reselected.length; i++)
            if (estimates[2][i] > search && selected[i]) {
                GridLocation loc = grid.getCell(i);
                loc.set(estimates[0][i], estimates[1][i], loc.getSize());
                reselected[i] = true;
            }
        return reselected;
    }

    /**
     * Fit all grid spots in the specified image region
     *
     * @param image    the unfiltered image
     * @param grid     the initial subgrid
     * @param selected cells marked as <code>true</code> are rerun, cells marked as <code>false</code> are skipped
     * @param source   a means of finding the elliptical search region for each spot
     * @return an array of confidence statistics, where each statistic is >= 0.
     */

    public double[] fitSpots(ImageSet image, SubGrid grid, ShapeSource source, boolean[] selected) throws CancelledException {
        // Indexed like grid cells; entries stay null for skipped cells and for cells where no
        // placement was found, which keeps their confidence at 0.
        Spot[] spots = new Spot[selected.length];
        double[] confidences = new double[selected.length];
        // Reused for every cell and reset with setFrame, so nothing from one cell leaks into the
        // next.
        Ellipse2D shape = new Ellipse2D.Double();
        Rectangle bounds = new Rectangle();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                // Cancellation is checked only before a selected cell is fitted; cells already
                // fitted in this call are not written to the grid when it throws.
                if (isCancelled()) throw new CancelledException();
                Region region = source.shapeFor(grid.getCell(i));
                bounds.setFrame(region.bounds);
                // The cell box is grown by the margin on every side so the background ring of
                // candidates near the edge stays inside the frame.
                Rectangle bounds2 = new Rectangle(bounds.x - margin, bounds.y - margin, bounds.width + 2 * margin, bounds.height + 2 * margin);
                ImageGrid frame = FrameFilters.sumTransformedFrames(image, bounds2);
                clampToQuantile(frame.data);
                // The box is moved into frame coordinates, where the cell box starts at the
                // margin; its width and height are unchanged.
                bounds.x = margin;
                bounds.y = margin;
                // The search ellipse is shifted by the same origin as the frame, keeping it
                // aligned with the frame pixels.
                shape.setFrame(region.shape.getX() - bounds2.getX(), region.shape.getY() - bounds2.getY(), region.shape.getWidth(), region.shape.getHeight());
                spots[i] = bestPlacement(frame, shape, bounds, margin);
                if (spots[i] != null) {
                    // Frame coordinates are moved back to image coordinates by adding the frame
                    // origin.
                    spots[i].x += bounds2.x;
                    spots[i].y += bounds2.y;
                    confidences[i] = spots[i].score;
                }
            }
            // Called once for every index, selected or not, so a progress counter advances by
            // selected.length per call.
            tick();
        }
        // Cells are updated only after every shape has been computed, so each search region comes
        // from the positions held before this pass.
        for (int i = 0; i < spots.length; i++)
            if (spots[i] != null)
                grid.getCell(i).set(spots[i].x, spots[i].y, spots[i].radius);
        return confidences;
    }

    protected void tick() {

    }


    protected boolean isCancelled() {
        return false;
    }


    /**
     * Find the best possible spot placement.
     *
     * @param frame      the image frame, already a sum of transformed frames
     * @param shape      the region, relative to the frame, that may hold the spot center
     * @param bounds     the image region
     * @param margin     the margin size; the input image should be an inflated frame with this margin reinserted at each boundary.
     * @return the best spot, or <code>null</code> if no spot can be found
     */
    private Spot bestPlacement(ImageGrid frame, Ellipse2D shape, Rectangle bounds, int margin) {
        // One coarse centre per diameter, with NaN where no candidate fitted.
        double[][] centers = scoreCandidates(frame, shape, bounds, margin);

        double[] scores = new double[centers[0].length];
        for (int i = 0; i < centers[0].length; i++)
            if (!Double.isNaN(centers[0][i])) {
                // Top-left corner of the ring mask when it is centred on the coarse centre; the
                // cast truncates toward zero.
                int baseX = (int) (centers[0][i] - innerMasks[i].width / 2.);
                int baseY = (int) (centers[1][i] - innerMasks[i].height / 2.);

                // The score starts at zero, so a diameter keeps its coarse centre and scores 0
                // unless some shift correlates positively; out-of-frame shifts score negative
                // infinity and never win.
                double maxScore = 0, bestX = centers[0][i], bestY = centers[1][i];
                // Tries the 25 whole-pixel shifts within two pixels, keeping only those whose
                // centre lies in the search ellipse and whose circle fits in the cell box.
                for (int dx = -2; dx <= 2; dx++)
                    for (int dy = -2; dy <= 2; dy++)
                        if (shape.contains(centers[0][i] + dx, centers[1][i] + dy))
                            if (fitsInside(bounds, centers[0][i] + dx, centers[1][i] + dy, diameters[i])) {
                                double score = correlate(frame, baseX + dx, baseY + dy, innerMasks[i]);

                                if (score > maxScore) {
                                    maxScore = score;
                                    bestX = centers[0][i] + dx;
                                    bestY = centers[1][i] + dy;
                                }
                            }
                scores[i] = maxScore;
                centers[0][i] = bestX;
                centers[1][i] = bestY;


            }
        // Diameters without a candidate keep a score of 0 here, so they can still be chosen and
        // then give null below.
        int argMax = ArrayOps.argmax(scores), argMin = ArrayOps.argmin(scores);
        int index;
        // The highest score is kept unless the lowest falls below -0.3 times the highest; for a
        // highest of 10 this means any lowest below -3 is picked.
        if (scores[argMin] >= -0.3 * scores[argMax])
            index = argMax;
        else
            index = argMin;

        // A NaN centre means the chosen diameter had no candidate, so no spot is returned.
        if (Double.isNaN(centers[0][index])) return null;

        return new Spot(centers[0][index], centers[1][index], diameters[index] / 2., scores[index]);


    }

    /**
     * Tests only the four points where the circle meets the horizontal and vertical axes, so a
     * circle can pass while its diagonal edge crosses a box corner.
     */
    private static boolean fitsInside(Rectangle2D bounds, double x, double y, double diam) {
        if (!bounds.contains(x-diam/2.,y)) return false;
        if (!bounds.contains(x+diam/2.,y)) return false;
        if (!bounds.contains(x,y-diam/2.)) return false;
        if (!bounds.contains(x,y+diam/2.)) return false;
        return true;
    }

    /**
     * Sum over a box from four integral image corners, with the first corner excluded and the
     * second included.
     */
    private final static double boxSum(ImageGrid grid, int x1, int y1, int x2, int y2) {
        return (grid.get(x2, y2) - grid.get(x1, y2) - grid.get(x2, y1) + grid.get(x1, y1));
    }

    /**
     * Score all candidates for each circle diameter.
     */
    private double[][] scoreCandidates(ImageGrid frame, Ellipse2D shape, Rectangle bounds, int margin) {
        double[] scores = new double[diameters.length];
        int[] centerX = new int[diameters.length], centerY = new int[diameters.length];
        Arrays.fill(scores, Double.NEGATIVE_INFINITY);
        Arrays.fill(centerX, -1);
        Arrays.fill(centerY, -1);

        ImageGrid integral = frame.integralImage();

        int pitch = integral.width;

        for (int i = 0; i < diameters.length; i++) {
            // Splits the diameter into an inner shape: a cross of width b minus a, with extra
            // steps at the corners set by s. For diameter 10: a is 3, b is 7, s is 3 minus 2,
            // which is 1, c is 2 and d is 8.
            int a = (int) Math.round(0.3 * diameters[i]);
            int b = diameters[i] - a;
            int s = (int) (diameters[i] / 2. / 1.414) - (int) (diameters[i] / 2. - a);
            int c = a - s;
            int d = b + s;

            // Pixel counts used to turn the sums into means. For diameter 10 and margin 4 the
            // inner area is 100 minus 36 plus 4, which is 68, and the ring is 324 minus 68, which
            // is 256.
            double innerSpan = diameters[i] * diameters[i] - 4 * a * a + 4 * s * s;
            double outerRing = (diameters[i] + 2 * margin) * (diameters[i] + 2 * margin) - innerSpan;

            int rowEnd = bounds.y + bounds.height;
            int colEnd = bounds.x + bounds.width;
            // The square must fit wholly inside bounds; the background box reaches the margin
            // beyond it, which fitSpots supplies around the box.
            for (int row = bounds.y; row + diameters[i] <= rowEnd; row++)
                for (int col = bounds.x; col + diameters[i] <= colEnd; col++) {
                    if (!shape.contains(col + diameters[i] / 2., row + diameters[i] / 2.)) continue;
                    // Index of the square's top-left corner in the integral image; every term
                    // below is an offset from it, one row being pitch entries.
                    int offset = col + pitch * row;
                    // sum over the spot's inner shape, read from the integral image
                    double signal = (integral.data[offset + (a)] - integral.data[offset + (b)] +
                            integral.data[offset + (b) + pitch * (c)] - integral.data[offset + (a) + pitch * (c)] +
                            integral.data[offset + (c) + pitch * (c)] - integral.data[offset + (d) + pitch * (c)] +
                            integral.data[offset + (d) + pitch * (a)] - integral.data[offset + (c) + pitch * (a)] +
                            integral.data[offset + pitch * (a)] - integral.data[offset + (diameters[i]) + pitch * (a)] +
                            integral.data[offset + (diameters[i]) + pitch * (b)] - integral.data[offset + pitch * (b)] +
                            integral.data[offset + (c) + pitch * (b)] - integral.data[offset + (d) + pitch * (b)] +
                            integral.data[offset + (d) + pitch * (d)] - integral.data[offset + (c) + pitch * (d)] +
                            integral.data[offset + (a) + pitch * (d)] - integral.data[offset + (a) + pitch * (diameters[i])] +
                            integral.data[offset + (b) + pitch * (diameters[i])] - integral.data[offset + (b) + pitch * (d)]);
                    // sum over the surrounding box, less the inner shape
                    double background = (
                            integral.data[offset + (diameters[i] + margin) + pitch * (diameters[i] + margin)] -
                                    integral.data[offset + (diameters[i] + margin) + pitch * (-margin)] -
                                    integral.data[offset + (-margin) + pitch * (diameters[i] + margin)] +
                                    integral.data[offset + (-margin) + pitch * (-margin)] - signal);
                    double score;
                    // In absolute mode a dark spot on a light surround scores as well as a light
                    // spot on a dark surround.
                    if (absolute) {
                        score = Math.abs(signal / innerSpan - background / outerRing);
                    } else
                        score = signal / innerSpan - background / outerRing;
                    // Strict comparison keeps the first best candidate found in row-major order
                    // when scores tie.
                    if (score > scores[i]) {
                        scores[i] = score;
                        centerX[i] = col;
                        centerY[i] = row;
                    }
                }
        }

        // Rows hold centre x, centre y and the best score for each diameter, with the centre
        // placed in the middle of the winning square.
        double[][] centers = new double[3][diameters.length];

        for (int i = 0; i < diameters.length; i++)
            if (centerX[i] < 0) {
                centers[0][i] = Double.NaN;
                centers[1][i] = Double.NaN;
                centers[1][i] = Double.NaN;
            } else {
                centers[0][i] = centerX[i] + diameters[i] / 2.;
                centers[1][i] = centerY[i] + diameters[i] / 2.;
                centers[2][i] = scores[i];
            }
        return centers;
    }


    /**
     * Uses the cell rectangle as the search ellipse, and a pixel box enlarged by a quarter of the
     * largest diameter on every side.
     */
    private class BoxShapeSource implements ShapeSource {
        public Region shapeFor(GridLocation location) {
            Rectangle2D cellRect = location.getCellRect2D();

            Ellipse2D shape = new Ellipse2D.Double();
            shape.setFrame(cellRect);

            Rectangle2D bounds0 = inflate(cellRect, diameters[diameters.length - 1] / 4.);
            Rectangle bounds = toPixelRect(bounds0);
            return new Region(bounds, shape);
        }
    }

    /**
     * Shrinks to the whole pixels that lie inside rect: x from 2.3 to 7.8 gives x 3 and width 4.
     */
    private Rectangle toPixelRect(Rectangle2D rect) {
        int x = (int) Math.ceil(rect.getX());
        int y = (int) Math.ceil(rect.getY());
        int width = (int) Math.floor(rect.getMaxX()) - x;
        int height = (int) Math.floor(rect.getMaxY()) - y;
        return new Rectangle(x,y,width,height);
    }

    /**
     * Returns a new rectangle grown by inflation on every side; a negative value shrinks it.
     */
    private Rectangle2D inflate(Rectangle2D rect, double inflation) {
        Rectangle2D rect2 = new Rectangle2D.Double();
        rect2.setFrame(rect.getX() - inflation, rect.getY() - inflation, rect.getWidth() + 2.0 * inflation, rect.getHeight() + 2.0 * inflation);
        return rect2;
    }

    /**
     * Search ellipse centred on the cell's position with half-axes ten times the cell's width and
     * height, larger than the cell box it is paired with.
     */
    private class ScaledShapeSource implements ShapeSource {
        public Region shapeFor(GridLocation location) {
            Rectangle2D cellRect = location.getCellRect2D();
            double x = location.getX(), y = location.getY();
            Ellipse2D shape = new Ellipse2D.Double();
            shape.setFrameFromCenter(x, y, x + 10. * cellRect.getWidth(), y + 10. * cellRect.getHeight());
            return new Region(toPixelRect(cellRect), shape);
        }
    }

    /**
     * Search circle of radius half the search radius around the current position, used for the
     * refit in the second pass.
     */
    private class HalfExpandedShapeSource implements ShapeSource {
        public Region shapeFor(GridLocation location) {
            Rectangle2D cellRect = location.getCellRect2D();
            double x = location.getX(), y = location.getY();
            Ellipse2D shape = new Ellipse2D.Double();
            shape.setFrameFromCenter(x, y, x + searchRadius / 2., y + searchRadius / 2.);
            return new Region(toPixelRect(cellRect), shape);
        }
    }

    /**
     * Search circle of the full search radius around the current position.
     */
    private class ExpandedShapeSource implements ShapeSource {
        public Region shapeFor(GridLocation location) {
            Rectangle2D cellRect = location.getCellRect2D();
            double x = location.getX(), y = location.getY();
            Ellipse2D shape = new Ellipse2D.Double();
            shape.setFrameFromCenter(x, y, x + searchRadius, y + searchRadius);
            return new Region(toPixelRect(cellRect), shape);
        }
    }

    /**
     * Dot product of grid2 with the same-sized window of grid at column x and row y. The result is
     * negative infinity when any part of grid2 would fall outside grid.
     */
    private static double correlate(ImageGrid grid, int x, int y, ImageGrid grid2) {
        if (x <0 || grid2.width+x > grid.width || y < 0 || grid2.height + y > grid.height) return Double.NEGATIVE_INFINITY;
        double v = 0;
        double[] a1 = grid.data, a2 = grid2.data;
        for (int row = 0; row < grid2.height; row++) {
            int offset1 = row * grid2.width;
            int offset2 = (row + y) * grid.width + x;
            for (int col = 0; col < grid2.width; col++)
                v += a1[offset2 + col] * a2[offset1 + col];
        }
        return v;
    }

    /**
     * Clamps each value above a high rank to that rank's value. With a smallest diameter of 10,
     * about 15.7 pixels are allowed above it, so with 1000 pixels the rank is 984.
     */
    private void clampToQuantile(double[] data) {
        double expectedSpotUse = (diameters[0]*diameters[0])*Math.PI/4. * coverage;
        double[] values = new double[data.length];
        System.arraycopy(data, 0, values, 0, data.length);
        int index = (int) (values.length - expectedSpotUse);
        // Frames smaller than the expected spot area are left unclamped.
        if (index <= 0) return;
        // The rank is selected from a copy, so the order of data is left as it was.
        double clampVal = Sorting.selectDouble(values, index);
        for (int i = 0; i < data.length; i++)
            if (data[i] > clampVal) data[i] = clampVal;
    }


    /**
     * Pairs a pixel box, in image coordinates, that limits candidate squares with an ellipse that
     * must hold the spot centre.
     */
    private static class Region {
        Rectangle bounds;
        Ellipse2D shape;

        public Region(Rectangle bounds1, Ellipse2D shape1) {
            bounds = bounds1;
            shape = shape1;
        }
    }

    private interface ShapeSource {
        Region shapeFor(GridLocation location);
    }

    /**
     * A fitted spot: its centre, its radius as half the chosen diameter, and the score used as its
     * confidence.
     */
    private static class Spot {
        double x, y, radius, score;

        Spot(double x1, double y1, double radius1, double score1) {
            x = x1;
            y = y1;
            radius = radius1;
            score = score1;
        }

    }

    /**
     * Thrown from fitSpots when isCancelled returns true; the grid keeps the positions it held
     * before that call.
     */
    public static class CancelledException extends Exception {

    }
}
