/*
 * Drives the servlet sample end to end over HTTP through TranslatorServer: opening the sample form
 * as HTML or XFDL, paging, refreshing, saving, submitting and deleting submissions, enclosing and
 * uploading files, and the error page. Every request goes through the three-argument send, which
 * prefixes the sample's base address, carries the session cookie, records the redirect location
 * and follows a bounce page. The post method builds on send by replaying a page's state with extra
 * fields. The cookie and location fields are per instance, and JUnit 4 makes a new instance for
 * each test method, so no session carries over between tests. Because every send overwrites
 * location, a test must check location before its next request.
 */
package com.ZenmeZa.pws.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ZenmeZa.pws.TranslatorServer;

/**
 * The servlet sample's jobs (FormHandler behind ZenmeZaServlet, as its web.xml joins them, and viewForms.jsp) against
 * the Translator, sent as a browser without a viewer sends them: each test has its own session, and follows the
 * bounce page's post with pwsViewerInstalled=none.
 */
public class SampleServletTest {

	/**
	 * An empty dirname names the top forms folder; each test appends its own mode parameter.
	 */
	private static final String OPEN = "FormHandler?action=open&dirname=&filename=twopage.xfdl";

	/**
	 * Only the name=value part of the last Set-Cookie; it is null until the server sets one.
	 */
	private String cookie;
	/**
	 * The redirect target of the latest response, overwritten by every send, including a followed
	 * bounce.
	 */
	private String location;

	@Test
	public void formsListShowsTheSampleForms() throws Exception {
		String list = send("viewForms.jsp", null).text();
		assertTrue(list, list.indexOf("href=\"FormHandler?action=open&mode=html&dirname=&filename=twopage.xfdl\"") >= 0);
		assertTrue(list.indexOf("viewForms.jsp?dirname=%2Fsubmissions") >= 0);
	}

	@Test
	public void openAsHtmlThenPagingRefreshAndSaveGoThroughTheFilter() throws Exception {
		TranslatorServer.Response page1 = send(OPEN + "&mode=html", null);
		assertTrue(page1.text(), page1.text().indexOf("<title>Two Page Form - Page 1</title>") >= 0);
		assertTrue(page1.text().indexOf("action=\"FormHandler\"") >= 0);

		TranslatorServer.Response page2 = post(page1, new String[] { "pwsAction", "pagedone", "TriggerItem", "PAGE1.NEXT", "PAGE1.NAME", "Alice" });
		assertTrue(page2.text(), page2.text().indexOf("<title>Two Page Form - Page 2</title>") >= 0);
		TranslatorServer.Response refreshed = post(page2, new String[] { "pwsAction", "refresh", "TriggerItem", "", "PAGE2.COMMENTS", "kept" });
		// A refresh must hand back the typed value in the re-rendered input.
		assertEquals("kept", refreshed.input("PAGE2.COMMENTS"));

		TranslatorServer.Response saved = post(refreshed, new String[] { "pwsAction", "save", "TriggerItem", "TOOLBELT_SAVE" });
		// The save answer is the whole form as a download, so it must carry the values typed on
		// both pages.
		assertTrue(saved.disposition, saved.disposition.indexOf("filename=twopage.xfdl") >= 0);
		assertTrue(saved.text().indexOf("<value>Alice</value>") >= 0);
		assertTrue(saved.text().indexOf("<value>kept</value>") >= 0);
	}

	@Test
	public void openAsXfdlDownloadsTheFormUnderItsName() throws Exception {
		TranslatorServer.Response form = send(OPEN + "&mode=xfdl", null);
		assertTrue(form.contentType.startsWith("application/vnd.xfdl"));
		assertEquals("inline; filename=twopage.xfdl", form.disposition);
		assertTrue(form.text(), form.text().indexOf("<custom:url>FormHandler?dirname=&amp;filename=twopage.xfdl</custom:url>") >= 0);
	}

	@Test
	public void submitSavesTheTypedValuesUnderSubmissions() throws Exception {
		String saved = submit("Bob typed");
		assertTrue(saved.endsWith("_pws_twopage.xfdl"));
		String form = send("FormHandler?action=open&mode=xfdl&dirname=%2Fsubmissions&filename=" + URLEncoder.encode(saved, "UTF-8"), null).text();
		assertTrue(form, form.indexOf("<value>Bob typed</value>") >= 0);
	}

	@Test
	public void deleteRemovesTheSubmissionFromTheList() throws Exception {
		String saved = submit("to be deleted");
		// Pattern.quote makes the encoded name match literally; its '.' before xfdl, and any '+'
		// that URLEncoder puts for a space, are otherwise regex operators.
		Matcher link = Pattern.compile("href=\"(FormHandler\\?action=delete&filename=" + Pattern.quote(URLEncoder.encode(saved, "UTF-8")) + ")\"")
				.matcher(send("viewForms.jsp?dirname=%2Fsubmissions", null).text());
		assertTrue(link.find());
		assertEquals(302, send(link.group(1), null).status);
		// Checked before submissions(), whose send would overwrite location.
		assertTrue(location.endsWith("/viewForms.jsp?dirname=%2Fsubmissions"));
		assertFalse(submissions().contains(saved));
	}

	@Test
	public void encloseAndOpenPostedMultipartAsThePageSendsThemReachTheTranslator() throws Exception {
		TranslatorServer.Response page = send(OPEN + "&mode=html", null);
		Matcher enclose = Pattern.compile("<form id=\"pwsEncloseForm\"[^>]*action=\"([^\"]*)\"").matcher(page.text());
		assertTrue(page.text(), enclose.find());
		String boundary = "----sampletest";
		// Name/value pairs in turn; pwsFormInstance, copied from the page's hidden input, ties the
		// upload to this page's form.
		String[] fields = { "pwsFormInstance", page.input("pwsFormInstance"), "pwsFileName", "PAGE1/note.txt", "pwsDataGroup", "" };
		TranslatorServer.Response enclosed = send(enclose.group(1), "multipart/form-data; boundary=" + boundary,
				TranslatorServer.multipart(boundary, fields, "encloseFilePicker", "note.txt", "enclosed bytes".getBytes("UTF-8")));
		// The enclosure is sent as PAGE1/note.txt, but the test expects the page to be told it
		// landed under PAGE1/DATA1, the path the later display and remove requests use.
		assertTrue(enclosed.text(), enclosed.text().indexOf("window.opener.doMultpileEncloseArrayUpdate('null','PAGE1/DATA1','note.txt')") >= 0);
		assertEquals("enclosed bytes", post(page, new String[] { "pwsAction", "display", "pwsFileName", "PAGE1/DATA1/note.txt" }).text());
		TranslatorServer.Response removed = post(page, new String[] { "pwsAction", "remove", "pwsFileName", "PAGE1/DATA1/note.txt", "pwsDataGroup", "null" });
		assertTrue(removed.text(), removed.text().indexOf("doRemoveArrayUpdate") >= 0);
		// After the remove, the saved form must no longer name the file.
		assertTrue(post(page, new String[] { "pwsAction", "save", "TriggerItem", "TOOLBELT_SAVE" }).text().indexOf("note.txt") < 0);

		// The form file's path is resolved against the JVM working directory, so this test needs
		// the pws module folder as its working directory.
		TranslatorServer.Response opened = send("FormHandler?pwsAction=open", "multipart/form-data; boundary=" + boundary,
				TranslatorServer.multipart(boundary, new String[0], "openFilePicker", "uploaded.xfdl",
						Files.readAllBytes(Paths.get("../ZenmeZa/src/main/webapp/ServletSampleForms/twopage.xfdl"))));
		assertTrue(opened.text(), opened.text().indexOf("<title>Two Page Form - Page 1</title>") >= 0);
		assertEquals("uploaded.xfdl", opened.input("pwsFormName"));
	}

	@Test
	public void bouncePageKeepsAQuoteInTheAddressInsideItsOnloadAttribute() throws Exception {
		// The ;note='it' path parameter puts a single quote into the request address; the regex
		// then requires that no raw quote cuts the quoted onload attribute short before its submit
		// call.
		String bounce = send("FormHandler;note='it'?action=open&mode=html&dirname=&filename=twopage.xfdl", null).text();
		assertTrue(bounce, Pattern.compile("<body onload='[^']*document\\.forms\\[0\\]\\.submit\\(\\);'>").matcher(bounce).find());
	}

	@Test
	public void unknownModeGivesTheErrorPage() throws Exception {
		TranslatorServer.Response error = send(OPEN + "&mode=pdf", null);
		assertTrue(error.contentType.startsWith("text/html"));
		assertTrue(error.text(), error.text().indexOf("mode parameter can only be 'xfdl' or 'html'") >= 0);
	}

	/** Opens the form as HTML, submits it with a typed name (back to the forms list), and returns the new submission's name. */
	private String submit(String name) throws Exception {
		// This snapshot is taken before submitting, so removeAll leaves only names the submit
		// added; exactly one is required.
		List before = submissions();
		TranslatorServer.Response page = send(OPEN + "&mode=html", null);
		assertEquals(302, post(page, new String[] { "pwsAction", "submit", "TriggerItem", "PAGE2.SUBMIT", "PAGE1.NAME", name }).status);
		// The submit redirects to the top of the forms list, whose dirname is empty.
		assertTrue(location.endsWith("/viewForms.jsp?dirname="));
		List after = submissions();
		after.removeAll(before);
		assertEquals(1, after.size());
		return (String) after.get(0);
	}

	/** The file names that the submissions list shows. */
	private List submissions() throws Exception {
		List names = new ArrayList();
		// Captures link texts holding _pws_, the marker that each saved submission's name carries.
		Matcher m = Pattern.compile(">([^<>]*_pws_[^<>]*)</a>").matcher(send("viewForms.jsp?dirname=%2Fsubmissions", null).text());
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

	/** Posts the page's state and more name/value pairs to FormHandler, as the page's script does. */
	private TranslatorServer.Response post(TranslatorServer.Response page, String[] more) throws Exception {
		return send("FormHandler", TranslatorServer.form(TranslatorServer.with(page.state(), more)));
	}

	/** A GET (body null) or url-encoded POST to the sample in this test's session, following a bounce page. */
	private TranslatorServer.Response send(String path, byte[] body) throws Exception {
		// A GET sends no Content-Type, since contentType is null along with body.
		return send(path, body == null ? null : TranslatorServer.FORM, body);
	}

	private TranslatorServer.Response send(String path, String contentType, byte[] body) throws Exception {
		TranslatorServer.Response r = TranslatorServer.send(TranslatorServer.startSample() + path,
				new String[] { "Cookie", cookie, "Content-Type", contentType }, body);
		if (r.setCookie != null) {
			// Cookie attributes are dropped: for example, "JSESSIONID=abc; Path=/x" becomes
			// "JSESSIONID=abc".
			cookie = r.setCookie.split(";")[0];
		}
		location = r.location;
		Matcher bounce = Pattern.compile("action = \"(FormHandler\\?pwsBounce=[^\"]*)\"").matcher(r.text());
		if (bounce.find()) {
			// This re-enters send, so the new cookie and location are recorded, and a chain of
			// bounce pages is followed to its end.
			return send(bounce.group(1) + "&pwsViewerInstalled=none", TranslatorServer.FORM, new byte[0]);
		}
		return r;
	}
}
