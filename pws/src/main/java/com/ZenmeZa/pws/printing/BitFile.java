package com.ZenmeZa.pws.printing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs codes of varying width into bytes, lowest bit first, and writes the bytes as GIF data
 * sub-blocks of up to 255 bytes, each led by its length. The block terminator is left to the
 * caller.
 */
class BitFile {
	public BitFile(OutputStream output) {
		output_ = output;
		buffer_ = new byte[255];
		index_ = 0;
		bitBuffer_ = 0;
		bitsLeft_ = 0;
	}

	/**
	 * Appends the low numbits bits of bits.
	 */
	public void WriteBits(int bits, int numbits) throws IOException {
		bitBuffer_ |= (bits & ((1 << numbits) - 1)) << bitsLeft_;
		bitsLeft_ += numbits;
		while (bitsLeft_ >= 8) {
			WriteByte((byte)bitBuffer_);
			bitBuffer_ >>>= 8;
			bitsLeft_ -= 8;
		}
	}

	/**
	 * Writes out the last partial byte, padded with zero bits, and the last sub-block.
	 */
	public void Flush() throws IOException {
		if (bitsLeft_ > 0) {
			WriteByte((byte)bitBuffer_);
			bitBuffer_ = 0;
			bitsLeft_ = 0;
		}
		WriteBlock();
	}

	private void WriteByte(byte b) throws IOException {
		buffer_[index_++] = b;
		if (index_ == buffer_.length)
			WriteBlock();
	}

	private void WriteBlock() throws IOException {
		if (index_ > 0) {
			output_.write(index_);
			output_.write(buffer_, 0, index_);
			index_ = 0;
		}
	}

	OutputStream output_;
	byte buffer_[];
	int index_;
	int bitBuffer_;
	int bitsLeft_;
}
