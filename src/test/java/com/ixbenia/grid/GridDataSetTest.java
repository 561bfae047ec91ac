package com.ixbenia.grid;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixbenia.imagene.spot.SampleSlide;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a gene-ID file must fit the grid. */
class GridDataSetTest {

    @Test
    void aFileWithMoreEntriesThanSpotsIsRefused(@TempDir Path dir) throws Exception {
        Grid grid = SampleSlide.grid();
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
