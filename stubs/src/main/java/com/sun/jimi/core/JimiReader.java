// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the image in a file. With a MIME type set, the decoder for that type is used; otherwise
 * the format is told from the file's content.
 */
public class JimiReader {
	private String fileName;
	private String mimeType;

	JimiReader(String fileName) {
		this.fileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Image getImage() throws JimiException {
		ImageInputStream in = null;
		try {
			in = ImageIO.createImageInputStream(new File(fileName));
			if (in == null) {
				throw new JimiException("cannot open " + fileName);
			}
			Iterator readers = mimeType == null ? ImageIO.getImageReaders(in)
				: ImageIO.getImageReadersByMIMEType(mimeType);
			if (!readers.hasNext()) {
				throw new JimiException("no decoder for "
					+ (mimeType == null ? fileName : mimeType));
			}
			ImageReader reader = (ImageReader) readers.next();
			try {
				reader.setInput(in);
				return reader.read(0);
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			throw new JimiException("cannot read " + fileName, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
