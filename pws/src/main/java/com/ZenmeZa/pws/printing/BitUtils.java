package com.ZenmeZa.pws.printing;

import java.io.IOException;
import java.io.OutputStream;

class BitUtils{
	/** Returns the number of bits needed to represent n-1 as a binary number (0 for n == 0)
	 */
	public static byte BitsNeeded(int n) {
		// Examples: 256 gives 8, 5 gives 3, and 1 gives 1.
		byte ret = 1;

		if (n-- == 0)
			return 0;

		while ((n >>= 1) != 0)
			ret++;

		return ret;
	}

	public static void WriteWord(OutputStream output, short w)
		throws IOException {
		// Little-endian: the low byte is written first.
		output.write(w & 0xff);
		output.write((w >> 8) & 0xff);
	}

	static void WriteString(OutputStream output, String string)
		throws IOException {
		// Writes only the low 8 bits of each char, so characters above 0xFF lose their high bits.
		for (int i = 0; i < string.length(); i++)
			output.write((byte)string.charAt(i));
	}
}
