package com.ZenmeZa.pws.portlet.jsr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;

/**
 * Wraps a render response and keeps what is written, and the content type set, to itself instead
 * of passing them to the real response. getBytes() gives what was written; getRealResponse() gives
 * the wrapped response.
 */
public class PWSRenderResponse implements RenderResponse {
	RenderResponse response;

	/** Everything written through getPortletOutputStream() or getWriter() */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/** Writer over buffer, made on first use */
	PrintWriter writer;

	/** Content type held by the wrapper, null until set */
	String contentType;

	public PWSRenderResponse(RenderResponse res) {
		response = res;
	}

	/**
	 * The bytes written so far. Text from getWriter() is encoded with the platform default charset,
	 * the one ZenmeZaPortlet decodes these bytes with.
	 */
	public byte[] getBytes() {
		if (writer != null) {
			writer.flush();
		}
		return buffer.toByteArray();
	}

	public RenderResponse getRealResponse() {
		return response;
	}

	/**
	 * @param type
	 * @see javax.portlet.RenderResponse#setContentType(java.lang.String)
	 */
	public void setContentType(String type) {
		contentType = type;
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getContentType()
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getPortletOutputStream()
	 */
	public OutputStream getPortletOutputStream() throws IOException {
		return buffer;
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getWriter()
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(buffer);
		}
		return writer;
	}

	/**
	 * Writes pending writer text into the buffer. Nothing goes to the real response.
	 * @see javax.portlet.RenderResponse#flushBuffer()
	 */
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	/**
	 * @see javax.portlet.RenderResponse#resetBuffer()
	 */
	public void resetBuffer() {
		if (writer != null) {
			writer.flush();
		}
		buffer.reset();
	}

	/**
	 * @see javax.portlet.RenderResponse#reset()
	 */
	public void reset() {
		resetBuffer();
		contentType = null;
	}

	/**
	 * @param key
	 * @param value
	 * @see javax.portlet.PortletResponse#addProperty(java.lang.String, java.lang.String)
	 */
	public void addProperty(String key, String value) {
		response.addProperty(key, value);
	}

	/**
	 * @param key
	 * @param value
	 * @see javax.portlet.PortletResponse#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String key, String value) {
		response.setProperty(key, value);
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletResponse#encodeURL(java.lang.String)
	 */
	public String encodeURL(String path) {
		return response.encodeURL(path);
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#createRenderURL()
	 */
	public PortletURL createRenderURL() {
		return response.createRenderURL();
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#createActionURL()
	 */
	public PortletURL createActionURL() {
		return response.createActionURL();
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getNamespace()
	 */
	public String getNamespace() {
		return response.getNamespace();
	}

	/**
	 * @param title
	 * @see javax.portlet.RenderResponse#setTitle(java.lang.String)
	 */
	public void setTitle(String title) {
		response.setTitle(title);
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		return response.getCharacterEncoding();
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getLocale()
	 */
	public Locale getLocale() {
		return response.getLocale();
	}

	/**
	 * @param size
	 * @see javax.portlet.RenderResponse#setBufferSize(int)
	 */
	public void setBufferSize(int size) {
		response.setBufferSize(size);
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#getBufferSize()
	 */
	public int getBufferSize() {
		return response.getBufferSize();
	}

	/**
	 * @return
	 * @see javax.portlet.RenderResponse#isCommitted()
	 */
	public boolean isCommitted() {
		return response.isCommitted();
	}
}
