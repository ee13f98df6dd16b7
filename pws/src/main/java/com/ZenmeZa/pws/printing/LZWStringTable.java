package com.ZenmeZa.pws.printing;

/**
 * The string table of the GIF LZW compressor. A string is known by its code; a longer string is
 * the code of its prefix followed by one byte. Codes below 2^codeSize stand for the single bytes;
 * the next two are the clear and end codes; added strings follow, up to the 12-bit limit.
 */
class LZWStringTable {
	private static final int MAXSTR = 1 << 12;
	// a prime above MAXSTR, so the probe sequence reaches every slot
	private static final int HASHSIZE = 5003;

	public LZWStringTable() {
		keys_ = new int[HASHSIZE];
		codes_ = new short[HASHSIZE];
	}

	/**
	 * Empties the table down to the single bytes and the clear and end codes.
	 */
	public void ClearTable(int codeSize) {
		for (int i = 0; i < HASHSIZE; i++)
			keys_[i] = -1;
		numStrings_ = (1 << codeSize) + 2;
	}

	/**
	 * Returns the code of the string prefix + c, or -1 if it isn't in the table. A prefix of -1
	 * stands for the empty string, so the code of the single byte c is returned.
	 */
	public short FindCharString(short prefix, byte c) {
		if (prefix == -1)
			return (short)(c & 0xff);
		int key = Key(prefix, c);
		int slot = Hash(key);
		while (keys_[slot] != -1) {
			if (keys_[slot] == key)
				return codes_[slot];
			slot = (slot + 1) % HASHSIZE;
		}
		return -1;
	}

	/**
	 * Adds the string prefix + c under the next free code and returns that code. Once all 12-bit
	 * codes are given out the string is no longer kept, and the code returned is past the limit.
	 */
	public int AddCharString(short prefix, byte c) {
		int code = numStrings_++;
		if (code < MAXSTR) {
			int key = Key(prefix, c);
			int slot = Hash(key);
			while (keys_[slot] != -1)
				slot = (slot + 1) % HASHSIZE;
			keys_[slot] = key;
			codes_[slot] = (short)code;
		}
		return code;
	}

	private static int Key(short prefix, byte c) {
		return (prefix << 8) | (c & 0xff);
	}

	private static int Hash(int key) {
		return key % HASHSIZE;
	}

	int keys_[];
	short codes_[];
	int numStrings_;
}
