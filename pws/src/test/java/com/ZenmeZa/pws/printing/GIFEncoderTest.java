package com.ZenmeZa.pws.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * GIFEncoder on the 256-grey page image PrintEngine makes, one byte per pixel. Its 16-grey image
 * takes the same path with fewer levels; only here are there indexes of 128 and up, negative as
 * Java bytes.
 */
public class GIFEncoderTest {

	@Test
	public void twoHundredFiftySixGreysReadBack() throws Exception {
		byte[] greys = new byte[256];
		for (int i = 0; i < 256; i++)
			greys[i] = (byte)i;
		BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_BYTE_INDEXED,
			new IndexColorModel(8, 256, greys, greys, greys));
		fill(image, 256);
		assertReadsBackSame(image);
	}

	/**
	 * Runs of one level (long strings for the coder) mixed with random pixels (many codes, so
	 * the code size grows to 12 bits and the table is cleared).
	 */
	private static void fill(BufferedImage image, int levels) {
		Random random = new Random(5);
		WritableRaster raster = image.getRaster();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int level = (y % 3 == 0) ? (x / 9) % levels : random.nextInt(levels);
				raster.setSample(x, y, 0, level);
			}
		}
	}

	private static void assertReadsBackSame(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GIFEncoder(image).write(out);
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertNotNull("no GIF reader took the output", read);
		assertEquals(image.getWidth(), read.getWidth());
		assertEquals(image.getHeight(), read.getHeight());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				assertEquals("pixel " + x + "," + y, image.getRGB(x, y), read.getRGB(x, y));
			}
		}
	}
}
