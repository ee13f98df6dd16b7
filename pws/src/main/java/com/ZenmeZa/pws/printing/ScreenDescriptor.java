package com.ZenmeZa.pws.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The GIF logical screen descriptor: the screen size and the flags of a global colour table of
 * numColors entries, which GIFEncoder writes next. The table holds 2^(N+1) entries for the
 * size field N, so numColors is taken up to the next power of two.
 */
class ScreenDescriptor {
	public ScreenDescriptor(short width, short height, int numColors) {
		localScreenWidth_ = width;
		localScreenHeight_ = height;
		// global colour table present, colour resolution and table size both from the bits per
		// index, not sorted
		byte bits = (byte)(BitUtils.BitsNeeded(numColors) - 1);
		packedFields_ = (byte)(0x80 | (bits << 4) | bits);
		backgroundColorIndex_ = 0;
		pixelAspectRatio_ = 0;
	}

	public void Write(OutputStream output) throws IOException {
		BitUtils.WriteWord(output, localScreenWidth_);
		BitUtils.WriteWord(output, localScreenHeight_);
		output.write(packedFields_);
		output.write(backgroundColorIndex_);
		output.write(pixelAspectRatio_);
	}

	short localScreenWidth_;
	short localScreenHeight_;
	byte packedFields_;
	byte backgroundColorIndex_;
	byte pixelAspectRatio_;
}
