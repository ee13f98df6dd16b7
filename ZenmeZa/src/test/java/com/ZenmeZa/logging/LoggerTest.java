/*
 * Checks the logging layer through real log4j categories: each test attaches a WriterAppender to a
 * named category and compares what the Logger, the error page builder or Log4jBridge produced
 * against exact text.
 */
package com.ZenmeZa.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.ZenmeZa.logging.log4j.Log4jBridge;

public class LoggerTest {

	@Test
	public void debugRecordGoesThroughLog4jWithFieldsInOrder() {
		StringWriter out = new StringWriter();
		org.apache.log4j.Logger category = org.apache.log4j.Logger.getLogger("LoggerTest_debug");
		category.setLevel(PELevel.ALL);
		// With additivity off the record does not also go to the root category's appenders; the
		// StringWriter is the only output the test reads.
		category.setAdditivity(false);
		category.addAppender(new WriterAppender(new PatternLayout("%p %m"), out));

		Logger logger = new Logger("ctx<1>", "LoggerTest");
		VectorMap misc = new VectorMap();
		misc.put("zeta", "z");
		misc.put("alpha", "a & b");
		misc.put("mid", "m");
		logger.writeDebugLog("hello", null, misc);

		// The misc keys were put as zeta, alpha, mid, so this text shows that insertion order is
		// kept; the null data becomes an empty element, and the '<', '>' and '&' in the context
		// and values come out escaped.
		assertEquals("FINE \t<debug>\r\n"
				+ "\t\t<context>ctx&lt;1&gt;</context>\r\n"
				+ "\t\t<message>hello</message>\r\n"
				+ "\t\t<data></data>\r\n"
				+ "\t\t<zeta>z</zeta>\r\n"
				+ "\t\t<alpha>a &amp; b</alpha>\r\n"
				+ "\t\t<mid>m</mid>\r\n"
				+ "\t</debug>", out.toString());
	}

	@Test
	public void errorPageShowsTheMessage() {
		String page = new Logger("PageTest").generateHTMLErrorPage(new Exception("form <b> failed"));

		assertTrue(page, page.indexOf("<p>form &lt;b&gt; failed</p>") != -1);
		assertTrue(page, page.indexOf("java.lang.Exception: form &lt;b&gt; failed") != -1);
		assertTrue(page, page.indexOf("PageTest") != -1);
		assertTrue(page, page.indexOf("PlaceHolder@") == -1);
	}

	@Test
	public void infoWritesOnlyToItsLogger() {
		StringWriter out = new StringWriter();
		org.apache.log4j.Logger category = org.apache.log4j.Logger.getLogger("LoggerTest_info");
		category.setAdditivity(false);
		category.addAppender(new WriterAppender(new PatternLayout("%m"), out));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Anything printed to standard error is caught so the test can require it stayed empty;
		// the finally block puts the real stream back for later tests.
		System.setErr(new PrintStream(err));
		try {
			Log4jBridge bridge = new Log4jBridge("LoggerTest_info");
			category.setLevel(PELevel.ALL);
			bridge.info("shown");
			// The level is raised after the bridge exists, so 'hidden' must be dropped by a check
			// made on each call, not when the bridge was built.
			category.setLevel(PELevel.SEVERE);
			bridge.info("hidden");
		} finally {
			System.setErr(stderr);
		}

		assertEquals("shown", out.toString());
		assertEquals("", err.toString());
	}
}
