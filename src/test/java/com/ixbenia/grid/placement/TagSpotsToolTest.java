package com.ixbenia.grid.placement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.mouse.Object.TransformedMouseEvent;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/** Job 6: dragging a rectangle with the tag tool writes the chosen flag into the spots it covers. */
class TagSpotsToolTest {

    static TransformedMouseEvent at(AffineViewPort view, int id, int x, int y) {
        return new TransformedMouseEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_MASK, x, y, 1,
                false, MouseEvent.BUTTON1), new AffineTransform());
    }

    @Test
    void dragWritesTheFlagIntoCoveredSpots() {
        GridSettings p = new GridSettings();
        p.setRows(2);
        p.setCols(3);
        Grid grid = new Grid();
        grid.addGrid(new SubgridLayout(p).createPoints(20, 20, 100, 50));
        AffineViewPort view = new AffineViewPort();
        TagSpotsTool tool = new TagSpotsTool(grid, view);
        tool.activate();
        tool.setOffset(5);

        tool.mousePressed(at(view, MouseEvent.MOUSE_PRESSED, 90, 40));
        tool.mouseDragged(at(view, MouseEvent.MOUSE_DRAGGED, 130, 60));
        tool.mouseReleased(at(view, MouseEvent.MOUSE_RELEASED, 130, 60));

        assertArrayEquals(new int[] { 5, 5, 0, 0, 0, 0 }, grid.getSpotIndexes());
    }
}
