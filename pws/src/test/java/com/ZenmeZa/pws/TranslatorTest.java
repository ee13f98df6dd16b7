/*
 * Exercises the Translator servlet over HTTP on the embedded server: the toolbelt welcome form,
 * opening by upload, by address and as the servlet sample sends a form, moving between pages,
 * refresh, save, submit, done, ping and the error page. Most tests open the two-page sample form,
 * then post that page's hidden state with typed page-one values and an action. They check the
 * answer's status, headers and HTML by string and regex search. typed builds the common post, and
 * assertPageOne checks that values came back. title and assertErrorPage read the page title and
 * the error paragraph.
 */
package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/** The Translator's jobs through the web app as web.xml joins it. */
public class TranslatorTest {

	/**
	 * The path is relative to the working directory and reaches into the sibling ZenmeZa module's
	 * sample forms.
	 */
	private static final File FORM = new File("../ZenmeZa/src/main/webapp/ServletSampleForms/twopage.xfdl");

	@Test
	public void toolbeltShowsTheWelcomeForm() throws Exception {
		// A GET with no instance still gives the welcome form, with a new instance id in
		// 8-4-4-4-12 lower-case hex form.
		TranslatorServer.Response r = TranslatorServer.get("pwsAction=toolbelt");
		assertEquals(200, r.status);
		assertTrue(r.contentType.startsWith("text/html"));
		assertTrue(r.text(), r.text().indexOf("Welcome") >= 0);
		assertTrue(r.input("pwsFormInstance").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
	}

	@Test
	public void openOfAnUploadShowsPageOneWithItsValues() throws Exception {
		TranslatorServer.Response r = TranslatorServer.open(FORM);
		assertEquals(200, r.status);
		assertTrue(r.contentType.startsWith("text/html"));
		assertPageOne(r, "Jane Doe", false, "PAGE1.CONTACT_MAIL", "PAGE1.CELL_GREEN");
		// The uploaded file's name becomes pwsFormName.
		assertEquals("twopage.xfdl", r.input("pwsFormName"));
	}

	@Test
	public void openOfAnAddressReadsHttpFormsOnly() throws Exception {
		// Swapping /Translate for /resource/welcomePage.xfdl gives an http address that the same
		// web app serves; the file: URI from toURI is refused.
		String welcome = TranslatorServer.start().replace("/Translate", "/resource/welcomePage.xfdl");
		assertEquals("Welcome", title(TranslatorServer.post(new String[] { "pwsAction", "open", "pwsUrl", welcome })));
		assertErrorPage(TranslatorServer.post(new String[] { "pwsAction", "open", "pwsUrl", FORM.toURI().toString() }),
				"Forms are opened from http or https addresses only: ");
	}

	@Test
	public void pingAnswersAnEmptyJpegWhileTheInstanceLives() throws Exception {
		// Ping needs a live instance, so the form is first opened the way the servlet sample
		// forwards it, and ping then answers with an empty JPEG body.
		TranslatorServer.Response page = openAsZenmeZaServlet("twopage.xfdl");
		TranslatorServer.Response r = TranslatorServer.get("pwsAction=ping&pwsFormInstance=" + page.input("pwsFormInstance")
				+ "&pwsUserInfo=127.0.0.1");
		assertEquals(200, r.status);
		assertEquals("image/jpeg", r.contentType);
		assertEquals(0, r.body.length);
	}

	@Test
	public void pagedoneKeepsTheTypedValuesAndShowsTheNextPage() throws Exception {
		TranslatorServer.Response r = TranslatorServer.post(typed(TranslatorServer.open(FORM).state(), "pagedone", "PAGE1.NEXT"));
		assertEquals("Two Page Form - Page 2", title(r));
		assertEquals("PAGE2", r.input("pwsPage"));
		assertEquals("", r.input("PAGE2.COMMENTS"));

		// BACK uses the state of page two's answer and gets page one with the earlier typed
		// values, so the instance kept them across pages.
		r = TranslatorServer.post(TranslatorServer.with(r.state(), new String[] { "pwsAction", "pagedone", "TriggerItem", "PAGE2.BACK" }));
		assertPageOne(r, "Ada Lovelace", true, "PAGE1.CONTACT_PHONE", "PAGE1.CELL_BLUE");
	}

	@Test
	public void refreshShowsThePageAgainWithTheTypedValues() throws Exception {
		// Refresh needs no trigger, so an empty one is posted.
		TranslatorServer.Response r = TranslatorServer.post(typed(TranslatorServer.open(FORM).state(), "refresh", ""));
		assertPageOne(r, "Ada Lovelace", true, "PAGE1.CONTACT_PHONE", "PAGE1.CELL_BLUE");
	}

	@Test
	public void saveDownloadsTheFormWithTheTypedValues() throws Exception {
		TranslatorServer.Response r = TranslatorServer.post(typed(TranslatorServer.open(FORM).state(), "save", "TOOLBELT_SAVE"));
		assertEquals(200, r.status);
		assertEquals("attachment; filename=twopage.xfdl", r.disposition);
		assertTrue(r.text().startsWith("<?xml"));
		assertTrue(r.text().indexOf("<value>Ada Lovelace</value>") >= 0);
		// The option posted as PAGE1.CELL_BLUE is saved as CELL_BLUE, the item name without its
		// page.
		assertTrue(r.text().indexOf("<value>CELL_BLUE</value>") >= 0);
	}

	@Test
	public void theFormNameStaysTheSameAcrossRefreshesAndSaves() throws Exception {
		// The name holds spaces and parentheses. The first save's Content-Disposition is kept,
		// then two refreshes each reuse the state of the previous answer, and the last save must
		// offer the same header.
		File named = new File(Files.createTempDirectory("named").toFile(), "my survey (v2).xfdl");
		Files.copy(FORM.toPath(), named.toPath());
		Map state = TranslatorServer.open(named).state();
		String[] save = { "pwsAction", "save", "TriggerItem", "TOOLBELT_SAVE" };
		String offered = TranslatorServer.post(TranslatorServer.with(state, save)).disposition;
		for (int i = 0; i < 2; i++) {
			state = TranslatorServer.post(TranslatorServer.with(state, new String[] { "pwsAction", "refresh", "TriggerItem", "" })).state();
			assertEquals("my survey (v2).xfdl", state.get("pwsFormName"));
		}
		assertEquals(offered, TranslatorServer.post(TranslatorServer.with(state, save)).disposition);
	}

	/** ZenmeZaServlet hands an answer that is not text/html on to the application as the request body. */
	@Test
	public void submitAndDoneTransmitTheFormWithTheTypedValues() throws Exception {
		String[] actions = { "submit", "done" };
		for (int i = 0; i < actions.length; i++) {
			// Each action starts from a fresh open, so the first action's send does not affect the
			// second.
			TranslatorServer.Response page2 = TranslatorServer.post(typed(TranslatorServer.open(FORM).state(), "pagedone", "PAGE1.NEXT"));
			String trigger = "PAGE2." + actions[i].toUpperCase();
			TranslatorServer.Response r = TranslatorServer.post(TranslatorServer.with(page2.state(), new String[] {
					"pwsAction", actions[i], "TriggerItem", trigger, "PAGE2.COMMENTS", "Sent by " + actions[i] }));
			assertEquals(200, r.status);
			assertTrue(r.contentType, r.contentType.startsWith("application/vnd.xfdl"));
			assertTrue(r.text().indexOf("<value>Ada Lovelace</value>") >= 0);
			assertTrue(r.text().indexOf("<value>Sent by " + actions[i] + "</value>") >= 0);
			// The sent form records the pressed button as its triggeritem.
			assertTrue(r.text().indexOf("<triggeritem>" + trigger + "</triggeritem>") >= 0);
		}
	}

	@Test
	public void anActionSentWithTheWrongMethodGivesTheErrorPage() throws Exception {
		// Open needs POST and ping needs GET; the message names the action and the method used.
		assertErrorPage(TranslatorServer.get("pwsAction=open"), "pwsAction: open used incorrect method: GET");
		assertErrorPage(TranslatorServer.post(new String[] { "pwsAction", "ping" }), "pwsAction: ping used incorrect method: POST");
	}

	@Test
	public void anUnknownFormInstanceGivesTheErrorPage() throws Exception {
		// A well-formed UUID that no open has issued, so authorization for it fails.
		String unknown = "00000000-0000-4000-8000-000000000000";
		assertErrorPage(TranslatorServer.post(new String[] { "pwsAction", "refresh", "pwsFormInstance", unknown, "pwsPage", "PAGE1" }),
				"Couldn't authorize for FormInstance: " + unknown);
	}

	/** The page's state with values typed on page 1, and the action a button or the menu posts. */
	private static String[] typed(Map state, String action, String trigger) {
		// A text field, a checkbox posted as "on", the radio group PAGE1.contact whose value is
		// the chosen item's name, and the select PAGE1.COLOUR whose value is the option's item
		// name.
		return TranslatorServer.with(state, new String[] { "pwsAction", action, "TriggerItem", trigger,
				"PAGE1.NAME", "Ada Lovelace", "PAGE1.AGREE", "on", "PAGE1.contact", "PAGE1.CONTACT_PHONE", "PAGE1.COLOUR", "PAGE1.CELL_BLUE" });
	}

	private static TranslatorServer.Response openAsZenmeZaServlet(String formName) throws Exception {
		// The body is always the bytes of FORM; formName only sets the posted name, and the
		// headers mark the request as coming from the servlet sample's FormHandler.
		return TranslatorServer.send(TranslatorServer.start() + "?pwsAction=open&pwsFormName=" + formName + "&pwsUserInfo=127.0.0.1",
				new String[] { "uriprefix", "pws", "pwsreferer", "FormHandler", "content-type", "application/vnd.xfdl" },
				TranslatorServer.read(new FileInputStream(FORM)));
	}

	private static void assertPageOne(TranslatorServer.Response r, String name, boolean agree, String contact, String colour) throws Exception {
		String html = r.text();
		assertEquals("Two Page Form - Page 1", title(r));
		assertEquals("PAGE1", r.input("pwsPage"));
		assertEquals(name, r.input("PAGE1.NAME"));
		// With agree false the checkbox must lack "checked"; the patterns need the attributes in
		// the order type, name, value.
		assertEquals(agree, html.matches("(?s).*<input type=\"checkbox\" name=\"PAGE1.AGREE\" value=\"on\" checked.*"));
		assertTrue(html.matches("(?s).*<input type=\"radio\" name=\"PAGE1.contact\" value=\"" + contact + "\" checked.*"));
		assertTrue(html.indexOf("<option value=\"" + colour + "\" selected>") >= 0);
	}

	private static String title(TranslatorServer.Response r) throws Exception {
		String html = r.text();
		// 7 is the length of "<title>", so this takes the text between the first title tags.
		return html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
	}

	private static void assertErrorPage(TranslatorServer.Response r, String message) throws Exception {
		assertTrue(r.contentType.startsWith("text/html"));
		// The message must follow "<p>" directly, and the whole page is the failure message.
		assertTrue(r.text(), r.text().indexOf("<p>" + message) >= 0);
	}
}
