package com.ZenmeZa.portlet.jsr;

import com.ZenmeZa.pws.portlet.MultiPartFormOutputStream;
import com.ZenmeZa.pws.servlet.PWSServletLogger;
import com.ZenmeZa.pws.portlet.jsr.PWSActionRequest;
import com.ZenmeZa.pws.portlet.jsr.PWSActionResponse;
import com.ZenmeZa.pws.portlet.jsr.PWSPortletContext;
import com.ZenmeZa.pws.portlet.jsr.PWSPortletUtils;
import com.ZenmeZa.pws.portlet.jsr.PWSRenderRequest;
import com.ZenmeZa.pws.portlet.jsr.PWSRenderResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.rmi.server.UID;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A generic JSR 168 ZenmeZa portlet object.  Extend this portlet
 * to enable ZenmeZa Viewer and ZenmeZa Web Server functionality
 * in your portlet extension.
 */
public abstract class ZenmeZaPortlet
	extends GenericPortlet
{

	/** Key for the portlet session object */
	private static final String SESSION_BEAN = "ZenmeZaPortletSessionBean";

	/** ZenmeZa Web Server translator location */
	private String translatorLocation;

	/** ZenmeZa Web Server URL prefix */
	private String uriPrefix;

	/** ZenmeZa Viewer time-to-live value */	
	private String viewerTTL;

	/** Flag indicating if debug mode is enabled */
	private boolean isDebugEnabled = false;

	/** Logger instance */
	private PWSServletLogger logger = null;

	/** Flag indicating if ZenmeZa Web Server functionality is enabled */
	private boolean usePWS = true;

	/** Default ZenmeZa Viewer width (in pixels) */
	private String portletWidth;

	/** Default ZenmeZa Viewer height (in pixels) */
	private String portletHeight;

	public void init(PortletConfig config)
		throws PortletException
	{
		try {
			super.init(config);

			// Check debug mode
			String debug = config.getInitParameter("debug");
			if (debug != null) {
				// Only "true", in any letter case, enables debug; any other value disables it.
				isDebugEnabled = Boolean.valueOf(debug).booleanValue();
			}

			// Check ZenmeZa Web Server mode
			String pws = config.getInitParameter("usePWS");
			if (pws != null) {
				// As with debug, only "true", in any letter case, keeps the server mode on.
				usePWS = Boolean.valueOf(pws).booleanValue();
			}
			if (usePWS) {
				// Get the ZenmeZa Web Server URL
				translatorLocation = config.getInitParameter("translatorLocation");
				if (translatorLocation == null) {
					// Checked first, so a missing translator stops init before any logger is
					// created.
					throw new PortletException("TranslatorLocation must be " +
								   "specified in the web.xml");
				}

				// Get the ZenmeZa Viewer width (defaults to 640)
				portletWidth = config.getInitParameter("portletWidth");
				if (portletWidth == null) {
					portletWidth = "640";
				}

				// Get the ZenmeZa Viewer height (defaults to 480)
				portletHeight = config.getInitParameter("portletHeight");
				if (portletHeight == null) {
					portletHeight = "480";
				}

				// Set the URI prefix (defaults to "pws")
				uriPrefix = config.getInitParameter("uriPrefix");
				if (uriPrefix == null) {
					uriPrefix = "pws";
				}

				// Set the log server name (defaults to "localhost")
				String logServerName = config.getInitParameter("logServerName");
				if (logServerName == null) {
					logServerName = "localhost";
				}

				// Set the log server port (defaults to "4560")
				String logServerPort = config.getInitParameter("logServerPort");
				if (logServerPort == null) {
					logServerPort = "4560";
				}

				// Set the log level (defaults to "0")
				String level = config.getInitParameter("logLevel");
				if (level == null) {
					level = "0";
				}

				// Create the logger
				logger = new PWSServletLogger(Integer.parseInt(level));
				logger.configure(logServerName, logServerPort);

				// Get the viewer's time-to-live (defaults to 5)
				viewerTTL = config.getInitParameter("viewerTTL");
				if (viewerTTL == null) {
					viewerTTL = "5";
				}

				logger.writeDebugLog("Portlet Initializatin Successful",
							     null, null);
			}
		}
		catch(Exception e) {
			// The logger may not exist yet if initialization failed early
			if (logger != null) logger.writeThrowableErrorLog(e);
			// Every failure, including a missing translatorLocation, surfaces as a
			// PortletException, so the container does not put the portlet into service.
			throw new PortletException(e);
		}
	}

	/**
	 * Drives the session state kept in the bean. State 1 means translated HTML is held in the
	 * session. State 2 means a browser submission is stored and doView() must send it to the
	 * translator. Any other state passes the request straight to processActionEx().
	 */
	public void processAction(ActionRequest request,
				  ActionResponse response)
		throws PortletException, IOException
	{
		try {
			// The detection page posts the viewer version, browser and OS here; a portal hands
			// posted fields to the action only, so they go on to doView() as render parameters.
			if (request.getParameter(uriPrefix + "ViewerVersion") != null)
			{
				response.setRenderParameters(request.getParameterMap());
				return;
			}

			if (usePWS == false) {
				// Call the extension's processActionEx() method
				processActionEx(request, response);
			}
			else
			{
				// Create the PWS portlet request/response objects
				PWSActionRequest pwsRequest =
					new PWSActionRequest(request, uriPrefix);	
				PWSActionResponse pwsResponse =
					new PWSActionResponse(response);

				// Get the session object
				ZenmeZaPortletSessionBean sessionBean = getSessionBean(request);

				/**
				 * Check to see if the content type is XFDL.  This will
				 * be the case if the viewer is used to submit the request
				 * instead of the browser.  In the event that this is
				 * the case, there is no need to handle form upgrading
				 * and simply call the processActionEx() method with the request.
				 */
				if ((request.getContentType() != null) &&
				    request.getContentType().startsWith("application/vnd.xfdl"))
				{
					// A viewer submission already carries XFDL, so the extension gets it
					// unchanged. The session is reset afterwards so the next render starts from
					// the extension's own content.
					processActionEx(request, response);
					sessionBean.reset();
				}
				else
				{
					// Retrieve the session state (1: HTML held in the session)
					if (sessionBean.getState() == 1)
					{
						// Retrieve the portlet input stream as a byte array.
						// This will be used later to build a full multipart
						// data message.
						InputStream in = new BufferedInputStream(request.getPortletInputStream());
						// 32000 is only the chunk size; the full body accumulates in memory
						// whatever its length.
						byte[] buffer = new byte[32000];
						ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1) arrayOut.write(buffer, 0, bytesRead);
						// The portlet input stream can be read only once, so the whole body is
						// kept as bytes; submitToPWS() later sends them unchanged with the stored
						// action request.
						sessionBean.setInputBytes(arrayOut.toByteArray());
	
						// Hold on to what submitToPWS() reads of the action request, copied now,
						// since the request itself is not to be used after this action
						final Map parameters = new HashMap(request.getParameterMap());
						final String contextPath = request.getContextPath();
						sessionBean.setActionRequest(new PWSActionRequest(request, uriPrefix) {
							public Enumeration getParameterNames() { return Collections.enumeration(parameters.keySet()); }
							public String getParameter(String name) {
								String[] values = (String[])parameters.get(name);
								return (values == null) ? null : values[0];
							}
							public String getContextPath() { return contextPath; }
						});
	
						// Check to see if the portlet mode submit parameter is present
						if (request.getParameter(uriPrefix + "PortletModeSubmit") != null)
						{
							// Submit the transaction to ZenmeZa Web Server
							String result = submitToPWS(request, pwsResponse);
	
							// Check the content-type to see what was returned
							String contentType = pwsResponse.getContentType();
							// The translator's content type decides the outcome: XFDL goes back to
							// the extension as a new action request, HTML is cached with state 1,
							// and anything else fails.
							if ((contentType != null) &&
							    (contentType.startsWith("application/vnd.xfdl")))
							{
								// Set the request object's data
								pwsRequest.setInputStreamData(result.getBytes());
								// result was decoded with the platform default charset in
								// submitToPWS(), and getBytes() encodes with the same one, so the
								// bytes survive only when that charset can represent the form
								// text.
								pwsRequest.setContentType("application/vnd.xfdl");
	
								// Call the processActionEx() method
								processActionEx(pwsRequest, response);
	
								// Reset the session bean object
								sessionBean.reset();
							}
							else if ((contentType != null) && contentType.startsWith("text/html"))
							{
								// Set the state
								sessionBean.setState(1);
	
								// Set the html or url
								sessionBean.setHtml(result);
							}
							else
							{
								logger.writeErrorLog("Unhandled content-type was returned " +
											       "from the translator in processAction().",
											       null, null, null, null);
								// Raised inside the try, so the catch below wraps it in a second
								// PortletException.
								throw new PortletException("Unhandled content-type was returned " +
											   "from the translator in processAction().");
							}
						}
						else
						{
							// Set the state (2: submission pending for doView())
							sessionBean.setState(2);
						}
					}
					else
					{
						// Call the processActionEx method with the unmodified portlet request
						processActionEx(request, response);
					}
				}
			}
		}
		catch(Exception e) {
			if (usePWS) logger.writeThrowableErrorLog(e);
			throw new PortletException(e);
		}
	}

	public void doView(RenderRequest request, RenderResponse response)
		throws PortletException, IOException
	{
		// Get the session object
		ZenmeZaPortletSessionBean sessionBean = getSessionBean(request);

		try {
			// Check to see if viewer version was specified
			String installedViewer =
				request.getParameter(uriPrefix + "ViewerVersion");

			// These parameters arrive from the bounce form of the detection page. Each is stored
			// only when present, so later renders without them keep the earlier values.
			if (installedViewer != null)
			{
				sessionBean.setInstalledViewer(installedViewer);
			}

			// Check to see if browser was specified
			String browser =
				request.getParameter(uriPrefix + "Browser");
			if (browser != null)
			{
				sessionBean.setBrowser(browser);
			}

			// Check to see if OS was specified
			String os =
				request.getParameter(uriPrefix + "OS");
			if (os != null)
			{
				sessionBean.setOs(os);
			}

			// If the ZenmeZa Viewer hasn't been detected yet,
			// set the content to the detection HTML.
			if (sessionBean.getInstalledViewer() == null)
			{
				// Generate the HTML
				String viewerHtml =
					generateViewerDetectionHTML(response.createActionURL().toString());

				// Set the content type and data
				response.setContentType("text/html");
				// The detection page is the only output on this render, and the extension is not
				// called until a later request supplies a viewer version. "none" is non-null, so a
				// browser without a viewer is not sent through detection again.
				response.getWriter().write(viewerHtml);
			}
			else
			{
				if (usePWS == false) {
					// Call the extension's doViewEx() method
					doViewEx(request, response);
				}
				else
				{
					// Create the request and response objects
					PWSRenderRequest pwsRequest = new PWSRenderRequest(request);
					// The action URL is stored before any submission because buildQueryString()
					// sends it to the translator as PortletUpdatePath.
					PWSRenderResponse pwsResponse = new PWSRenderResponse(response);

					// Set the update path
					sessionBean.setActionURL(response.createActionURL().toString());

					// Determine if we get the HTML from the session bean
					if (sessionBean.getState() == 1)
					{
						// Set the content type and data
						response.setContentType("text/html");
						// State 1 serves the cached HTML without contacting the translator again.
						response.getWriter().write(sessionBean.getHtml());
					}
					else if (sessionBean.getState() == 2)
					{
						// Submit the transaction to ZenmeZa Web Server
						String result = submitToPWS(pwsRequest, pwsResponse);

						// Set the update path
						sessionBean.setActionURL(response.createActionURL().toString());

						// Verify the contents
						String contentType = pwsResponse.getContentType();
						// A deferred submission accepts only HTML. The stored request and body are
						// then dropped and the HTML is cached with state 1.
						if ((contentType != null) && contentType.startsWith("text/html"))
						{
							// Reset the request and response
							sessionBean.setActionRequest(null);
							sessionBean.setInputBytes(null);

							// Set the html data
							sessionBean.setHtml(result);
							sessionBean.setState(1);

							// Set the content type and data
							response.setContentType("text/html");
							response.getWriter().write(result);
						}
						else
						{
							logger.writeErrorLog("Unhandled content-type was returned " +
										       "from the translator in doView().",
										       null, null, null, null);
							throw new PortletException("Unhandled content-type was returned " +
										   "from the translator in doView().");
						}
					}
					else
					{
						// Allow the extension to modify the request/response objects
						doViewEx(pwsRequest, pwsResponse);
	
						// Determine if the content type is xfdl.  If yes, turn the
						// form into viewer HTML or translate it to HTML.  If not,
						// simply output the raw data without translating.
						if (pwsResponse.getContentType().startsWith("application/vnd.xfdl"))
						{
							// Initialize variables
							boolean useViewer = false;
							// The viewer is used only when the extension has not chosen HTML
							// through useHTML() and either asked for it through useXFDL() or a
							// viewer other than "none" was detected; otherwise the form is
							// translated to HTML.
							String result = null;
		
							// Has the user decided how to use the ZenmeZa
							// Viewer or is using the viewer as default.
							if (sessionBean.usePWS() == false)
							{
								String viewerVersion = sessionBean.getInstalledViewer();
								if ((sessionBean.useViewer()) ||
							    		((viewerVersion != null) &&
							     		 (!viewerVersion.equals("none"))))
								{
									useViewer = true;
								}
							}
	
							// If no viewer present reverts to HTML
							if (useViewer == true)
							{
								result = generateViewerHTML(pwsRequest, pwsResponse);
							}
							else
							{
								result = xfdlToHtml(pwsRequest, pwsResponse);
							}
	
							// Set the html in the session bean
							sessionBean.setHtml(result);
							// State 1 makes later renders reuse this HTML until processAction() or
							// a reset changes it.
							sessionBean.setState(1);
	
							// Set the content type and data
							response.setContentType("text/html");
							response.getWriter().write(result);
						}
						else
						{
							// Set the content type and data
							response.setContentType(pwsResponse.getContentType());
							// Non-XFDL output is passed through using the platform default
							// charset, and the session is reset so the next render asks the
							// extension again.
							response.getWriter().write(new String(pwsResponse.getBytes()));

							// Reset the session state
							sessionBean.reset();
						}
					}
				}
			}
		}
		catch(Exception e) {
			if (usePWS) logger.writeThrowableErrorLog(e);
			throw new PortletException(e);
		}
	}

	/**
	 * Builds a page that detects the viewer, browser and OS in the browser and posts them straight
	 * back to portletUpdatePath.
	 */
	private String generateViewerDetectionHTML(String portletUpdatePath)
	{
		StringBuffer buf = new StringBuffer();

		// Add the viewer detection JavaScript
		buf.append("<script>");
		// Pieces are joined without line breaks except where "\n" is appended, so each script
		// statement must end in a semicolon or be followed by a brace to stay valid.
		buf.append("\tfunction getViewerVersion()");
		buf.append("\t{");
		buf.append("\t\tvar viewerVersion = \"none\";");
		buf.append("\n");
		buf.append("\t\tif(navigator.userAgent.indexOf(\"Gecko\") != -1)");
		buf.append("\t\t{");
		buf.append("\t\t\tvar counter = 0;");
		buf.append("\n");
		buf.append("\t\t\tfor( counter=0; counter < navigator.plugins.length; counter ++)");
		buf.append("\t\t\t{");
		buf.append("\t\t\t\tvar pluginName = navigator.plugins[counter].name;");
		buf.append("\t\t\t\tvar peIndex = pluginName.indexOf(\"ZenmeZa Viewer\");");
		buf.append("\n");
		buf.append("\t\t\t\tif (peIndex != -1)");
		buf.append("\t\t\t\t{");
		// The offset skips the plugin name and its trailing space: "ZenmeZa Viewer " is 15
		// characters, so "ZenmeZa Viewer 6.5" gives index 15.
		buf.append("\t\t\t\t\tpeIndex += 15;");
		buf.append("\t\t\t\t}");
		buf.append("\t\t\t\telse");
		buf.append("\t\t\t\t{");
		buf.append("\t\t\t\t\tpeIndex = pluginName.indexOf(\"IBM Workplace Forms Viewer\");");
		buf.append("\n");
		buf.append("\t\t\t\t\tif (peIndex != -1)");
		// By the same rule "IBM Workplace Forms Viewer " is 27 characters long.
		buf.append("\t\t\t\t\t\tpeIndex += 27;");
		buf.append("\t\t\t\t}");
		buf.append("");
		buf.append("\t\t\t\tif (peIndex != -1)");
		buf.append("\t\t\t\t{");
		// Three characters are kept, so "ZenmeZa Viewer 6.5" reports "6.5"; a longer version
		// string is cut to its first three characters.
		buf.append("\t\t\t\t\tviewerVersion = pluginName.substring(peIndex, peIndex + 3);");
		buf.append("\t\t\t\t\tbreak;");
		buf.append("\t\t\t\t}");
		buf.append("\t\t\t}");
		buf.append("\t\t}");
		buf.append("\t\telse if (navigator.userAgent.indexOf(\"MSIE\") != -1)");
		buf.append("\t\t{");
		// Under Internet Explorer only the presence of the hidden viewerCheck control is tested,
		// so the version becomes "installed" rather than a number.
		buf.append("\t\t\tif (document.viewerCheck.object != null)");
		buf.append("\t\t\t\tviewerVersion = \"installed\"");
		buf.append("\t\t}");
		buf.append("\n");
		buf.append("\t\treturn viewerVersion;");
		buf.append("\t}");
		buf.append("\n");
		buf.append("function getBrowser()");
		buf.append("{");
		buf.append("\tvar browser = \"\";");
		buf.append("\n");
		buf.append("\tif(navigator.userAgent.toLowerCase().indexOf(\"gecko\") != -1)");
		buf.append("\t\tbrowser = \"gecko\";");
		buf.append("\telse if (navigator.userAgent.toLowerCase().indexOf(\"msie\") != -1)");
		buf.append("\t\tbrowser = \"ie\";");
		buf.append("\n");
		buf.append("\treturn browser;");
		buf.append("}");
		buf.append("\n");
		buf.append("function getOS()");
		buf.append("{");
		buf.append("\tvar os = \"\";");
		buf.append("\n");
		buf.append("\tif(navigator.userAgent.toLowerCase().indexOf(\"windows\") != -1)");
		buf.append("\t\tos = \"windows\";");
		buf.append("\telse if (navigator.userAgent.toLowerCase().indexOf(\"mac\") != -1)");
		buf.append("\t\tos = \"mac\";");
		// Any user agent naming neither Windows nor Mac is reported as "linux".
		buf.append("\telse");
		buf.append("\t\tos = \"linux\";");
		buf.append("\n");
		buf.append("\treturn os;");
		buf.append("}");
		buf.append("\n");
		buf.append("</script>");
		buf.append("\n");

		// Add the viewer detection object tag
		buf.append("<object id=\"viewerCheck\" height=\"10\" width=\"10\" style=\"display:none;\" ");
		buf.append("classid=\"CLSID:354913B2-7190-49C0-944B-1507C9125367\">");
		buf.append("\t<param NAME=\"XFDLID\" VALUE=\"XFDLData\">");
		buf.append("</object>");
		buf.append("\n");

		// Add the embedded XFDL form
		buf.append("<script language=\"XFDL\" id=\"XFDLData\" type=\"application/vnd.xfdl; wrapped=comment\">");
		buf.append("<!--<XFDL xmlns=\"http://www.ZenmeZa.com/XFDL/6.2\" xmlns:custom=\"http://www.ZenmeZa.com/XFDL/Custom\" xmlns:designer=\"http://www.ZenmeZa.com/Designer/6.1\" xmlns:xfdl=\"http://www.ZenmeZa.com/XFDL/6.2\">");
		buf.append("\t<globalpage sid=\"global\">");
		buf.append("\t\t<global sid=\"global\">");
		buf.append("\t\t\t<formid>");
		buf.append("\t\t\t\t<serialnumber>3A49E751-1D69-492F-8EAE-F090AE5F92B6</serialnumber>");
		buf.append("\t\t\t\t<version>2.3.1</version>");
		buf.append("\t\t\t</formid>");
		buf.append("\t\t\t<vfd_date>31/5/2004</vfd_date>");
		buf.append("\t\t</global>");
		buf.append("\t</globalpage>");
		buf.append("</XFDL>");
		buf.append("-->");
		buf.append("</script>");
		buf.append("\n");

		// Add the bounce form
		buf.append("<form name=\"portletBounceForm\" method=\"post\" action=\"" +
		           portletUpdatePath + "\">");
		// These field names are also used as JavaScript property names below, so uriPrefix must be
		// valid inside an identifier; the default "pws" is. doView() reads the same names.
		buf.append("\t<input type=\"hidden\" name=\"" + uriPrefix + "ViewerVersion" +
		           "\"></input>");
		buf.append("\t<input type=\"hidden\" name=\"" + uriPrefix + "Browser" +
		           "\"></input>");
		buf.append("\t<input type=\"hidden\" name=\"" + uriPrefix + "OS" +
		           "\"></input>");
		buf.append("</form>\n");
		buf.append("\n");

		// Add the tag to post the form back to the server
		buf.append("<script>\n");
		buf.append("\tdocument.portletBounceForm." + uriPrefix + "ViewerVersion.value = getViewerVersion();\n");
		buf.append("\tdocument.portletBounceForm." + uriPrefix + "Browser.value = getBrowser();\n");
		buf.append("\tdocument.portletBounceForm." + uriPrefix + "OS.value = getOS();\n");
		// The form posts as soon as the script runs, with no user action.
		buf.append("\tdocument.portletBounceForm.submit();\n");
		buf.append("</script>\n");

		// Return the HTML in a String object
		return buf.toString();
	}

	/**
	 * The detach ID is made once per session, so the object's XFDLID parameter and the script's id
	 * stay paired as XFDLData_<id> across renders.
	 */
	private String generateViewerHTML(PWSRenderRequest request,
					  PWSRenderResponse response)
	{
		// Get the session bean
		ZenmeZaPortletSessionBean sessionBean = getSessionBean(request);

		// Generate a detachID if the session doesn't have one yet
		if (sessionBean.getDetachID() == null) sessionBean.setDetachID(new UID().toString());

		// Create the buffer
		StringBuffer buf = new StringBuffer();

		// Add the viewer object tag
		buf.append("<object id=\"Form1\" " +
			   "classid=\"CLSID:354913B2-7190-49C0-944B-1507C9125367\"");
		buf.append("height=\"" + portletHeight + "\" width=\"" +
			   portletWidth + "\">\n");
		buf.append("<param name=\"detach_id\" value=\"" + sessionBean.getDetachID() + "\">\n");
		buf.append("<param name=\"XFDLID\" value=\"XFDLData_" + sessionBean.getDetachID() + "\">\n");
		buf.append("<param name=\"TTL\" value=\"" + viewerTTL + "\">\n");
		// The action URL is appended after the port, so this gives an absolute URL only when
		// createActionURL() returns a server-relative path.
		buf.append("<param name=\"PortletURL\" value=\"" + request.getScheme() +
			   "://" + request.getServerName() + ":" + request.getServerPort() +
			   response.createActionURL().toString() + "\">\n");
		buf.append("</object>\n");
		buf.append("<script id=\"XFDLData_" + sessionBean.getDetachID() + "\" " +
			   "language=\"XFDL\" type=\"application/vnd.xfdl; wrapped=comment\">\n");
		// The form sits inside an HTML comment, matching "wrapped=comment", so the form text must
		// not contain "-->".
		buf.append("<!--");
		// The form bytes are decoded with the platform default charset.
		buf.append(new String(response.getBytes()));
		buf.append("-->\n");
		buf.append("</script>");

		// Return the HTML
		return buf.toString();
	}

	public PortletContext getPortletContext()
	{
		// A new wrapper is created on every call, so callers never receive the same instance
		// twice.
		return new PWSPortletContext(super.getPortletContext());
	}

	/**
	 * Posts the form as a multipart upload to the translator's open action without copying request
	 * parameters. With defaults the query reads
	 * pwsAction=open&pwsPortletWidth=640&pwsPortletHeight=480&pwsPortletContextPath=...&pwsPortletUpdatePath=...
	 */
	private String xfdlToHtml(PWSRenderRequest request,
				  PWSRenderResponse response)
		throws IOException, PortletException
	{
		// Create the translation URL
		URL url = new URL(translatorLocation +
				  "/Translate?" + uriPrefix +
				  "Action=open&" + buildQueryString(request,
				  response.createActionURL().toString(),
				  false));

		// Generate an encoding boundary
		String boundary = MultiPartFormOutputStream.createBoundary();
		URLConnection urlConnection =
			MultiPartFormOutputStream.createConnection(url);

		// Set the httpConnection properties
		urlConnection.setRequestProperty("Accept", "*/*");
		// The header boundary must be the one handed to the stream below, or the parts cannot be
		// split.
		urlConnection.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
		urlConnection.setRequestProperty("Connection", "Keep-Alive");
		urlConnection.setRequestProperty("Cache-Control", "no-cache");
		urlConnection.setRequestProperty("uriprefix", uriPrefix);
	
		// Create filePicker container
		MultiPartFormOutputStream out =
			new MultiPartFormOutputStream(urlConnection.getOutputStream(),
						      boundary);

		// Get the old filename
		String oldFilename = getSessionBean(request).getFormFilename();
	
		/**
		 * Old filename value to be used when form opened from server.
		 * If not present, set to "form.xfdl" as default.
		 */
		if (oldFilename == null) oldFilename = "form.xfdl";

		// Send the browser and OS
		out.writeField(uriPrefix + "Browser", getSessionBean(request).getBrowser());
		out.writeField(uriPrefix + "OS", getSessionBean(request).getOs());
	
		// Write the file
		out.writeFile("openFilePicker",
			      "application/vnd.xfdl",
			      URLEncoder.encode(oldFilename),
			      response.getBytes());
		// Closing completes the request body and must happen before getInputStream() reads the
		// reply.
		out.close();
	
		// Read the translator's response
		ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();	
		// The reply is read whole and decoded as UTF-8, unlike submitToPWS(), which uses the
		// platform default charset.
		InputStream in = urlConnection.getInputStream();
		byte[] buffer = new byte[32000];		
		int bytesRead = -1;
	
		// Read the input stream into a byte array
		while ((bytesRead = in.read(buffer)) != -1)
		{
			arrayOut.write(buffer, 0, bytesRead);
		}
		in.close();
		
		// Return the result
		return arrayOut.toString("UTF-8");
	}
	
	/**
	 * Replays a stored browser submission to the translator. Parameters come from the action
	 * request held in the session, not from request, and the body is the stored input bytes, so
	 * processAction() must have stored both first. The reply's content type is copied onto the PWS
	 * response wrapper for the caller to inspect.
	 */
	private String submitToPWS(PortletRequest request,
				   PortletResponse response)
		throws PortletException
	{
		InputStream inputStream = null;
		OutputStream writer = null;
		String result = null;
		HttpURLConnection urlConn = null;
		URLConnection conn = null;

		// Get the session object
        	ZenmeZaPortletSessionBean sessionBean = getSessionBean(request);

		// Get the action request object
		ActionRequest actionRequest = sessionBean.getActionRequest();
		String query = "/Translate?" + buildQueryString(actionRequest,
				sessionBean.getActionURL(), true);

		try {
			// Create a URL connection to the ZenmeZa Web Server
			URL serverURL = new URL(translatorLocation + query);
			conn = serverURL.openConnection();

			// Determine if the connection is an httpURLConnection
			if (conn instanceof HttpURLConnection)
			{
				// Set the method type to "POST"
				urlConn = (HttpURLConnection)conn;
				// Method and header are set only for HTTP connections; other schemes get the body
				// without them.
				urlConn.setRequestMethod("POST");
				// The boundary is taken from the stored body so the header matches the bytes that
				// are sent unchanged.
				String boundary =
					PWSPortletUtils.determineBoundary(sessionBean.getInputBytes());
				urlConn.setRequestProperty("content-type", 
							   "multipart/form-data" +
							   ", boundary=" + boundary);
				urlConn.setRequestProperty("uriprefix", uriPrefix);
			}

			// Configure the URL connection
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);

			// Write the stored request data out to the server
			writer = new BufferedOutputStream(conn.getOutputStream());
			writer.write(sessionBean.getInputBytes());
			writer.close();
			// Cleared so the finally block does not close the stream a second time.
			writer = null;

			// Connect to ZenmeZa Web Server
			conn.connect();

			// Retrieve the response
			inputStream = new BufferedInputStream(conn.getInputStream());
			int bytesRead;
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			byte[] buffer = new byte[32000];
			while ((bytesRead = inputStream.read(buffer)) != -1)
			{
				byteArray.write(buffer, 0, bytesRead);
			}
			inputStream.close();
			inputStream = null;

			// Get the return content type
			if (response instanceof PWSRenderResponse)
			{
				((PWSRenderResponse)response).setContentType(conn.getContentType());
			}
			else if (response instanceof PWSActionResponse)
			{
				((PWSActionResponse)response).setContentType(conn.getContentType());
			}

			// Set up the return value
			result = byteArray.toString();
		}
		catch(MalformedURLException e)
		{
			// MalformedURLException and ProtocolException are subclasses of IOException, so they
			// must be caught before it; all three are wrapped the same way.
			throw new PortletException(e);
		}
	    	catch(ProtocolException e)
	    	{
	    		throw new PortletException(e);
	    	}
	    	catch(IOException e)
	    	{
	    		throw new PortletException(e);
	    	}
	    	finally 
	    	{
			// Close failures are ignored so they cannot replace the result or the exception
			// already thrown.
			try 
			{
				if (writer != null) writer.close();
				if (inputStream != null) inputStream.close();
			} 
			catch (IOException e) {}
	    	}

		return result;
	}

	/**
	 * Build the query parameters to be sent to the ZenmeZa Web Server,
	 * including the PortletWidth, PortletHeight, PortletContextPath and,
	 * if given, the PortletUpdatePath.
	 */
	private String buildQueryString(PortletRequest request,
					String updatePath,
					boolean includeParameters)
	{
		// Create the buffer
		StringBuffer buf = new StringBuffer();

		// Copy the parameters from the incoming request only when asked to
		if (includeParameters)
		{
			// Copy all of the parameters from the inbound request
			// to the query string.
			boolean first = true;
			// Only the first value of each parameter is sent, since getParameter() returns the
			// first.
			Enumeration parameters = request.getParameterNames();
			while (parameters.hasMoreElements())
			{
				// Get the parameter
				String parameter = (String)parameters.nextElement();
	
				// Add the buffers
				if (first == false)
				{
					buf.append("&");
				}
				else
				{
					first = false;
				}
	
				// Covert the parameter to a query parameter
				buf.append(URLEncoder.encode(parameter));
				buf.append("=");
				buf.append(URLEncoder.encode(request.getParameter(parameter)));
			}
			// The trailing "&" joins the copied parameters to the fixed ones; with no parameters
			// the string starts with "&".
			buf.append("&");
		}

		// Add the PortletWidth, PortletHeight, and the PortletContextPath
		buf.append(uriPrefix + "PortletWidth=" + portletWidth);
		buf.append("&");
		buf.append(uriPrefix + "PortletHeight=" + portletHeight);
		buf.append("&");
		buf.append(uriPrefix + "PortletContextPath=");
		// An empty context path gives an empty PortletContextPath value.
		buf.append(URLEncoder.encode(request.getContextPath()));

		// Add the PortletUpdatePath
		if (updatePath != null)
		{
			String tmpPath = updatePath;
			int hash = tmpPath.lastIndexOf('#');
			// Strips a fragment, so "/portal/page?x=1#top" becomes "/portal/page?x=1". A "#" at
			// index 0 is kept.
			if (hash > 0) tmpPath = tmpPath.substring(0, hash);
			buf.append("&" + uriPrefix + "PortletUpdatePath=");
			buf.append(URLEncoder.encode(tmpPath));
		}

		// Return the query string
		return buf.toString();
	}
		
	/**
	 * Returns the bean stored under SESSION_BEAN in portlet scope, creating and storing it on
	 * first use, so all calls within one session share one bean.
	 */
	private ZenmeZaPortletSessionBean getSessionBean(PortletRequest request)
	{
		PortletSession portletSession = request.getPortletSession();
		ZenmeZaPortletSessionBean sessionBean = (ZenmeZaPortletSessionBean)
							 portletSession.getAttribute(SESSION_BEAN);
		if (sessionBean == null)
		{
			sessionBean = new ZenmeZaPortletSessionBean();
			portletSession.setAttribute(SESSION_BEAN, sessionBean);
		}

		return sessionBean;
	}

	/**
	 * Allows an extending portlet object to specify how to handle the
	 * initial display of the form.
	 * @param request Portlet request object.
	 * @param useViewerValue Flag indicating whether or not to use the ZenmeZa Viewer (true or false).
	 */
	public void useXFDL(PortletRequest request, boolean useViewerValue)
	{
		// Set the viewer flag
		getSessionBean(request).setUseViewer(useViewerValue);
	}

	/**
	 * Allows an extending portlet object to specify how to handle the
	 * initial display of the form.
	 * @param request Portlet request object.
	 * @param usePWSValue Flag indicating whether or not to use ZenmeZa Web Server (true or false).
	 */
	public void useHTML(PortletRequest request, boolean usePWSValue)
	{
		// Set the PWS flag
		getSessionBean(request).setUsePWS(usePWSValue);
	}

	/**
	 * Retrieve the currently installed and detected Viewer version.
	 * @param request Portlet request object.
	 * @return Viewer version.
	 */
	public String getViewerVersion(PortletRequest request)
	{
		String viewerVersion = getSessionBean(request).getInstalledViewer();
		// "none" means detection ran and found no viewer; that case and the not-yet-detected case
		// are both reported as null.
		if ((viewerVersion != null) && (viewerVersion.equals("none")))
		{
			viewerVersion = null;
		}
		return viewerVersion;
	}

	/**
	 * Retrieve the current form name for the portlet
	 * @param request Portlet request object.
	 * @return Current form name.
	 */
	public String getFilename(PortletRequest request)
	{
		return getSessionBean(request).getFormFilename();
	}

	/**
	 * Set the portlet's current form name
	 * @param request Portlet request object.
	 * @param setFilenameValue Form name to be set.
	 */
	public void setFilename(PortletRequest request, String setFilenameValue)
	{
		getSessionBean(request).setFormFilename(setFilenameValue);
	}

	/**
	 * Reset the portlet's session state and start the process over.
	 * @param request Portlet request object.
	 */
	public void resetPortlet(PortletRequest request)
	{
		getSessionBean(request).reset();
	}

	/**
	 * Called by processAction() to let the extension handle an action
	 * request, either the original one or one carrying the XFDL returned
	 * by the translator.
	 *
	 * @param request  An <CODE>ActionRequest</CODE> object.
	 * @param response An <CODE>ActionResponse</CODE> object.
	 */
	public abstract void processActionEx(ActionRequest request, ActionResponse response)
		throws PortletException, IOException;

	/**
	 * Called by doView() once the viewer has been detected to let the
	 * extension render its content.
	 *
	 * @param request An <CODE>RenderRequest</CODE> object.
	 * @param response An <CODE>RenderResponse</CODE> object.
	 */
	public abstract void doViewEx(RenderRequest request, RenderResponse response)
		throws PortletException, IOException;
}
