// Stand-in for the third-party GIF encoder (not available): writes the given image as GIF with
// javax.imageio. When the image has at most 256 colours the palette holds exactly those colours;
// otherwise javax.imageio reduces the colours itself. Transparency is dropped. The output stream
// is left open for the caller to close.
package imaging;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {
	private final Image image;
	private final OutputStream out;

	public GifEncoder(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encode() throws IOException {
		// Grabbing with width/height -1 takes the whole image and waits for images (such as
		// MemoryImageSource ones) whose size is not known yet.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels()) {
				throw new IOException("Could not read the image pixels (status " + grabber.getStatus() + ")");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading the image pixels");
		}
		int w = grabber.getWidth();
		int h = grabber.getHeight();
		int[] argb = (int[]) grabber.getPixels();

		BufferedImage toWrite = toIndexed(w, h, argb);
		if (toWrite == null) {
			toWrite = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			toWrite.setRGB(0, 0, w, h, argb, 0, w);
		}

		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			if (!ImageIO.write(toWrite, "gif", ios)) {
				throw new IOException("No GIF writer available in javax.imageio");
			}
		} finally {
			ios.close(); // flushes into out; out itself stays open
		}
		out.flush();
	}

	/** Exact-palette image, or null if there are more than 256 colours. */
	private static BufferedImage toIndexed(int w, int h, int[] argb) {
		Map<Integer, Integer> index = new LinkedHashMap<>();
		byte[] pixels = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int rgb = argb[i] & 0xFFFFFF;
			Integer idx = index.get(rgb);
			if (idx == null) {
				if (index.size() == 256) {
					return null;
				}
				idx = index.size();
				index.put(rgb, idx);
			}
			pixels[i] = (byte) (int) idx;
		}
		int n = Math.max(index.size(), 2);
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		for (Map.Entry<Integer, Integer> e : index.entrySet()) {
			int c = e.getKey();
			int i = e.getValue();
			r[i] = (byte) (c >> 16);
			g[i] = (byte) (c >> 8);
			b[i] = (byte) c;
		}
		IndexColorModel cm = new IndexColorModel(8, n, r, g, b);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
		img.getRaster().setDataElements(0, 0, w, h, pixels);
		return img;
	}
}
