/*
 * Pulls an AWT image's pixels synchronously and writes them as a GIF87a stream. The constructor
 * registers itself as consumer and blocks until imageComplete sets finished_. The producer
 * supplies the palette through setColorModel, the size through setDimensions, and rows through the
 * byte setPixels. write then emits the header, screen descriptor, palette, image descriptor, LZW
 * data, a zero terminator and the trailer. Only byte pixels with an IndexColorModel are stored;
 * the int setPixels ignores its data.
 */
package com.ZenmeZa.pws.printing;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class GIFEncoder implements ImageConsumer {

	public GIFEncoder(Image image) {
		image.getSource().startProduction(this);
		// Returns once imageComplete is called with any status, including an error status.
		waitFinished();
	}

	public void write(OutputStream output)
		throws IOException {
		BitUtils.WriteString(output, "GIF87a");
		new ScreenDescriptor(width_, height_, numColors_).Write(output);
		output.write(colors_, 0, numColors_*3);
		new ImageDescriptor(width_, height_, (byte)',').Write(output);
		// A 256-color palette gives 8 bits; a 2-color one gives 1, raised to 2 as the smallest LZW
		// code size GIF allows.
		byte minBits = BitUtils.BitsNeeded(numColors_);
		if (minBits == 1)
			minBits++;
		output.write(minBits);
		LZWCompressor.LZWCompress(output, minBits, pixels_);
		output.write(0);
		// trailer
		new ImageDescriptor((short)0,(short)0,(byte)0x3b).Write(output);
		output.flush();
	}

	private synchronized void waitFinished() {
		// Re-checks finished_ after each wake, and swallows interrupts so the wait continues.
		while (!finished_) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	// ImageConsumer methods
	public synchronized void imageComplete(int status) {
		finished_ = true;
		notifyAll();
	}

	public void setColorModel(ColorModel model) {
		IndexColorModel cm = (IndexColorModel)model;
		numColors_ = cm.getMapSize();
		// Sized for 256 entries regardless of numColors_; write emits only numColors_*3 bytes.
		colors_ = new byte[256*3];
		byte reds[] = new byte[numColors_];
		byte greens[] = new byte[numColors_];
		byte blues[] = new byte[numColors_];
		cm.getReds(reds);
		cm.getGreens(greens);
		cm.getBlues(blues);

		for (int i = 0; i < numColors_; i++) {
			colors_[i*3+0] = reds[i];
			colors_[i*3+1] = greens[i];
			colors_[i*3+2] = blues[i];
		}
	}

	public void setDimensions(int width, int height) {
		width_ = (short)width;
		height_ = (short)height;
		// Must run before setPixels, which copies into pixels_ using width_.
		pixels_ = new byte[width_*height_];
	}

	public void setHints(int hintflags) {
		/* No-op */
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model,
			byte pixels[], int off, int scansize) {
	// color model of the pixels is ignored, assuming IndexColorModel

		for (int i = 0; i < h; i++) {
			// Row i comes from source offset off + i*scansize and lands at x + (y+i)*width_, w
			// bytes at a time.
			System.arraycopy(pixels, off + i*scansize,
				pixels_, x + (y+i)*width_, w);
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model,
			int pixels[], int off, int scansize) {
	}

	public void setProperties(Hashtable props) {
		/* No-op */
	}


	short width_;
	short height_;
	int numColors_;
	byte pixels_[];
	byte colors_[];
	boolean finished_;
	ColorModel cm_;
}
