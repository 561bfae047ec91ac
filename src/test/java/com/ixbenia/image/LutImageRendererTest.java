/*
 * Renders two 2 x 2 eight-bit channels, written by TestImages and coloured red and green, through
 * LutImageRenderer into a small RGB image. It checks single pixels as levels, visibility, channel
 * selection, the reverse toggle and value inversion change. loadTwoChannels gives each test its
 * own ImageSet with both channels shown. render draws with an identity transform over the whole 2
 * x 2 area, so each output pixel is one source pixel. The info-dialog test needs a display and is
 * skipped when headless.
 */
package com.ixbenia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbenia.image.ui.ImageInfoDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: channels are composed through their lookup tables; remapping changes the output. */
class LutImageRendererTest {

	@TempDir
	Path tmp;

	private ImageSet loadTwoChannels() throws Exception {
		String[] names = TestImages.writeTwoChannels(tmp.toFile());
		ImageSet set = new ImageSet();
		for (String name : names)
			set.addImage(BaseRasterWarp.openAll(tmp.toString() + File.separator, name, null)[0]);
		set.setColor(0, Color.RED);
		set.setColor(1, Color.GREEN);
		set.setVisible(0, true);
		set.setVisible(1, true);
		return set;
	}

	private static BufferedImage render(LutImageRenderer renderer) throws Exception {
		BufferedImage out = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		renderer.draw(out.createGraphics(), new AffineTransform(), new Rectangle(0, 0, 2, 2), null);
		return out;
	}

	@Test
	void composesChannelsAndFollowsRemapping() throws Exception {
		ImageSet set = loadTwoChannels();
		LutImageRenderer renderer = new LutImageRenderer(set);

		BufferedImage out = render(renderer);
		// red channel 0..200 maps linearly onto 0..255; green pixel 200 is its maximum
		assertEquals(new Color(0, 255, 0).getRGB(), out.getRGB(0, 0));
		// Red pixel (1, 0) is 100 of a 0..200 window: 100 / 200 * 255 = 127.5, shown as 128, and
		// green is 0 there.
		assertEquals(new Color(128, 0, 0).getRGB(), out.getRGB(1, 0));
		// Pixel (0, 1) has red 200, the top of its window, and green 100, half of green's maximum
		// 200.
		assertEquals(new Color(255, 128, 0).getRGB(), out.getRGB(0, 1));

		// narrowing the red window to 0..100 saturates pixel 100
		set.getImage(0).getStatistics().setLevels(0, 100, 50, 0.5);
		out = render(renderer);
		assertEquals(new Color(255, 0, 0).getRGB(), out.getRGB(1, 0));

		// a hidden channel no longer contributes
		set.setVisible(1, false);
		out = render(renderer);
		// Pixel (0, 0) held only green, so it turns black once green is hidden.
		assertEquals(new Color(0, 0, 0).getRGB(), out.getRGB(0, 0));
	}

	@Test
	void reverseToggleInvertsSingleChannel() throws Exception {
		ImageSet set = loadTwoChannels();
		LutImageRenderer renderer = new LutImageRenderer(set);
		renderer.setSelectedChannel(0);
		// With one channel selected it is drawn in grey: 100 of 0..200 gives 128 on each
		// component.
		assertEquals(new Color(128, 128, 128).getRGB(), render(renderer).getRGB(1, 0));

		set.getToggleModel().setSelected(true);
		// Reversing gives 255 - 128 = 127.
		assertEquals(new Color(127, 127, 127).getRGB(), render(renderer).getRGB(1, 0));
	}

	@Test
	void invertValuesSwapsTheRangeOfAnEightBitChannel() throws Exception {
		ImageSet set = loadTwoChannels();
		BaseRasterWarp red = set.getImage(0);
		// what the image list's Invert Values item does for the selected image; red holds 0..200
		set.getSelectionModel().setSelectionInterval(0, 0);
		set.setSelectedFlag(true);
		assertEquals(55, red.getMinValue(), "minimum after invert");
		// The range 0..200 becomes 255 - 200 = 55 up to 255 - 0 = 255.
		assertEquals(255, red.getMaxValue(), "maximum after invert");
	}

	@Test
	void imageInfoShowsSizeTypeAndResolution() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		ImageSet set = loadTwoChannels();
		ImageInfoDialog dialog = new ImageInfoDialog(null, "Image Info", false);
		dialog.showFileInfo(set.getInfo(0));
		String text = findText(dialog);
		dialog.dispose();

		assertTrue(text.contains("Name=red.tif"), text);
		assertTrue(text.contains("Width=2\nHeight=2"), text);
		assertTrue(text.contains("Type=8 bit (gray)"), text);
		// TestImages stores 2000 pixels per centimetre, and 10000 microns / 2000 = 5.
		assertTrue(text.contains("Resolution=5.0(microns per pixel)"), text);
	}

	/**
	 * Depth-first search of the component tree; returns the text of the first JTextArea found, or
	 * null when there is none.
	 */
	private static String findText(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextArea)
				return ((JTextArea) child).getText();
			if (child instanceof Container) {
				String t = findText((Container) child);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
