/*
 * Drives the signature button of a sample form through the running Translator web app and checks
 * each outcome of the signing ceremony: the ceremony page, a completed signature, the validation
 * messages, deletion, and a signed file that was edited afterwards. Each test opens the form by
 * upload and keeps that page's hidden fields in a Map. It then posts every later request with that
 * same Map, so all the steps reach one form instance. Each test presses the button before any
 * signdone post, and SignCeremony.OK leaves the ceremony dialog for the form. The helpers build
 * these posts and read item text or readonly flags out of the returned HTML by string search.
 */
package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The ClickWrap signing ceremony through the Translator, with the sample form's signature button PAGE1.SIGN. */
public class SigningTest {

	/**
	 * The path is relative, so it is resolved against the working directory and needs the pws
	 * module directory as that directory.
	 */
	private static final File FORM = new File("src/test/resources/forms/attachsign.xfdl");

	/* Presses the signature button of the opened form: the ceremony page. */
	private static TranslatorServer.Response pressSign(Map state) throws Exception {
		// The Map is only read: with() puts its pairs first and the action pairs after them, and
		// the answer is the ceremony page.
		return TranslatorServer.post(TranslatorServer.with(state,
				new String[] { "pwsAction", "signature", "TriggerItem", "PAGE1.SIGN" }));
	}

	/**
	 * Posts what the ceremony page sends: the signing button's SID, the button pressed (trigger),
	 * the typed answer and the typed echo phrase; the same call serves the dialog buttons
	 * SignCeremony.OK and SignCeremony.DELETE with empty fields.
	 */
	private static TranslatorServer.Response ceremony(Map state, String trigger, String answer, String echo) throws Exception {
		return TranslatorServer.post(TranslatorServer.with(state, new String[] { "pwsAction", "signdone",
				"SigButtonSID", "PAGE1.SIGN", "TriggerItem", trigger,
				"SIGNPAGE.ANSWER1_TEXT", answer, "SIGNPAGE.ECHO_INPUT", echo }));
	}

	/**
	 * Finds the element with id pwsItem-<id>, then the first style ending `text-align: left; ">`
	 * after it, and returns the raw text up to the next '<'; for example `...text-align: left;
	 * ">Sign the application</div>` gives "Sign the application".
	 */
	private static String itemText(TranslatorServer.Response r, String id) throws Exception {
		String t = r.text();
		int at = t.indexOf("id=\"pwsItem-" + id + "\"");
		// The id is the failure message, so a missing item is named.
		assertTrue(id, at >= 0);
		int start = t.indexOf("text-align: left; \">", at) + "text-align: left; \">".length();
		return t.substring(start, t.indexOf('<', start));
	}

	/**
	 * The name's dots are escaped so they match literally, and (?s) lets .* cross line breaks;
	 * readonly must come before the tag's first '>', with name as the tag's first attribute.
	 */
	private static boolean readonly(TranslatorServer.Response r, String name) throws Exception {
		return r.text().matches("(?s).*<input name=\"" + name.replace(".", "\\.") + "\"[^>]*readonly.*");
	}

	@Test
	public void signatureButtonShowsTheCeremony() throws Exception {
		TranslatorServer.Response r = pressSign(TranslatorServer.open(FORM).state());
		assertTrue(r.text().indexOf("<title>Signing Ceremony</title>") >= 0);
		assertEquals("PAGE1.SIGN", r.input("SigButtonSID"));
		assertEquals("", r.input("SIGNPAGE.ANSWER1_TEXT"));
		assertEquals("", r.input("SIGNPAGE.ECHO_INPUT"));
		assertEquals("Sign the application", itemText(r, "SIGNPAGE.TITLE_TEXT"));
		assertTrue(r.text().indexOf("data-action=\"signdone\" data-trigger=\"SIGNPAGE.ACCEPT\"") >= 0);
	}

	@Test
	public void acceptSignsTheFormAndLocksWhatItCovers() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		pressSign(state);
		TranslatorServer.Response r = ceremony(state, "SIGNPAGE.ACCEPT", "Ann Lee", "i  AGREE");
		assertEquals("Signature is Valid", itemText(r, "SignCeremony.TITLE"));
		assertEquals("Ann Lee", itemText(r, "SignCeremony.SIGNER_TEXT"));
		assertEquals("ClickWrap", itemText(r, "SignCeremony.CSP_TEXT"));

		// OK returns to the form, where the item that the signature covers is rendered readonly.
		r = ceremony(state, "SignCeremony.OK", "", "");
		assertTrue(readonly(r, "PAGE1.APPLICANT"));
		// The save posts a new value for the locked item, but the saved form keeps the signed
		// value and holds the signature with its signer.
		r = TranslatorServer.post(TranslatorServer.with(state, new String[] { "pwsAction", "save",
				"TriggerItem", "TOOLBELT_SAVE", "PAGE1.APPLICANT", "Someone Else" }));
		String saved = r.text();
		assertTrue(saved.indexOf("<value>John Smith</value>") >= 0);
		assertTrue(saved.indexOf("<signature sid=\"SIGNATURE1\">") >= 0);
		assertTrue(saved.indexOf("<signer>Ann Lee</signer>") >= 0);
	}

	@Test
	public void acceptWithoutTheEchoTextShowsValidateMessageAndKeepsAnswers() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		pressSign(state);
		// An empty echo keeps the dialog at its unsigned title "Signature" and gives back the
		// typed answer.
		TranslatorServer.Response r = ceremony(state, "SIGNPAGE.ACCEPT", "Ann Lee", "");
		assertTrue(r.text().indexOf("does not match this phrase") >= 0);
		assertEquals("Ann Lee", r.input("SIGNPAGE.ANSWER1_TEXT"));
		assertEquals("Signature", itemText(r, "SignCeremony.TITLE"));
	}

	@Test
	public void aCeremonyWithoutAnEchoPhraseSignsWithWhatItsPagePosts() throws Exception {
		File form = File.createTempFile("noecho", ".xfdl");
		form.deleteOnExit();
		// Removes the echo prompt and echo text from the ceremony's settings in the copy, so the
		// ceremony page has no echo field.
		write(form, new String(TranslatorServer.read(new FileInputStream(FORM)), "UTF-8")
				.replace(";echoPrompt=\"Type the following phrase:\";echoText=\"I agree\"", ""));
		Map state = TranslatorServer.open(form).state();
		TranslatorServer.Response page = pressSign(state);
		List posted = new ArrayList(Arrays.asList(new String[] { "pwsAction", "signdone", "SigButtonSID", "PAGE1.SIGN",
				"TriggerItem", "SIGNPAGE.ACCEPT", "SIGNPAGE.ANSWER1_TEXT", "Ann Lee" }));
		// Adds each hidden SIGNPAGE.* input of the ceremony page with its value, as a browser
		// would post it; the pattern needs the attributes in the order type, name, value.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(SIGNPAGE\\.[^\"]*)\" value=\"([^\"]*)\"").matcher(page.text());
		while (hidden.find()) {
			posted.add(hidden.group(1));
			posted.add(hidden.group(2));
		}
		TranslatorServer.Response r = TranslatorServer.post(TranslatorServer.with(state, (String[]) posted.toArray(new String[0])));
		assertEquals("Signature is Valid", itemText(r, "SignCeremony.TITLE"));
	}

	@Test
	public void acceptWithoutARequiredAnswerShowsValidateMessageAndKeepsAnswers() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		pressSign(state);
		TranslatorServer.Response r = ceremony(state, "SIGNPAGE.ACCEPT", "", "I agree");
		// The Java "\\n" looks for a backslash followed by n in the page, so the message appears
		// there as an escaped string.
		assertTrue(r.text().indexOf("An answer must be provided for the question:\\nYour full name:") >= 0);
		assertEquals("I agree", r.input("SIGNPAGE.ECHO_INPUT"));
	}

	@Test
	public void deleteRemovesTheSignatureAndUnlocks() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		pressSign(state);
		ceremony(state, "SIGNPAGE.ACCEPT", "Ann Lee", "I agree");
		// DELETE removes the signature, and the dialog shows the unsigned state with the answer
		// field again.
		TranslatorServer.Response r = ceremony(state, "SignCeremony.DELETE", "", "");
		assertEquals("Signature", itemText(r, "SignCeremony.TITLE"));
		assertNotNull(r.input("SIGNPAGE.ANSWER1_TEXT"));

		r = ceremony(state, "SignCeremony.OK", "", "");
		// After OK the item is editable again, so the saved form takes the posted value and has no
		// signature element.
		assertTrue(!readonly(r, "PAGE1.APPLICANT"));
		r = TranslatorServer.post(TranslatorServer.with(state, new String[] { "pwsAction", "save",
				"TriggerItem", "TOOLBELT_SAVE", "PAGE1.APPLICANT", "Someone Else" }));
		assertTrue(r.text().indexOf("<value>Someone Else</value>") >= 0);
		assertTrue(r.text().indexOf("<signature sid=") < 0);
	}

	@Test
	public void signedFormChangedInTheFileOpensAsInvalid() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		pressSign(state);
		ceremony(state, "SIGNPAGE.ACCEPT", "Ann Lee", "I agree");
		String saved = TranslatorServer.post(TranslatorServer.with(state,
				new String[] { "pwsAction", "save", "TriggerItem", "TOOLBELT_SAVE" })).text();
		File file = File.createTempFile("signed", ".xfdl");
		file.deleteOnExit();

		write(file, saved);
		// The unchanged saved file opens without the invalid-signature message.
		assertTrue(TranslatorServer.open(file).text().indexOf("One or more digital signatures are invalid.") < 0);

		// This proves that the replace below really changes a signed value, so the message on
		// reopening comes from that edit.
		assertTrue(saved.indexOf("<value>John Smith</value>") >= 0);
		write(file, saved.replace("<value>John Smith</value>", "<value>Mallory</value>"));
		TranslatorServer.Response r = TranslatorServer.open(file);
		assertTrue(r.text().indexOf("One or more digital signatures are invalid.") >= 0);
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
