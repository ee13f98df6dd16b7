package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.pws.PreProcess.PreProcessor;
import com.ZenmeZa.pws.font.FontFactory;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The layout of a form's items as the rendered page places them (layout.xfdl), the pre-processor's fonts and the
 * font folders. An item box of the page is its itemlocation 4 right and 5 down, in pixels of the form's units.
 */
public class LayoutTest {

	private static final File FORM = new File("src/test/resources/forms/layout.xfdl");

	/** An empty format, a bare 'expand' or 'align' step and a justify with no value: the page shows, each left out. */
	@Test
	public void optionsAndStepsWithoutAValueAreLeftOut() throws Exception {
		TranslatorServer.Response r = TranslatorServer.open(FORM);
		assertEquals(200, r.status);
		assertTrue(r.text(), r.text().indexOf("<title>Layout test</title>") >= 0);
		assertEquals("no format", r.input("PAGE1.FORMAT"));
		assertEquals("left: 24px; top: 55px; width: 100px; height: 20px; ", box(r, "EXPAND"));
		assertEquals("left: 24px; top: 85px; width: 100px; height: 20px; ", box(r, "ALIGN"));
		assertTrue(r.text().matches("(?s).*name=\"PAGE1.JUSTIFY\"[^>]*text-align: left.*"));
	}

	/** "Two\r\nlines\r\n" takes two lines, as "Two\nlines\n" does. */
	@Test
	public void aLineBreakAtTheEndOfATextEndsItsLastLineOnly() throws Exception {
		TranslatorServer.Response r = TranslatorServer.open(FORM);
		assertEquals(box(r, "UNIX").replaceAll("left: [0-9]+px; ", ""), box(r, "DOS").replaceAll("left: [0-9]+px; ", ""));
	}

	/** A form before XFDL 6.0 names no character set: the Symbol font chooses its own, and its text keeps the low byte. */
	@Test
	public void aSymbolFontOfAnOldFormTakesTheSymbolCharacterSet() throws Exception {
		TranslatorServer.loadFonts();
		File file = File.createTempFile("symbol", ".xfdl");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		out.write(("<XFDL xmlns=\"http://www.ZenmeZa.com/XFDL/5.1\" version=\"5.1\"><page sid=\"PAGE1\"><global sid=\"global\"/>"
				+ "<label sid=\"GREEK\"><value>&#xF061;&#xF062;</value><fontinfo><ae>Symbol</ae><ae>12</ae></fontinfo></label>"
				+ "</page></XFDL>").getBytes("UTF-8"));
		out.close();
		FormNodeP form = IFSSingleton.getXFDL().readForm(file.getPath(), 0);
		PreProcessor pre = new PreProcessor(form, file.getPath(), form.dereference("PAGE1", 0, 393216));
		pre.process();
		form.destroy();
		String result = new String(TranslatorServer.read(pre.getResultDataStream()), "ISO-8859-1");
		assertTrue(result, result.indexOf("<value>ab</value>") >= 0);
	}

	/** The Translator's init sets the font folders; a second time with fewer folders loads those alone. */
	@Test
	public void fontFoldersSetAgainWithFewerFoldersLoadTheirFonts() throws Exception {
		String fonts = TranslatorServer.loadFonts().getProperty("fontDirectory");
		int count = FontFactory.setFontLocations(new String[] { fonts });
		FontFactory.setFontLocations(new String[] { fonts, Files.createTempDirectory("fonts").toString() });
		assertEquals(count, FontFactory.setFontLocations(new String[] { fonts }));
	}

	/** The style of the box of the item PAGE1.sid on the rendered page. */
	private static String box(TranslatorServer.Response r, String sid) throws Exception {
		Matcher m = Pattern.compile("id=\"pwsItem-PAGE1\\." + sid + "\" style=\"([^\"]*)\"").matcher(r.text());
		assertTrue(sid, m.find());
		return m.group(1);
	}
}
