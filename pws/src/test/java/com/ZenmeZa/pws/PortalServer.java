package com.ZenmeZa.pws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the Apache Pluto 2.0.3 portal (its pluto-portal war from Maven Central) in an embedded Jetty on
 * localhost, with the sample portlets' web app (ZenmeZa/src/main/portletapp) beside it at
 * /ZenmeZaPortlets. As Pluto asks of its container: the Pluto container APIs, the portlet 2.0 API and the
 * Pluto tag library are on the class path that both web apps share, the portal dispatches across contexts
 * to /PlutoInvoker/<portlet> of the portlet web app, and the portal's pages need the role "pluto" (user
 * pluto, password pluto). The page "Forms" (src/test/resources/pluto-portal-driver-config.xml) holds the
 * forms list and form view portlets.
 *
 * Both web apps run from copies in the folder that the system property portal.work names; the copy of
 * the portlet web app has its Translator location replaced by the one given. The system property
 * pluto.war names the war.
 */
public class PortalServer {

	public static final String PORTLETS_CONTEXT = "/ZenmeZaPortlets";

	/** The Translator location in the portlet web app's WEB-INF/web.xml and WEB-INF/portlet.xml */
	private static final String DEFAULT_TRANSLATOR = "http://127.0.0.1:8080/translator";

	/** The portlet web app's copy: its SampleForms folder holds the forms and their submissions */
	private static File portletApp;

	/**
	 * Starts the portal on the given localhost port (0: a free one) with the portlets calling the
	 * Translator at translatorLocation (the web app's URL, without /Translate). Returns the portal's
	 * URL, e.g. http://127.0.0.1:8082/pluto
	 */
	public static String start(int port, String translatorLocation) throws Exception {
		// Pluto's JAXB 2.1 reaches into java.lang.ClassLoader to speed up its accessors, which Java 17
		// refuses; this switches that off, so JAXB takes plain reflection.
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");

		File work = new File(required("portal.work"));
		delete(work);
		File pluto = new File(work, "pluto");
		unzip(new File(required("pluto.war")), pluto);
		copy(PortalServer.class.getResourceAsStream("/pluto-portal-driver-config.xml"),
				new File(pluto, "WEB-INF/pluto-portal-driver-config.xml"));
		portletApp = new File(work, "portlets");
		copyTree(new File("../ZenmeZa/src/main/portletapp"), portletApp, translatorLocation);

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		UserStore users = new UserStore();
		users.addUser("pluto", Credential.getCredential("pluto"), new String[] { "pluto" });
		HashLoginService login = new HashLoginService("pluto");
		login.setUserStore(users);
		server.addBean(login);

		WebAppContext portal = webApp(pluto, "/pluto");
		portal.getSecurityHandler().setLoginService(login);
		WebAppContext portlets = webApp(portletApp, PORTLETS_CONTEXT);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.setHandlers(new Handler[] { portal, portlets });
		server.setHandler(contexts);
		server.start();
		if (portal.getUnavailableException() != null) {
			throw new IllegalStateException(portal.getUnavailableException());
		}
		if (portlets.getUnavailableException() != null) {
			throw new IllegalStateException(portlets.getUnavailableException());
		}
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pluto";
	}

	/** The folder of the running portlet web app's forms (SampleForms in its copy). */
	public static File sampleForms() {
		return new File(portletApp, "SampleForms");
	}

	/** A web app from a folder, with JSP support (Jetty's Apache Jasper). */
	private static WebAppContext webApp(File dir, String contextPath) {
		WebAppContext context = new WebAppContext(dir.getPath(), contextPath);
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		return context;
	}

	private static String required(String property) {
		String value = System.getProperty(property);
		if (value == null) {
			throw new IllegalStateException("System property " + property + " is not set");
		}
		return value;
	}

	private static void unzip(File zip, File dir) throws Exception {
		ZipFile zipFile = new ZipFile(zip);
		for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			if (!entry.isDirectory()) {
				copy(zipFile.getInputStream(entry), new File(dir, entry.getName()));
			}
		}
		zipFile.close();
	}

	/** Copies a folder; in the web app's descriptors the default Translator location becomes translatorLocation. */
	private static void copyTree(File from, File to, String translatorLocation) throws Exception {
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				copyTree(files[i], target, translatorLocation);
			} else if (files[i].getName().equals("web.xml") || files[i].getName().equals("portlet.xml")) {
				String text = new String(TranslatorServer.read(new FileInputStream(files[i])), "UTF-8");
				copy(new java.io.ByteArrayInputStream(text.replace(DEFAULT_TRANSLATOR, translatorLocation).getBytes("UTF-8")), target);
			} else {
				copy(new FileInputStream(files[i]), target);
			}
		}
	}

	private static void copy(InputStream in, File to) throws Exception {
		to.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(to);
		out.write(TranslatorServer.read(in));
		out.close();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Starts the portal: arguments port (default 8082) and the Translator location (if none or empty:
	 * the Translator web app started here on a free port, as the tests start it).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		String translator;
		if (args.length > 1 && args[1].length() > 0) {
			translator = args[1];
		} else {
			translator = TranslatorServer.start();
			translator = translator.substring(0, translator.lastIndexOf('/'));
		}
		System.out.println("Portal: " + start(port, translator) + "/portal (user pluto, password pluto); Translator: " + translator);
	}
}
