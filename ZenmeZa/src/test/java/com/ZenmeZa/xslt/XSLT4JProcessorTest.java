/*
 * Runs XSLT4JProcessor on a throwaway stylesheet whose two params have defaults, setting only the
 * title param.
 */
package com.ZenmeZa.xslt;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class XSLT4JProcessorTest {

	@Test
	public void unsetParamsKeepTheStylesheetDefaults() throws Exception {
		File xsl = File.createTempFile("params", ".xsl");
		xsl.deleteOnExit();
		FileOutputStream out = new FileOutputStream(xsl);
		out.write(("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"uriPrefix\" select=\"'pws'\"/><xsl:param name=\"title\" select=\"'none'\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"concat($uriPrefix, ' ', $title)\"/></xsl:template>"
				+ "</xsl:stylesheet>").getBytes("UTF-8"));
		out.close();

		XSLTParams params = new XSLTParams();
		params.setTitle("Form");
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		new XSLT4JProcessor(xsl.getPath()).process("<form/>", params, result);

		// uriPrefix was never set, so 'pws' is the stylesheet default left in place, while 'Form'
		// replaces the default 'none' of the title param.
		assertEquals("pws Form", result.toString("UTF-8"));
	}
}
