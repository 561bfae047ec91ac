package com.ixbenia.grid.gal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.grid.GridSignature;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: a GAL file is imported and the grid is exported as GAL again. */
class GalFileTest {

    static File writeGal(Path dir) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("ATF\t1.0");
        lines.add("7\t5");
        lines.add("\"Type=GenePix ArrayList V1.0\"");
        lines.add("\"BlockCount=2\"");
        lines.add("\"BlockType=0\"");
        lines.add("\"Block1= 1000, 1000, 100, 4, 150, 3, 150\"");
        lines.add("\"Block2= 1800, 1000, 100, 4, 150, 3, 150\"");
        lines.add("Block\tColumn\tRow\tID\tName");
        int n = 1;
        for (int b = 1; b <= 2; b++)
            for (int r = 1; r <= 3; r++)
                for (int c = 1; c <= 4; c++, n++)
                    lines.add(b + "\t" + c + "\t" + r + "\t" + String.format("g%03d", n) + "\tName" + n);
        File f = dir.resolve("in.gal").toFile();
        Files.write(f.toPath(), lines);
        return f;
    }

    @Test
    void importAndExportKeepBlocksAndIds(@TempDir Path dir) throws Exception {
        GridSignature scene = new GalFile(writeGal(dir), 0.1).load(false);
        scene.grid.setInfo(scene.metadata);
        assertEquals(24, scene.grid.getSpotCount());
        assertEquals(2, scene.grid.getMetaGrids().size());
        assertEquals("g001", scene.grid.getGeneIDs()[0]);

        File out = dir.resolve("out.gal").toFile();
        GalFile writer = new GalFile(out, 0.1);
        writer.setContents(scene);
        assertEquals(true, writer.save());

        GridSignature back = new GalFile(out, 0.1).load(false);
        back.grid.setInfo(back.metadata);
        assertEquals(24, back.grid.getSpotCount());
        assertArrayEquals(scene.grid.getGeneIDs(), back.grid.getGeneIDs());
        assertEquals(scene.grid.getX(5), back.grid.getX(5), 10);
    }
}
