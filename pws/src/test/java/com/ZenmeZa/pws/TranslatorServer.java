package com.ZenmeZa.pws;

import com.ZenmeZa.DTK;
import com.ZenmeZa.pws.font.FontFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs the Translator web app (src/main/webapp, its web.xml and translator.properties) in an
 * embedded Jetty on a free localhost port, with the access control server (module accesscontrol) on the port
 * that translator.properties names, and sends requests to it as a browser would.
 */
public class TranslatorServer {

	private static String url;

	public static synchronized String start() throws Exception {
		if (url != null) {
			return url;
		}
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("src/main/translator.properties");
		props.load(in);
		in.close();
		new File(props.getProperty("fileCacheLocation")).mkdirs();
		startAccessControl(Integer.parseInt(props.getProperty("acPort")), props.getProperty("fileCacheLocation"));

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("src/main/webapp", "/translator");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		if (context.getUnavailableException() != null) {
			throw new IllegalStateException(context.getUnavailableException());
		}
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/translator/Translate";
		return url;
	}

	/** The fonts of translator.properties, as Translator.init loads them; returns those properties. */
	public static Properties loadFonts() throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("src/main/translator.properties");
		props.load(in);
		in.close();
		DTK.initialize("WebformTranslator", "1.2", "6.2");
		FontFactory.setDefaultFontName(props.getProperty("defaultFontName"));
		FontFactory.setFontLocations(props.getProperty("fontDirectory").split(","));
		return props;
	}

	private static String sampleUrl;

	/**
	 * Runs the servlet sample of the ZenmeZa module (its web.xml and viewForms.jsp) at /sample on a second free port, with an
	 * override descriptor that points FormHandler at this Translator and startingDirectory at a temporary copy of its
	 * ServletSampleForms. Returns the sample's address, ending in "/".
	 */
	public static synchronized String startSample() throws Exception {
		if (sampleUrl != null) {
			return sampleUrl;
		}
		String translator = start();
		File forms = File.createTempFile("sampleforms", "");
		forms.delete();
		forms.mkdirs();
		com.ZenmeZa.pws.sample.FileUtilities.copyFiles(new File("../ZenmeZa/src/main/webapp/ServletSampleForms"), forms);
		File override = File.createTempFile("sample-override", ".xml");
		OutputStream out = new java.io.FileOutputStream(override);
		out.write(("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
				+ "<context-param><param-name>startingDirectory</param-name><param-value>" + forms.getAbsolutePath() + "</param-value></context-param>"
				+ "<servlet><servlet-name>FormHandler</servlet-name><init-param><param-name>translatorLocation</param-name>"
				+ "<param-value>" + translator.substring(0, translator.lastIndexOf("/Translate")) + "</param-value></init-param></servlet>"
				+ "</web-app>").getBytes("UTF-8"));
		out.close();

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext("../ZenmeZa/src/main/webapp", "/sample");
		context.setOverrideDescriptor(override.getAbsolutePath());
		context.setParentLoaderPriority(true);
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		server.setHandler(context);
		server.start();
		if (context.getUnavailableException() != null) {
			throw new IllegalStateException(context.getUnavailableException());
		}
		sampleUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sample/";
		return sampleUrl;
	}

	private static void startAccessControl(int port, String cache) throws Exception {
		if (listening(port)) {
			return;
		}
		File config = File.createTempFile("accesscontrol", ".properties");
		OutputStream out = new java.io.FileOutputStream(config);
		out.write(("port=" + port + "\nfileCacheLocation=" + cache + "\n").getBytes("UTF-8"));
		out.close();
		final Process p = new ProcessBuilder(new String[] {
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Daccesscontrol.config.file=" + config.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"),
				"com.ZenmeZa.accesscontrol.server.AccessControlServer", "-start" })
				.redirectErrorStream(true).redirectOutput(new File(config.getPath() + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				p.destroy();
			}
		});
		for (int i = 0; i < 100 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** A GET with the given query string. */
	public static Response get(String query) throws Exception {
		return send(start() + "?" + query, new String[0], null);
	}

	/** A url-encoded POST of the given name/value pairs. */
	public static Response post(String[] nameValues) throws Exception {
		return send(start(), new String[] { "Content-Type", FORM }, form(nameValues));
	}

	/** A multipart/form-data POST of fields, then one file part (name, file name, content). */
	public static Response postMultipart(String[] nameValues, String fileField, String fileName, byte[] content) throws Exception {
		String boundary = "----pwstest" + System.nanoTime();
		return send(start(), new String[] { "Content-Type", "multipart/form-data; boundary=" + boundary },
				multipart(boundary, nameValues, fileField, fileName, content));
	}

	public static final String FORM = "application/x-www-form-urlencoded";

	/** The name/value pairs as a url-encoded body. */
	public static byte[] form(String[] nameValues) throws Exception {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < nameValues.length; i += 2) {
			if (i > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return body.toString().getBytes("UTF-8");
	}

	/** A multipart/form-data body of fields, then one file part (none where fileField is null). */
	public static byte[] multipart(String boundary, String[] nameValues, String fileField, String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < nameValues.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n"
					+ nameValues[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (fileField != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(content);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	/** Opens a form file by the page's open pop-up (multipart upload in openFilePicker). */
	public static Response open(File form) throws Exception {
		return postMultipart(new String[] { "pwsAction", "open" }, "openFilePicker", form.getName(), read(new FileInputStream(form)));
	}

	/**
	 * A GET (body null) or a POST of body to any address, as a browser sends it, with more header
	 * name/value pairs (a null value is left out). Redirects are not followed.
	 */
	public static Response send(String address, String[] headers, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64)");
		con.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				con.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		return new Response(con);
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public static class Response {
		public final int status;
		public final String contentType;
		public final String disposition;
		public final String location;
		public final String setCookie;
		public final byte[] body;

		Response(HttpURLConnection con) throws Exception {
			status = con.getResponseCode();
			contentType = con.getContentType();
			disposition = con.getHeaderField("Content-Disposition");
			location = con.getHeaderField("Location");
			setCookie = con.getHeaderField("Set-Cookie");
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			body = in == null ? new byte[0] : read(in);
		}

		public String text() throws Exception {
			return new String(body, "UTF-8");
		}

		/** The value of the page's input named name (hidden fields and items), or null. */
		public String input(String name) throws Exception {
			Matcher m = Pattern.compile("<input[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>").matcher(text());
			if (!m.find()) {
				return null;
			}
			Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group());
			return v.find() ? v.group(1) : "";
		}

		/** The hidden fields that the page carries back, for the next request. */
		public Map state() throws Exception {
			Map state = new LinkedHashMap();
			String[] names = { "pwsFormInstance", "pwsPage", "pwsFormName", "pwsDirtyFlag" };
			for (int i = 0; i < names.length; i++) {
				state.put(names[i], input(names[i]));
			}
			return state;
		}
	}

	/** The page's state followed by more name/value pairs, as one array for post(). */
	public static String[] with(Map state, String[] more) {
		String[] all = new String[state.size() * 2 + more.length];
		int i = 0;
		for (Iterator it = state.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			all[i++] = (String) e.getKey();
			all[i++] = (String) e.getValue();
		}
		System.arraycopy(more, 0, all, i, more.length);
		return all;
	}
}
