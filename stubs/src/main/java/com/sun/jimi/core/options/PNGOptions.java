// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core.options;

import com.sun.jimi.core.InvalidOptionException;

/**
 * PNG encoding options. The compression types are the ones pws passes (ImageObject):
 * 1 default, 2 fastest, 3 smallest.
 */
public class PNGOptions {
	public static final int COMPRESSION_DEFAULT = 1;
	public static final int COMPRESSION_FAST = 2;
	public static final int COMPRESSION_MAX = 3;

	private int compressionType = COMPRESSION_DEFAULT;

	public void setCompressionType(int type) throws InvalidOptionException {
		if (type < COMPRESSION_DEFAULT || type > COMPRESSION_MAX) {
			throw new InvalidOptionException("no PNG compression type " + type);
		}
		compressionType = type;
	}

	public int getCompressionType() {
		return compressionType;
	}
}
