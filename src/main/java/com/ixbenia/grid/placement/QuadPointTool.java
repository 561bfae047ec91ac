/*
 * Lets a plot user place points by clicking, while the slot just past the placed points holds a
 * live preview that follows the cursor. Presses, moves and removals all write transformed
 * coordinates into the shared xs and ys arrays, indexed by count. Subclasses get onPointsChanged
 * after edits and onComplete once capacity is reached, after two points are put in axis order or
 * four in corner order.
 */
package com.ixbenia.grid.placement;

import com.ixbenia.util.ArrayUtils;
import com.ixbenia.mouse.Object.PlotMouseAdapter;
import com.ixbenia.mouse.Object.TransformedMouseEvent;
import com.ixbenia.util.Sorting;

import java.awt.event.InputEvent;

/* Collects points from primary-button presses until capacity is reached;
 * any other button removes the last point.
 */
public abstract class QuadPointTool extends PlotMouseAdapter {

    public static final int MODE_ADD = 0;
    public static final int MODE_MOVE = 1;
    public static final int MODE_REMOVE = 2;
    public static final int MODE_EDIT = 3;

    /**
     * Slots 0 to count-1 hold placed points, and slot count holds the cursor preview.
     */
    protected double[] xs = new double[]{
            0, 0, 0, 0
    };
    protected double[] ys = new double[]{
            0, 0, 0, 0
    };
    protected int count;
    protected int capacity = 4;

    @Override
    public void mousePressed(TransformedMouseEvent event) {
        if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
            xs[count] = event.getTransformedX();
            ys[count] = event.getTransformedY();
            count++;
            if (count == capacity) {
                if (count == 4) {
                    orderCorners();
                } else if (count == 2) {
                    orderFirstTwo();
                }
                onComplete();
            } else {
                // Seeds the new preview slot with the click position, so the preview starts where
                // the last point went.
                xs[count] = event.getTransformedX();
                ys[count] = event.getTransformedY();
                onPointsChanged();
            }
        } else {
            removeLastPoint();
        }
    }

    protected void removeLastPoint() {
        if (count > 0) {
            count--;
            // Carries the preview down into the freed slot, so it stays under the pointer.
            xs[count] = xs[count + 1];
            ys[count] = ys[count + 1];
            onPointsChanged();
        }
    }

    private void orderFirstTwo() {
        double dx = xs[0] - xs[1];
        double dy = ys[0] - ys[1];
        boolean doTransform;
        // Swaps so point 0 has the smaller coordinate on the dominant axis: for (5,1) and (2,3),
        // dx=3 beats |dy|=2 and is positive, so the points swap.
        if (Math.abs(dx) > Math.abs(dy)) {
            doTransform = dx > 0;
        } else {
            doTransform = dy > 0;
        }
        if (doTransform) {
            double temp;
            temp = xs[0];
            xs[0] = xs[1];
            xs[1] = temp;
            temp = ys[0];
            ys[0] = ys[1];
            ys[1] = temp;
        }
    }

    // Reorders the four points by their corner position.
    private void orderCorners() {
        int[] argSort = Sorting.argsortDouble(xs);
        int[] map = new int[4];
        // Of the first two indices argsortDouble returns, the point with greater y gets slot 3 and
        // the other gets slot 0; on equal y the first gets 0.
        if (ys[argSort[0]] > ys[argSort[1]]) {
            map[argSort[0]] = 3;
            map[argSort[1]] = 0;
        } else {
            map[argSort[0]] = 0;
            map[argSort[1]] = 3;
        }
        if (ys[argSort[2]] > ys[argSort[3]]) {
            map[argSort[2]] = 2;
            map[argSort[3]] = 1;
        } else {
            map[argSort[2]] = 1;
            map[argSort[3]] = 2;
        }
        // map gives each point its target slot, so its inverse gives, for each slot, the source
        // index to gather.
        int[] finalSort = ArrayUtils.invertPermutation(map);
        xs = ArrayUtils.gather(xs, finalSort);
        ys = ArrayUtils.gather(ys, finalSort);
    }

    protected void reset() {
        // The arrays are not cleared, and the preview now lives in slot 0.
        count = 0;
        onPointsChanged();
    }


    @Override
    public void mouseMoved(TransformedMouseEvent event) {
        xs[count] = event.getTransformedX();
        ys[count] = event.getTransformedY();
        // A preview alone, with nothing placed yet, does not notify.
        if (count > 0) {
            onPointsChanged();
        }
    }

    @Override
    public void mouseDragged(TransformedMouseEvent event) {
        mouseMoved(event);
    }

    protected abstract void onPointsChanged();

    protected abstract void onComplete();
}
