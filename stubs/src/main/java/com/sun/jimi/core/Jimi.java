// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Entry points: decoding images, turning an image's pixels into a JimiImage for an encoder.
 */
public class Jimi {
	private Jimi() {
	}

	/**
	 * The MIME types that can be decoded.
	 */
	public static String[] getDecoderTypes() {
		return ImageIO.getReaderMIMETypes();
	}

	/**
	 * Decodes the image in the stream, its format told from its content. The stand-in always
	 * decodes the whole image at once, so the loading flags change nothing. Returns null if the
	 * data can't be decoded.
	 */
	public static Image getImage(InputStream in, int flags) {
		try {
			return ImageIO.read(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static JimiReader createJimiReader(String fileName) {
		return new JimiReader(fileName);
	}

	/**
	 * Takes all the pixels the producer delivers.
	 */
	public static JimiImage createRasterImage(ImageProducer producer) throws JimiException {
		Image image = Toolkit.getDefaultToolkit().createImage(producer);
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels()
				|| (grabber.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
				throw new JimiException("the image could not be produced");
			}
		} catch (InterruptedException e) {
			throw new JimiException("interrupted while the image was produced", e);
		}
		int width = grabber.getWidth();
		int height = grabber.getHeight();
		BufferedImage raster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		raster.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
		return new JimiImage(raster);
	}
}
