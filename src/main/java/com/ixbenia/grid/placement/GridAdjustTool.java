/*
 * Lets the user move or reshape a selected group of grid spots by editing a polygon of handle
 * points around them. setSelection stores the handle and spot coordinates and builds a transform
 * from the handles. Each later handle drag, shape drag or arrow-key nudge moves the handles, maps
 * the stored spot coordinates through the transform and writes the results into the Grid. A
 * four-state machine decides whether a mouse event is handled here or passed to the wrapped
 * PlotMouseListener. A finished change is saved to the grid's saved state under the subclass's
 * label, and an inner layer paints the outline and handles while the tool is not idle.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.math.CurveException;
import com.ixbenia.math.CurveFactory;
import com.ixbenia.math.HomographyTransform;
import com.ixbenia.math.Transform;
import com.ixbenia.grid.Grid;
import com.ixbenia.util.ArrayUtils;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.chart.Layer;
import com.ixbenia.void_.tool.BaseTool;
import com.ixbenia.mouse.Object.PlotMouseListener;
import com.ixbenia.mouse.Object.ToggleEvent;
import com.ixbenia.mouse.Object.ToggleListener;
import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;

/* Moves a set of spots by editing the outline around them.  Dragging one of
 * the corner handles reshapes the transform between the handles and the
 * spots; dragging inside the outline translates the whole shape.
 */

public abstract class GridAdjustTool extends BaseTool {

    /**
     * In STATE_IDLE and STATE_SELECTED, drags and exits go to the wrapped listener. The two
     * dragging states consume them, and only those two states lead to a history entry on release.
     */
    protected int state = STATE_IDLE;
    private final static int STATE_IDLE = 0;
    private final static int STATE_SELECTED = 1;
    private final static int STATE_DRAGGING_HANDLE = 2;
    private final static int STATE_DRAGGING_SHAPE = 3;

    /**
     * The last pointer position in transformed coordinates, which each drag event measures its
     * increment from.
     */
    double lastX, lastY;
    /**
     * Position in handles of the handle being dragged, set by mousePressed.
     */
    int selectedIndex;
    private int[] selectedIndices;
    /**
     * Parallel arrays, one entry per handle, filled by setSelection from the copy indices;
     * handleRadii gives each handle's half-width.
     */
    private double[] handleXs, handleYs, handleRadii;
    /**
     * Coordinates of the selected spots as rewritten by setSelection into the transform's input
     * space, so each move only needs the forward transform.
     */
    private double[] selectedXs, selectedYs;
    /**
     * Reused buffers that receive the mapped spot positions before they are written to the model.
     */
    private double[] outputXs, outputYs;
    private Rectangle2D.Double[] handles;
    private Transform transform;
    private Shape outline;
    private AffineViewPort canvas;
    private PlotMouseListener listener;
    private Grid model;
    private OverlayPainter overlay;
    /**
     * True from setSelection until the first recorded change, so the first change goes through
     * execute and later ones through record.
     */
    private boolean needsReset;
    /**
     * Set by any nonzero move and cleared only by setSelection; updateLabel records nothing while
     * it is false.
     */
    private boolean changed;

    public GridAdjustTool(Grid model, AffineViewPort canvas,
                         PlotMouseListener listener) {
        this.model = model;
        this.canvas = canvas;
        this.listener = listener;
        overlay = new OverlayPainter();
    }

    @Override
    public void mouseDragged(TransformedMouseEvent e) {
        // Only the two dragging states handle the drag here; idle and selected pass it on.
        if (state != STATE_IDLE && state != STATE_SELECTED) {
            if (state == STATE_DRAGGING_HANDLE) {
                // Deltas are taken from the previous event and lastX/lastY are then advanced, so
                // each event applies only its increment. For example, events at x = 10, 13, 14
                // after a press at 10 move by 3 and then 1.
                double dx = e.getTransformedX() - lastX;
                double dy = e.getTransformedY() - lastY;
                lastX = e.getTransformedX();
                lastY = e.getTransformedY();
                try {
                    moveHandle(dx, dy);
                } catch (CurveException impossible) {
                    // moveHandle's CurveException is turned into an unchecked exception, since
                    // mouseDragged cannot throw it.
                    throw new IllegalStateException("Error in adjust location");
                }
            } else if (state == STATE_DRAGGING_SHAPE) {
                double dx = e.getTransformedX() - lastX;
                double dy = e.getTransformedY() - lastY;
                lastX = e.getTransformedX();
                lastY = e.getTransformedY();
                translate(dx, dy);
            }
        } else {
            listener.mouseDragged(e);
        }
    }

    @Override
    public void mouseClicked(TransformedMouseEvent e) {
    }

    @Override
    public void mouseEntered(TransformedMouseEvent e) {
    }

    @Override
    public void mouseExited(TransformedMouseEvent e) {
        if (state == STATE_IDLE || state == STATE_SELECTED) {
            listener.mouseExited(e);
        }
    }

    @Override
    public void mousePressed(TransformedMouseEvent e) {
        // The press point is stored before any test, because both the hit tests and the first drag
        // increment use it.
        lastX = e.getTransformedX();
        lastY = e.getTransformedY();
        canvas.requestFocus();

        // Handles are tested first and in array order, so where a handle overlaps the outline the
        // handle wins, and the first of several overlapping handles is taken.
        if (state != STATE_IDLE) {
            // Check for moving a handle
            for (int i = 0; i < handles.length; i++) {
                if (handles[i].contains(lastX, lastY)) {
                    selectedIndex = i;
                    state = STATE_DRAGGING_HANDLE;
                    return;
                }
            }
            // Otherwise, check whether the shape itself was hit
            if (outline.contains(lastX, lastY)) {
                state = STATE_DRAGGING_SHAPE;
            } else if (model.findSpotsAt(lastX, lastY,
                    model.getEditGuard().getIndices()) >= 0) {
                state = STATE_DRAGGING_SHAPE;
            } else {
                state = STATE_IDLE;
            }
        }
        // Reached both when the tool was idle and when the tests above just made it idle. The
        // press is forwarded first, and the outline as it stands after that call is then tested
        // again, so a press on the shape or on a selected spot still starts a shape drag.
        if (state == STATE_IDLE) {
            listener.mousePressed(e);
            if (outline != null) {
                if (!outline.contains(lastX, lastY)) {
                    if (model.findSpotsAt(
                            lastX, lastY, model.getEditGuard().getIndices()) < 0)
                        state = STATE_IDLE;
                    else
                        state = STATE_DRAGGING_SHAPE;
                } else
                    state = STATE_DRAGGING_SHAPE;
            } else {
                state = STATE_IDLE;
            }
        }

    }

    protected abstract String getLabel();

    /**
     * Saves a history entry under the subclass label only when something moved since setSelection.
     */
    private void updateLabel () {
        if (!changed)
            return;
        if (needsReset) {
            model.getSavedState().execute(getLabel());
            needsReset = false;
        } else {
            model.getSavedState().record(getLabel());
        }
    }

    @Override
    public void mouseReleased(TransformedMouseEvent e) {
        if (state != STATE_IDLE) {
            // A release ends the drag, and only a drag records history; any release returns a
            // non-idle tool to selected.
            if (state == STATE_DRAGGING_HANDLE || state == STATE_DRAGGING_SHAPE)
                updateLabel();
            state = STATE_SELECTED;
        } else {
            listener.mouseReleased(e);
        }
    }

    /**
     * selection holds the indices of the spots to move; copy holds the indices of the spots that
     * act as handles, in outline order. A null or empty selection leaves the tool idle with no
     * outline.
     */
    protected void setSelection(int[] selection, int[] copy) {
        needsReset = true;
        changed = false;
        if (selection == null || selection.length == 0) {
            state = STATE_IDLE;
            outline = null;
            overlay.attach();
            return;
        }
        state = STATE_SELECTED;
        selectedIndices = selection;
        handleRadii = model.toCoordinatesBoth(copy);
        handleXs = model.toCoordinates(copy);
        handleYs = model.toCoordinatesAlt(copy);
        outline = buildOutline(handleXs, handleYs);
        handles = new Rectangle2D.Double[copy.length];
        for (int i = 0; i < copy.length; i++) {
            handles[i] = new Rectangle2D.Double();
            // Each hit box is a square of side 2 * radius centred on its handle. For example, a
            // handle at (5, 5) with radius 2 gets the frame (3, 3, 4, 4).
            handles[i].setFrame(handleXs[i] - handleRadii[i],
                    handleYs[i] - handleRadii[i],
                    2 * handleRadii[i], 2 * handleRadii[i]);
        }
        try {
            selectedXs = model.toCoordinates(selectedIndices);
            selectedYs = model.toCoordinatesAlt(selectedIndices);
            outputXs = new double[selectedXs.length];
            outputYs = new double[selectedYs.length];
            // With exactly four handles, the spot coordinates are mapped by
            // HomographyTransform.mapToUnitSquare. Otherwise the inverse of a curve built from the
            // handles rewrites them in place. In both cases the later forward transform maps them
            // back to positions.
            if (handleXs.length == 4) {
                HomographyTransform.mapToUnitSquare(
                        handleXs, handleYs, selectedXs, selectedYs);
            } else {
                CurveFactory.createFromSecond(handleXs, handleYs).inverseTransform(selectedXs, selectedYs, selectedXs, selectedYs);
            }
            transform = CurveFactory.createFromSecond(handleXs, handleYs);
        } catch (CurveException impossible) {
            System.err.println("An evil error has occurred.");
            System.err.println(impossible);
            System.err.println(ArrayUtils.arrayToString((Object) copy));
            // On failure the tool drops to idle, but the overlay is still notified below.
            state = STATE_IDLE;
        }
        overlay.attach();
    }

    @Override
    public void activate() {
        // The tool starts idle on each activation, whatever selection it held before.
        canvas.addPaintable(overlay);
        state = STATE_IDLE;
    }

    @Override
    public void deactivate() {
        canvas.removePaintable(overlay);
        // Clearing the edit guard's selection ends the group being edited when the tool is
        // switched away.
        model.getEditGuard().clearSelection();
    }

    /**
     * A closed polygon through the points in the order given, with coordinates narrowed to float.
     */
    private Shape buildOutline(double[] xs, double[] ys) {
        GeneralPath poly = new GeneralPath();
        poly.moveTo((float) xs[0], (float) ys[0]);
        for (int i = 1; i < xs.length; i++) {
            poly.lineTo((float) xs[i], (float) ys[i]);
        }
        poly.closePath();
        return poly;
    }

    private void translate(double dx, double dy) {
        // Only a nonzero move marks the selection changed, so a press and release in place records
        // no history.
        if (dx != 0 || dy != 0)
            changed = true;
        // Every handle and its hit box is shifted by the same amount. For example, dx = 2, dy = 5
        // moves a handle at (10, 10) to (12, 15).
        for (int i = 0; i < handleXs.length; i++) {
            handleXs[i] += dx;
            handleYs[i] += dy;
            handles[i].setFrame(handleXs[i] - handleRadii[i],
                    handleYs[i] - handleRadii[i],
                    2 * handleRadii[i], 2 * handleRadii[i]);
        }
        // This call comes after the handles move and before the spots are mapped through the same
        // transform.
        transform.transform(
                handleXs, handleYs);
        outline = buildOutline(handleXs, handleYs);
        try {
            transform.transform(selectedXs, selectedYs, outputXs, outputYs);
            model.setPositions(selectedIndices, outputXs, outputYs);
        } catch (CurveException impossible) {
            throw new IllegalStateException("Math Error in translation.");
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Keys act only on a selection at rest, not during a drag or while idle.
        if (state != STATE_SELECTED) return;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                nudge(-1, 0);
                break;
            case KeyEvent.VK_RIGHT:
                nudge(1, 0);
                break;
            case KeyEvent.VK_UP:
                // Up is -1 in y, the direction in which y decreases in the transformed
                // coordinates.
                nudge(0, -1);
                break;
            case KeyEvent.VK_DOWN:
                nudge(0, 1);
                break;

        }
    }

    private void nudge(int dx, int dy) {
        // One key press moves by canvas.getScale() in transformed coordinates. For example, at
        // scale 0.5 the left arrow moves by -0.5.
        double s = canvas.getScale();
        translate(s * dx, s * dy);
        // A nudge has no mouse release to end it, so its history entry is saved here.
        updateLabel();
    }

    private void moveHandle(double dx, double dy) throws CurveException {
        if (dx != 0 || dy != 0)
            changed = true;
        int i = selectedIndex;
        handleXs[i] += dx;
        handleYs[i] += dy;
        transform.transform(
                handleXs, handleYs);
        handles[i].setFrame(handleXs[i] - handleRadii[i],
                handleYs[i] - handleRadii[i],
                2 * handleRadii[i], 2 * handleRadii[i]);
        outline = buildOutline(handleXs, handleYs);
        transform.transform(selectedXs, selectedYs, outputXs, outputYs);
        model.setPositions(selectedIndices, outputXs, outputYs);
    }

    /**
     * getBounds is a fixed unit rectangle, and draw draws nothing while idle.
     */
    private class OverlayPainter implements Layer {

        ToggleListener listener;
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        double[] matrix = new double[6];

        public void attach() {
            listener.onToggle(new ToggleEvent(this, false));
        }

        public void draw(Graphics2D g,
                          AffineTransform viewTransform,
                          Rectangle invalidRect,
                          ImageObserver imageObserver)
                throws NoninvertibleTransformException {
            // An idle tool has no outline or handles to paint; setSelection sets outline to null
            // in that case.
            if (state == STATE_IDLE) return;
            drawOutline(g, viewTransform, invalidRect, imageObserver);
        }

        public void drawOutline(Graphics2D g,
                                AffineTransform viewTransform,
                                Rectangle invalidRect,
                                ImageObserver imageObserver)
                throws NoninvertibleTransformException {
            // The original transform is restored at the end, so the view transform concatenated
            // here does not affect later painting.
            AffineTransform original = g.getTransform();
            g.transform(viewTransform);
            // A width of 0 asks for the thinnest line the device can draw, whatever the zoom.
            g.setStroke(new BasicStroke(0));
            g.setColor(Color.magenta);
            g.draw(outline);
            g.setColor(Color.orange);
            for (int i = 0; i < handles.length; i++) {
                g.draw(handles[i]);
            }
            g.setTransform(original);
        }

        /**
         * A single listener slot: adding replaces it, and removing clears it whatever listener is
         * passed.
         */
        public void addListener(ToggleListener listener) {
            this.listener = listener;
        }

        public void removeListener(ToggleListener listener) {
            this.listener = null;
        }

        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(0, 0, 1, 1);
        }
    }

    public Grid getModel() {
        return model;
    }

}
