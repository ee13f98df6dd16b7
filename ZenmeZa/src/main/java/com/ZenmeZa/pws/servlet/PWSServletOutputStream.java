/*
 * Buffers everything written to it in memory instead of sending it, so the bytes can be read back
 * with toByteArray, copied out with writeTo, or discarded with reset.
 */
package com.ZenmeZa.pws.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

public class PWSServletOutputStream extends ServletOutputStream {
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();

	public void write(int b) throws IOException {
		stream.write(b);
	}
	
	public void write(byte b[]) throws IOException {
		stream.write(b);
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		stream.write(b, off, len);
	}
	
	public void writeTo(OutputStream out) throws IOException {
		stream.writeTo(out);
	}
	
	public void reset() {
		stream.reset();
	}
	
	public byte[] toByteArray() {
		return stream.toByteArray();
	}
	
	public PrintWriter getWriter() {
		// Auto-flush fires only on println, so text from print calls stays in the writer until it
		// is flushed.
		return new PrintWriter(stream, true);
	}
}
