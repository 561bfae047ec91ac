/*
 * Draws a grid's spots as a chart layer and turns grid and selection events into repaint toggles
 * for one listener. draw maps the visible device rectangle back into grid space, fetches only the
 * spots inside it, and scales their positions and radii to the screen. It colours each spot by
 * selection, or by a quality score when flagging is enabled. It then overlays mark lines, category
 * boxes and diamonds. The colour scheme comes from the workspace on each draw and is shared as a
 * field between calls.
 */
package com.ixbenia.grid;

import com.ixbenia.chart.Layer;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.imagene.spot.SpotQualityFlags;
import com.ixbenia.imagene.ui.ImageneGui;
import com.ixbenia.imaging.config.ImageConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Arrays;

public class GridRenderer implements Layer, GridEventListener, CellEventListener {

    /**
     * Only one listener is held; adding another replaces it.
     */
    protected ToggleListener model;
    protected Grid grid;
    protected Color defaultColor = Color.magenta;
    protected Color selectedColor = Color.cyan;
    protected Color markerColor = Color.red;
    protected ImageConfig colorScheme = null;
    /**
     * The vector (1/√2, 1/√2) has length 1, so its transformed length gives the number of pixels
     * per grid unit.
     */
    private final static double unitOffset = 1.0 / Math.sqrt(2.0);
    private static final BasicStroke thinStroke = new BasicStroke(1.0f);
    private static final BasicStroke thickStroke = new BasicStroke(2.0f);

    public GridRenderer(Grid grid) {
        this.grid = grid;
        this.grid.addListener(this);
        // Selection changes come through the edit guard, so listening there makes them repaint
        // too.
        this.grid.getEditGuard().addListener(this);
    }

    public void addListener(ToggleListener model) {
        this.model = model;
    }

    public void removeListener(ToggleListener sender) {
        // A different sender is ignored, so a stale listener cannot clear the current one.
        if (model == sender) {
            model = null;
        }
    }

    public Rectangle2D getBounds() {
        return grid.getBounds();
    }

    private double min(double a, double b) {
        if (a < b) {
            return a;
        }

        return b;
    }

    private double max(double a, double b) {
        if (a > b) {
            return a;
        }

        return b;
    }

    public void draw(Graphics2D g, AffineTransform transform, Rectangle rectangle, ImageObserver observer) throws NoninvertibleTransformException {

        Ellipse2D.Double spot = new Ellipse2D.Double();

        if (ImageneGui.getInstance() != null && ImageneGui.getInstance().getWorkspace() != null) {
            // If the GUI or workspace is missing, the scheme from the previous draw stays in use.
            colorScheme = ImageneGui.getInstance().getWorkspace().getSource();
        }

        // The clip rectangle is in device space. Mapping it through the inverse transform and
        // taking the bounds covers rotated views too. The call throws if the transform cannot be
        // inverted.
        GeneralPath path = new GeneralPath(rectangle);
        path.transform(transform.createInverse());
        Rectangle2D bounds = path.getBounds2D();

        // The per-spot arrays below run parallel to spotIndices, so they are read by loop position
        // i.
        int[] spotIndices = grid.rectToPixels(bounds);

        double[] spotX = grid.getCircles().getXs(spotIndices);
        double[] spotY = grid.getCircles().getYs(spotIndices);
        double[] spotRadius = grid.getCircles().getRadii(spotIndices);
        int[] spotType = grid.getCircles().getMarks(spotIndices);

        boolean[] anyFlagged = null;
        int[] firstFlag = null;
        float[] spotScores = null;

        // Quality arrays are indexed by spot index and stay null unless the renderer supplies
        // them. When null, confidence colouring, classification boxes and flag-only markers are
        // all skipped.
        if (grid.getRenderer() != null && grid.getRenderer() instanceof SpotQualityFlags) {
            SpotQualityFlags flags = (SpotQualityFlags) grid.getRenderer();
            anyFlagged = flags.getAnyFlagged();
            firstFlag = flags.getFirstFlags();
            spotScores = flags.getSpotScores();
        }

        //  Which of the visible spots are selected
        boolean[] xFlag = grid.getEditGuard().maskOf(spotIndices);


        boolean shouldDrawConfidence = colorScheme != null
                && spotScores != null
                && colorScheme.isPoorFlagEnabled()
                && (colorScheme.isSignalFlag() || colorScheme.isBackgroundFlag());



        // The x and y values are interleaved so the whole set can be transformed in one call.
        double[] spotXY = new double[spotX.length * 2];
        double[] dDest = new double[spotX.length * 2];

        for (int i = 0; i < spotX.length; i++) {
            spotXY[i * 2] = spotX[i];
            spotXY[i * 2 + 1] = spotY[i];
        }

        // Transform the spot coordinates to the current image location.
        transform.transform(spotXY, 0, dDest, 0, spotX.length);

        Point2D.Double unit = new Point2D.Double(0.0, 0.0);
        Point2D.Double unit2 = new Point2D.Double(unitOffset, unitOffset);
        Point2D unit3 = transform.transform(unit, null);
        // Translation cancels out in the difference. With a pure scale of 2, the points map to
        // (0,0) and (1.414,1.414), which are 2 apart, so radius 5 draws as 10 pixels.
        double spotPixelRadius = transform.transform(unit2, null).distance(unit3);

        final int gridEditMode = grid.getEditGuard().getMode();
        // In interval mode, selected spots get a ring that is larger and thicker.
        final boolean isSelectOnly = (gridEditMode == GridSelection.MODE_INTERVAL);

        int[] diaX = new int[4];
        int[] diaY = new int[4];
        Color limeGreen = new Color(0, 255, 0);

        //  The meat of the loop
        for (int i = 0; i < spotIndices.length; i++) {
            // Screen coordinates are truncated to whole pixels.
            int ix = (int) dDest[i * 2];
            int iy = (int) dDest[i * 2 + 1];
            double radius = spotRadius[i] * spotPixelRadius;
            int index = spotIndices[i];
            //  Set the color of the objects according to the meta-data flags.
           

            //  Selected spots always use the selection color.
            if (xFlag[i]) {
                g.setColor(selectedColor);
            } else if (!shouldDrawConfidence) {
                g.setColor(defaultColor);
            } else {
                // Scores are indexed by spot index, not by loop position. The score is clamped to
                // 0..1 and divided by 1.1, so red never reaches zero: a score of 1.0 gives red
                // 1-0.909, about 0.09. Blue uses the score clamped to 0..1.
                double f = spotScores[index];
                f = min(max(f, 0.0), 1.0);
                f = (f - 0) / (1.1 - 0);
                g.setColor(new Color((float) (1 - f), 0, (float) min(max(spotScores[index], 0.0), 1.0)));
            }

            spot.setFrame(ix - radius, iy - radius, radius * 2.0, radius * 2.0);

            //  Draw the object
            if (!grid.isFlag()) {
                if (xFlag[i]) {
                    if (isSelectOnly) {
                        // The ring grows 2 pixels on each side, 4 in total across.
                        spot.setFrame(ix - radius - 2, iy - radius - 2, radius * 2 + 4.0, radius * 2 + 4.0);
                        g.setStroke(thickStroke);
                    } else {
                        spot.setFrame(ix - radius, iy - radius, radius * 2.0, radius * 2.0);
                        g.setStroke(thinStroke);
                    }

                }

                g.draw(spot);
                // The stroke is reset so the next spot does not inherit the thick stroke.
                g.setStroke(thinStroke);
            }
            
            // store the values for drawing flag rectangles
            int bottomY = iy + (int)radius;
            int topY = iy - (int)radius;
            int leftX = ix - (int)radius;
            int rightX = ix + (int)radius;

            // store points for the diamond image marker in the spots
            diaX[0] = leftX; diaX[1] = ix; diaX[2] = rightX; diaX[3] = ix;
            diaY[0] = iy; diaY[1] = bottomY; diaY[2] = iy; diaY[3] = topY;


            //  Draw the image indicator
            if ((spotType[i] != 0)|| ((firstFlag != null) && (firstFlag[index] != 0))) {
                if (!grid.isFlag()) {
                    g.setColor(markerColor);

                    //  use green for any type other than 1 that is not listed in Grid.ROTATED_ORIENTATIONS
                    if ((spotType[i] != 1)
                            && (Arrays.binarySearch(Grid.ROTATED_ORIENTATIONS, spotType[i]) < 0)) {
                        g.setColor(limeGreen);
                    }

                    // Marks 1, 2 and 5 draw an X, marks 3 and 6 a plus, and marks 4 and 7 a
                    // horizontal bar. Any other value draws no lines.
                    switch (spotType[i]) {
                        case 1:
                            g.drawLine(leftX, bottomY, rightX, topY);
                            g.drawLine(leftX, topY, rightX, bottomY);
                            break;

                        case 2:
                            g.drawLine(leftX, bottomY, rightX, topY);
                            g.drawLine(leftX, topY, rightX, bottomY);
                            break;

                        case 3:
                            g.drawLine(leftX, iy, rightX, iy);
                            g.drawLine(ix, topY, ix, bottomY);
                            break;

                        case 4:
                            g.drawLine(leftX, iy, rightX, iy);
                            break;

                        case 5:
                            g.drawLine(leftX, bottomY, rightX, topY);
                            g.drawLine(leftX, topY, rightX, bottomY);
                            break;

                        case 6:
                            g.drawLine(leftX, iy, rightX, iy);
                            g.drawLine(ix, topY, ix, bottomY);
                            break;

                        case 7:
                            g.drawLine(leftX, iy, rightX, iy);
                            break;

                        default:
                            break;
                    }

                    g.setStroke(thickStroke);


                    //  Draw the classification
                    if (colorScheme != null && firstFlag != null && firstFlag[index] != 0 && colorScheme.getSpotCategory(firstFlag[index] - 1).getColor() != null) {
                        g.setColor(colorScheme.getSpotCategory(firstFlag[index] - 1).getColor().brighter());
                        g.drawRect(leftX, topY, (int) radius * 2, (int) radius * 2);
                        // Whenever firstFlag is non-null, anyFlagged was set alongside it. The
                        // diamond marks a spot that has any flag set.
                        if (anyFlagged[index]) {
                            g.drawPolygon(diaX, diaY, 4);
                        }
                    }

                    g.setStroke(thinStroke);
                }
            }
        }
    }

    public void onGridEvent(GridEvent e) {
        // Every grid or cell event requests a repaint of the whole layer, whatever changed.
        if (model != null) {
            model.onToggle(new ToggleEvent(this));
        }
    }

    public void onCellEvent(CellEvent e) {
        if (model != null) {
            model.onToggle(new ToggleEvent(this));
        }
    }
}
