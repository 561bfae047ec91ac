package com.ixbenia.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.serial.ObjectSerializer;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a grid saved to .grd through GridControlPoints.toMap loads back the same. */
class GridFileTest {

    static Grid twoByThree() {
        GridSettings p = new GridSettings();
        p.setName("A");
        p.setRows(2);
        p.setCols(3);
        return new SubgridLayout(p).createPoints(20, 20, 100, 50);
    }

    @Test
    void saveAndLoadKeepsSpotsAndFields(@TempDir Path dir) throws Exception {
        Grid grid = twoByThree();
        File f = dir.resolve("a.grd").toFile();
        ObjectSerializer.writeObject(new GridControlPoints(grid, "a").toMap(), f);

        GridControlPoints back = new GridControlPoints(ObjectSerializer.readObject(f));
        Grid g = back.getGrid();
        assertEquals(6, g.getSpotCount());
        assertArrayEquals(grid.getXs(), g.getXs(), 1e-9);
        assertArrayEquals(grid.getYs(), g.getYs(), 1e-9);
        assertEquals("A", g.getMetaGrid(0).getName());
        assertEquals(2, g.getMetaGrid(0).getRows());
    }
}
