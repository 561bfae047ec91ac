// Stand-in for the old JDK-internal JPEG codec's encode settings (not available in current
// JDKs): only the quality is kept, and the JPEGImageEncoder stand-in hands it to javax.imageio.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	private float quality = 0.75f;

	JPEGEncodeParam() {
	}

	/**
	 * @param quality 0.0 (smallest file) to 1.0 (best quality)
	 * @param forceBaseline ignored; javax.imageio always writes baseline JPEG
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0f, Math.min(1f, quality));
	}

	float getQuality() {
		return quality;
	}
}
