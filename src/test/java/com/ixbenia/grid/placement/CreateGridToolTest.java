/*
 * Places a 3 x 4 grid built from GridSettings by one, two or four clicks of CreateGridTool and
 * checks where its corner and inner spots land. place copies only the first corners.length indices
 * from the layout, so each click is paired with one corner spot in order. It then returns the
 * target grid the tool filled.
 */
package com.ixbenia.grid.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractAction;

import org.junit.jupiter.api.Test;

/** Job 1: a grid built from CreateGridDialog's parameters is placed by corner clicks. */
class CreateGridToolTest {

    /**
     * Presses the left button at the point, truncated to whole pixels, with an identity transform.
     */
    static void click(QuadPointTool tool, AffineViewPort view, double x, double y) {
        MouseEvent e = new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
                (int) x, (int) y, 1, false, MouseEvent.BUTTON1);
        tool.mousePressed(new TransformedMouseEvent(e, new AffineTransform()));
    }

    private static Grid place(double[][] corners) {
        GridSettings params = new GridSettings();
        params.setName("A");
        params.setRows(3);
        params.setCols(4);
        params.setMinDiameter(10);
        params.setMaxDiameter(10);
        params.setType(GridSettings.TYPE_FIRST);
        SubgridLayout layout = new SubgridLayout(params);
        int[] corner = layout.getIndices();
        int[] used = new int[corners.length];
        System.arraycopy(corner, 0, used, 0, corners.length);

        Grid target = new Grid();
        AffineViewPort view = new AffineViewPort();
        CreateGridTool tool = new CreateGridTool(view);
        tool.configure(target, layout.getGrid(), used, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        }, false);
        tool.activate();
        for (double[] c : corners) {
            click(tool, view, c[0], c[1]);
        }
        return target;
    }

    @Test
    void fourCornerClicksPlaceTheCornerSpots() {
        Grid g = place(new double[][] { { 100, 100 }, { 400, 100 }, { 400, 300 }, { 100, 300 } });
        assertEquals(12, g.getSpotCount());
        assertEquals(100, g.getX(0), 1e-6);
        assertEquals(100, g.getY(0), 1e-6);
        assertEquals(400, g.getX(3), 1e-6);
        assertEquals(300, g.getY(11), 1e-6);
        // Four columns span 400 - 100 = 300 pixels in three gaps, so spot 1 sits at x 200.
        assertEquals(200, g.getX(1), 1e-6);
    }

    @Test
    void twoCornerClicksScaleTheGridEvenly() {
        Grid g = place(new double[][] { { 100, 100 }, { 400, 100 } });
        assertEquals(100, g.getX(0), 1e-6);
        assertEquals(400, g.getX(3), 1e-6);
        assertEquals(200, g.getX(1), 1e-6);
        // With only two corners the 100-pixel column step is used for rows too, so the third row
        // lies two steps below y 100, at 300.
        assertEquals(300, g.getY(11), 1e-6);
    }

    @Test
    void oneClickMovesTheGridToThePoint() {
        Grid g = place(new double[][] { { 50, 70 } });
        assertEquals(12, g.getSpotCount());
        assertEquals(50, g.getX(0), 1e-6);
        // A single corner only moves the grid; all 12 spots are kept.
        assertEquals(70, g.getY(0), 1e-6);
    }
}
