package com.ZenmeZa.xslt;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

public interface XSLTProcessor {

	/**
	 * Takes XML, a set of XSLT params, and the output location, and actually
	 * produces a transform.
	 */
	public void process(InputStream xml, XSLTParams params, OutputStream output) throws javax.xml.transform.TransformerException;

	/**
	 * XML holds the document text itself, not a file name or URL.
	 */
	public void process(String XML, XSLTParams params, OutputStream output) throws javax.xml.transform.TransformerException;
}
