package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Translator's jobs through the web app as web.xml joins it. */
public class TranslatorTest {

	@Test
	public void toolbeltShowsTheWelcomeForm() throws Exception {
		TranslatorServer.Response r = TranslatorServer.get("pwsAction=toolbelt");
		assertEquals(200, r.status);
		assertTrue(r.contentType.startsWith("text/html"));
		assertTrue(r.text(), r.text().indexOf("Welcome") >= 0);
		assertTrue(r.input("pwsFormInstance").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}
}
