// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core;

import com.sun.jimi.core.options.PNGOptions;

import java.awt.image.BufferedImage;

/**
 * An image held as ARGB pixels, with the options an encoder is to use for it.
 */
public class JimiImage {
	private BufferedImage image;
	private PNGOptions options;

	JimiImage(BufferedImage image) {
		this.image = image;
	}

	public void setOptions(PNGOptions options) {
		this.options = options;
	}

	/** The options set, or null for the encoder's defaults. */
	public PNGOptions getOptions() {
		return options;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}
}
