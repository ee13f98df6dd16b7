/*
 * Replays a fixed byte array as a servlet input stream, so a request body already read into memory
 * can be consumed again.
 */
package com.ZenmeZa.pws.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;

public class PWSServletInputStream extends ServletInputStream {
	private ByteArrayInputStream stream;

	public PWSServletInputStream(byte data[]) {
		super();
		stream = new ByteArrayInputStream(data);
	}

	public int read() throws IOException {
		return stream.read();
	}
	
	public int read(byte buffer[], int offset, int length) throws IOException {
		return stream.read(buffer, offset, length);
	}
	
	public BufferedReader getReader() {
		// Decodes with the platform default charset, and the reader shares the byte stream's
		// position, so mixing reader and byte reads splits the data between them.
		return new BufferedReader(new InputStreamReader(stream));
	}
}
