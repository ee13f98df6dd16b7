/*
 * Starts the Translator and the Pluto portal once for all tests, then drives the portal over HTTP
 * as a browser would. A Browser logs in, answers the form view's viewer detection, follows the
 * forms list's links and posts the form view's page back. Each test checks the HTML it gets back,
 * and some also check the files under the portlet web app's SampleForms folder. formsList and
 * formView cut the page into its two columns, so each assertion sees one portlet's markup. The
 * last two tests call a ZenmeZaPortlet subclass directly, with proxy objects over a map in place
 * of the container's objects.
 */
package com.ZenmeZa.pws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ZenmeZa.portlet.jsr.ZenmeZaPortlet;

/**
 * The sample portlets' jobs in the Apache Pluto portal, driven as a browser drives the page "Forms": PortalServer runs
 * the portal with the portlet web app as its portlet.xml and web.xml join it, against the Translator of TranslatorServer.
 */
public class PortalTest {

	private static String server;

	@BeforeClass
	public static void startPortal() throws Exception {
		// TranslatorServer.start gives the Translate servlet's URL, and PortalServer wants the web
		// app's URL: ".../translator/Translate" is cut to ".../translator". Port 0 lets the portal
		// take a free port.
		String translator = TranslatorServer.start();
		String portal = PortalServer.start(0, translator.substring(0, translator.lastIndexOf("/Translate")));
		server = portal.substring(0, portal.indexOf("/pluto"));
	}

	@Test
	public void theListsChosenFormShowsAsHTMLFromTheTranslator() throws Exception {
		Browser b = new Browser();
		String list = formsList(b.page);
		assertTrue(list, list.indexOf(">Contact.xfdl</a>") >= 0);
		assertTrue(list, list.indexOf(">LeaveRequest.xfdl</a>") >= 0);

		// The link is the first whose address holds filename=LeaveRequest.xfdl and whose tag or
		// text holds "Auto Detect Viewer".
		TranslatorServer.Response r = b.choose("LeaveRequest.xfdl", "Auto Detect Viewer");
		String view = formView(r.text());
		assertTrue(view, view.indexOf("Leave request: who is asking") >= 0);
		assertEquals("LeaveRequest.xfdl", r.input("pwsFormName"));
		assertEquals("PAGE1", r.input("pwsPage"));
		// the page posts to the form view portlet's action, its resources and pop-ups go to PWSForwarder
		assertTrue(view, view.indexOf("action=\"/pluto/portal/__acZenmeZaPortlets0x2FormViewPortlet") >= 0);
		// Browser.submit posts "save" to data-filter, and the print test below posts to this same
		// PWSForwarder address.
		assertTrue(view, view.indexOf("data-filter=\"/ZenmeZaPortlets/PWSForwarder\"") >= 0);
	}

	@Test
	public void pagingAndRefreshComeBackIntoTheFormView() throws Exception {
		Browser b = new Browser();
		TranslatorServer.Response r = b.choose("LeaveRequest.xfdl", "Auto Detect Viewer");
		// "pagedone" posts to the form's action attribute, with pwsAction and TriggerItem ahead of
		// the typed values.
		r = b.submit(r, "pagedone", "PAGE1.NEXT", new String[] { "PAGE1.NAME", "Ann Smith", "PAGE1.DEPT", "Sales" });
		assertEquals("PAGE2", r.input("pwsPage"));
		assertTrue(formView(r.text()).indexOf("Leave request: when") >= 0);

		// A refresh has no trigger item; the page must stay PAGE2 and keep the typed date.
		r = b.submit(r, "refresh", "", new String[] { "PAGE2.FROM", "2027-01-04", "PAGE2.DAYS", "3" });
		assertEquals("PAGE2", r.input("pwsPage"));
		assertEquals("2027-01-04", r.input("PAGE2.FROM"));

		r = b.submit(r, "pagedone", "PAGE2.BACK", new String[] { "PAGE2.FROM", "2027-01-04", "PAGE2.DAYS", "3" });
		assertEquals("PAGE1", r.input("pwsPage"));
		assertEquals("Ann Smith", r.input("PAGE1.NAME"));
		// The whole portal page came back, so the forms list is still beside the form view.
		assertTrue(formsList(r.text()).indexOf(">LeaveRequest.xfdl</a>") >= 0);
	}

	@Test
	public void pwsForwarderTakesThePagesPrintAndPingToTheTranslator() throws Exception {
		Browser b = new Browser();
		TranslatorServer.Response r = b.choose("LeaveRequest.xfdl", "Auto Detect Viewer");
		String forwarder = server + "/ZenmeZaPortlets/PWSForwarder";

		// The ping goes through the forwarder by GET with only the action and the form instance,
		// and is answered with a JPEG.
		TranslatorServer.Response ping = b.request(forwarder + "?pwsAction=ping&pwsFormInstance=" + r.input("pwsFormInstance"), null, null);
		assertEquals(200, ping.status);
		assertEquals("image/jpeg", ping.contentType);

		// the print button posts the page to data-filter, as the page's form (multipart)
		TranslatorServer.Response print = b.request(forwarder, "multipart/form-data; boundary=" + Browser.BOUNDARY,
				Browser.multipart(TranslatorServer.with(r.state(), new String[] { "pwsAction", "print", "TriggerItem", "", "PAGE1.NAME", "Bob" })));
		assertEquals(200, print.status);
		// Takes the first image link of the print page that goes to PWSForwarder and ends in
		// 001PAGE1.PNG; the &amp; of the HTML attribute is undone before fetching it.
		Matcher image = Pattern.compile("src=\"([^\"]*PWSForwarder\\?pwsAction=Image[^\"]*001PAGE1\\.PNG)\"").matcher(print.text());
		assertTrue(print.text(), image.find());
		TranslatorServer.Response png = b.request(image.group(1).replaceAll("&amp;", "&"), null, null);
		assertEquals("image/png", png.contentType);
	}

	@Test
	public void submittingSavesTheFormUnderSubmissionsWhereTheListShowsAndDeletesIt() throws Exception {
		Browser b = new Browser();
		TranslatorServer.Response r = b.choose("LeaveRequest.xfdl", "Auto Detect Viewer");
		// The name has a non-ASCII letter, so the saved file, read as UTF-8 below, must hold it
		// unchanged.
		r = b.submit(r, "pagedone", "PAGE1.NEXT", new String[] { "PAGE1.NAME", "Carl Jöns", "PAGE1.DEPT", "IT" });
		r = b.submit(r, "submit", "PAGE2.SUBMIT", new String[] { "PAGE2.FROM", "2027-02-01", "PAGE2.DAYS", "5" });
		assertTrue(r.text(), formView(r.text()).indexOf("id=\"formSubmitted\"") >= 0);

		File[] saved = new File(PortalServer.sampleForms(), "submissions").listFiles();
		String name = null;
		for (int i = 0; i < saved.length; i++) {
			String text = new String(TranslatorServer.read(new FileInputStream(saved[i])), "UTF-8");
			if (text.indexOf("Carl Jöns") >= 0) {
				name = saved[i].getName();
				assertTrue(text, text.indexOf("2027-02-01") >= 0);
			}
		}
		// name stays null if no saved file holds the typed name, which fails this assertion.
		assertTrue(name, name != null && name.endsWith("_pws_LeaveRequest.xfdl"));

		// With also null, the first link into the submissions folder is taken, whatever its text.
		r = b.get(b.href(formsList(r.text()), "dirname=%2Fsubmissions", null));
		assertTrue(formsList(r.text()).indexOf(">" + name + "</a>") >= 0);
		r = b.get(b.href(formsList(r.text()), "action=delete", name));
		assertTrue(r.text(), formsList(r.text()).indexOf("id=\"deleteQuestion\"") >= 0);
		// Deleting asks first: until the confirming link is followed, the file must still exist.
		assertTrue(new File(PortalServer.sampleForms(), "submissions/" + name).exists());
		Matcher yes = Pattern.compile("id=\"deleteYes\" href=\"([^\"]*)\"").matcher(r.text());
		assertTrue(yes.find());
		r = b.get(yes.group(1).replaceAll("&amp;", "&"));
		assertTrue(formsList(r.text()).indexOf(name) < 0);
		assertTrue(!new File(PortalServer.sampleForms(), "submissions/" + name).exists());
	}

	@Test
	public void saveDownloadsTheTypedFormAndTheFormViewStays() throws Exception {
		Browser b = new Browser();
		TranslatorServer.Response r = b.choose("LeaveRequest.xfdl", "Auto Detect Viewer");
		TranslatorServer.Response saved = b.submit(r, "save", "TOOLBELT_SAVE", new String[] { "PAGE1.NAME", "Dora Lee" });
		assertEquals("attachment; filename=LeaveRequest.xfdl", saved.disposition);
		assertTrue(saved.text(), saved.text().indexOf("<value>Dora Lee</value>") >= 0);
		// A fresh GET of the portal after the save must still show the form's first page.
		r = b.get("/pluto/portal");
		assertTrue(r.text(), formView(r.text()).indexOf("Leave request: who is asking") >= 0);
	}

	@Test
	public void theViewerModeGivesTheViewerPageWithTheFormEmbedded() throws Exception {
		Browser b = new Browser();
		assertTrue(formView(b.choose("LeaveRequest.xfdl", "Force HTML").text()).indexOf("pwsForm") >= 0);
		TranslatorServer.Response r = b.choose("Contact.xfdl", "Force XFDL");
		String view = formView(r.text());
		assertTrue(view, view.indexOf("<object id=\"Form1\"") >= 0);
		Matcher id = Pattern.compile("<param name=\"XFDLID\" value=\"(XFDLData_[^\"]*)\">").matcher(view);
		assertTrue(view, id.find());
		// The script's id equals the XFDLID parameter, and EMAIL is looked for after the script
		// starts, so it must be inside the embedded form.
		int script = view.indexOf("<script id=\"" + id.group(1) + "\" language=\"XFDL\" type=\"application/vnd.xfdl; wrapped=comment\">");
		assertTrue(view, script >= 0);
		assertTrue(view, view.indexOf("<field sid=\"EMAIL\">", script) >= 0);
		assertTrue(view, view.indexOf("pwsForm") < 0);
		assertTrue(formView(b.choose("Contact.xfdl", "Force HTML").text()).indexOf("pwsForm") >= 0);
	}

	@Test
	public void aFileOutsideTheFormsFolderIsRefused() throws Exception {
		Browser b = new Browser();
		String choose = b.href(formsList(b.page), "filename=Contact.xfdl", "Auto Detect Viewer");
		// Replaces the chosen file with a path that climbs out of the forms folder; the view must
		// refuse it and render no form, so no PWSForwarder address shows.
		TranslatorServer.Response r = b.get(choose.replaceAll("filename=Contact.xfdl", "filename=..%2FWEB-INF%2Fweb.xml"));
		String view = formView(r.text());
		assertTrue(view, view.indexOf("File must be retrieved from within the sample file directory.") >= 0);
		assertTrue(view, view.indexOf("PWSForwarder") < 0);

		// nor one of a folder above it, handed over as the chosen directory
		view = formView(b.get(choose.replaceAll("filename=Contact.xfdl", "filename=web.xml&dirname=%2F..%2FWEB-INF")).text());
		assertTrue(view, view.indexOf("File must be retrieved from within the sample file directory.") >= 0);
	}

	@Test
	public void aFormsNameIsListedAsText() throws Exception {
		// The name holds &, < and >, so the list must escape them; createNewFile fails the test if
		// the file already exists, and the finally deletes it so other tests' lists stay as they
		// were.
		File form = new File(PortalServer.sampleForms(), "Q&A <2027>.xfdl");
		assertTrue(form.createNewFile());
		try {
			String list = formsList(new Browser().page);
			assertTrue(list, list.indexOf(">Q&amp;A &lt;2027&gt;.xfdl</a>") >= 0);
		} finally {
			form.delete();
		}
	}

	@Test
	public void withUsePWSFalseThePortletStartsWithoutATranslator() throws Exception {
		Map values = new HashMap();
		values.put("usePWS", "false");
		// The test passes as long as init throws nothing.
		new Extension().init((PortletConfig) container(PortletConfig.class, values));
	}

	@Test
	public void aPlainLinkToThePortletsActionReachesTheExtension() throws Exception {
		Map values = new HashMap();
		values.put("translatorLocation", "http://127.0.0.1:1/translator");
		Extension portlet = new Extension();
		portlet.init((PortletConfig) container(PortletConfig.class, values));
		// values holds no request parameter of the form view, so this request is like a plain link
		// to the action; config, request and response all read the same map.
		ActionRequest link = (ActionRequest) container(ActionRequest.class, values);
		portlet.processAction(link, (ActionResponse) container(ActionResponse.class, values));
		// Identity, not equality: processActionEx must get the very request object given to
		// processAction.
		assertTrue(portlet.action == link);
	}

	/** A portlet on ZenmeZaPortlet that keeps the action request it is handed */
	static class Extension extends ZenmeZaPortlet {
		/**
		 * Written by processActionEx; null until an action reaches it.
		 */
		ActionRequest action;

		public void processActionEx(ActionRequest request, ActionResponse response) {
			action = request;
		}

		public void doViewEx(RenderRequest request, RenderResponse response) {
		}
	}

	/**
	 * The container's object of the given type, over values: a getter of one name (init parameter, parameter,
	 * attribute) reads it there, setAttribute puts it there, the portlet session is one over the same values;
	 * anything else gives null.
	 */
	private static Object container(Class type, final Map values) {
		return Proxy.newProxyInstance(PortalTest.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// The session is one more proxy over the same map, so attributes set on the
				// request or the session are read back from either.
				if (method.getName().equals("getPortletSession")) {
					return container(PortletSession.class, values);
				}
				// After storing, the call falls through and returns null, as it has two arguments.
				if (method.getName().equals("setAttribute")) {
					values.put(args[0], args[1]);
				}
				// Any one-argument method reads the map with its argument, e.g.
				// getInitParameter("usePWS") gives "false"; methods with no or two arguments give
				// null.
				return args != null && args.length == 1 ? values.get(args[0]) : null;
			}
		});
	}

	private static String formsList(String page) {
		// Throws if either column marker is missing, so a page without both columns fails at once.
		return page.substring(page.indexOf("portlets-left-column"), page.indexOf("portlets-right-column"));
	}

	private static String formView(String page) {
		return page.substring(page.indexOf("portlets-right-column"));
	}

	/** One user's session in the portal: logs in, then answers the form view's viewer detection as a browser without a viewer. */
	static class Browser {

		/**
		 * The same boundary goes into the Content-Type header and between the body's parts.
		 */
		static final String BOUNDARY = "----portaltest";

		/**
		 * Only the name=value part of the portal's session cookie; null until the portal sets one.
		 */
		private String cookie;

		/** The Location of the last answer, if it redirected */
		private String location;

		/**
		 * Text of the last answer after its redirects; choose reads the forms list from it.
		 */
		String page;

		/**
		 * The first GET gets a session cookie and a page for the login to return to; the login
		 * then answers 303.
		 */
		Browser() throws Exception {
			get("/pluto/portal");
			TranslatorServer.Response r = request(server + "/pluto/j_security_check", "application/x-www-form-urlencoded",
					"j_username=pluto&j_password=pluto".getBytes("UTF-8"));
			assertEquals(303, r.status);
			r = get("/pluto/portal");
			Matcher bounce = Pattern.compile("<form name=\"portletBounceForm\" method=\"post\" action=\"([^\"]*)\">").matcher(r.text());
			assertTrue(r.text(), bounce.find());
			// The portal page carries a bounce form for viewer detection; posting
			// pwsViewerVersion=none reports no viewer, so the form view shows its "noForm" block.
			r = follow(request(server + bounce.group(1), "application/x-www-form-urlencoded",
					"pwsViewerVersion=none&pwsBrowser=gecko&pwsOS=linux".getBytes("UTF-8")));
			assertTrue(r.text(), formView(r.text()).indexOf("id=\"noForm\"") >= 0);
			page = r.text();
		}

		/** Follows the forms list's link to a form (link title "Auto Detect Viewer", or image "Force XFDL"). */
		TranslatorServer.Response choose(String form, String link) throws Exception {
			return get(href(formsList(page), "filename=" + form, link));
		}

		/** Posts the form view's page back as its script does (save to PWSForwarder): the action, trigger item and typed values. */
		TranslatorServer.Response submit(TranslatorServer.Response r, String action, String trigger, String[] values) throws Exception {
			Matcher form = Pattern.compile("<form id=\"pwsForm\"[^>]*>").matcher(r.text());
			assertTrue(form.find());
			// submit and done post to data-submit, save to data-filter, anything else (e.g.
			// "pagedone", "refresh") to the form's action.
			String attribute = action.equals("submit") || action.equals("done") ? "data-submit" : action.equals("save") ? "data-filter" : "action";
			Matcher target = Pattern.compile(" " + attribute + "=\"([^\"]*)\"").matcher(form.group());
			assertTrue(form.group(), target.find());
			assertTrue(form.group(), form.group().indexOf("enctype=\"multipart/form-data\"") >= 0);
			Map state = r.state();
			// pwsAction and TriggerItem come first, then the values: 4 typed entries give an array
			// of 8.
			String[] more = new String[values.length + 4];
			more[0] = "pwsAction";
			more[1] = action;
			more[2] = "TriggerItem";
			more[3] = trigger;
			System.arraycopy(values, 0, more, 4, values.length);
			return follow(request(server + target.group(1).replaceAll("&amp;", "&"), "multipart/form-data; boundary=" + BOUNDARY,
					multipart(TranslatorServer.with(state, more))));
		}

		/** The href of the first link in html whose address holds part and whose tag or text holds also (if given). */
		String href(String html, String part, String also) {
			// The lazy (.*?) stops each match at the link's own </a>, and group() covers the whole
			// element, so "also" may match its title, its image or its text.
			Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(html);
			while (m.find()) {
				String url = m.group(1).replaceAll("&amp;", "&");
				if (url.indexOf(part) >= 0 && (also == null || m.group().indexOf(also) >= 0)) {
					return url;
				}
			}
			throw new AssertionError("No link with " + part + " and " + also + " in " + html);
		}

		TranslatorServer.Response get(String path) throws Exception {
			return follow(request(server + path, null, null));
		}

		private TranslatorServer.Response follow(TranslatorServer.Response r) throws Exception {
			// Follows at most 5 redirects; request updates location on each hop, and a Location
			// starting with / is taken as relative to server.
			for (int i = 0; i < 5 && location != null; i++) {
				r = request(location.startsWith("/") ? server + location : location, null, null);
			}
			// page is set even if the fifth hop still redirects.
			page = r.text();
			return r;
		}

		/** A GET, or a POST of body; keeps the portal's session cookie. */
		TranslatorServer.Response request(String address, String contentType, byte[] body) throws Exception {
			TranslatorServer.Response r = TranslatorServer.send(address, new String[] {
					"User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Gecko", "Cookie", cookie, "Content-Type", contentType }, body);
			// Reset on every request, so follow only sees the redirect of the latest answer.
			location = r.location;
			// Only cookies whose Path is /pluto are kept; the Path attribute follows a ';', so the
			// substring keeps just name=value.
			if (r.setCookie != null && r.setCookie.indexOf("Path=/pluto") >= 0) {
				cookie = r.setCookie.substring(0, r.setCookie.indexOf(';'));
			}
			return r;
		}

		static byte[] multipart(String[] nameValues) throws Exception {
			// Only name/value parts; the three nulls leave the rest of the body unset.
			return TranslatorServer.multipart(BOUNDARY, nameValues, null, null, null);
		}
	}
}
