package com.ZenmeZa.pws.portlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data body. Each writeField() or writeFile() adds one part; close()
 * writes the closing boundary and closes the stream. The same boundary must go into the
 * Content-Type header, which getContentType() builds.
 */
public class MultiPartFormOutputStream {
	private static final String NEWLINE = "\r\n";
	private static final String PREFIX = "--";

	private DataOutputStream out;
	private String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	/**
	 * A boundary made from the current time, e.g. "---------------------------10fd1a2b3c4".
	 */
	public static String createBoundary() {
		return "---------------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	/**
	 * Opens a connection for posting a body: input and output on, no caching.
	 */
	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);
		return urlConn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Writes a form field part. The value is sent as UTF-8.
	 */
	public void writeField(String name, String value) throws IOException {
		out.writeBytes(PREFIX + boundary + NEWLINE);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
		out.writeBytes(NEWLINE);
		out.write(value.getBytes("UTF-8"));
		out.writeBytes(NEWLINE);
		out.flush();
	}

	/**
	 * Writes a file part with the given content type and file name.
	 */
	public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
		out.writeBytes(PREFIX + boundary + NEWLINE);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE);
		out.writeBytes("Content-Type: " + mimeType + NEWLINE);
		out.writeBytes(NEWLINE);
		out.write(data, 0, data.length);
		out.writeBytes(NEWLINE);
		out.flush();
	}

	/**
	 * Writes the closing boundary and closes the underlying stream.
	 */
	public void close() throws IOException {
		out.writeBytes(PREFIX + boundary + PREFIX + NEWLINE);
		out.flush();
		out.close();
	}
}
