package com.ixbenia.image.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.event.FlagEvent;

import ij.io.FileInfo;
import ij.io.TiffEncoder;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3 (the part that runs without the main window): a transform on the image set is undone and redone. */
class TransformEditTest {

	@TempDir
	Path tmp;

	@Test
	void undoAndRedoOfATranslation() throws Exception {
		FileInfo fi = new FileInfo();
		fi.fileType = FileInfo.GRAY8;
		fi.width = 2;
		fi.height = 2;
		fi.nImages = 1;
		fi.pixels = new byte[] {1, 2, 3, 4};
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp.resolve("a.tif").toFile()))) {
			new TiffEncoder(fi).write(out);
		}
		ImageSet set = new ImageSet(BaseRasterWarp.openAll(tmp.toString() + File.separator, "a.tif", null)[0]);
		List<FlagEvent> events = new ArrayList<>();
		set.addObserver(events::add);

		TransformEdit edit = new TransformEdit("Translate", new int[] {0}, set);
		set.preConcatTransform(0, AffineTransform.getTranslateInstance(5, -3));
		edit.captureState();

		edit.refresh();
		assertEquals(new AffineTransform(), set.getImage(0).getTransform());
		assertEquals("Redo Translate", edit.getNext().getTitle());

		edit.getNext().refresh();
		assertEquals(AffineTransform.getTranslateInstance(5, -3), set.getImage(0).getTransform());
		assertEquals(3, events.size());
		assertEquals(true, events.get(2).isFlagOne());
	}
}
