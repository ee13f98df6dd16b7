// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core.compat;

import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImage;

import java.io.OutputStream;

/**
 * An encoder that writes a JimiImage to a stream in its format.
 */
public abstract class JimiEncoderBase {
	public abstract void encodeImage(JimiImage image, OutputStream out) throws JimiException;
}
