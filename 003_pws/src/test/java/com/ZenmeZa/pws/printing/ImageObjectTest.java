package com.ZenmeZa.pws.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ZenmeZa.DTK;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImageObject on images enclosed in a form (images.xfdl): a 7x5 PNG and a 6x4 BMP, each turned
 * into PNG.
 */
public class ImageObjectTest {
	private static FormNodeP form;

	@BeforeClass
	public static void readForm() throws Exception {
		DTK.initialize("WebformTranslator", "1.2", "6.2");
		InputStream in = ImageObjectTest.class.getResourceAsStream("images.xfdl");
		try {
			form = IFSSingleton.getXFDL().readForm(in, 0);
		} finally {
			in.close();
		}
		assertNotNull("the test form was not read", form);
	}

	@AfterClass
	public static void destroyForm() throws Exception {
		if (form != null)
			form.destroy();
	}

	@Test
	public void pngBecomesPng() throws Exception {
		assertBecomesPng("PAGE1.PNGIMAGE.mimedata", ImageObject.FORMAT_PNG, 7, 5);
	}

	@Test
	public void bmpBecomesPng() throws Exception {
		assertBecomesPng("PAGE1.BMPIMAGE.mimedata", ImageObject.FORMAT_BMP, 6, 4);
	}

	private static void assertBecomesPng(String mimedata, int format, int width, int height)
		throws Exception {
		FormNodeP node = form.dereference(mimedata, 0, 65536);
		assertNotNull(mimedata, node);
		ImageObject image = new ImageObject(node);
		assertEquals(format, image.getFormat());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.write(ImageObject.FORMAT_PNG, out);
		byte[] png = out.toByteArray();
		assertEquals("PNG signature", 0x89504e47, ((png[0] & 0xff) << 24) | ((png[1] & 0xff) << 16)
			| ((png[2] & 0xff) << 8) | (png[3] & 0xff));
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
		assertNotNull("ImageIO could not read the PNG", read);
		assertEquals(width, read.getWidth());
		assertEquals(height, read.getHeight());
	}
}
