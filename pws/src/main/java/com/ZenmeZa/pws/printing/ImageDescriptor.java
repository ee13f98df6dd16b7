package com.ZenmeZa.pws.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A GIF image descriptor for an image at the screen origin, led by the given separator byte
 * (',' for an image). No local colour table, not interlaced.
 */
class ImageDescriptor {
	public ImageDescriptor(short width, short height, byte separator) {
		separator_ = separator;
		leftPosition_ = 0;
		topPosition_ = 0;
		width_ = width;
		height_ = height;
		packedFields_ = 0;
	}

	public void Write(OutputStream output) throws IOException {
		output.write(separator_);
		BitUtils.WriteWord(output, leftPosition_);
		BitUtils.WriteWord(output, topPosition_);
		BitUtils.WriteWord(output, width_);
		BitUtils.WriteWord(output, height_);
		output.write(packedFields_);
	}

	byte separator_;
	short leftPosition_;
	short topPosition_;
	short width_;
	short height_;
	byte packedFields_;
}
