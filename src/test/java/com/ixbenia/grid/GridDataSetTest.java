/*
 * Checks how gene-ID files are matched against a grid's spots. Loading a file does not check it
 * against the grid; a mismatch or a match shows only when values are read for the grid.
 */
package com.ixbenia.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixbenia.imagene.spot.SampleSlide;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a gene-ID file must fit the grid. */
class GridDataSetTest {

    @Test
    void aFileWithMoreEntriesThanSpotsIsRefused(@TempDir Path dir) throws Exception {
        Grid grid = SampleSlide.grid();
        List<String> lines = new ArrayList<>();
        // Nine entries, with rows and columns 1 to 3 and IDs g11 to g33, all in field 1 at metarow
        // and metacolumn 1.
        for (int r = 1; r <= 3; r++)
            for (int c = 1; c <= 3; c++)
                lines.add("1\t1\t" + r + "\t" + c + "\tg" + r + c);
        File f = dir.resolve("big.txt").toFile();
        Files.write(f.toPath(), lines);
        // LoadGeneIdsAction reads the IDs for the grid this way and reports the failure
        GridDataSet info = GridDataSet.loadFile(f);
        // loadFile accepts the file; the GridException comes only when its entries are fitted to
        // the grid.
        assertThrows(GridException.class, () -> info.getStrings(grid));
    }

    @Test
    void aDataColumnIsReadForEachSpotOfAGridWithFields(@TempDir Path dir) throws Exception {
        Grid grid = SampleSlide.grid();
        GridSettings p = new GridSettings();
        p.setName("F2");
        p.setRows(2);
        p.setCols(3);
        // Adds a second field, F2, a 2 by 3 subgrid, next to the sample grid.
        grid.addGrid(new SubgridLayout(p).createPoints(16, 16, 20, 60));
        List<String> lines = new ArrayList<>(List.of("Field\tMetarow\tMetacol\tRow\tCol\tID\tName"));
        for (String field : new String[] {"F1", "F2"})
            for (int i = 0; i < 6; i++)
                lines.add(field + "\t1\t1\t" + (i / 3 + 1) + "\t" + (i % 3 + 1) + "\tg" + i + "\t" + field + "name" + i);
        File f = dir.resolve("ids.txt").toFile();
        Files.write(f.toPath(), lines);
        // The expected export holds only the Name column, not ID, for the F2 spot at file row 2,
        // column 2.
        grid.setInfo(GridDataSet.loadFile(f));
        // the spot preview reads a spot's data columns this way
        assertEquals(Map.of("Name", "F2name4"), grid.exportCells("F2", 0, 0, 1, 1));
    }
}
