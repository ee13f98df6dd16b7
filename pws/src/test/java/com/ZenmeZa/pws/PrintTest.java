package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.pws.printing.ApplicationPrefs;
import com.ZenmeZa.pws.printing.PrintEngine;
import com.ZenmeZa.pws.printing.PrintedPageImage;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The print action (Translator.PrintForm, PrintEngine, PrintHTMLGenerator) and the pictures of image items.
 * print.xfdl: PAGE1 holds a field, a PNG and a BMP picture and four print buttons; PAGE2 and PAGE3 one label each.
 * A page image is the pane at 300 dpi of 120 dpi units (2.5 pixels a unit); the pane reaches the farthest
 * item edge, where an absolute item sits 4 right and 5 down of its place, plus a margin of 4 and 5.
 */
public class PrintTest {

	private static final File FORM = new File("src/test/resources/forms/print.xfdl");

	/** pixels of a unit: 300 dpi over 120 dpi */
	private static final double PX = 2.5;

	/** the size of each page of print.xfdl, in pixels */
	private static final int[][] PAGE_SIZE = {
		{ px(290 + 4 + 80 + 4), px(160 + 5 + 26 + 5) },	// PAGE1: PRINT_OMIT is the rightmost and lowest item
		{ px(20 + 4 + 200 + 4), px(20 + 5 + 30 + 5) },	// PAGE2: TEXT
		{ px(20 + 4 + 300 + 4), px(20 + 5 + 30 + 5) } };	// PAGE3: TEXT

	@Test
	public void printButtonGivesAnImageOfEveryPageWithTheTypedValues() throws Exception {
		TranslatorServer.Response r = print("PAGE1.PRINT_ALL", "MMMMMMMM");
		assertEquals(200, r.status);
		assertTrue(r.text().startsWith("<HTML>"));
		List images = pageImages(r);
		assertEquals(3, images.size());
		for (int i = 0; i < 3; i++) {
			BufferedImage page = (BufferedImage) images.get(i);
			assertEquals("width of page " + (i + 1), PAGE_SIZE[i][0], page.getWidth());
			assertEquals("height of page " + (i + 1), PAGE_SIZE[i][1], page.getHeight());
			assertTrue("page " + (i + 1) + " is blank", dark(page, 0, 0, page.getWidth(), page.getHeight()) > 0);
		}
		assertTrue("the typed value is not in the NAME field", dark((BufferedImage) images.get(0), 70, 72, 800, 152) > 0);
	}

	@Test
	public void toolbarPrintGivesEveryPageAsTheFormHoldsIt() throws Exception {
		List images = pageImages(print("", ""));
		assertEquals(3, images.size());
		assertEquals("the empty NAME field is not empty", 0, dark((BufferedImage) images.get(0), 70, 72, 800, 152));
	}

	@Test
	public void imageItemsShowTheirPicturesOnThePageAndInThePrint() throws Exception {
		TranslatorServer.Response r = TranslatorServer.open(FORM);
		Matcher m = Pattern.compile("<img alt=\"\" src=\"([^\"]*)\"").matcher(r.text());
		assertTrue(m.find());
		assertPicture(m.group(1), 0xff0000);
		assertTrue(m.find());
		assertPicture(m.group(1), 0x0000ff);	// the BMP, sent as PNG

		BufferedImage page = (BufferedImage) pageImages(print("PAGE1.PRINT_CURRENT", "")).get(0);
		assertEquals(0xff0000, page.getRGB(px(20 + 4 + 40), px(80 + 5 + 30)) & 0xffffff);
		assertEquals(0x0000ff, page.getRGB(px(120 + 4 + 40), px(80 + 5 + 30)) & 0xffffff);
	}

	@Test
	public void currentPagePrintsOnlyThePageOfTheButton() throws Exception {
		assertEquals("[PAGE1]", pageNames(print("PAGE1.PRINT_CURRENT", "")).toString());
	}

	@Test
	public void keepPrintsOnlyTheListedPages() throws Exception {
		assertEquals("[PAGE1, PAGE3]", pageNames(print("PAGE1.PRINT_KEEP", "")).toString());
	}

	@Test
	public void omitPrintsAllButTheListedPages() throws Exception {
		assertEquals("[PAGE1, PAGE3]", pageNames(print("PAGE1.PRINT_OMIT", "")).toString());
	}

	/** layout.xfdl: its page's printbgcolor holds no colour, so its box prints on the form's bgcolor, yellow. */
	@Test
	public void anEmptyPrintBackgroundOfThePageFallsBackToTheFormsBackground() throws Exception {
		List images = pageImages(TranslatorServer.post(TranslatorServer.with(TranslatorServer.open(new File("src/test/resources/forms/layout.xfdl")).state(),
				new String[] { "pwsAction", "print", "TriggerItem", "" })));
		assertEquals(1, images.size());
		assertEquals(0xffff00, ((BufferedImage) images.get(0)).getRGB(px(240 + 4 + 20), px(20 + 5 + 20)) & 0xffffff);
	}

	/** printGrayscale=true, as Translator.init hands translator.properties to ApplicationPrefs and PrintEngine. */
	@Test
	public void printGrayscaleWritesGreyGifs() throws Exception {
		Properties props = TranslatorServer.loadFonts();
		props.setProperty("printGrayscale", "true");
		ApplicationPrefs prefs = new ApplicationPrefs();
		prefs.initFromProperties(props);

		FormNodeP form = IFSSingleton.getXFDL().readForm(FORM.getPath(), 0);
		File dir = File.createTempFile("print", "");
		dir.delete();
		dir.mkdir();
		dir.deleteOnExit();
		PrintEngine engine = new PrintEngine(form, form.dereference("PAGE1", 0, 393216), "PAGE1.PRINT_ALL", dir.getPath(), prefs);
		engine.printForm();
		form.destroy();

		List pages = engine.getPrintedPages();
		assertEquals(3, pages.size());
		for (int i = 0; i < 3; i++) {
			File file = ((PrintedPageImage) pages.get(i)).getImageFile();
			file.deleteOnExit();
			assertTrue(file.getName().endsWith(".GIF"));
			BufferedImage page = ImageIO.read(file);
			assertNotNull(file.getName() + " is no image", page);
			assertEquals(PAGE_SIZE[i][0], page.getWidth());
			assertEquals(PAGE_SIZE[i][1], page.getHeight());
			assertTrue(page.getColorModel() instanceof IndexColorModel);
			IndexColorModel cm = (IndexColorModel) page.getColorModel();
			for (int c = 0; c < cm.getMapSize(); c++) {
				assertTrue("colour " + c + " is not grey", cm.getRed(c) == cm.getGreen(c) && cm.getGreen(c) == cm.getBlue(c));
			}
			assertTrue("page " + (i + 1) + " is blank", dark(page, 0, 0, page.getWidth(), page.getHeight()) > 0);
		}
	}

	/** maxPrintProcesses=0 in translator.properties, in a web app of its own. */
	@Test
	public void maxPrintProcessesZeroAnswersPrintingDisabled() throws Exception {
		TranslatorServer.start();	// the access control server
		File base = File.createTempFile("translator", "");
		base.delete();
		base.deleteOnExit();
		copy(new File("src/main/webapp"), new File(base, "webapp"));
		OutputStream out = new FileOutputStream(new File(base, "translator.properties"));
		out.write(TranslatorServer.read(new FileInputStream("src/main/translator.properties")));
		out.write("\nmaxPrintProcesses=0\n".getBytes("ISO-8859-1"));
		out.close();
		new File(base, "translator.properties").deleteOnExit();

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext(new File(base, "webapp").getPath(), "/translator"));
		((WebAppContext) server.getHandler()).setParentLoaderPriority(true);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/translator/Translate";
			TranslatorServer.Response page = TranslatorServer.send(url + "?pwsAction=toolbelt", new String[0], null);
			TranslatorServer.Response r = TranslatorServer.send(url, new String[] { "Content-Type", TranslatorServer.FORM }, TranslatorServer.form(new String[] {
					"pwsAction", "print", "TriggerItem", "", "pwsFormInstance", page.input("pwsFormInstance"), "pwsPage", page.input("pwsPage") }));
			assertEquals(200, r.status);
			assertTrue(r.text(), r.text().indexOf("<title>Printing Disabled</title>") >= 0);
			assertTrue(r.text().indexOf("This server does not allow printing.") >= 0);
		} finally {
			server.stop();
		}
	}

	private static int px(int units) {
		return (int) Math.round(units * PX);
	}

	/** Opens print.xfdl, types name into PAGE1.NAME and prints by the trigger (the tool bar's print sends none). */
	private static TranslatorServer.Response print(String trigger, String name) throws Exception {
		return TranslatorServer.post(TranslatorServer.with(TranslatorServer.open(FORM).state(),
				new String[] { "pwsAction", "print", "TriggerItem", trigger, "PAGE1.NAME", name }));
	}

	/** The images the print page's <img> elements load. */
	private static List pageImages(TranslatorServer.Response printPage) throws Exception {
		List images = new ArrayList();
		Matcher m = Pattern.compile("<img src=\"[^\"?]*\\?([^\"]*)\"").matcher(printPage.text());
		while (m.find()) {
			TranslatorServer.Response image = TranslatorServer.get(m.group(1).replaceAll("&amp;", "&"));
			assertEquals(200, image.status);
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(image.body));
			assertNotNull("not an image: " + m.group(1), read);
			images.add(read);
		}
		return images;
	}

	/** The pages the print page shows, by the names of their image files (001PAGE1.PNG: PAGE1). */
	private static List pageNames(TranslatorServer.Response printPage) throws Exception {
		List names = new ArrayList();
		Matcher m = Pattern.compile("FileName=[^\"]*/[0-9]{3}([^\"/]*)\\.PNG\"").matcher(printPage.text());
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** An image item's picture, as the rendered page fetches it: an 8x6 PNG of one colour. */
	private static void assertPicture(String src, int rgb) throws Exception {
		TranslatorServer.Response r = TranslatorServer.get(src.substring(src.indexOf('?') + 1).replaceAll("&amp;", "&"));
		assertEquals(200, r.status);
		assertEquals("image/png", r.contentType);
		assertEquals((byte) 0x89, r.body[0]);
		assertEquals('P', r.body[1]);
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(r.body));
		assertEquals(8, picture.getWidth());
		assertEquals(6, picture.getHeight());
		assertEquals(rgb, picture.getRGB(4, 3) & 0xffffff);
	}

	/** The number of dark pixels in the rectangle x0,y0 - x1,y1. */
	private static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
		int count = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int rgb = image.getRGB(x, y);
				if (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 3 * 128) {
					count++;
				}
			}
		}
		return count;
	}

	private static void copy(File from, File to) throws Exception {
		to.deleteOnExit();
		if (from.isDirectory()) {
			to.mkdirs();
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++) {
				copy(files[i], new File(to, files[i].getName()));
			}
		} else {
			OutputStream out = new FileOutputStream(to);
			out.write(TranslatorServer.read(new FileInputStream(from)));
			out.close();
		}
	}
}
