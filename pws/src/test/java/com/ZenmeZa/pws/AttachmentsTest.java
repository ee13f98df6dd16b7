/*
 * Drives the Translator through TranslatorServer with one sample form that holds an enclosed notes
 * file, checking both the responses and the files in the form instance's cache folder. Each test
 * opens the form and reuses the returned state for its later posts; some then save the form to see
 * whether the change reaches the saved text.
 */
package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** Enclosures through the Translator: open, display, extract, enclose and remove, with the sample form's PAGE1.NOTES. */
public class AttachmentsTest {

	private static final File FORM = new File("src/test/resources/forms/attachsign.xfdl");
	private static final String NOTES = "These are the applicant's notes.\n";

	/* The instance folder of the opened form (fileCacheLocation/<form instance>/). */
	private static File instance(Map state) throws Exception {
		// Reads fileCacheLocation from the translator's properties and joins the pwsFormInstance
		// value taken from the response state.
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("src/main/translator.properties");
		props.load(in);
		in.close();
		return new File(props.getProperty("fileCacheLocation"), (String) state.get("pwsFormInstance"));
	}

	private static TranslatorServer.Response file(Map state, String action, String fileName, String dataGroup) throws Exception {
		return TranslatorServer.post(new String[] { "pwsAction", action, "pwsFormInstance", (String) state.get("pwsFormInstance"),
				"pwsFileName", fileName, "pwsDataGroup", dataGroup });
	}

	private static String save(Map state) throws Exception {
		// Sends the whole form state back with the save action and TOOLBELT_SAVE as the trigger
		// item, returning the saved form's text.
		return TranslatorServer.post(TranslatorServer.with(state, new String[] { "pwsAction", "save", "TriggerItem", "TOOLBELT_SAVE" })).text();
	}

	@Test
	public void openWritesTheEnclosedFileAndListsIt() throws Exception {
		TranslatorServer.Response r = TranslatorServer.open(FORM);
		// On disk the enclosure is stored under a different name from the notes.txt that the page
		// lists.
		File notes = new File(instance(r.state()), "PAGE1/NOTES/~N~O~T~E~S.~T~X~T");
		assertEquals(NOTES, new String(TranslatorServer.read(new FileInputStream(notes)), "UTF-8"));
		assertTrue(r.text().indexOf("data-file=\"PAGE1/NOTES/notes.txt\" data-group=\"Attachments\" onclick=\"pwsFile('display', this);\"") >= 0);
	}

	@Test
	public void displayReturnsTheFileWithItsMimeType() throws Exception {
		TranslatorServer.Response r = file(TranslatorServer.open(FORM).state(), "display", "PAGE1/NOTES/notes.txt", "");
		assertTrue(r.contentType.startsWith("text/plain"));
		assertEquals(NOTES, r.text());
	}

	@Test
	public void extractReturnsTheFileAsADownload() throws Exception {
		TranslatorServer.Response r = file(TranslatorServer.open(FORM).state(), "extract", "PAGE1/NOTES/notes.txt", "");
		assertEquals("attachment; filename=notes.txt", r.disposition);
		assertEquals(NOTES, r.text());
	}

	@Test
	public void encloseAddsTheFileAndASaveHoldsIt() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		TranslatorServer.Response r = TranslatorServer.postMultipart(new String[] { "pwsAction", "enclose",
				"pwsFormInstance", (String) state.get("pwsFormInstance"), "pwsFileName", "PAGE1/hello.txt", "pwsDataGroup", "Attachments" },
				"encloseFilePicker", "hello.txt", "hello attach\n".getBytes("UTF-8"));
		// The posted file name was PAGE1/hello.txt, yet the reply and the later display call use
		// PAGE1/DATA1, the item made for the new enclosure.
		assertTrue(r.text(), r.text().indexOf("window.opener.doMultpileEncloseArrayUpdate('Attachments','PAGE1/DATA1','hello.txt');"
				+ "window.opener.doEncloseCancel(false); self.close();") >= 0);
		assertEquals("hello attach\n", file(state, "display", "PAGE1/DATA1/hello.txt", "").text());

		String saved = save(state);
		// The saved form must hold a DATA1 data item with the file name, the text/plain mime type,
		// the Attachments group and base64 mime data.
		assertTrue(saved, saved.indexOf("<data sid=\"DATA1\"><filename>hello.txt</filename><mimetype>text/plain</mimetype>"
				+ "<datagroup><ae>Attachments</ae></datagroup><mimedata encoding=\"base64\">aGVsbG8gYXR0YWNoCg==</mimedata></data>") >= 0);
	}

	@Test
	public void removeDeletesTheEnclosureAndItsFile() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		TranslatorServer.Response r = file(state, "remove", "PAGE1/NOTES/notes.txt", "Attachments");
		assertTrue(r.text(), r.text().indexOf("window.opener.doRemoveArrayUpdate('Attachments','PAGE1/NOTES/notes.txt');") >= 0);
		// Removing deletes the item's whole folder, not just the file, and the next save has no
		// NOTES data item.
		assertFalse(new File(instance(state), "PAGE1/NOTES").exists());
		assertTrue(save(state).indexOf("<data sid=\"NOTES\">") < 0);
	}

	@Test
	public void encloseWithNoFileNameFails() throws Exception {
		Map state = TranslatorServer.open(FORM).state();
		// No pwsFileName or pwsDataGroup is posted, so the enclose must be refused and the saved
		// form gains no DATA1 item.
		TranslatorServer.Response r = TranslatorServer.postMultipart(new String[] { "pwsAction", "enclose",
				"pwsFormInstance", (String) state.get("pwsFormInstance") }, "encloseFilePicker", "hello.txt", "x".getBytes("UTF-8"));
		assertTrue(r.text(), r.text().indexOf("can not enclose a file with no name.") >= 0);
		assertTrue(save(state).indexOf("<data sid=\"DATA1\">") < 0);
	}
}
