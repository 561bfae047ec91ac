/*
 * Saves one 40 by 30 red panel three times through CapturePanel.saveComponent, once with each of
 * the TIFF, JPEG and GIF filters. The test thread works the file chooser that appears, then reads
 * each written file back with ImageIO. It checks that every image has the panel's size and that
 * the centre pixel is red.
 */
package com.ixbenia.void_.histogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import harness.SwingDriver;

/**
 * Job 4: a component saved through the capture chooser as TIFF, JPEG and GIF (as
 * ScreenCaptureAction saves it) reads back at the component's size. Run under xvfb-run -a.
 */
class CapturePanelTest {

	@TempDir
	Path dir;

	@Test
	void savedCapturesReadBackAtTheComponentSize() throws Exception {
		JPanel red = new JPanel();
		red.setBackground(Color.red);
		// Setting the size directly gives the panel its 40 by 30 extent without putting it in a
		// window or laying it out.
		red.setSize(40, 30);

		// Each typed name has no extension but a name with one is read back, so this also checks
		// that the chosen filter's extension is added: "a" becomes "a.tif".
		BufferedImage tif = save(red, CapturePanel.tifFilter, "a", "a.tif");
		BufferedImage jpg = save(red, CapturePanel.jpgFilter, "b", "b.jpg");
		BufferedImage gif = save(red, CapturePanel.gifFilter, "c", "c.gif");
		for (BufferedImage image : new BufferedImage[] {tif, jpg, gif}) {
			assertEquals(40, image.getWidth());
			assertEquals(30, image.getHeight());
		}
		// getRGB returns the alpha byte too, so masking with 0xffffff turns 0xffff0000 into the
		// 0xff0000 of pure red.
		assertEquals(0xff0000, tif.getRGB(20, 15) & 0xffffff);
		assertEquals(0xff0000, gif.getRGB(20, 15) & 0xffffff);
		// JPEG is lossy, so only a red channel close to 255 is required, not an exact value.
		assertTrue(new Color(jpg.getRGB(20, 15)).getRed() > 240);
	}

	private BufferedImage save(Component target, FileFilter filter, String typed, String written) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// invokeLater rather than invokeAndWait leaves the test thread free to find the chooser
		// and approve it. The latch then shows when saveComponent has returned.
		SwingUtilities.invokeLater(() -> {
			CapturePanel.saveComponent(null, null, target, dir.toString());
			done.countDown();
		});
		JFileChooser chooser = SwingDriver.await(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setFileFilter(filter);
			chooser.setSelectedFile(dir.resolve(typed).toFile());
			chooser.approveSelection();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		BufferedImage image = ImageIO.read(new File(dir.toFile(), written));
		assertNotNull(image, written);
		return image;
	}
}
