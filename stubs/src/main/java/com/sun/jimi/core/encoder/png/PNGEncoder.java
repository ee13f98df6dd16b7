// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core.encoder.png;

import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImage;
import com.sun.jimi.core.compat.JimiEncoderBase;
import com.sun.jimi.core.options.PNGOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes a JimiImage as PNG through the javax.imageio PNG writer.
 */
public class PNGEncoder extends JimiEncoderBase {
	private Boolean alpha;

	/**
	 * Boolean.FALSE writes RGB without the alpha channel; otherwise alpha is kept.
	 */
	public void setAlpha(Boolean alpha) {
		this.alpha = alpha;
	}

	public void encodeImage(JimiImage image, OutputStream out) throws JimiException {
		BufferedImage source = image.getBufferedImage();
		BufferedImage written = source;
		if (Boolean.FALSE.equals(alpha)) {
			int width = source.getWidth();
			int height = source.getHeight();
			written = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			written.setRGB(0, 0, width, height, source.getRGB(0, 0, width, height, null, 0, width),
				0, width);
		}
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByMIMEType("image/png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		PNGOptions options = image.getOptions();
		if (options != null && options.getCompressionType() != PNGOptions.COMPRESSION_DEFAULT) {
			// the writer's quality runs from 0 (deflate level 9) to 1 (stored); 0.85 is level 1
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(
				options.getCompressionType() == PNGOptions.COMPRESSION_MAX ? 0.0f : 0.85f);
		}
		try {
			MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
			writer.setOutput(stream);
			writer.write(null, new IIOImage(written, null, null), param);
			// closing the cache stream leaves out open
			stream.close();
			out.flush();
		} catch (IOException e) {
			throw new JimiException("cannot write the PNG", e);
		} finally {
			writer.dispose();
		}
	}
}
