package com.ixbenia.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: gene IDs come from a tab-delimited file, with or without a header. */
class GridDataSetTest {

    static File write(Path dir, boolean header) throws Exception {
        List<String> lines = new ArrayList<>();
        if (header)
            lines.add("Field\tMetarow\tMetacol\tRow\tCol\tID\tDesc");
        int n = 1;
        for (int r = 1; r <= 2; r++)
            for (int c = 1; c <= 3; c++, n++)
                lines.add((header ? "A\t" : "") + "1\t1\t" + r + "\t" + c + "\tg00" + n + (header ? "\tD" + n : ""));
        File f = dir.resolve(header ? "h.txt" : "n.txt").toFile();
        Files.write(f.toPath(), lines);
        return f;
    }

    @Test
    void loadWithAndWithoutHeaderThenClear(@TempDir Path dir) throws Exception {
        String[] ids = { "g001", "g002", "g003", "g004", "g005", "g006" };
        Grid grid = GridFileTest.twoByThree();
        grid.setInfo(GridDataSet.loadFile(write(dir, true)));
        assertArrayEquals(ids, grid.getGeneIDs());

        Grid other = GridFileTest.twoByThree();
        other.setInfo(GridDataSet.loadFile(write(dir, false)));
        assertArrayEquals(ids, other.getGeneIDs());

        grid.setInfo(GridDataSet.create());
        assertArrayEquals(new String[] { "", "", "", "", "", "" }, grid.getGeneIDs());
    }

    @Test
    void aFileWithMoreEntriesThanSpotsIsRefused(@TempDir Path dir) throws Exception {
        Grid grid = GridFileTest.twoByThree();
        List<String> lines = new ArrayList<>();
        for (int r = 1; r <= 3; r++)
            for (int c = 1; c <= 3; c++)
                lines.add("1\t1\t" + r + "\t" + c + "\tg" + r + c);
        File f = dir.resolve("big.txt").toFile();
        Files.write(f.toPath(), lines);
        // LoadGeneIdsAction reads the IDs for the grid this way and reports the failure
        GridDataSet info = GridDataSet.loadFile(f);
        assertThrows(GridException.class, () -> info.getStrings(grid));
    }
}
