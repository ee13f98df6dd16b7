/*
 * Sits in front of a web application and a translator service and routes each HTTP request between
 * the client, the application and the translator. service wraps the request and response in the
 * PWS wrappers and logs both. It then checks the session attribute uriPrefix+"HasViewer". While
 * that value is still unknown, createBounce saves the request body and headers to temp files and
 * returns a self-submitting page that probes the browser for a viewer plugin; handleBounce
 * restores the saved request when that page posts back. Next the request goes either to the
 * subclass's handlers through super.service or to the translator through callTranslator, and an
 * XFDL result is sent as is or translated again. init must run first, because every path uses the
 * logger, uriPrefix, translatorLocation and tempDirectoryPath that it sets.
 */
package com.ZenmeZa.servlet;

import com.ZenmeZa.pws.servlet.PWSServletLogger;
import com.ZenmeZa.pws.servlet.PWSServletRequest;
import com.ZenmeZa.pws.servlet.PWSServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * service is final, so subclasses supply doGet/doPost and friends, which super.service reaches
 * with the PWS wrappers rather than the container's objects.
 */
public class ZenmeZaServlet extends HttpServlet 
{
	/**
	 * Required base URL of the translator; "/Translate?..." and resource locations are appended to
	 * it as plain strings.
	 */
	private String translatorLocation = null;
	private String publicServerURL = null;
	/**
	 * Prefix for every parameter, header and session attribute name this class uses; with the
	 * default "pws" the action parameter is "pwsAction".
	 */
	private String uriPrefix = null;

	private PWSServletLogger logger = null;
	/**
	 * Directory of the default temp location, ending in a separator so a bounce id can be appended
	 * directly.
	 */
	private String tempDirectoryPath = null;
	/**
	 * At 2 or above, full headers and bodies of requests and responses are logged, not only URLs.
	 */
	private int logLevel = 0;


	/**
	 * 
	 * Overridden init defined in {@link javax.servlet.GenericServlet#init()}.
	 * 	  
	 */
	public void init() throws ServletException 
	{
		try 
		{
			super.init();
			
			// A non-numeric value throws NumberFormatException, which the catch below turns into a
			// ServletException.
			String temp = getInitParameter("logLevel");
			if (temp != null) 
			{
				logLevel = Integer.parseInt(temp);
			}
			temp = getInitParameter("logServerName");
			if (temp == null) 
			{
				temp = "localhost";
			}
			String logServerPort = getInitParameter("logServerPort");
			if (logServerPort == null) 
			{
				logServerPort = "4560";
			}
			// The logger is built before any check that can fail later, so the catch block can
			// usually log the failure.
			logger = new PWSServletLogger(logLevel);
			logger.configure(temp, logServerPort);

			uriPrefix = getInitParameter("uriPrefix");
			
			if (uriPrefix == null) 
			{
				uriPrefix = "pws";
			}
			publicServerURL = getInitParameter("publicServerURL");
			translatorLocation = getInitParameter("translatorLocation");
			
			// This ServletException is also caught below and rethrown with only its message.
			if (translatorLocation == null) 
			{
				throw new ServletException("TranslatorLocation must be specified in the web.xml");
			}
			// Finds the default temp directory by creating and deleting a throwaway file, e.g.
			// "/tmp/dummy123.tmp" gives "/tmp/"; createBounce writes into the same default
			// directory, so handleBounce can find its files here.
			File dummy = File.createTempFile("dummy", ".tmp");
			String tempPath = dummy.getAbsolutePath();
			dummy.delete();
			tempDirectoryPath = tempPath.substring(0, tempPath.lastIndexOf(File.separator)+1);
			
			logger.writeLog_3("Initialization Successful");
		}
		catch (Exception e) 
		{
			// The logger is still null when the failure happens before it is created, such as a
			// bad logLevel.
			if (logger != null) 
			{
				logger.writeThrowableErrorLog(e);
			}
			throw new ServletException(e.getMessage());
		}
	}

	
	/**
	 * 
	 * Handle byte stream, and return number of bytes written to output.
	 * 
	 */
	private int copyInputToOutputAndClose(InputStream is, OutputStream os) throws IOException 
	{
		// Copies in 32000-byte chunks until read returns -1, then closes both streams, so neither
		// stream can be used by the caller afterwards.
		byte b[] = new byte[32000];
		int totalBytes = 0;
		int numBytesRead;
		while ((numBytesRead = is.read(b)) != -1) 
		{
			os.write(b, 0, numBytesRead);
			totalBytes += numBytesRead;
		}
		is.close();
		os.flush();
		os.close();
		
		return totalBytes;
	}

	
	/**
	 * 
	 * Call the Translator.
	 * 
	 */
	private void callTranslator(PWSServletRequest request, PWSServletResponse response) throws ServletException, IOException 
	{
		HttpURLConnection con = null;
		URLConnection connection = null;
		boolean isXFDLUpload = false;
		String url = "";

		// With the default prefix this reads "pwsAction"; the value "Resource" (any case) selects
		// the resource path and also turns off the UserInfo parameter and the no-cache setting.
		String actionValue = request.getParameter(uriPrefix + "Action");
		String contentType = request.getContentType();

		// A body whose content type starts with the XFDL type is treated as an upload: it always
		// becomes a POST with action "open".
		if ((contentType != null) && contentType.startsWith("application/vnd.xfdl") == true) 
		{
			isXFDLUpload = true;
		}

		try 
		{
			if (isXFDLUpload == true) 
			{
				String filename = response.getFilename();

				// With translatorLocation T, prefix "pws" and filename "a b.xfdl", this builds
				// "T/Translate?pwsAction=open&pwsFormName=a+b.xfdl".
				url = translatorLocation + "/Translate?" + uriPrefix + "Action=open";
				if (filename != null) 
				{
					url += "&" + uriPrefix + "FormName=" + URLEncoder.encode(filename);
				}
			}
			else if (actionValue != null && actionValue.equalsIgnoreCase("Resource") == true) 
			{
				String baseResource = request.getParameter(uriPrefix + "Location");

				// The location is appended unencoded, so it could change the host;
				// isOnTranslatorServer rejects any result that no longer points at the
				// translator's protocol, host, port and user info.
				url = translatorLocation + baseResource;
				if (!isOnTranslatorServer(url)) 
				{
					throw new MalformedURLException("Resource location does not refer to the translator: " + baseResource);
				}
			}
			else 
			{
					// firstParam puts "&" between parameters and not before the first one; only
					// the first value of each parameter is forwarded.
					boolean firstParam = true;
					
					url = translatorLocation + "/Translate?";
	
					Enumeration e = request.getParameterNames();
					while (e.hasMoreElements()) 
					{
						String name = (String) e.nextElement();
						
						if (firstParam == true) 
						{
							firstParam = false;
						} 
						else 
						{
							url += "&";
						}
						String value = request.getParameter(name);
						url += name + "=" + URLEncoder.encode(value);
					}
			}

			//always add the userInfo unless it was resource
			if (actionValue == null || !actionValue.equalsIgnoreCase("Resource")) 
			{
				// Appends "&pwsUserInfo=host" or "host:user"; with no request parameters the URL
				// becomes "T/Translate?&pwsUserInfo=...".
				url += "&" + uriPrefix + "UserInfo=" + URLEncoder.encode(request.getRemoteHost()) + (request.getRemoteUser() == null ? "" : ":" + URLEncoder.encode(request.getRemoteUser()));
			}

			logger.writeLog_3("Calling translator with url", url);
			connection = new URL(url).openConnection();
			if (connection instanceof HttpURLConnection) 
			{
				con = (HttpURLConnection) connection;

				String requestMethod;
				
				if (isXFDLUpload == true) 
				{
					requestMethod = "POST";
				} 
				else {
					// Apart from uploads, the client's method is used; only POST opens the
					// connection for output.
					requestMethod = request.getMethod();
				}
				
				con.setRequestMethod(requestMethod);
				connection.setDoInput(true);
				
				if (requestMethod.equalsIgnoreCase("POST")) 
				{
					connection.setDoOutput(true);
				} 
				else {
					connection.setDoOutput(false);
				}

				// Every client header is forwarded, one value per name as returned by getHeader.
				Enumeration e = request.getHeaderNames();
				while (e.hasMoreElements()) 
				{
					String name = (String) e.nextElement();
					String value = request.getHeader(name);

					if (name != null && value != null) 
					{ 
						con.setRequestProperty(name, value);
					}
				}

				String returnPath = request.getRequestURI();
				// Keeps the last path segment of the request URI, e.g. "/app/forms/order" gives
				// "order", and sends it with the prefix as separate headers.
				String referer = returnPath.substring(returnPath.lastIndexOf("/") + 1);
							
				con.setRequestProperty("uriprefix", uriPrefix);
				con.setRequestProperty(uriPrefix + "referer", referer);

				if (isXFDLUpload == true) 
				{
					// Replaces any content-type copied from the client headers above.
					con.setRequestProperty("content-type", "application/vnd.xfdl");
				}
				logger.writeLog_3("uriprefix", uriPrefix);
				logger.writeLog_3("Referer", referer);
			}

			// Resource responses may be cached; every other call disables caching.
			if (actionValue != null && actionValue.equalsIgnoreCase("Resource")) 
			{
				connection.setUseCaches(true);
				connection.setDefaultUseCaches(true);
			} 
			else {
				connection.setUseCaches(false);
				connection.setDefaultUseCaches(false);
			}

			if (connection.getDoOutput() == true) 
			{
				// The body has to be written before connect and getResponseCode; the copy also
				// closes the request input stream.
				copyInputToOutputAndClose(request.getInputStream(), connection.getOutputStream());
			}
			connection.connect();

			int status = ((HttpURLConnection) connection).getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) 
			{
				// The loop reads header fields by index until both key and value are null; an
				// entry with a null key, usually the status line at index 0, is skipped.
				response.setContentType(connection.getContentType());

				int i = 0;
				String key = connection.getHeaderFieldKey(i);
				String value = connection.getHeaderField(i);
				
				while (key != null || value != null) 
				{
					if (key != null) 
					{
						response.setHeader(key, value);
					}
					i++;
					key = connection.getHeaderFieldKey(i);
					value = connection.getHeaderField(i);
				}
				
				copyInputToOutputAndClose(connection.getInputStream(), response.getOutputStream());
			} 
			else if (status == HttpURLConnection.HTTP_PRECON_FAILED) 
			{
				response.sendError(HttpURLConnection.HTTP_NOT_MODIFIED);
			} 
			else {
				response.sendError(status);
			}
		}
		catch (MalformedURLException murle) 
		{
			throw new ServletException(murle);
		}
		catch (ProtocolException pre) 
		{
			throw new ServletException(pre);
		}
		catch (IOException ioe) 
		{
			throw new ServletException(ioe);
		}
	}

	
	/**
	 * 
	 * Check that a URL addresses the same server as the translator location.
	 * 
	 */
	private boolean isOnTranslatorServer(String url) throws MalformedURLException 
	{
		URL base = new URL(translatorLocation);
		URL target = new URL(url);
		// A port of -1 means none is given, so the protocol default is used; an http URL without a
		// port matches one with ":80".
		int basePort = (base.getPort() == -1) ? base.getDefaultPort() : base.getPort();
		int targetPort = (target.getPort() == -1) ? target.getDefaultPort() : target.getPort();
		// String.valueOf turns a null host or user info into "null", so two nulls compare equal
		// instead of throwing.
		return base.getProtocol().equalsIgnoreCase(target.getProtocol()) 
			&& String.valueOf(base.getHost()).equalsIgnoreCase(String.valueOf(target.getHost())) 
			&& basePort == targetPort 
			&& String.valueOf(base.getUserInfo()).equals(String.valueOf(target.getUserInfo()));
	}

	
	/**
	 * 
	 * Get file information.
	 * 
	 */
	private static byte[] getBytesFromFile(File file) throws IOException 
	{
		InputStream is = new FileInputStream(file);
		long length = file.length();

		// make sure file is not empty
		if (length == 0) 
		{
			// An empty file gives null instead of an empty array; handleBounce only calls this
			// when the length is above zero.
			return null;
		}
		
		// Check against int max value
		if (length > Integer.MAX_VALUE) 
		{
			// cannot process files larger than int bytes
			throw new IOException("File is too large to process: " + file.getName());
		}
		
		// create byte array with length of file
		byte[] bytes = new byte[(int) length];
		
		// read into byte array
		int start = 0;
		int numBytesRead = 0;
		
		// The loop ends early when read returns -1; the check below then reports a file shorter
		// than its stated length.
		while (start < bytes.length && (numBytesRead = is.read(bytes, start, bytes.length - start)) >= 0) 
		{
			start += numBytesRead;
		}
		
		// make sure entire byte array is filled.
		if (start < bytes.length) 
		{
			// file could not be completely read
			throw new IOException("Could not completely read file " + file.getName());
		}
		
		// Close input stream and return bytes
		is.close();
		return bytes;
	}

	
	/**
	 * 
	 * Check if request is a bounce.
	 * 
	 */
	private boolean checkForBounce(PWSServletRequest request) throws ServletException, IOException 
	{
		// Only the presence of the parameter counts; an empty value still means a bounce.
		return (request.getParameter(uriPrefix + "Bounce") != null);
	}

	
	/**
	 * 
	 * Handle a bounce.
	 * 
	 */
	private void handleBounce(PWSServletRequest request, PWSServletResponse response) throws ServletException, IOException 
	{
		// The viewer state only moves forward: null becomes the ViewerInstalled value, or
		// "unknown" when it is missing; "unknown" with no value becomes "none". A known value is
		// never overwritten here.
		HttpSession session = request.getSession();
		String viewer = (String)session.getAttribute(uriPrefix + "HasViewer");
		
		if (viewer == null || viewer.equals("unknown")) 
		{
			String viewerInstalled = request.getParameter(uriPrefix + "ViewerInstalled");
			
			if (viewerInstalled == null || viewerInstalled.length() == 0)
			{
				if("unknown".equals(viewer))
				{
					viewerInstalled = "none";
				}
				else
				{
					viewerInstalled = "unknown";
				}
			}
			
			session.setAttribute(uriPrefix + "HasViewer", viewerInstalled);
		}
		
		//retrieve stream data; only the bare file name is used so the id cannot leave the temp directory
		String tempFileId = new File(request.getParameter(uriPrefix + "Bounce")).getName();
		// The ".tmp" file holds the body saved by createBounce; a GET left it empty and a missing
		// file has length 0, so in both cases the current stream is kept. The file is deleted
		// either way.
		File f = new File(tempDirectoryPath + tempFileId + ".tmp");
		if (f.length() > 0) 
		{
			request.setInternalStream(getBytesFromFile(f));
		}
		f.delete();
		
		// The Accept values of the post-back are captured before all headers are cleared, and are
		// put back at the end in place of the stored ones.
		Enumeration acceptHeaders = request.getHeaders("accept");
		Enumeration headers = request.getHeaderNames();
		while (headers.hasMoreElements()) 
		{
			request.removeHeader(headers.nextElement().toString());
		}

		//retrieve request headers
		f = new File(tempDirectoryPath + tempFileId + ".properties");
		Properties properties = new Properties();
		// A missing properties file throws FileNotFoundException here, which service turns into an
		// error page.
		FileInputStream fileIn = new FileInputStream(f);
		properties.load(fileIn);
		fileIn.close();
		f.delete();
		Enumeration e = properties.propertyNames();
		while (e.hasMoreElements()) 
		{
			String key = e.nextElement().toString();
			String val = properties.getProperty(key);
			// The stored method entry restores the original method, since the post-back always
			// arrives as POST; it is also copied as a header.
			if (key != null && key.equals(uriPrefix + "Method")) 
			{ 
				request.setMethod(val);
			}
			request.setHeader(key, val);
		}
		request.removeHeader("accept");
		request.setHeaders("accept", acceptHeaders);
	}

	
	/**
	 * 
	 * Create a bounce event.
	 * 
	 */
	private boolean createBounce(PWSServletRequest request, PWSServletResponse response) throws ServletException, IOException 
	{
		boolean isPost = false;
		
		//no bounce page if the request does not allow it
		if (request.allowBounce() == false) 
		{
			return isPost;
		}
		
		// The prefix must be at least three characters or createTempFile throws; the name has the
		// form prefix+digits+".tmp", and the last four characters are stripped to get the id, e.g.
		// "pws123.tmp" gives "pws123".
		File f = File.createTempFile(uriPrefix, ".tmp");
		String tempName = f.getName();
		String fileName = tempName.substring(0, tempName.length() - 4);
		String path = f.getAbsolutePath();
		String basePath = path.substring(0, path.lastIndexOf(File.separator)+1);
		FileOutputStream fos = new FileOutputStream(f);
		// Only a POST body is saved; other methods leave an empty file, which handleBounce skips.
		if ("POST".equals(request.getMethod())) 
		{
			copyInputToOutputAndClose(request.getInputStream(), fos);
		} 
		else 
		{
			fos.close();
		}
		
		Enumeration headers = request.getHeaderNames();
		Properties props = new Properties();
		while (headers.hasMoreElements()) 
		{
			String name = headers.nextElement().toString();
			Enumeration values = request.getHeaders(name);
			if (values.hasMoreElements()) 
			{
				// A header with several values is stored as one string joined by ", ", e.g. "a,
				// b".
				String value = values.nextElement().toString();
				while (values.hasMoreElements()) 
				{
					value += ", " + values.nextElement().toString();
				}
				props.put(name, value);
			}
		}
		
		// Saved with the headers so handleBounce can restore the method after the POST post-back.
		props.put(uriPrefix + "Method", request.getMethod());
		
		//store request headers
		f = new File(basePath + fileName + ".properties");
		fos = new FileOutputStream(f);
		props.store(fos, fileName);
		fos.close();

		//build URL string
		StringBuffer url = new StringBuffer();
		String requestURI = request.getRequestURI();
		String segment = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		//the segment goes into a double-quoted script string in a single-quoted attribute, so each
		//character other than a plain path character is written as a script escape
		for (int i = 0; i < segment.length(); i++)
		{
			char c = segment.charAt(i);
			url.append(Character.isLetterOrDigit(c) || "-._~!$()*+,;=:@%".indexOf(c) != -1 ? String.valueOf(c) : "\\u" + Integer.toHexString(c | 0x10000).substring(1));
		}
		// The bounce id comes first, followed by the original parameters, one value each,
		// URL-encoded so they contain no quote characters.
		url.append("?" + uriPrefix + "Bounce=" + fileName);
		
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) 
		{
			String name = e.nextElement().toString();
			url.append("&" + URLEncoder.encode(name) + "=" + URLEncoder.encode(request.getParameter(name)));
		}

		//bounce page
		response.setContentType("text/html");
		// These two headers ask the browser not to cache the probe page.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		PrintWriter out = response.getWriter();
		out.println("<html><head>");
		out.println("<script>");
		// The script returns "none" by default, the three characters after the matched plugin name
		// and its trailing space as a version, or "installed" when the hidden object below has
		// loaded.
		out.println("\tfunction getViewerVersion()");
		out.println("\t{");
		out.println("\t\tvar viewerVersion = \"none\";");
		out.println("");
		out.println("\t\tif(navigator.userAgent.indexOf(\"Gecko\") != -1)");
		out.println("\t\t{");
		out.println("\t\t\tvar counter = 0;");
		out.println("");
		out.println("\t\t\tfor( counter=0; counter < navigator.plugins.length; counter ++)");
		out.println("\t\t\t{");
		out.println("\t\t\t\tvar pluginName = navigator.plugins[counter].name;");
		out.println("\t\t\t\tvar peIndex = pluginName.indexOf(\"ZenmeZa Viewer\");");
		out.println("");
		out.println("\t\t\t\tif (peIndex != -1)");
		out.println("\t\t\t\t{");
		out.println("\t\t\t\t\tpeIndex += 15;");
		out.println("\t\t\t\t}");
		out.println("\t\t\t\telse");
		out.println("\t\t\t\t{");
		out.println("\t\t\t\t\tpeIndex = pluginName.indexOf(\"IBM Workplace Forms Viewer\");");
		out.println("");
		out.println("\t\t\t\t\tif (peIndex != -1)");
		out.println("\t\t\t\t\t\tpeIndex += 27;");
		out.println("\t\t\t\t}");
		out.println("");
		out.println("\t\t\t\tif (peIndex != -1)");
		out.println("\t\t\t\t{");
		out.println("\t\t\t\t\tviewerVersion = pluginName.substring(peIndex, peIndex + 3);");
		out.println("\t\t\t\t\tbreak;");
		out.println("\t\t\t\t}");
		out.println("\t\t\t}");
		out.println("\t\t}");
		out.println("\t\telse if (navigator.userAgent.indexOf(\"MSIE\") != -1)");
		out.println("\t\t{");
		out.println("\t\t\tif (document.viewerCheck.object != null)");
		out.println("\t\t\t\tviewerVersion = \"installed\"");
		out.println("\t\t}");
		out.println("");
		out.println("\t\treturn viewerVersion;");
		out.println("\t}");
		out.println("");
		out.println("</script>");
		out.println("</head>");
		// On load the page points the empty form at the bounce URL plus the ViewerInstalled result
		// and submits it, so the bounced request comes back as a POST.
		out.println("<body onload='window.document.forms[0].action = \"" + url.toString() + "\" + \"&" + uriPrefix + "ViewerInstalled=\"+getViewerVersion(); document.forms[0].submit();'>");
		out.println("<form method='post'/>");
		// Hidden object that the script's second branch checks through document.viewerCheck; its
		// parameter names the embedded block below as its data.
		out.println("<object id=\"viewerCheck\" height=\"10\" width=\"10\" style=\"display:none;\" classid=\"CLSID:354913B2-7190-49C0-944B-1507C9125367\">");
		out.println("\t<param NAME=\"XFDLID\" VALUE=\"XFDLData\">");
		out.println("</object>");
		out.println("");
		out.println("<script language=\"XFDL\" id=\"XFDLData\" type=\"application/vnd.xfdl; wrapped=comment\">");
		out.println("<!--<XFDL xmlns=\"http://www.ZenmeZa.com/XFDL/6.2\" xmlns:custom=\"http://www.ZenmeZa.com/XFDL/Custom\" xmlns:designer=\"http://www.ZenmeZa.com/Designer/6.1\" xmlns:xfdl=\"http://www.ZenmeZa.com/XFDL/6.2\">");
		out.println("\t<globalpage sid=\"global\">");
		out.println("\t\t<global sid=\"global\">");
		out.println("\t\t\t<formid>");
		out.println("\t\t\t\t<serialnumber>3A49E751-1D69-492F-8EAE-F090AE5F92B6</serialnumber>");
		out.println("\t\t\t\t<version>2.3.1</version>");
		out.println("\t\t\t</formid>");
		out.println("\t\t\t<vfd_date>31/5/2004</vfd_date>");
		out.println("\t\t</global>");
		out.println("\t</globalpage>");
		out.println("</XFDL>");
		out.println("-->");
		out.println("</script>");
		out.println("</body></html>");
		out.flush();
		
		// true tells service that the probe page has been written and the request must end here.
		isPost = true;

		return isPost;
	}

	
	/**
	 * 
	 * Enable XFDL in the response.
	 * 
	 */
	public void useXFDL(HttpServletResponse response, boolean useXfdl) 
	{
		// Only the PWS wrapper carries this flag; any other response is left unchanged, so calls
		// reach it only through the objects service passes to the handlers.
		if (response instanceof PWSServletResponse) 
		{
			((PWSServletResponse) response).setUseXFDL(useXfdl);
		}
	}

	
	/**
	 * 
	 * Enable HTML in the response.
	 * 
	 */
	public void useHTML(HttpServletResponse response, boolean useHtml) 
	{
		if (response instanceof PWSServletResponse) 
		{
			((PWSServletResponse) response).setUseHTML(useHtml);
		}
	}

	
	/**
	 * 
	 * Set the original response's filename.
	 * 
	 */
	public void setFilename(HttpServletResponse response, String filename) 
	{
		if (response instanceof PWSServletResponse) 
		{
			((PWSServletResponse) response).setFilename(filename);
		}
	}

	
	/**
	 * 
	 * Get the original response's filename.
	 * 
	 */
	public String getFilename(HttpServletRequest request) 
	{
		String filename = null;

		if (request instanceof PWSServletRequest) 
		{
			// Other request types give null.
			filename = ((PWSServletRequest) request).getFilename();
		}
		
		return filename;
	}
	

	/**
	 * 
	 * Check the request for a viewer
	 * 
	 */
	public static boolean hasViewer(HttpServletRequest request)
	{
		if(request instanceof PWSServletRequest)
		{
			// Other request types report no viewer.
			return ((PWSServletRequest)request).hasViewer();
		}
		
		return false;
	}
	

	/**
	 * 
	 * Get the viewer version string from the request
	 * 
	 */
	public String getViewerVersion(HttpServletRequest request)
	{
		if(request instanceof PWSServletRequest)
		{
			// Other request types give null.
			return ((PWSServletRequest)request).getViewerVersion();
		}
		
		return null;
	}	
	

	/**
	 * 
	 * Handles incoming requests.
	 * 
	 */
	protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		String actionValue;
		// Both wrappers get the prefix, so they can recognise and hide the parameters and headers
		// that belong to this class.
		PWSServletRequest request = new PWSServletRequest(req, uriPrefix);
		PWSServletResponse response = new PWSServletResponse(resp, uriPrefix);
		actionValue = request.getParameter(uriPrefix + "Action");
		
		// Remote host plus the current time in milliseconds pairs each request log entry with its
		// response entry.
		String strClientID = request.getRemoteHost() + 
							 " / [" + 
							 System.currentTimeMillis() + 
							 "]";
		
		boolean isPostBack = false;
		
		try 
		{
			//check to see if should log request
			if (actionValue == null || actionValue != null && actionValue.compareToIgnoreCase("resource") != 0) 
			{
				//place logging here - must be first
				logger.writeLog_1("Request", strClientID, request.getFullURL());
				
				if (logLevel >= 2) 
				{
					// The whole body is read into memory and set back as the internal stream, so
					// later readers still see it after logging.
					logger.writeLog_2("Request Header", strClientID, request.getHeaderAsString());
					
					byte buf[] = new byte[32000];
					int numBytesRead = 0;
					
					InputStream is = request.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while ((numBytesRead = is.read(buf)) != -1) 
					{
						baos.write(buf, 0, numBytesRead);
					}
					
					String strRequestStream = new String(baos.toByteArray());
					request.setInternalStream(baos.toByteArray());
					
					logger.writeLog_2("Request Stream", strClientID, strRequestStream);
					baos.close();
				}
			}

			// Read before handleBounce replaces the request headers.
			String strViewerVersion = request.getViewerVersion();
			
			//check to see if bounce is active by looking for parameter in the request
			if (!checkForBounce(request)) 
			{
				//if not active then check the session to see if viewer state is unknown
				HttpSession session = request.getSession();
				String viewer = (String)session.getAttribute(uriPrefix + "HasViewer");
				boolean viewerKnown = (viewer != null && viewer.length() != 0 && !"unknown".equals(viewer));
				
				//if unknown state, then return active bounce (page will postback)
				if (!viewerKnown && createBounce(request, response)) 
				{
					return;
				}
				logger.writeLog_3("viewerVersion", "" + strViewerVersion);
			} 
			else 
			{
				//if bounce is active, then retrieve request headers from stream
				handleBounce(request, response);
			}
			
			// The translator runs first; its output becomes the request's new body and content
			// type. An HTML result is kept as the reply; anything else is cleared from the
			// response and goes through the stages below.
			if (request.isSubmitDoneTranslatorRequest()) 
			{
				callTranslator(request, response);
				isPostBack = false;
				request.setContentType(response.getContentType());
				request.setInternalStream(response.currentStreamData());
				
				String reqType = request.getContentType();
				if (reqType != null && reqType.startsWith("text/html")) 
				{
					isPostBack = true;
				} 
				else {
					response.resetOutputStream();
				}
			}
			
			if (!isPostBack) 
			{ 
				//if pass is turned on, then serves up pages from application
				//otherwise sends the request directly to the translator
				if (request.allowPassToClient()) 
				{
					logger.writeLog_3("passing to client");
					String referer = request.getHeader(uriPrefix + "referer");
					request.removeHeader(uriPrefix + "referer");
					// The class's own parameters and referer header are hidden from the
					// application's handlers and put back afterwards for the checks that follow.
					request.removePWSParams();
					
					super.service(request, response);
						
					// A committed response can no longer be changed, so processing stops; the
					// finally block still runs.
					if (resp.isCommitted()) 
					{
						return;
					}
					
					request.addPWSParams();
					if (referer != null) 
					{
						request.setHeader(uriPrefix + "referer", referer);
					} 
				} 
				else 
				{	
					callTranslator(request, response);
				}

				//check if translator response is xfdl or falls into any exclusion rules
				String respType = response.getContentType();
				
				logger.writeLog_3("Response type", respType);
				logger.writeLog_3("Response.UseXFDL", "" + response.isUseXFDL());
				logger.writeLog_3("Response.UseHTML", "" + response.isUseHTML());
				
				if (respType != null && respType.startsWith("application/vnd.xfdl") == true) 
				{
					HttpSession session = request.getSession();
					String viewer = (String)session.getAttribute(uriPrefix + "HasViewer");
					
					// The client counts as having a viewer only when the session holds a value
					// other than empty, "unknown" or "none".
					boolean useXFDL = (viewer != null && viewer.length() > 0 && 
								   !"unknown".equals(viewer) && 
								   !"none".equals(viewer)); 
					
					// Reduces to: not forced to HTML and either forced to XFDL or a viewer is
					// present; e.g. viewer "none" with neither flag set sends the XFDL through the
					// translator.
					if (!response.isUseHTML() && 
						(response.isUseHTML() || response.isUseXFDL() || useXFDL)) 
					{
						//send the XFDL as is, with a file name in the header
						String fileName = response.getFilename();
						
						if(fileName == null)
						{
							fileName = "untitled.xfdl";
						}
						response.setHeader("Content-Disposition", "inline; filename=" + fileName);
					} 
					else 
					{
						//otherwise pass the XFDL response through the translator
						request.setContentType(response.getContentType());
						// The XFDL output becomes the translator's input, and the response buffer
						// is cleared first so only the translated result is sent.
						request.setInternalStream(response.currentStreamData());
						response.resetOutputStream();
						callTranslator(request, response);
					}
				}
			}
			
			//check to see if the response should be logged
			if (actionValue == null || (actionValue != null && actionValue.compareToIgnoreCase("resource") != 0)) 
			{
				//log response information
				logger.writeLog_1("Response", strClientID, request.getFullURL());
				
				if (logLevel >= 2) 
				{
					logger.writeLog_2("Response Header", strClientID, response.getHeaderAsString());
					//assume xfdl or html is text
					if (response.getContentType() == null || 
						response.getContentType().startsWith("text/html") || 
						response.getContentType().startsWith("application/vnd.xfdl")) 
					{
						// Only bodies with no content type, HTML or XFDL are logged as text, using
						// the platform's default charset.
						String strResponseStream = new String(response.currentStreamData());
						logger.writeLog_2("Response Stream", strClientID, strResponseStream);
					}
				}
			}
		}
		catch (Exception e) 
		{
			//if unhandled exception occurs, generate error message and report to user
			generateError(response, strClientID, e);
		}
		finally 
		{
			// Runs on every path, including the early returns after the bounce page and a
			// committed response.
			response.finalizeResponse();
		}
	}

	
	/**
	 * 
	 * Generates error message and logs details.
	 * 
	 */
	private void generateError(HttpServletResponse resp, String clientID, Exception e) throws IOException 
	{
		//log exception details
		logger.writeThrowableErrorLog(e, clientID);
		
		//generate HTML error page
		String errorPage = logger.generateHTMLErrorPage(e);
		//set mime type to catch all and wipe any cached response info
		resp.setContentType("text/html");
		//write error message to screen
		resp.getOutputStream().write(errorPage.getBytes());
		//close response stream
		resp.getOutputStream().close();
	}

}
