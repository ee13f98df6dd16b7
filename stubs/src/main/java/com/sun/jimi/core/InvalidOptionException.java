// Stand-in for the Jimi image library (com.sun.jimi), which is not available: only what
// the pws module calls, with the work handed to javax.imageio.
package com.sun.jimi.core;

/**
 * An encoder option was given a value it doesn't take.
 */
public class InvalidOptionException extends JimiException {
	public InvalidOptionException(String message) {
		super(message);
	}
}
