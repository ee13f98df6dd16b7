/*
 * Serves a servlet that opens an XFDL form, keeps its working copy as theForm.orig in a
 * per-instance cache directory, and answers each later browser action by rereading that copy,
 * merging the posted values into it, writing it back, and returning rendered HTML, a file or a
 * print page. init reads translator.properties and loads fonts, style sheets, the signing-ceremony
 * templates and an access-control client; service accepts requests only after all of init has
 * finished. service checks the action against the HTTP method, obtains authorization for the form
 * instance, dispatches to one handler, and releases the authorization afterwards. Most handlers
 * run the same sequence: updateForm, a refresh check through GetComputeRefreshDelta,
 * updateFormFinish, then createHTML. Each handler destroys the form it read in a finally block.
 */
package com.ZenmeZa.pws;

import com.ZenmeZa.DTK;
import com.ZenmeZa.IFSObject;
import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.MIMEManager;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.dom.Node;
import com.ZenmeZa.dom.traversal.DocumentTraversal;
import com.ZenmeZa.dom.traversal.TreeWalker;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.fom.OMUtils;
import com.ZenmeZa.ifx.IFX;
import com.ZenmeZa.pws.PreProcess.PreProcessor;
import com.ZenmeZa.pws.debug.Debugger;
import com.ZenmeZa.pws.font.FontFactory;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.locale.ViewerENLocale;
import com.ZenmeZa.pws.printing.ApplicationPrefs;
import com.ZenmeZa.pws.printing.PrintEngine;
import com.ZenmeZa.pws.printing.PrintHTMLGenerator;
import com.ZenmeZa.security.SecurityEngine;
import com.ZenmeZa.security.SecurityEngineFactory;
import com.ZenmeZa.security.Signature;
import com.ZenmeZa.util.IdentifierFactory;
import com.ZenmeZa.xfdl.FormNodeP;
import com.ZenmeZa.xfdl.XFDL;
import com.ZenmeZa.xslt.XSLT4JProcessor;
import com.ZenmeZa.xslt.XSLTParams;
import com.ZenmeZa.xslt.XSLTProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class Translator extends HttpServlet {

	private IFX theIFX;

	private DTK theDTK;

	private XFDL theXFDL;

	private IdentifierFactory theIDFactory;

	private MIMEManager theMIMEManager;

	private String defaultPage;

	/**
	 * Milliseconds between client contacts. init reads the property in seconds and multiplies by
	 * 1000, so the default 900 becomes 900000; createHTML passes it to the style sheets.
	 */
	private int contactFrequency;

	private int NumberOfRetriesOnMutex;

	private XSLTProcessor xsltProcessor60;

	private XSLTProcessor xsltProcessor61;

	private XSLTProcessor xsltProcessor62;

	private XSLTProcessor xsltProcessor64;

	private XSLTProcessor xsltProcessor65;

	/**
	 * Root directory passed to every TranslatorParam for the per-instance directories. init stops
	 * unless it exists and is a directory.
	 */
	private String theFileCacheLocation;

	private String servletHostName;

	/**
	 * Path of the HTML template that generateSubmitRefresh fills in when a submit must be
	 * refreshed first.
	 */
	private String submitRefresh;

	private String invalidBrowserFilePath;

	private int acPort;

	private int acConnectRetries;

	private String acHostname;

	/**
	 * When true, createHTML also writes the preprocessed form to theForm.mod in the instance
	 * directory.
	 */
	private boolean writePreProcessResults;

	/**
	 * Controls whether service creates a Debugger for each request and logs headers, and whether
	 * createHTML adds the debug window.
	 */
	private boolean isDebugEnabled = false;

	private ClickWrap theClickWrap;

	private TranslatorUtils theTranslatorUtils;

	/**
	 * Absolute real path of the web application root, always ending in a file separator, so
	 * resource and style sheet paths are built by plain concatenation.
	 */
	private String translatorPath;

	private int printConfigFlag;

	private String productName;

	private String MAJOR_VERSION;

	private String MINOR_VERSION;

	private String MAINT_VERSION;

	private String CORE_MAJOR_VERSION;

	private String CORE_MINOR_VERSION;

	private String CORE_MAINT_VERSION;

	/**
	 * Holds the detectBrowser setting. "halt" and "warn", in any case, choose a text for
	 * BrowserWarnMessage; any other value leaves that message empty.
	 */
	private String BrowserWarnLevel;

	private String BrowserWarnMessage;

	private String invalidBrowserMessage;

	/**
	 * A complete JavaScript statement for the style sheets: either an array literal built from the
	 * exemptBrowsers property or an assignment of null.
	 */
	private String exemptBrowsers;

	/**
	 * Holds one Debugger per request thread. service sets a new one at the start of each request
	 * when debug is on, and createHTML reads it back on the same thread.
	 */
	private ThreadLocal debugger = new ThreadLocal();

	private ApplicationPrefs printingPrefs;

	/**
	 * Number of prints running now. It is read and changed only inside synchronized(this) in
	 * PrintForm, so it never exceeds maxPrintJobs.
	 */
	private int currentPrintJobs;
	
    /**
     * Limit of concurrent prints, checked to lie between 0 and 50. A value of 0 turns printing
     * off, which createHTML also passes to the style sheets through setAllowPrinting.
     */
    private int maxPrintJobs;

	public static final String CONTENT_ENCODING = "UTF-8";

	public static native void initExtensions(String sDllDir);

	/**
	 * Set only as the last step of a successful init. While it is false, service rejects every
	 * request.
	 */
	private boolean isInitialized = false;

	/**
	 * Created at the end of init, so it stays null if an earlier init step fails. service's
	 * finally block checks for null before releasing.
	 */
	private AccessControlClient acc;

	private Logger theLogger = new Logger();

	/**
	 * Signing ceremonies in a fixed order. Index 0 is the default ceremony whose form
	 * BuildSignForm copies; index 1 onward are engine-specific ceremonies searched by
	 * GetSignEngine.
	 */
	private ArrayList theCeremonies;

	/**
	 * Message of a UWIException thrown during init, appended to the rejection text in service.
	 * Other init failures leave it null.
	 */
	private String initError = null;

	/**
	 * Every exception is caught and logged rather than rethrown, so the container always sees init
	 * succeed; failure is recorded only by leaving isInitialized false. Steps depend on earlier
	 * ones: the logger comes before anything logs, translatorPath before any resource path, and
	 * theMIMEManager before BuildSigningCeremony parses ceremony strings.
	 */
	public void init(ServletConfig config) throws ServletException {
		String msg = null;
		String temp = null;
		Properties props = new Properties();
		FileInputStream propStream = null;
		int retries = 0;

		try {
			super.init(config);

			// load the properties file
			translatorPath = new File(config.getServletContext().getRealPath("/")).getPath() + File.separator;

			// The properties file sits one directory above the web application root. For example,
			// root /apps/web/ gives /apps/web/../translator.properties.
			propStream = new FileInputStream(translatorPath
					+ "../translator.properties");
			props.load(propStream);
			propStream.close();

			// set up the logger
			isDebugEnabled = Boolean.valueOf(
					props.getProperty("Debug", "false")).booleanValue();
			String logServerHostname = props.getProperty(
					"logServerHostname", "localhost");
			String logServerPort = props.getProperty("logServerPort", "4560");
			theLogger = new Logger();
			theLogger.configure(isDebugEnabled, logServerHostname, logServerPort);

			theTranslatorUtils = new TranslatorUtils(theLogger);

			// get the hostname for the access control requests
			try {
				// This host string is sent with every authorization request in service. If the
				// lookup fails, a fixed placeholder name is used so init can continue.
				servletHostName = (InetAddress.getLocalHost()).toString();
			} catch (UnknownHostException ex) {
				theLogger.writeDebugTraceLog("Failed to get hostname");
				servletHostName = "unknownHostName";
			}

			theLogger.writeDebugTraceLog("Get the optional properties");

			// OPTIONAL
			contactFrequency = Integer.parseInt(props.getProperty(
					"contactFrequency", "900")) * 1000;

			defaultPage = props.getProperty("defaultPage", translatorPath
					+ "resource" + File.separator + "welcomePage.xfdl");

			submitRefresh = props.getProperty("submitRefresh", translatorPath
					+ "resource" + File.separator +  "submitRefresh.htm");

			writePreProcessResults = Boolean.valueOf(
					props.getProperty("writePreProcessResults", "false"))
					.booleanValue();

			printingPrefs = new ApplicationPrefs();
			printingPrefs.initFromProperties(props);

			productName = props.getProperty("PRODUCT_NAME",
					"IBM&#174; Workplace Forms(tm) Server - Webform Server");

			// REQUIRED
			theLogger.writeDebugTraceLog("Get fileCacheLocation");

			theFileCacheLocation = props.getProperty("fileCacheLocation");
			if (theFileCacheLocation == null) {
				msg = "No fileCacheLocation specified in the translator.properties file";
				throw new UWIException(msg);
			}
			// Properties.load keeps trailing spaces in a value, so they are trimmed before the
			// existence and directory checks.
			theFileCacheLocation = theFileCacheLocation.trim();
			File cacheDir = new File(theFileCacheLocation);
			theLogger.writeDebugTraceLog("Check if fileCacheLocation '" + theFileCacheLocation + "' exists");
			
			if (!cacheDir.exists()) {
				msg = "The fileCacheLocation '" + theFileCacheLocation + "' specified in the translator.properties file does not exist.";
				throw new UWIException(msg);
			}
			theLogger.writeDebugTraceLog("Check if fileCacheLocation '" + theFileCacheLocation + "' is a directory");
			if (!cacheDir.isDirectory()) {
				msg = "The fileCacheLocation '" + theFileCacheLocation + "' specified in the translator.properties file is not a directory.";
				throw new UWIException(msg);
			}

			theLogger.writeDebugTraceLog("Get the required properties");

			MAJOR_VERSION = props.getProperty("MAJOR_VERSION", "2");
			if (MAJOR_VERSION == null) {
				msg = "No MAJOR_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			MINOR_VERSION = props.getProperty("MINOR_VERSION", "5");
			if (MINOR_VERSION == null) {
				msg = "No MINOR_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			MAINT_VERSION = props.getProperty("MAINT_VERSION", "0");
			if (MAINT_VERSION == null) {
				msg = "No MAINT_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			CORE_MAJOR_VERSION = props.getProperty("CORE_MAJOR_VERSION", "6");
			if (CORE_MAJOR_VERSION == null) {
				msg = "No CORE_MAJOR_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			CORE_MINOR_VERSION = props.getProperty("CORE_MINOR_VERSION", "5");
			if (CORE_MINOR_VERSION == null) {
				msg = "No CORE_MINOR_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			CORE_MAINT_VERSION = props.getProperty("CORE_MAINT_VERSION", "2");
			if (CORE_MAINT_VERSION == null) {
				msg = "No CORE_MAINT_VERSION specified in the translator.properties file";
				throw new UWIException(msg);
			}

			BrowserWarnLevel = props.getProperty("detectBrowser", "warn");
			// compareToIgnoreCase lets "HALT" or "Warn" select the same messages as the lower-case
			// values.
			if (BrowserWarnLevel.compareToIgnoreCase("halt") == 0) {
				BrowserWarnMessage = props
						.getProperty("haltMessage",
								"Your browser is not fully compatible with IBM(R) Workplace Forms(tm) Server - Webform Server. In order to continue, you must use Internet Explorer 6.0 SP1 to view this form.");
			} else if (BrowserWarnLevel.compareToIgnoreCase("warn") == 0) {
				BrowserWarnMessage = props
						.getProperty(
								"warnMessage",
								"Your browser is not fully compatible with IBM(R) Workplace Forms(tm) Server - Webform Server. To take advantage of all "
										+ productName
										+ " options, we recommend you use Internet Explorer 6.0 SP1 to view this form.");
			} else {
				BrowserWarnMessage = "";
			}
			
			invalidBrowserFilePath = props.getProperty("invalidBrowserFile", translatorPath+"resource"+File.separator+"invalidBrowser.htm");
			invalidBrowserMessage = props.getProperty("invalidBrowserMessage", "Your browser is not compatible with IBM(R) Workplace Forms(tm) Server - Webform Server. In order to continue, you must use Internet Explorer 6.0 to view this form.");

			temp = props.getProperty("maxPrintProcesses", "3");
			if (temp == null) {
				msg = "No maxPrintProcesses specified in the translator.properties file";
				throw new UWIException(msg);
			}
			// A non-numeric value throws NumberFormatException. The final catch logs it and the
			// servlet stays uninitialized.
			maxPrintJobs = Integer.parseInt(temp);
			// Values outside 0 to 50 stop init. For example, 51 raises this UWIException, and
			// service then rejects requests with its message.
			if ((maxPrintJobs < 0) || (maxPrintJobs > 50)) {
				msg = "Invalid value for maxPrintProcesses: " + maxPrintJobs + "(must be between 0 and 50)";
				throw new UWIException(msg);
			}
			currentPrintJobs = 0;

			temp = props.getProperty("defaultFontName");
			if (temp == null) {
				msg = "No defaultFontName specified in the translator.properties file";
				throw new UWIException(msg);
			}
			FontFactory.setDefaultFontName(temp);

			String fontFileLocations = props.getProperty("fontDirectory");
			if (fontFileLocations == null) {
				msg = "No fontDirectory specified in the translator.properties file";
				throw new UWIException(msg);
			}
			
			// Before the fonts load, deletes plain files in the JVM temporary directory whose
			// names begin with "+~JF" and end in ".tmp"; directories are skipped.
			String tmpDirPath = System.getProperty("java.io.tmpdir");
			if(tmpDirPath != null) {
				theLogger.writeDebugTraceLog("Deleting temp font files from " + tmpDirPath);
				int filesDeleted = 0;
				
				File tmpDir = new File(tmpDirPath);
				if(tmpDir.exists() && tmpDir.isDirectory()) {
					File[] files = tmpDir.listFiles(new FileFilter() {
						public boolean accept(File file) {
							return !file.isDirectory() && file.getName().startsWith("+~JF") && file.getName().endsWith(".tmp");
						}
					});
					for(int i = 0; i < files.length; i++)
						files[i].delete();
					
					// The logged count is the number of files matched, not the number actually
					// removed, because the delete results are ignored.
					filesDeleted = files.length;
				}
				
				theLogger.writeDebugTraceLog("Deleted " + filesDeleted + " temp font files.");
			}

			theLogger.writeDebugTraceLog("Loading all fonts from fontDirectory "+(fontFileLocations));
			// fontDirectory may list several directories separated by commas; "fontsA,fontsB"
			// gives two locations.
			int fontsLoaded = FontFactory.setFontLocations(fontFileLocations.split(","));
			theLogger.writeDebugTraceLog(fontsLoaded + " fonts loaded.");

			temp = props.getProperty("tabCharacter", " ");
			if (temp == null) {
				msg = "No tabCharacter specified in the translator.properties file";
				throw new UWIException(msg);
			}
			// Only the first character of tabCharacter is used. An empty value makes charAt throw,
			// which stops init.
			char tabChar = temp.charAt(0);

			temp = props.getProperty("tabCharacterCount", "8");
			if (temp == null) {
				msg = "No tabCharacterCount specified in the translator.properties file";
				throw new UWIException(msg);
			}
			int tabCount = Integer.parseInt(temp);
			
			XFDLFont.setTabConfig(tabChar, tabCount);

			// Trims each comma-separated entry and quotes it. For example, " a , b" gives var
			// exemptBrowsers = ["a", "b"];
			temp = props.getProperty("exemptBrowsers");
			if (temp != null) {
				boolean first = true;
				StringTokenizer st = new StringTokenizer(temp, ",");
				exemptBrowsers = "var exemptBrowsers = [";
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (first == false) {
						exemptBrowsers = exemptBrowsers + ", ";
					} else {
						first = false;
					}
					exemptBrowsers = exemptBrowsers + "\"" + token.trim() + "\"";
				}
				exemptBrowsers = exemptBrowsers + "];";
			} else {
				exemptBrowsers = "var exemptBrowsers = null;";
			}
			
			/*
			 * concatenate WEB-INF XSL style sheet directory to the translator
			 * path
			 */
			String xslDir = "WEB-INF" + File.separator + "XSLT";

			theLogger.writeDebugTraceLog("Initialize the API, theIFX, theXFDL, theDTK, and theIDFactory ("
							+ System.getProperty("java.library.path") + ")");
			// The core version is passed twice, each time as the dotted string made from the three
			// CORE_* values; the defaults give "6.5.2".
			DTK.initialize("Webform Server", CORE_MAJOR_VERSION + "."
					+ CORE_MINOR_VERSION + "." + CORE_MAINT_VERSION,
					CORE_MAJOR_VERSION + "." + CORE_MINOR_VERSION + "."
							+ CORE_MAINT_VERSION);
			// Each API handle is checked for null, so a missing interface ends init with a named
			// message instead of failing later inside a request.
			theIFX = DTK.getGlobalIFX();
			if (theIFX == null) {
				msg = "Could not find IFX interface";
				throw new UWIException(msg);
			}
			theXFDL = IFSSingleton.getXFDL();
			if (theXFDL == null) {
				msg = "Could not find XFDL interface";
				throw new UWIException(msg);
			}
			theDTK = DTK.getInstance();
			if (theDTK == null) {
				msg = "Could not find dtk interface";
				throw new UWIException(msg);
			}
			theIDFactory = IFSSingleton.getIdentifierFactory();
			if (theIDFactory == null) {
				msg = "Could not find IDFactory interface";
				throw new UWIException(msg);
			}
			theMIMEManager = IFSSingleton.getMIMEManager();
			if (theMIMEManager == null) {
				msg = "Could not find MIMEManager interface";
				throw new UWIException(msg);
			}

			/* load the English viewer locale */
			ViewerENLocale locale = new ViewerENLocale();

			// initialize the signing ceremony arraylist
			theCeremonies = new ArrayList();
			// Loads both signing-ceremony forms now, so later sign requests only duplicate forms
			// already in memory.
			BuildSigningCeremony(props);

			theClickWrap = new ClickWrap(theLogger);

			/* prepare the style sheets */
			theLogger.writeDebugTraceLog("Prepare and preload the style sheets");

			// Builds one XSLT processor per supported form-version family, each from its master
			// style sheet under WEB-INF/XSLT. createHTML picks one by form version.
			xsltProcessor60 = new XSLT4JProcessor(translatorPath + xslDir
					+ File.separator + "60" + File.separator + "60Master.xsl");

			xsltProcessor61 = new XSLT4JProcessor(translatorPath + xslDir
					+ File.separator + "61" + File.separator + "61Master.xsl");

			xsltProcessor62 = new XSLT4JProcessor(translatorPath + xslDir
					+ File.separator + "62" + File.separator + "62Master.xsl");

			xsltProcessor64 = new XSLT4JProcessor(translatorPath + xslDir
					+ File.separator + "64" + File.separator + "64Master.xsl");

			xsltProcessor65 = new XSLT4JProcessor(translatorPath + xslDir
					+ File.separator + "65" + File.separator + "65Master.xsl");

			theLogger.writeDebugTraceLog("Print config: "+ printingPrefs.toString());
			
			/* Set up our extensions */
			new InternalViewerExtensions(translatorPath + "WEB-INF" + File.separator  + "lib");

			/* create access control client */
			theLogger.writeDebugTraceLog("Create Access Control client.");
			AccessControlClient client = null;

			// acPort has no default, so a missing property ends init here, after every other step
			// has already run.
			if ((temp = props.getProperty("acPort")) != null) {
				acPort = Integer.parseInt(temp);
			} else {
				msg = "No acPort specified in the translator.properties file";
				throw new UWIException(msg);
			}

			acHostname = props.getProperty("acHostname", "localhost");

			acConnectRetries = Integer.parseInt(props.getProperty(
					"acConnectRetries", "5"));

			acc = new AccessControlClient(acHostname, acPort, acConnectRetries);

			/* Initialization completed successfully */
			isInitialized = true;
		} catch (UWIException ex) {
			// Only this catch records initError; other failures produce the rejection text in
			// service without any detail.
			initError = ex.getMessage();
			theLogger.writeThrowableErrorLog(ex);
		} catch (FileNotFoundException ex) {
			theLogger.writeThrowableErrorLog(ex);

		} catch (IOException ex) {
			theLogger.writeThrowableErrorLog(ex);

		} catch (TransformerConfigurationException ex) {
			theLogger.writeThrowableErrorLog(ex);
		}
		catch(Exception ex)
		{
			theLogger.writeThrowableErrorLog(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Frees the in-memory ceremony forms when the container unloads the servlet. Errors are only
	 * logged.
	 */
	public void destroy() {
		try {
			CleanupSigningCeremony();
		} catch (UWIException ex) {
			theLogger.writeThrowableErrorLog(ex);
		} catch (Exception ex2) {
			theLogger.writeThrowableErrorLog(ex2);
			ex2.printStackTrace();
		}
	}

	/**
	 * Reads two ceremony forms from the resource directory and appends them to theCeremonies: the
	 * default one first at index 0, then the ClickWrap one at index 1. The default comes from the
	 * signingCeremony property, a MIME-style string whose file parameter names the form. For
	 * example, text/plain; file="SignCeremony.xfdl" resolves to the web root plus
	 * resource/SignCeremony.xfdl.
	 */
	public void BuildSigningCeremony(Properties props) throws UWIException,
			FileNotFoundException, IOException {
		String msg;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		FormNodeP form = null;

		int readErrCode = 0;

		String ceremonyInfo = props.getProperty("signingCeremony",
				"text/plain; file=\"SignCeremony.xfdl\"");
		MimeStringParser msp = new MimeStringParser(theMIMEManager,
				ceremonyInfo);
		String filename = translatorPath + "resource"
				+ File.separator + msp.FindKey("file");

		fis = new FileInputStream(new File(filename));
		bis = new BufferedInputStream(fis);
		// The buffered stream is closed in finally even if parsing throws. Closing it also closes
		// the FileInputStream underneath.
		try {
			form = readTheForm(bis);
		} finally {
			bis.close();
		}

		if (form == null) {
			msg = "Reading default signing ceremony file [" + filename
					+ "] failed";
			throw new UWIException(msg);
		}

		// The default ceremony has empty engine, CSP and supportHTML strings, which is why
		// GetSignEngine starts its search at index 1.
		theCeremonies.add(new SigningCeremony("", "", filename, form, ""));

		// The second ceremony description is fixed in code rather than read from the properties.
		// Its engine, csp and supportHTML keys become the ceremony's matching fields.
		ceremonyInfo = "text/plain; engine=\"ClickWrap\"; file=\"ClickWrap.xfdl\"";
		msp = new MimeStringParser(theMIMEManager, ceremonyInfo);
		filename = translatorPath + "resource" + File.separator+ msp.FindKey("file");

		fis = new FileInputStream(new File(filename));
		bis = new BufferedInputStream(fis);
		try {
			form = readTheForm(bis);
		} finally {
			bis.close();
		}

		if (form == null) {
			msg = "Reading file [" + filename + "] for signing ceremony ["
					+ msp.FindKey("engine") + "] failed";
			throw new UWIException(msg);
		}

		theCeremonies.add(new SigningCeremony(msp.FindKey("engine"), msp
				.FindKey("csp"), filename, form, msp.FindKey("supportHTML")));
	}

	/**
	 * Destroys each ceremony form. It does nothing when init failed before the list was created.
	 */
	public void CleanupSigningCeremony() throws UWIException {
		int i = 0;

		if (theCeremonies != null) {
			for (i = 0; i < theCeremonies.size(); i++) {
				((SigningCeremony) theCeremonies.get(i)).getForm().destroy();
			}

		}

	}

	/**
	 * Handles one request: optional debug capture, init and action checks, authorization, dispatch
	 * by action, and a finally block that releases the authorization. Every exception from these
	 * steps becomes an HTML error page through generateError, so nothing is thrown to the
	 * container.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		TranslatorParam tParam = null;
		boolean sessionCreated = false;

		if (isDebugEnabled) {
			Enumeration reqEnum = null;
			Object key = null;

			// Clear debugging class attributes
			debugger.set(new Debugger());

			// Get header information
			reqEnum = request.getHeaderNames();
			String text = new String("");
			while (reqEnum.hasMoreElements()) {
				key = reqEnum.nextElement();
				String val = request.getHeader((String) key);
				// keep credentials out of the log
				String logVal = ("authorization".equalsIgnoreCase((String) key)
						|| "cookie".equalsIgnoreCase((String) key)) ? "****" : val;
				text += "\t" + key + ": " + logVal + "\n";
				((Debugger) debugger.get()).addHeader((String) key, val);
			}
			theLogger.writeDebugTraceLog("the request headers:\n"
					+ text);
		}

		try {

			if (!isInitialized) {
				throw new UWIException("Invalid state: Initialization was unsuccessful."
							+ ((initError != null) ? " (" + initError + ")" : ""));
			}

			// Parameters are parsed before TranslatorParam is built, because its constructor
			// receives the parameter table.
			Hashtable reqParams = parseParameters(request, (Debugger) debugger.get());

			// Set up object to hold various info
			tParam = new TranslatorParam(theLogger, request, response, theFileCacheLocation, reqParams);

			if (tParam.getAction() == null) {
				throw new UWIException(tParam.getURIPrefix() + "Action variable null.");
			}

			// check that action matches the incoming method
			if (request.getMethod().compareToIgnoreCase("POST") == 0) {
				if	(!(tParam.getAction().equalsIgnoreCase("enclose") 	||
					tParam.getAction().equalsIgnoreCase("extract")		||
					tParam.getAction().equalsIgnoreCase("display")		||
					tParam.getAction().equalsIgnoreCase("remove")		||
					tParam.getAction().equalsIgnoreCase("save")			|| 
					tParam.getAction().equalsIgnoreCase("open")			|| 
					tParam.getAction().equalsIgnoreCase("refresh")		|| 
					tParam.getAction().equalsIgnoreCase("sign") 		|| 
					tParam.getAction().equalsIgnoreCase("print") 		||
					tParam.getAction().equalsIgnoreCase("pagedone") 	||
					tParam.getAction().equalsIgnoreCase("signdone") 	||
					tParam.getAction().equalsIgnoreCase("submit") 		|| 
					tParam.getAction().equalsIgnoreCase("done")			||
					tParam.getAction().equalsIgnoreCase("signature"))) 
				{
					throw new UWIException(tParam.getURIPrefix() + "Action: " + tParam.getAction() + " used incorrect method: " + request.getMethod());
				}
			} else {
				if (!(tParam.getAction().equalsIgnoreCase("image") 
						|| tParam.getAction().equalsIgnoreCase("ping")
						|| tParam.getAction().equalsIgnoreCase("toolbelt"))) 
					{
					throw new UWIException(tParam.getURIPrefix() + "Action: " + tParam.getAction() + " used incorrect method: " + request.getMethod());
				}
			}
			
            theLogger.writeDebugTraceLog(tParam.getURIPrefix() + "Action: " + tParam.getAction() + "  FI: " + tParam.getFormInstance());			

            /*
			 * Every action needs authorization. Most actions
			 * will have an FI, if not using "none"
			 */
			if (!acc.getAuth(tParam, theIDFactory.getUUID(true), servletHostName)) {
				theLogger.writeUserInfoFailureErrorLog(tParam.getFormInstance(), tParam.getFormName(), tParam.getUserInfo());
				throw new UWIException("Couldn't authorize for FormInstance: " + tParam.getFormInstance() + "  with UserInfo: " + tParam.getUserInfo());
			}

			// Set only after authorization succeeds, so the finally block releases authorization
			// only for requests that obtained it.
			sessionCreated = true;

			// "open" and "toolbelt" both create a new instance; chooseInputStream makes toolbelt
			// read the configured default page.
			if (tParam.getAction().equalsIgnoreCase("open")
					|| tParam.getAction().equalsIgnoreCase("toolbelt")) {
				theLogger.writeDebugTraceLog("New instance: "
						+ tParam.getFormInstance() + "  with UserInfo: "
						+ tParam.getUserInfo() + "");
				doNew(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("ping")) {
				// A ping answers with an empty image/jpeg body and does no form work.
				response.setContentType("image/jpeg");
				response.setContentLength(0);
			} else if (tParam.getAction().equalsIgnoreCase("remove")
					|| tParam.getAction().equalsIgnoreCase("enclose")) {
				doAddRemove(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("image")
					|| tParam.getAction().equalsIgnoreCase("display")
					|| tParam.getAction().equalsIgnoreCase("extract")) {
				doFileReturn(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("save")) {
				SaveForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("print")) {
				PrintForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("pagedone")) {
				PageDoneForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("submit")) {
				SubmittedForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("done")
					|| tParam.getAction().equalsIgnoreCase("SIGNdone")) {
				DoneForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("refresh")) {
				RefreshForm(tParam);
			} else if (tParam.getAction().equalsIgnoreCase("signature")) {
				SignForm(tParam);
			} else {
				throw new UWIException("Invalid "
						+ tParam.getURIPrefix() + "Action parameter: "
						+ tParam.getAction() + " for FormInstance: "
						+ tParam.getFormInstance());
			}

		} catch (Exception exp) {
           // When tParam was never built, the error is logged against form instance "none" with an
           // empty form name.
           generateError(response, 
			   (tParam != null ? tParam.getFormInstance() : "none"),
			   (tParam != null ? tParam.getFormName() : ""), 
			   exp);

		} finally {
			if (acc != null && sessionCreated) {
				try {
					// An error while releasing produces a second error page, written to the same
					// response.
					acc.releaseAuth(tParam.getFormInstance());
				} catch (UWIException uwiexp) {
					generateError(response, tParam.getFormInstance(), tParam.getFormName(), uwiexp);
				}
			}

			// Expires 0 marks the response as already expired on every outcome, error pages
			// included.
			response.setDateHeader("Expires", 0);
			// Prevents caching at the proxy server
		}

		if (isDebugEnabled) {
			theLogger.writeDebugTraceLog("End of service");
		}
		return;
	}

	/**
	 * Collects all request parameters into one Hashtable keyed by name. The standard servlet
	 * parameters come first, then, for multipart/form-data bodies, whatever
	 * parseSubmit.doSubmitParse adds. For a repeated name only the first value is kept, because
	 * getParameter returns the first. The handlers also read byte arrays from this table, such as
	 * openFilePicker in doNew and encloseFilePicker in doAddRemove.
	 */
	private Hashtable parseParameters(HttpServletRequest req, Debugger debug) throws UWIException {
		// Get the parameters one at a time
		String value = null;
		String name = null;
		Hashtable parameters = new Hashtable();
		String type = req.getContentType();

		Enumeration namesOnly = req.getParameterNames();
		while (namesOnly.hasMoreElements()) {
			name = (String) namesOnly.nextElement();

			value = req.getParameter(name);
			parameters.put(name, value);

			if (debug != null) {
				debug.addParameter(name, value, "url");
			}
		}

		// Get the parameters off the multipart request body
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseSubmit.doSubmitParse(req, parameters, debug);
		}

		return parameters;
	}

	/**
	 * Handles "done" and "signdone". When SigButtonSID is present it drives the signing page:
	 * DELETE removes the signature and rebuilds the page, SIGNPAGE.ACCEPT validates and signs
	 * through the ClickWrap ceremony, and any other trigger redisplays the form. Without it, the
	 * posted values are merged; a form whose computed values changed is redisplayed with a message
	 * instead of being finished.
	 */
	private void DoneForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException {
		FormNodeP theForm = null;
		FormNodeP node = null;
		FormNodeP[] changeList = null;
		String origFile = null;
		String trigger = null;
		MimeStringParser signFormat = null;
		String signatureRef = null;
		String signatureParent = null;
		String clickWrapDoc = null;
		String verifyError = null;
		Hashtable reqParams = tParam.getReqParams();

		try {
			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			// TriggerItem is read raw here. updateForm URL-decodes it only for actions other than
			// submit and done.
			trigger = (String) reqParams.get("TriggerItem");
			String sigButtonSid = (String) reqParams.get("SigButtonSID");

			if (sigButtonSid != null)
			{
				signFormat = ParseSignFormat(theForm
						.getLiteralByRef(sigButtonSid + ".signformat", 0));

				if (trigger.compareTo("SignCeremony.DELETE") == 0) {
					// The signature reference is relative to the button's parent. A value without
					// a dot, such as "SIG1" under parent "PAGE1", becomes "PAGE1.SIG1"; a dotted
					// value is used unchanged.
					signatureParent = theForm.dereference(sigButtonSid, 0,
							131072).getParent()
							.getReference();
					signatureRef = theForm.getLiteralByRef(sigButtonSid
							+ ".signature", 0);
					if (signatureRef.indexOf(".") == -1) {
						signatureRef = signatureParent + "." + signatureRef;
					}

					node = theForm.dereference(signatureRef, 0,
							131072);
					if (node != null) {
						theForm.deleteSignature(node);
					}

					// fromCGI false writes theForm.orig without sending it, so BuildSignForm can
					// answer with the refreshed signing page.
					updateFormFinish(origFile, theForm, tParam, sigButtonSid,
							false);
					BuildSignForm(reqParams, theForm, tParam, sigButtonSid,
							signFormat, null);
				} else if (trigger.compareTo("SIGNPAGE.ACCEPT") == 0)
				{
					// Only a ceremony found after index 0 whose engine is ClickWrap can accept.
					// Every other case throws.
					int ceremonyIndex = GetSignEngine(signFormat);

					if (ceremonyIndex > 0 && ((SigningCeremony) theCeremonies.get(ceremonyIndex))
							.getEngine().compareTo("ClickWrap") == 0) {
						verifyError = theClickWrap.Validate(tParam,
								signFormat, reqParams);
						// A null from Validate means the answers passed; otherwise its text
						// becomes the message on the redisplayed signing page. When SignForm
						// returns text, that text is shown in the same way and the form is not
						// written.
						if (verifyError == null) {
							clickWrapDoc = theClickWrap.SignForm(reqParams,
									theForm, sigButtonSid, tParam);
							if (clickWrapDoc != null) {
								BuildSignForm(reqParams, theForm, tParam,
										sigButtonSid, signFormat,
										clickWrapDoc);
								return;
							} else {
								updateFormFinish(origFile, theForm, tParam,
										sigButtonSid, false);
								BuildSignForm(reqParams, theForm, tParam,
										sigButtonSid, signFormat, null);
							}
						} else {
							BuildSignForm(reqParams, theForm, tParam,
									sigButtonSid, signFormat, verifyError);
						}
					} else {
						throw new UWIException(
								"SIGNPAGE.ACCEPT pressed, but no acceptable sign ceremony exists. This is an internal error, please report it to ZenmeZa Support immediately.");
					}
				} else {
					createHTML(origFile, theForm, tParam, null, null);
				}
			} else 
			{
				changeList = theForm.getChangeList();

				// updateForm merges the posted values of the current page. A returned trigger is
				// stored in global.global.triggeritem unless a signature locks that option.
				trigger = updateForm(origFile, theForm, tParam, reqParams);
				if (trigger != null && trigger.length() > 0) {
					node = theForm.dereference("global.global.triggeritem", 0,
							65536);
					if ((node == null) || (!node.isLockedBySignature(true))) {
						theForm.setLiteralByRefEx(null,
								"global.global.triggeritem", 0, null, null,
								trigger);
					}
				}

				// A change to a computed value means the page the user saw is stale. The form is
				// saved without output, marked dirty and rendered again with a message rather than
				// finished.
				if (GetComputeRefreshDelta(theForm.getChangeList())) {
					tParam.setDirtyFlag();
					updateFormFinish(origFile, theForm, tParam, trigger, false);
					createHTML(
							origFile,
							theForm,
							tParam,
							"The form you submitted has changed based on your input. Please review the changes and then retry the submission.",
							null);
				} else {
					// fromCGI true writes the form and its transmittal, then streams the
					// transmittal to the client; see updateFormFinish.
					updateFormFinish(origFile, theForm, tParam, trigger, true);
				}
			}

		} 
		finally
		{
			// The form is destroyed on every path, including the early return and any exception.
			if(theForm != null)
				theForm.destroy();
		}
	}

	/**
	 * Handles "submit". It merges the posted page and stores the trigger. If a computed value
	 * changed, it answers with the submit-refresh page; otherwise it writes the form and its
	 * transmittal and streams the transmittal.
	 */
	private void SubmittedForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException {
		FormNodeP theForm = null;
		FormNodeP node = null;
		FormNodeP[] changeList = null;
		String origFile = null;
		String trigger = null;
		MimeStringParser mspObject = null;
		String mimeType = null;

		String csp = null;
		String engine = null;

		String sigButtonSid;
		String signatureRef;
		String signatureParent;
		String displayFormats[];
		String mustSign[];
		String certHint[];

		Hashtable reqParams = tParam.getReqParams();

		try {

			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			changeList = theForm.getChangeList();
			trigger = updateForm(origFile, theForm, tParam, reqParams);

			if (trigger != null && trigger.length() > 0) {
				node = theForm.dereference("global.global.triggeritem", 0,
						65536);
				if ((node == null) || (!node.isLockedBySignature(true))) {
					theForm.setLiteralByRefEx(null,
							"global.global.triggeritem", 0, null, null,
							trigger);
				}
			}

			// On refresh the form is saved first, so the next request rereads the recomputed
			// values. The method returns before any transmittal is written.
			if (GetComputeRefreshDelta(theForm.getChangeList())) {
				tParam.setDirtyFlag();
				updateFormFinish(origFile, theForm, tParam, trigger, false);
				generateSubmitRefresh(tParam);
				return;
			}

			sigButtonSid = (String) reqParams.get("SigButtonSID");
			if (sigButtonSid != null) {
				String signFormat = theForm.getLiteralByRef(sigButtonSid
						+ ".signformat", 0);

				FormNodeP signature = theForm.dereference(sigButtonSid, 0,
						131072);

				mspObject = ParseSignFormat(signFormat);
				updateFormFinish(origFile, theForm, tParam, trigger, true);

			} else {
				updateFormFinish(origFile, theForm, tParam, trigger, true);
			}

		} finally
		{
			if(theForm != null)
				theForm.destroy();
		}
	}

	/**
	 * Handles "save". It merges the posted page and returns the saved form as a download, unless a
	 * computed value changed; then the form is redisplayed with a message and nothing is
	 * downloaded.
	 */
	private void SaveForm(TranslatorParam tParam) throws UWIException, IOException, SAXException
	{
		FormNodeP theForm = null;
		FormNodeP node = null;
		FormNodeP changeList[] = null;
		String origFile = null;
		String trigger = null;
		Hashtable reqParams = tParam.getReqParams();

		try {
			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			changeList = theForm.getChangeList();
			trigger = updateForm(origFile, theForm, tParam, reqParams);
			if (trigger != null && trigger.length() > 0) {
				// The toolbelt's own save trigger is not written to triggeritem, and
				// updateFormFinish also skips the saveformat lookup for it.
				if (!trigger.equalsIgnoreCase("TOOLBELT_SAVE")) {
					node = theForm.dereference("global.global.triggeritem", 0,
							65536);
					if ((node == null) || (!node.isLockedBySignature(true))) {
						theForm.setLiteralByRefEx(null,
								"global.global.triggeritem", 0, null, null,
								trigger);
					}
				}
			}

			if (GetComputeRefreshDelta(theForm.getChangeList())) {
				tParam.setDirtyFlag();
				updateFormFinish(origFile, theForm, tParam, trigger, false);
				createHTML(
						origFile,
						theForm,
						tParam,
						"The form you are about to save has changed based on your input. Please review the changes and then retry the save operation.",
						null);
			} else {
				updateFormFinish(origFile, theForm, tParam, trigger, true);
			}

		}
		finally
		{
			if(theForm != null)
				theForm.destroy();
		}
	}

	/**
	 * Handles "signature", where TriggerItem is the signature button's reference. It merges the
	 * posted page, saves it, and then shows either a refresh message or the signing page that
	 * BuildSignForm builds for that button.
	 */
	private void SignForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException 
	{
		MimeStringParser msp = null;
		String mimeType = null;
		FormNodeP theForm = null;
		String trigger = null;
		FormNodeP node = null;
		FormNodeP changeList[] = null;
		String origFile = null;
		String errorMsg = null;

		// An empty list means BuildSigningCeremony never completed, since on success it adds two
		// entries.
		if (theCeremonies.size() == 0)
			throw new UWIException(
					"Application has not been configured to support signing.");

		Hashtable reqParams = tParam.getReqParams();
		try {
			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			changeList = theForm.getChangeList();
			trigger = updateForm(origFile, theForm, tParam, reqParams);

			if (trigger != null && trigger.length() > 0) {
				node = theForm.dereference("global.global.triggeritem", 0,
						65536);
				if ((node == null) || (!node.isLockedBySignature(true))) {
					theForm.setLiteralByRef("global.global.triggeritem", 0,
							trigger);
				}
			}

			// The change list is taken after updateForm and the triggeritem write, so the refresh
			// test sees this request's edits. The form is written before the test, so the edits
			// are kept either way.
			changeList = theForm.getChangeList();
			updateFormFinish(origFile, theForm, tParam, trigger, false);

			if (GetComputeRefreshDelta(changeList)) {
				tParam.setDirtyFlag();
				errorMsg = "IBM(R) Workplace Forms(tm) Server - Webform Server must refresh your form before you can sign it.  This refresh will occur automatically when you click OK.  Please try to sign the form again after the refresh.";
				createHTML(origFile, theForm, tParam, errorMsg, null);
				return;
			}

			// The button's signformat option decides which ceremony GetSignEngine picks. A missing
			// option gives a null parser, which GetSignEngine maps to -1.
			msp = ParseSignFormat(theForm.getLiteralByRef(trigger + ".signformat", 0));
			BuildSignForm(reqParams, theForm, tParam, trigger, msp, null);

		} finally 
		{
			if(theForm != null) 
				theForm.destroy();
		}
	}

	/**
	 * Builds the signing page as a copy of the default ceremony form and renders it under
	 * theForm.sig. With an existing signature, the page shows the signer details and verification
	 * result, SIGN is off, and DELETE is enabled only for ClickWrap signatures on an unlocked
	 * button. Without a signature, DELETE is off, SIGN is on unless the button is locked, and the
	 * SIGNPAGE of a matching ceremony is swapped in. A non-null verifyError is shown as the page's
	 * message.
	 */
	private void BuildSignForm(Hashtable reqParams, FormNodeP theForm,
			TranslatorParam tParam, String sigButtonSid, MimeStringParser msp, String verifyError)
			throws UWIException, IOException, SAXException
	{
		FormNodeP signature = null;
		FormNodeP sigButton = null;
		FormNodeP dupForm = null;
		String filePath = tParam.getFormInstanceLocation() + "theForm.sig";
		String signatureParent = null;
		String signatureRef = null;
		int ceremonyIndex = -1;

		// copy the Sign Ceremony from the pre-loaded set
		dupForm = ((SigningCeremony) theCeremonies.get(0)).getForm()
				.duplicate(null, 4, null);

		try
		{

			// look up the DELETE and SIGN buttons
			sigButton = dupForm.dereference("SignCeremony.DELETE", 0,
					131072);
			sigButton = dupForm.dereference("SignCeremony.SIGN", 0,
					131072);

			// get the signature
			sigButton = theForm.dereference(sigButtonSid, 0,
					131072);
			// As in DoneForm, a dotted signature value is used as is, and a bare one is prefixed
			// with the button's parent reference.
			signatureParent = sigButton.getParent().getReference();
			signatureRef = sigButton.getLiteralByRef("signature", 0);
			// Without a non-empty signature option, signature stays null and the no-signature
			// branch runs.
			if (signatureRef != null && signatureRef.length() > 0) {

				if (signatureRef.indexOf(".") == -1) {
					signatureRef = signatureParent + "." + signatureRef;
				}

				signature = theForm.dereference(signatureRef, 0,
						131072);
			}

			if (signature != null) {
				Signature sig = signature.getSignature();
				SecurityEngine se = null;
				SecurityEngineFactory sef = null;
				String engineName = null;

				// Change the DELETE url and set the button to active
				if (!sigButton.isLockedBySignature(true) && sig != null) {
					se = sig.getEngine();
					if (se != null) {

						sef = se.getSecurityEngineFactory();
						if (sef != null) {
							engineName = sef.getName();

							// We can only delete ClickWrap signatures
							if (engineName != null
									&& engineName.equalsIgnoreCase("ClickWrap")) {
								dupForm
										.setLiteralByRef(
												"SignCeremony.DELETE.active",
												0, "on");
								dupForm.setLiteralByRef(
										"SignCeremony.DELETE.url[0]", 0,
										tParam.getFilterLocation());
							}
						}
					}
				}

				// Change the SIGN button's active property to off
				dupForm.setLiteralByRef("SignCeremony.SIGN.active", 0, "off");
				dupForm.setLiteralByRef("SignCeremony.OK.url[0]", 0, tParam
						.getFilterLocation());

				// modify the copied sign ceremony form
				PopulateSignerInfo(theForm, signature, dupForm);

				// A verification message from the caller takes precedence; the signature's own
				// status is checked only when there is none.
				if (sig != null && verifyError == null) {
					// add check for sig valid
					verifyError = GetSignatureVerifyError(sig);
				}
			} else {
				// Change the DELETE button's active property to off
				dupForm.setLiteralByRef("SignCeremony.DELETE.active", 0, "off");
				dupForm.setLiteralByRef("SignCeremony.OK.url[0]", 0, tParam
						.getFilterLocation());
				dupForm.setLiteralByRef("SignCeremony.DELETE.url[0]", 0, tParam
						.getFilterLocation());

				if (sigButton.isLockedBySignature(true)) {
					dupForm.setLiteralByRef("SignCeremony.SIGN.active", 0,
							"off");
				} else {
					dupForm.setLiteralByRef("SignCeremony.SIGN.active", 0, "on");
				}

				// Get the signing ceremony associated to sigButtonSid,
				// we will replace the signing page with it
				if ((ceremonyIndex = GetSignEngine(msp)) > 0) {
					dupForm.dereference("SIGNPAGE", 0,
							393216).destroy();
					FormNodeP signPage = ((SigningCeremony) theCeremonies
							.get(ceremonyIndex)).getForm().dereference(
							"SIGNPAGE", 0, 393216);

					if(verifyError == null) {
						signPage = signPage.duplicate(dupForm.dereference(
								"SignCeremony", 0,
								393216),
								2, null);
					} else {
						signPage = signPage.duplicate(dupForm.dereference(
								"SignCeremony", 0,
								393216),
								3, null);
					}
					
					// Get any relevant information out of the ceremony about
					// the signature
					if (((SigningCeremony) theCeremonies.get(ceremonyIndex))
							.getEngine().compareTo("ClickWrap") == 0) {
						theClickWrap.SetInfo(signPage, msp);

						// After a failed validation, the user's earlier answers are written back
						// so the redisplayed page keeps them. Each answer is copied only if it was
						// posted.
						if (verifyError != null) {
							String answer1 = (String) reqParams
									.get("SIGNPAGE.ANSWER1_TEXT");
							String answer2 = (String) reqParams
									.get("SIGNPAGE.ANSWER2_TEXT");
							String answer3 = (String) reqParams
									.get("SIGNPAGE.ANSWER3_TEXT");
							String answer4 = (String) reqParams
									.get("SIGNPAGE.ANSWER4_TEXT");
							String answer5 = (String) reqParams
									.get("SIGNPAGE.ANSWER5_TEXT");
							String echoInput = (String) reqParams
									.get("SIGNPAGE.ECHO_INPUT");

							if (answer1 != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ANSWER1_TEXT.value", 0,
										answer1);
							}
							if (answer2 != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ANSWER2_TEXT.value", 0,
										answer2);
							}
							if (answer3 != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ANSWER3_TEXT.value", 0,
										answer3);
							}
							if (answer4 != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ANSWER4_TEXT.value", 0,
										answer4);
							}
							if (answer5 != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ANSWER5_TEXT.value", 0,
										answer5);
							}
							if (echoInput != null) {
								dupForm.setLiteralByRef(
										"SIGNPAGE.ECHO_INPUT.value", 0,
										echoInput);
							}
						}
					}
				}
			}
			// createHTML receives sigButtonSid, which makes it title the page "Signing Ceremony"
			// and skip the current-page lookup.
			filePath = tParam.getFormInstanceLocation() + "theForm.sig";
			createHTML(filePath, dupForm, tParam, verifyError, sigButtonSid);
		} 
		finally
		{
			if(dupForm != null) {
				dupForm.destroy();
			}
		}
	}

	/**
	 * Parses the signature demographics text into fields of the ceremony copy. The title depends
	 * on a status phrase in the text. Signer, CSP and hash are each the text after their label up
	 * to a blank line "\r\n\r\n". Certificate information takes precedence; only when it is
	 * missing does the info label change and the additional information fill the box.
	 */
	private void PopulateSignerInfo(FormNodeP theForm, FormNodeP signature,
			FormNodeP dupForm) throws UWIException, IOException, SAXException {

		String signerReference = null;
		String signatureReference = null;
		String certInfo = null;
		String findString = null;
		String signerInfo = null;
		String searchString = null;
		int indexOfSearchString = 0;
		int indexOfLastString = 0;

		String title = null;
		String signer = null;
		String csp = null;
		String hash = null;
		String additionalInfo = null;

		signerInfo = theForm.getSignatureDemographics(signature, true,
				new ShortHolder());

		// The VALID phrase is tested first, and text containing neither phrase gets the Invalid
		// title.
		if (signerInfo.indexOf("Signature is VALID") != -1) {
			title = new String("Signature is Valid");
		} else if (signerInfo.indexOf("Signature is UNVERIFIABLE") != -1) {
			title = new String("Signature is Unverifiable");
		} else {
			title = new String("Signature is Invalid");
		}

		signer = theTranslatorUtils.GetSubstring(signerInfo, "Signer:   ",
				"\r\n\r\n");
		csp = theTranslatorUtils
				.GetSubstring(signerInfo, "CSP:   ", "\r\n\r\n");
		hash = theTranslatorUtils.GetSubstring(signerInfo,
				"Hash Algorithm:   ", "\r\n\r\n");

		certInfo = theTranslatorUtils.GetSubstring(signerInfo,
				"Certificate Information:\r\n\r\n", null);
		additionalInfo = theTranslatorUtils.GetSubstring(signerInfo,
				"Additional Information:\r\n\r\n", null);

		dupForm.setLiteralByRef("SignCeremony.TITLE.value", 0, title);

		if (signer != null) {
			dupForm.setLiteralByRef("SignCeremony.SIGNER_TEXT.value", 0,
					signer);
		}
		if (csp != null) {
			dupForm.setLiteralByRef("SignCeremony.CSP_TEXT.value", 0, csp);
		}
		if (hash != null) {
			dupForm.setLiteralByRef("SignCeremony.HASH_TEXT.value", 0, hash);
		}
		if (certInfo != null) {
			dupForm.setLiteralByRef("SignCeremony.INFO_TEXT.value", 0, certInfo);
		} else if (additionalInfo != null) {
			dupForm.setLiteralByRef("SignCeremony.INFO_LABEL.value", 0,
					"Additional Information:");
			dupForm.setLiteralByRef("SignCeremony.INFO_TEXT.value", 0,
					additionalInfo);
		}
	}

	/**
	 * Turns the signature status bits into a single localized message. flags and stringNums are
	 * parallel arrays: the first flag, in array order, that is set in the status selects the
	 * string number at the same index. So with two bits set, only the one listed earlier is
	 * reported. A status of 0, or one with no listed bit, gives null.
	 */
	private String GetSignatureVerifyError(Signature sig) throws UWIException {
		int retVal = sig.getStatus();
		String errorText = null;

		if (retVal == 0) {
			return null;
		}

		int flags[] = { 0x00000001, 0x00000002, 0x00000004, 0x00000008,
				0x00000010, 0x00000400, 0x00000800, 0x00000020, 0x00000040,
				0x00001000, 0x00002000, 0x00004000, 0x00000080, 0x00000200,
				0x00000100, 0x00008000, 0x00020000, 0x00010000, 0x00040000,
				0x00080000, 0x00100000, 0x00200000, 0x00400000, 0x00800000,
				0x01000000, 0x02000000, 0x04000000 };

		int stringNums[] = { 0x000034d7, 0x000034d8, 0x000034d9, 0x000034f0,
				0x000034f1, 0x00003615, 0x00003616, 0x000034f2, 0x000034db,
				0x00003617, 0x00003618, 0x00003619, 0x000034da, 0x00003514,
				0x00003515, 0x00003516, 0x000004d8, 0x0000035b, 0x000004da,
				0x000004db, 0x000004dc, 0x000004dd, 0x000004f8, 0x0000066d,
				0x00000d89, 0x00000d8a, 0x00000d8b };

		// Array order, not bit value, decides which bit wins; flags[5] is tested before flags[7]
		// although its value is larger.
		for (int i = 0; i < flags.length; i++) {
			if ((flags[i] & retVal) != 0) {
				return IFSSingleton.getLocalizationManager().getString(null,
						stringNums[i]);
			}
		}

		return null;

	}

	/**
	 * Handles "print" under a limit on concurrent prints. The counter is checked and incremented
	 * inside one synchronized block, so with maxPrintJobs 3 a fourth concurrent request gets the
	 * busy page. A granted slot is returned in finally whatever happens. With maxPrintJobs 0 no
	 * slot is ever granted, and the disabled page is sent.
	 */
	private void PrintForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException 
	{
		FormNodeP theForm = null;
		FormNodeP changeList[] = null;
		String origFile = null;
		String printFile = null;
		String trigger = null;
		Hashtable reqParams = tParam.getReqParams();
		FormNodeP node = null;
		boolean lockAcquired = false;

		synchronized (this) {
			if (currentPrintJobs < maxPrintJobs) {
				lockAcquired = true;
				currentPrintJobs++;
			}
		}

		if (lockAcquired) {
			try {
				origFile = tParam.getFormInstanceLocation() + "theForm.orig";
				theForm = theXFDL.readForm(origFile, 0);

				changeList = theForm.getChangeList();
				trigger = updateForm(origFile, theForm, tParam, reqParams);

				if (trigger != null && trigger.length() > 0) {
					if (!trigger.equalsIgnoreCase("TOOLBELT_SAVE")) {
						node = theForm.dereference("global.global.triggeritem",
								0, 65536);
						if ((node == null) || (!node.isLockedBySignature(true))) {
							theForm.setLiteralByRefEx(null,
									"global.global.triggeritem", 0, null, null,
									"");
							theForm.setLiteralByRefEx(null,
									"global.global.triggeritem", 0, null, null,
									trigger);
						}
					}
				}

				// The dirty flag is set, but the print still goes ahead; a changed computation
				// does not block printing.
				if (GetComputeRefreshDelta(theForm.getChangeList())) {
					tParam.setDirtyFlag();
				}

				// fromCGI true makes updateFormFinish write theForm.prnt and send the print HTML.
				updateFormFinish(origFile, theForm, tParam, trigger, true);

			} finally
			{
				if (theForm != null)
					theForm.destroy();
				synchronized (this) {
					currentPrintJobs--;
				}
			}
		} else {
			// The busy or disabled page goes through a writer on the servlet output; closing the
			// writer flushes it.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(tParam
					.getServletOutput()));

			tParam.getResponse().setContentType("text/html");
			if (maxPrintJobs == 0) {
				out.write("<html><head><title>Printing Disabled</title></head>");
				out
						.write("<body><h2>This server does not allow printing.</h2>");
				out.write("</body></html>");
			} else {
				out
						.write("<html><head><title>Print Server Busy</title></head>");
				out
						.write("<body><h2>Print server is busy, please try again later.</h2>");
				out.write("</body></html>");
			}
			out.close();
		}
	}

	/**
	 * Handles "refresh". It merges and saves the posted page and always redisplays it, marking it
	 * dirty when a computed value changed.
	 */
	private void RefreshForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException {
		FormNodeP theForm = null;
		FormNodeP node = null;
		FormNodeP changeList[] = null;
		String origFile = null;
		String refreshFile = null;
		String trigger = null;
		Hashtable reqParams = tParam.getReqParams();

		try {
			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			changeList = theForm.getChangeList();
			trigger = updateForm(origFile, theForm, tParam, reqParams);

			if (trigger != null && trigger.length() > 0) {
				node = theForm.dereference("global.global.triggeritem", 0,
						65536);
				if ((node == null) || (!node.isLockedBySignature(true))) {
					theForm.setLiteralByRefEx(null,
							"global.global.triggeritem", 0, null, null, "");
					theForm.setLiteralByRefEx(null,
							"global.global.triggeritem", 0, null, null,
							trigger);
				}
			}
			// The change list is taken after the merge, so it includes this request's edits.
			changeList = theForm.getChangeList();

			updateFormFinish(origFile, theForm, tParam, trigger, false);

			if (GetComputeRefreshDelta(changeList)) {
				tParam.setDirtyFlag();
			}

			createHTML(origFile, theForm, tParam, null, null);

		} finally
		{
			if(theForm != null)
				theForm.destroy();
		}
	}

	/**
	 * Handles "pagedone", sent by a page-switch button. After the merged page is saved, the
	 * trigger's first url entry names the target page: "#PAGE2.global" gives page "PAGE2", which
	 * createHTML then renders. A url that does not start with "#" keeps the current page and shows
	 * an error message. With no url option at all, the current page is shown without a message.
	 */
	private void PageDoneForm(TranslatorParam tParam) throws UWIException,
			IOException, SAXException {
		FormNodeP theForm = null;
		FormNodeP node = null;
		FormNodeP changeList[] = null;
		String origFile = null;
		String printFile = null;
		String trigger = null;
		String errorMessage = null;
		Hashtable reqParams = tParam.getReqParams();

		try {
			origFile = tParam.getFormInstanceLocation() + "theForm.orig";
			theForm = theXFDL.readForm(origFile, 0);

			changeList = theForm.getChangeList();

			trigger = updateForm(origFile, theForm, tParam, reqParams);
			updateFormFinish(origFile, theForm, tParam, trigger, false);

			node = theForm.dereference(trigger + ".url[0]", 0,
					65536);
			if (node != null) {
				String val = node.getLiteral();

				if (val != null && val.startsWith("#")) {
					String pageStr = val.substring(1);
					String page = pageStr.substring(0, pageStr.indexOf('.'));

					tParam.setPage(page);
				} else {
					errorMessage = "Page reference or URL has not been set.";
				}
			}

			if (GetComputeRefreshDelta(theForm.getChangeList())) {
				tParam.setDirtyFlag();
			}

			createHTML(origFile, theForm, tParam, errorMessage, null);
		} finally
		{
			if(theForm != null)
				theForm.destroy();
		}

	}

	/**
	 * Decides whether any changed node touches something computed. A changed node deeper than
	 * depth 3 is replaced by its ancestor at depth 3. A depth-3 node whose option code is in the
	 * list below is skipped. Otherwise the method returns true as soon as the node has a non-empty
	 * computation. A null list gives false.
	 */
	private boolean GetComputeRefreshDelta(FormNodeP nodeList[])
			throws UWIException {
		FormNodeP node = null;
		FormNodeP parent = null;
		String compute = null;
		if (nodeList == null)
			return false;

		for (int i = 0; i < nodeList.length; i++) {
			// For example, a changed node at depth 5 climbs two parents to depth 3. Nodes at depth
			// 3 or less are checked as they are.
			for (node = nodeList[i]; node.getDepth() > 3; node = parent) {
				parent = node.getParent();
			}

			if (node.getDepth() == 3) {
				switch (node.getRefCode()) {

				// changes to these options never require a refresh
				case XFDLCodes.FLO_ACTIVE:
				case XFDLCodes.FLO_COORDINATES:
				case XFDLCodes.FLO_DELAY:
				case XFDLCodes.FLO_SAVEFORMAT:
				case XFDLCodes.FLO_TRANSMIT:
				case XFDLCodes.FLO_TRANSMITFORMAT:
				case XFDLCodes.FLO_TRANSMITITEMS:
				case XFDLCodes.FLO_TRANSMITOPTIONS:
				case XFDLCodes.FLO_TRIGGERITEM:
				case XFDLCodes.FLO_SIGNATURE:
				case XFDLCodes.FLO_SIGNDATAGROUPS:
				case XFDLCodes.FLO_SIGNER:
				case XFDLCodes.FLO_SIGNGROUPS:
				case XFDLCodes.FLO_SIGNITEMREFS:
				case XFDLCodes.FLO_SIGNITEMS:
				case XFDLCodes.FLO_SIGNOPTIONREFS:
				case XFDLCodes.FLO_SIGNOPTIONS:
				case XFDLCodes.FLO_SIGNFORMAT:
				case XFDLCodes.FLO_TRANSMITDATAGROUPS:
				case XFDLCodes.FLO_TRANSMITGROUPS:
				case XFDLCodes.FLO_TRANSMITITEMREFS:
				case XFDLCodes.FLO_TRANSMITOPTIONREFS:
				case XFDLCodes.FLO_ACTIVATED:
				case XFDLCodes.FLO_FOCUSED:
				case XFDLCodes.FLO_MOUSEOVER:
				case XFDLCodes.FLO_SIGNPAGEREFS:
				case XFDLCodes.FLO_TRANSMITPAGEREFS:
				case XFDLCodes.FLO_SIGNATUREIMAGE:
				case XFDLCodes.FLO_DIRTYFLAG:
				case XFDLCodes.FLO_KEYPRESS:
				case XFDLCodes.FLO_FORMID:
				case XFDLCodes.FLO_PAGEID:
				case XFDLCodes.FLO_UNKNOWN:
					// A continue inside a switch continues the enclosing for loop, so these
					// options skip the computation test.
					continue;
				default:
					break;
				}
			}

			compute = node.getComputation();
			if (compute != null && compute.length() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds the ceremony for a signformat. It returns the first index from 1 upward whose engine
	 * or CSP matches the request, ignoring case. It returns -1 when nothing matches or msp is
	 * null. Index 0 is never returned, because the default ceremony has empty engine and CSP.
	 */
	private int GetSignEngine(MimeStringParser msp) throws UWIException {
		String requestedEngine = null;
		String requestedCSP = null;
		int i = 0;

		if (msp == null) {
			return -1;
		}

		requestedEngine = msp.FindKey("engine");
		requestedCSP = msp.FindKey("csp");

		// When the format names neither an engine nor a CSP, a fixed default engine and CSP pair
		// is searched instead. A null from FindKey would throw on length() here.
		if (requestedEngine.length() == 0 && requestedCSP.length() == 0) {
			requestedEngine = "CryptoAPI";
			requestedCSP = "Microsoft Base Cryptographic Provider v1.0";
		}

		for (i = 1; i < theCeremonies.size(); i++) {
			// An empty requested value never matches, so a format that gives only csp is matched
			// by CSP alone.
			if ((requestedEngine.length() > 0 && ((SigningCeremony) theCeremonies
					.get(i)).getEngine().compareToIgnoreCase(requestedEngine) == 0)
					|| ((requestedCSP.length() > 0 && ((SigningCeremony) theCeremonies
							.get(i)).getCSP().compareToIgnoreCase(requestedCSP) == 0))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns null for a missing format, so callers can pass the result straight to GetSignEngine,
	 * which treats null as no match.
	 */
	private MimeStringParser ParseSignFormat(String theFormat)
			throws UWIException {
		if (theFormat == null)
			return null;

		return new MimeStringParser(theMIMEManager, theFormat);
	}

	/**
	 * Creates a form instance. It makes the instance directory and reads the form from an upload,
	 * a URL, the default page or the request body. It then writes theForm.orig, extracts every
	 * enclosure to a file, picks the first page and renders it with any signature warning. The
	 * form and the input stream are released in finally.
	 */
	private void doNew(TranslatorParam tParam) throws IOException, UWIException, SAXException, FileNotFoundException 
	{
		InputStream insrc = null;
		String origFile = null;
		FormNodeP theForm = null;
		Hashtable reqParams = null;
		String errorMessage = null;
		short sigStat;

		try
		{
			theLogger.writeFormCreationLog(tParam.getFormInstance(), tParam.getFormName(), tParam.getUserInfo());
			new File(tParam.getFormInstanceLocation()).mkdirs();

			String contentType = tParam.getRequest().getContentType();
			theLogger.writeDebugTraceLog("Content-Type: " + contentType + "");

			// An upload is used only when the request is multipart and neither a source nor a URL
			// parameter is set; the bytes come from the openFilePicker part.
			if (contentType != null
					&& contentType.startsWith("multipart/form-data")
					&& tParam.getSource() == null && tParam.getURL() == null) {
				reqParams = tParam.getReqParams();

				byte[] fileData = (byte[]) reqParams.get("openFilePicker");
				insrc = new ByteArrayInputStream(fileData);

				if (tParam.getFormName() == null
						|| tParam.getFormName().length() == 0) {
					// With no form name given, the uploaded file name after the last backslash is
					// used: "C:\forms\a.xfdl" becomes "a.xfdl". A name without backslashes is kept
					// whole.
					String filename = (String) reqParams.get("filename");
					if (filename != null) {
						int index = filename.lastIndexOf("\\");
						if (index >= 0) {
							filename = filename.substring(index + 1);
						}
						tParam.setFormName(filename);
					}
				}
			} else {
				insrc = chooseInputStream(tParam);
			}

			theForm = readTheForm(insrc);
			if (theForm == null) {
				throw new UWIException("Reading form failed.");
			}

			// theForm.orig is written before enclosures are extracted and before rendering,
			// because every later action reads that file.
			writeTheForm(theForm, tParam);

			ripEnclosures(theForm, tParam);

			StringHolder title = new StringHolder();
			// The initial page is the next sibling of the form's first child; its title, read
			// through getInfoEx, becomes tParam's current page.
			theForm.getChildren().getNext().getInfoEx(null, null, null, title, null);
			tParam.setPage(title.value);

			origFile = tParam.getFormInstanceLocation() + "theForm.orig";

			sigStat = theForm.getSignatureVerificationStatus();

			// Status -1 and -2 each add their message. Any other nonzero status leaves an empty
			// string, which is still passed to createHTML as the message.
			if (sigStat != 0) {
				if (errorMessage == null) {
					errorMessage = new String();
				} else {
					errorMessage += "\n";
				}

				if (sigStat == -1) {
					errorMessage += "One or more digital signatures are invalid.";
				} else if (sigStat == -2) {
					errorMessage += "One or more digital signatures could not be verified.";
				}
			}

			createHTML(origFile, theForm, tParam, errorMessage, null);

		} 
		finally 
		{
			if(theForm != null)
				theForm.destroy();
			if(insrc != null)
				insrc.close();
		}
	}

	/**
	 * Handles "enclose" and "remove" for attachments. File names arrive as parts joined by the
	 * platform separator: page, an optional enclosure reference, then the file name. The form is
	 * changed in memory, and a script is sent that updates the opener window and closes the popup.
	 * Finally, theForm.orig is replaced with the changed form.
	 */
	private void doAddRemove(TranslatorParam tParam) throws IOException, UWIException, SAXException 
	{
		FormNodeP theForm = null;
		FormNodeP enclosure = null;
		String encloseFile = null;
		String enclose = null;
		String filename = null;
		FileOutputStream encloseOut = null;
		String origFile = null;
		String mimeType = null;
		String prefix = "";

		if (tParam.getFileName() == null) {
			throw new UWIException(
					productName
							+ " can not enclose a file with no name.");
		}

		origFile = tParam.getFormInstanceLocation() + "theForm.orig";
		theForm = theXFDL.readForm(origFile, 0);

		if (theForm == null) {
			throw new UWIException("can't get theForm");
		}

		try {
			if (tParam.getAction().equalsIgnoreCase("remove")) {
				theLogger.writeEnclosureLog("remove", tParam.getFileName(), tParam.getFormInstance(), tParam.getUserInfo());

				// Removal deletes the extracted file and then its directory, both resolved inside
				// the instance directory. With "/" as separator, "PAGE1/DATA1/pic.png" deletes
				// "PAGE1/DATA1/~P~I~C.~P~N~G" and then "PAGE1/DATA1".
				encloseFile = tParam.getFormInstanceLocation()
						+ tildaConverter(tParam.getFileName(), true);

				File deleteEnclose = resolveInstanceFile(tParam.getFormInstanceLocation(),
						tildaConverter(tParam.getFileName(), true));
				if (deleteEnclose != null) {
					deleteEnclose.delete();
				}

				encloseFile = tParam.getFormInstanceLocation()
						+ tildaConverter(
								tParam.getFileName().substring(
										0,
										tParam.getFileName()
												.lastIndexOf(
														File.separatorChar)),
								true);

				deleteEnclose = resolveInstanceFile(tParam.getFormInstanceLocation(),
						encloseFile.substring(tParam.getFormInstanceLocation().length()));
				if (deleteEnclose != null) {
					deleteEnclose.delete();
				}

				// The enclosure node is found by turning the directory part of the name into a
				// reference: "PAGE1/DATA1" becomes "PAGE1.DATA1".
				FormNodeP removeEnclosure = theForm.dereference(tParam
						.getFileName()
						.substring(
								0,
								tParam.getFileName().lastIndexOf(
										File.separatorChar)).replace(
								File.separatorChar, '.'), 0,
						131072);
				
				String dataGroup = tParam.getDataGroup();
				removeEnclosure.removeEnclosure(dataGroup);
				
				// The null data group is replaced only for the script call; removeEnclosure has
				// already received null.
				if(dataGroup == null)
					dataGroup = "EMPTY:DATAGROUP";
				
				// Every value placed in the script goes through escapeJavaScript, so it stays
				// inside its quoted string.
				enclose = prefix + "window.opener.doRemoveArrayUpdate('"+escapeJavaScript(dataGroup)+"','"+escapeJavaScript(tParam.getFileName().replace(File.separatorChar, '/'))+"');";
			
			} 
			else 
			{
				FormNodeP page = null;
				FormNodeP enclosures = null;
				FormNodeP filenamenode = null;
				File enclosedFile = null;
				String path = null;
				byte[] fileData = null;

				theLogger.writeEnclosureLog("attach", tParam.getFileName(), tParam.getFormInstance(), tParam.getUserInfo());

				Hashtable reqParams = tParam.getReqParams();

				// gets file data from request
				fileData = (byte[]) reqParams.get("encloseFilePicker");
				String fullFileName = tParam.getFileName();

				// Pattern.quote is needed because split takes a regular expression, and the
				// separator may be a backslash.
				String[] nameParts = fullFileName.split(java.util.regex.Pattern.quote(File.separator));

				path = tParam.getFormInstanceLocation() + "enclose.tmp";

				String baseRef = nameParts[0];
				String groupName = null;
				String encloseRef = null;

				// Two parts mean page and file, as in "PAGE1/pic.png". Three parts mean page,
				// enclosure reference and file: "PAGE1/DATA1/pic.png" gives baseRef PAGE1,
				// encloseRef DATA1 and groupName pic.png.
				if (nameParts.length == 2) {
					groupName = nameParts[1];
					encloseRef = null;
				} else {
					encloseRef = nameParts[1];
					groupName = nameParts[2];
				}

				// The uploaded bytes go to enclose.tmp in the instance directory because
				// encloseFile takes a path. The temporary file is deleted once the enclosure holds
				// the data.
				File enclFile = new File(path);
				OutputStream outStr = new BufferedOutputStream(
						new FileOutputStream(enclFile));
				outStr.write(fileData);
				outStr.close();

				FormNodeP parentEnclosureNode = theForm.dereference(baseRef, 0,
						393216);

				// The MIME type is derived from the file name and later decides the flag passed to
				// doEncloseCancel.
				mimeType = theMIMEManager.findMIMEType(groupName);

				if (encloseRef != null) 
				{
					FormNodeP enclosureNode = parentEnclosureNode.dereference(encloseRef,0, 131072);
					
					// An existing enclosure with the same reference is replaced: its extracted
					// files are deleted and its node destroyed before the new file is enclosed.
					if (enclosureNode != null) 
					{
						String deleteFilePath;
						File tmpFile;

						deleteFilePath = tildaConverter(baseRef + File.separator+ encloseRef + File.separator, true);
						tmpFile = new File(tParam.getFormInstanceLocation()	+ deleteFilePath);

						File deleteFiles[];
						if (tmpFile.exists()) 
						{
							deleteFiles = tmpFile.listFiles();
							for (int x = 0; x < deleteFiles.length; x++) 
								deleteFiles[x].delete();
							
						}
		                enclosureNode.destroy();
						enclosureNode = null;
					}

					// Without a data group, the opener identifies the new enclosure by its own
					// reference with dots turned into slashes. With a group, it uses the group
					// plus baseRef/encloseRef.
					if (tParam.getDataGroup() == null) {
						enclosure = parentEnclosureNode.encloseFile(enclFile.getAbsolutePath(), mimeType, null, encloseRef);
						String relativePath = enclosure.getReference().replace('.','/');

						enclose = prefix + "window.opener.doSingleEncloseArrayUpdate('" + escapeJavaScript(relativePath) + "','" + escapeJavaScript(groupName) + "');";
					} else 
					{
						enclosure = parentEnclosureNode.encloseFile(enclFile.getAbsolutePath(), mimeType, tParam.getDataGroup(), encloseRef);
						enclose = prefix + "window.opener.doMultpileEncloseArrayUpdate('"+ escapeJavaScript(tParam.getDataGroup()) + "','" + escapeJavaScript(baseRef) + "/" + escapeJavaScript(encloseRef) + "','" + escapeJavaScript(groupName) + "');";
					}
				} 
				else 
				{
					enclosure = parentEnclosureNode.encloseFile(enclFile.getAbsolutePath(), mimeType, tParam.getDataGroup(), null);

					String relativePath = enclosure.getReference().replace('.','/');

					relativePath.substring(0, relativePath.indexOf('/'));
					
					enclose = prefix + "window.opener.doMultpileEncloseArrayUpdate('"+ escapeJavaScript(tParam.getDataGroup()) + "','" + escapeJavaScript(relativePath) + "','" + escapeJavaScript(groupName) + "');";
				}

				// The plain file name is stored on the enclosure, so makeFile names the extracted
				// file after it.
				enclosure.setLiteralByRefEx(null, "filename", 0,
						null, null, groupName);

				enclFile.delete();

				makeFile(enclosure, tParam);

			}

			tParam.getResponse().setContentType("text/html;");

			// Image types pass true to doEncloseCancel and all others pass false. A remove leaves
			// mimeType null, so it passes false.
			if (mimeType != null
					&& mimeType.toLowerCase().startsWith("image")) {
				enclose = enclose
						+ "window.opener.doEncloseCancel(true); ";
			} else {
				enclose = enclose
						+ "window.opener.doEncloseCancel(false); ";
			}
			enclose = enclose + "self.close(); ";

			tParam
					.getServletOutput()
					.println(
							"<SCRIPT language='JavaScript'>"
									+ enclose
									+ "</SCRIPT><BODY>Sorry, the attachment submission failed.</BODY>");

			File updateFile = new File(origFile);
			updateFile.delete();

			theForm.writeForm(origFile, null, 4);
		} finally 
		{
			if(theForm != null)
				theForm.destroy();
		}
	}

	// escapes a value for use inside a quoted JavaScript string within a script block
	private static String escapeJavaScript(String value) {
		// Each character is mapped on its own, so a'b<c becomes a\'b\x3Cc, and null stays null.
		// Writing angle brackets as \x3C and \x3E keeps a value from closing the surrounding
		// script element.
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\\\");
				break;
			case '\'':
				escaped.append("\\'");
				break;
			case '"':
				escaped.append("\\\"");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '<':
				escaped.append("\\x3C");
				break;
			case '>':
				escaped.append("\\x3E");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Streams one extracted enclosure file back to the client. The download name is the part after
	 * the last separator. "extract" forces an attachment. "display" sends the file's MIME type
	 * when it is known, otherwise an attachment header. "image" sends the file as PNG under its
	 * decoded name. The stored name is tilde-encoded and resolved inside the instance directory
	 * before reading.
	 */
	private void doFileReturn(TranslatorParam tParam)
			throws IOException, UWIException {
		String mimeType = null;
		String filename = tParam.getFileName().substring(
				tParam.getFileName().lastIndexOf(File.separatorChar) + 1,
				tParam.getFileName().length());

		if (tParam.getAction().equalsIgnoreCase("extract")) {
			theLogger.writeEnclosureLog("extract", tParam.getFileName(),
					tParam.getFormInstance(), tParam.getUserInfo());

			tParam.getResponse().setContentType("application/binary;");
			tParam.getResponse().setHeader("Content-Disposition",
					("attachment; filename=" + filename));
		} else if (tParam.getAction().equalsIgnoreCase("display")) {
			theLogger.writeEnclosureLog("display", tParam.getFileName(),
					tParam.getFormInstance(), tParam.getUserInfo());

			if ((mimeType = theMIMEManager
					.findMIMEType(tParam.getFileName())) != null) {
				tParam.getResponse().setContentType(mimeType);
			} else {
				tParam.getResponse().setHeader("Content-Disposition",
						("attachment; inline=" + filename));
			}
		} else if (tParam.getAction().equalsIgnoreCase("image")) {
			tParam.getResponse().setContentType("image/png");

			if (filename != null) {
				tParam.getResponse().setHeader(
						"Content-Disposition",
						"attachment; filename="
								+ tildaConverter(filename, false));
			}
		}

		String file = tildaConverter(tParam.getFileName(), true);

		FileInputStream instr = new FileInputStream(
				resolveInstanceFile(tParam.getFormInstanceLocation(), file));

		if (instr == null) {
			throw new UWIException("unable to find specified file");
		}

		byte[] output = readInputStream(instr);

		// readInputStream has already closed instr. An empty file is answered with a single space
		// instead of an empty body.
		if (output.length > 0) {
			tParam.getServletOutput().write(output);
		} else {
			tParam.getServletOutput().print(" ");
		}
	}

	// resolves a name relative to the form instance directory and keeps it inside that directory
	private File resolveInstanceFile(String instanceLocation, String relativeName)
			throws IOException, UWIException {
		// Both paths are made canonical, which resolves ".." and symbolic links. The target must
		// then equal the base or start with the base plus a separator. With base /cache/FI, "x/y"
		// passes as /cache/FI/x/y, while "../FI2/x" becomes /cache/FI2/x and throws. The added
		// separator keeps /cache/FI2 from passing as a prefix of /cache/FI.
		File base = new File(instanceLocation).getCanonicalFile();
		File target = new File(instanceLocation + relativeName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new UWIException("Invalid file name: " + relativeName);
		}
		return target;
	}

	/**
	 * Merges posted values into the items of the current page only, and returns the trigger
	 * reference. For submit and done, the raw trigger is written to global.global.triggeritem
	 * unless that option is locked. For other actions it is URL-decoded as UTF-8, so
	 * "PAGE1.BUTTON%31" becomes "PAGE1.BUTTON1".
	 */
	private String updateForm(String origFile, FormNodeP theForm,
			TranslatorParam tParam, Hashtable reqParams)
			throws UWIException, IOException, SAXException
	{
		String curItemValue = null;
		String curItemRef = null;
		String curRefValue = null;
		String curRefGroup = null;
		FormNodeP curGroup = null;
		FormNodeP node = null;
		FormNodeP page = null;

		String trigger = (String) reqParams.get("TriggerItem");

		if (trigger != null && trigger.length() > 0) {
			if (tParam.getAction().equalsIgnoreCase("submit")
					|| tParam.getAction().equalsIgnoreCase("done")) {
				node = theForm.dereference("global.global.triggeritem", 0,
						65536);
				if ((node == null) || (!node.isLockedBySignature(true))) {
					theForm.setLiteralByRefEx(null,
							"global.global.triggeritem", 0, null, null,
							trigger);
				}
			} else {
				trigger = URLDecoder.decode(trigger, CONTENT_ENCODING);
			}
		}

		curGroup = theForm.getChildren();

		while (curGroup != null) {
			curRefGroup = curGroup.getReference();

			// The current page is looked up again on each group pass; if it is missing, the method
			// throws before any item changes.
			node = theForm.dereference(tParam.getPage(), 0,
					393216);

			if (node == null) {
				throw new UWIException("Current page not set");
			}

			if (curRefGroup.equals(node.getReference())) {
				FormNodeP curItem = curGroup.getChildren();

				/* item's value */
				while (curItem != null) {
					curItemRef = curItem.getReference();

					// Radio items are matched through their group's parameter; all other items are
					// matched through their own reference.
					if (curItem.getRefCode() == XFDLCodes.FLI_RADIO) {
						updateRadioItem(reqParams, curItem, curItemRef,
								curRefGroup);
					} else {
						updateItem(reqParams, curItem, curItemRef,
								curRefGroup, tParam);
					}

					curItem = curItem.getNext();
				}
			}

			curGroup = curGroup.getNext();
		}

		return trigger;
	}

	/**
	 * Applies one posted value to one item, then any posted button coordinates. Buttons and items
	 * locked by a signature keep their values. Items whose value option has a computation are
	 * never overwritten. A missing parameter matters only for check boxes, which browsers leave
	 * out when unchecked, so they are set to "off".
	 */
	private void updateItem(Hashtable reqParams, FormNodeP curItem,
			String curItemRef, String curRefGroup, TranslatorParam tParam)
			throws UWIException, IOException
	{
		String curItemValue = null;
		String curRefValue = null;
		FormNodeP node = null;

		if ((curItemValue = (String) reqParams.get(curItemRef)) != null) {
			if (curItem.getRefCode() != XFDLCodes.FLI_BUTTON
					&& (!curItem.isLockedBySignature(true))) {
				boolean changedValue = false;

				curRefValue = null;

				// remove extraneous carriage returns
				int rIndex;
				// All carriage returns are removed, so "a\r\nb" is stored as "a\nb" and compares
				// equal to values saved without them.
				while ((rIndex = curItemValue.indexOf("\r")) != -1) {
					curItemValue = curItemValue.substring(0, rIndex)
							+ curItemValue.substring(rIndex + 1);
				}

				// Popup and list values that start with the page reference lose everything up to
				// the first dot: "PAGE1.CELL3" becomes "CELL3".
				if ((curItem.getRefCode() == XFDLCodes.FLI_POPUP || curItem
						.getRefCode() == XFDLCodes.FLI_LIST)
						&& curItemValue.startsWith(curRefGroup)) {
					curItemValue = curItemValue.substring(curItemValue
							.indexOf('.') + 1);
				}

				node = curItem.dereferenceEx(null, "value", 0,
						65536, null);

				String compute = (node != null ? node.getComputation() : null);

				if (compute == null || compute.length() == 0) {
					curRefValue = (node == null ? null : node
							.getLiteralEx(null));

					// An empty post clears the value only if a non-empty one is stored. A
					// non-empty post is written when the stored value is missing, empty or
					// different. Equal values are not rewritten.
					if (curItemValue.length() == 0) {
						if (curRefValue != null && curRefValue.length() != 0) {
							curItem.setLiteralByRefEx(null, curItemRef
									+ ".value", 0, null, null, curItemValue);
							changedValue = true;
						}
					} else {
						if (curRefValue != null && curRefValue.length() != 0) {
							if (!curRefValue.equals(curItemValue)) {
								curItem.setLiteralByRefEx(null, curItemRef
										+ ".value", 0, null, null, curItemValue);
								changedValue = true;
							}
						} else {
							/* new value is set */
							curItem.setLiteralByRefEx(null, curItemRef
									+ ".value", 0, null, null, curItemValue);
							changedValue = true;
						}
					}
				}
				// When a text/rtf field receives a new plain value, its rtf option is emptied.
				if (changedValue) {
					if (curItem.getRefCode() == XFDLCodes.FLI_FIELD) {
						String textType = curItem.getLiteralByRefEx(null, null,
								XFDLCodes.FLO_TEXTTYPE, null, null);
						if ((textType != null)
								&& (textType.equals("text/rtf"))) {
							// Delete the RTF string when a rtf value is set
							node = curItem.dereferenceEx(null, null,
									XFDLCodes.FLO_RTF,
									65536, null);
							if (node != null) {
								node.setLiteralEx(null, "");
							}
						}
					}
				}
			}
		} else {
			if (curItem.getRefCode() == XFDLCodes.FLI_CHECK) {
				if (!curItem.isLockedBySignature(true)) {
					curItem.setLiteralByRefEx(null, curItemRef + ".value", 0,
							null, null, "off");/* Default state */
				}
			}
		}

		// Button coordinates arrive as "x,y"; "12,34" sets coordinates[0] to "12" and
		// coordinates[1] to "34". "-1,-1" and values without a comma change nothing.
		if (curItem.getRefCode() == XFDLCodes.FLI_BUTTON) {
			String coord = null;
			String strX = null;
			String strY = null;

			coord = (String) reqParams.get(curItemRef + ".coordinates");
			if (coord != null) {
				if ((!curItem.isLockedBySignature(true))
						&& (!coord.equals("-1,-1"))) {
					int sep = coord.indexOf(",");
					if (sep >= 0) {
						strX = new String(coord.substring(0, sep));
						strY = new String(coord.substring(sep + 1));

						curItem.setLiteralByRefEx(null, curItemRef
								+ ".coordinates[0]", 0, null, null, strX);
						curItem.setLiteralByRefEx(null, curItemRef
								+ ".coordinates[1]", 0, null, null, strY);
					}
				}
			}
		}
	}

	/**
	 * A radio group posts under the page reference plus "." plus the group name, with the chosen
	 * item's reference as the value. Each unlocked radio in that group on the page is set "on" if
	 * the value equals its reference and "off" otherwise. If the group was not posted, the radio
	 * is left unchanged.
	 */
	private void updateRadioItem(Hashtable reqParams, FormNodeP curItem,
			String curItemRef, String curRefGroup) throws UWIException,
			IOException {
		String curItemValue = null;
		String curRefValue = null;
		String radioGroup = null;
		FormNodeP node = null;

		radioGroup = curItem.getLiteralByRef(curItemRef + ".group", 0);
		if ((curItemValue = (String) reqParams.get(curRefGroup + "."
				+ radioGroup)) != null) {
			int rIndex;
			while ((rIndex = curItemValue.indexOf("\r")) != -1) {
				curItemValue = curItemValue.substring(0, rIndex)
						+ curItemValue.substring(rIndex + 1);
			}

			if (!curItem.isLockedBySignature(true)) {
				if (curItemValue.compareTo(curItemRef) == 0) {
					curItem.setLiteralByRefEx(null, curItemRef + ".value", 0,
							null, null, "on");
				} else {
					curItem.setLiteralByRefEx(null, curItemRef + ".value", 0,
							null, null, "off");

				}
			}
		}
	}

	/**
	 * Writes the form for the action and, if fromCGI is true, sends the result. Print writes
	 * theForm.prnt. Submit and done write theForm.orig, then theForm.origtransmit filtered by the
	 * trigger. Save with a saveformat writes in that format. Everything else writes theForm.orig.
	 * With fromCGI false, the method returns right after writing.
	 */
	private void updateFormFinish(String origFile, FormNodeP theForm,
			TranslatorParam tParam, String trigger, boolean fromCGI)
			throws UWIException, IOException, SAXException
	{
		String trgtAttr = null;
		String triggerRef = null;
		String printFile = null;

		// For a save, the target format comes from the trigger's saveformat, or else from its
		// page's global saveformat; trigger "PAGE1.BUTTON1" falls back to
		// "PAGE1.global.saveformat".
		if (tParam.getAction().equalsIgnoreCase("save")
				&& (trigger != null && !trigger.equalsIgnoreCase("TOOLBELT_SAVE"))) {
			if ((trigger != null) && (!trigger.equals(""))) {
				triggerRef = trigger;
				/* Get the target mime-type entered by the form designer. */
				trgtAttr = theForm.getLiteralByRef(triggerRef + ".saveformat", 0);
			}
			if (((trgtAttr == null) || (trgtAttr.equals("")))
					&& ((trigger != null) && (!trigger.equals("")))) {
				/* Check for the saveformat stored at the page's global level. */
				triggerRef = trigger.substring(0, trigger.indexOf('.'));
				trgtAttr = theForm.getLiteralByRef(triggerRef + ".global.saveformat", 0);
			}
		}
		if (tParam.getAction().equalsIgnoreCase("print")) {

			printFile = tParam.getFormInstanceLocation() + "theForm.prnt";
			theForm.writeForm(printFile, null,
					4);

		} else if (tParam.getAction().equalsIgnoreCase("submit")
				|| tParam.getAction().equalsIgnoreCase("done")) {

			/* Write the updated form, then the transmittal. */
			theForm.writeForm(origFile, null, 4);

			// origFile now names the transmittal, so the streaming step below sends the
			// transmittal rather than the full form.
			origFile = origFile + "transmit";

			/* Write transmittal */
			theForm.writeForm(origFile, theForm.dereference(trigger, 0,
					131072),
					2);

		} else if (trgtAttr != null && !trgtAttr.equals("")) {
			theForm.writeDocument(origFile, null, 0, trgtAttr, null);
		} else {
			theForm.writeForm(origFile, null, 4);
		}

		if (fromCGI == false) {
			return;
		}

		if (tParam.getAction().equalsIgnoreCase("print") && printFile != null) {

			// Each print gets its own directory: "PRINT" followed by the current time in
			// milliseconds.
			String childDir = "PRINT" + System.currentTimeMillis();

			File tmpFile = new File(tParam.getFormInstanceLocation()
					+ File.separator + childDir + File.separator);
			tmpFile.mkdirs();

			FormNodeP node = theForm.dereference(tParam.getPage(), 0,
					393216);

			if (node == null) {
				throw new UWIException("Current page not set");
			}

			// PrintEngine prints from the current page into that directory. PrintHTMLGenerator
			// then builds the answer page from the printed pages, the directory name and the form
			// instance.
			PrintEngine engine = new PrintEngine(theForm, node, trigger, tmpFile
					.getAbsolutePath(), printingPrefs);
			engine.printForm();

			PrintHTMLGenerator htmlGen = new PrintHTMLGenerator(tParam
					.getFilterLocation(), tParam.getURIPrefix(), tmpFile
					.getName(), tParam.getFormInstance(), printingPrefs, engine
					.getPrintedPages());

			String html = htmlGen.getHTML();

			/* Return the html to the client */

			if (html == null) {
				throw new UWIException("Print failed");
			} else if (!html.substring(0, 6).equals("<HTML>")) {
				theLogger.writeDebugTraceLog("Print failed");
				throw new UWIException(html);
			} else {
				theLogger.writeDebugTraceLog("Print successful");
			}
			tParam.getResponse().setContentType("text/html");

			tParam.getServletOutput().print(html);

		} else {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(new File(origFile)));

			byte[] output = readInputStream(bis);

			// A save always goes out as a binary attachment, named after the form or "form.xfdl"
			// when no name is known.
			if (tParam.getAction().equalsIgnoreCase("save")) {
				/*
				 * Always save back as application/binary.
				 */
				tParam.getResponse().containsHeader("Content-Disposition");
				tParam.getResponse().setContentType("application/binary;");

				String filename = null;
				if (tParam.getFormName() != null) {
					filename = tParam.getFormName();
				} else {
					filename = "form.xfdl";
				}

				tParam.getResponse().setHeader("Content-Disposition",
						"attachment; filename=" + filename);
				tParam.getResponse().containsHeader("Content-Disposition");

			} else if (trgtAttr != null && !trgtAttr.equals("")) {
				tParam.getResponse().setContentType(trgtAttr);
			} else {
				// Any other result is sent with the MIME type the form was read with.
				tParam.getResponse().setContentType(theForm.getReadMIMEType());
			}
			tParam.getServletOutput().write(output);

		}

		return;

	}

	/**
	 * Picks the form source for a new instance. toolbelt reads the configured default page and
	 * takes its file name as the form name. A URL parameter is fetched without caching or user
	 * interaction. Otherwise the request body itself is the form.
	 */
	private InputStream chooseInputStream(TranslatorParam tParam)
			throws IOException, FileNotFoundException, UWIException 
	{
		InputStream insrc = null;
		File defaultFormFile = null;

		if (tParam.getAction().equalsIgnoreCase("toolbelt")) {
			defaultFormFile = new File(defaultPage);
			String formName = defaultFormFile.getName();
			if (formName != null) {
				tParam.setFormName(formName);
			}

			insrc = new BufferedInputStream(new FileInputStream(defaultFormFile));
			return insrc;
		}

		else if (tParam.getURL() != null) 
		{
			URLConnection conn = null;
			URL url = null;

			url = new URL(tParam.getURL());
			// Only http and https are accepted; "file:" or "ftp:" URLs throw before any connection
			// is opened.
			if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
				throw new UWIException("Forms are opened from http or https addresses only: " + tParam.getURL());
			}
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);

			return conn.getInputStream();

		} else {
			insrc = tParam.getRequest().getInputStream();
		}
		return insrc;
	}

	/**
	 * Converts the form to a DOM node and walks it with a tree walker from the included-traversal
	 * interface, passing each node the walker yields to makeFile.
	 */
	private void ripEnclosures(FormNodeP currentForm, TranslatorParam tParam)
			throws UWIException, IOException {
		OMUtils fomImpl = IFSSingleton.getOMUtils();

		Node fDoc = fomImpl.convertToNode(currentForm);

		TreeWalker tw = ((DocumentTraversal) ((IFSObject) fDoc
				.getOwnerDocument())
				.queryInterface("com.ZenmeZa.dom.traversal.DocumentTraversal"))
				.createIncludedTreeWalker(fDoc, 8388609, null, false);

		Node next;

		while ((next = tw.nextNode()) != null) {
			makeFile(fomImpl.convertToFormNodeP(next), tParam);
		}
	}

	/**
	 * Writes an enclosure's data to a file under the instance directory. Reference "PAGE1.DATA1"
	 * gives directory "PAGE1/DATA1/", tilde-encoded. The file name is the filename option after
	 * its last separator, or otherwise the reference part after the first dot; "Pic.png" is stored
	 * as "P~I~C.~P~N~G". The first mimedata child is extracted; without one an empty file is
	 * created, so every enclosure has a file.
	 */
	private void makeFile(FormNodeP enclose, TranslatorParam tParam)
			throws UWIException, IOException {
		FileOutputStream out = null;

		String encloseFullName = null;
		String encloseFullPath = null;

		boolean fileExtracted = false;
		String refPath = enclose.getReference();

		String path = refPath.substring(0, refPath.indexOf("."));
		encloseFullPath = path + File.separator;

		path = refPath.substring(refPath.indexOf(".") + 1, refPath.length());
		encloseFullPath += path + File.separator;

		// save the actual files this upload has
		encloseFullPath = tildaConverter(encloseFullPath, true);

		path = tParam.getFormInstanceLocation() + encloseFullPath;
		File enclFileLocation = new File(path);
		if (enclFileLocation != null) {
			enclFileLocation.mkdirs();
		}

		if ((encloseFullName = enclose.getLiteralByRef(enclose.getReference()
				+ ".filename", 0)) != null) {
			encloseFullName = encloseFullName.substring(encloseFullName
					.lastIndexOf(File.separator) + 1, encloseFullName.length());
		} else {
			String reference = enclose.getReference();
			encloseFullName = reference.substring(reference.indexOf(".") + 1,
					reference.length());
		}

		encloseFullName = tildaConverter(encloseFullName, true);

		FormNodeP enclFileNode = enclose.getChildren();

		while (enclFileNode != null) {
			if (enclFileNode.getRefCode() == XFDLCodes.FLO_MIMEDATA) 
			{
				path = tParam.getFormInstanceLocation() + encloseFullPath
						+ encloseFullName;
				enclFileNode.extractFile(path);
				fileExtracted = true;
				break;
			} else {
				enclFileNode = enclFileNode.getNext();
			}
		}

		// no file data in the enclosure, so leave an empty file
		if (!fileExtracted) {
			File file = new File(tParam.getFormInstanceLocation()
					+ encloseFullPath + encloseFullName);
			file.createNewFile();
		}
	}

	/**
	 * Renders the form to the response as HTML, or a signing page when sigButtonSid is set. It
	 * fills XSLTParams from the request and the configuration, picks the browser and OS, and
	 * rejects unsupported forms. It then runs PreProcessor and the style sheet chosen by form
	 * version.
	 */
	private void createHTML(String origFile, FormNodeP theForm,
			TranslatorParam tParam, String errorMessage,  String sigButtonSid) throws SAXException,
			IOException, UWIException
	{
		int i = 0;
		Properties outputProperties;
		FormNodeP node = null;

		XSLTParams theXsltParams = new XSLTParams();

		theLogger.writeDebugTraceLog("createHTML: "
				+ origFile);

		tParam.getResponse().setContentType("text/html");


		// Printing is offered only when maxPrintJobs is above 0.
		theXsltParams.setAllowPrinting(maxPrintJobs > 0);
		theXsltParams.setFormInstance(tParam.getFormInstance());

		theXsltParams.setContactFrequency(contactFrequency);

		theXsltParams.setDirtyFlag(tParam.getDirtyFlag());

		theXsltParams.setPortletMode(tParam.getPortletMode());

		theXsltParams.setURIPrefix(tParam.getURIPrefix());

		theXsltParams.setBrowserWarnLevel(BrowserWarnLevel);
		theXsltParams.setBrowserWarnMessage(BrowserWarnMessage);

		theXsltParams.setExemptBrowsers(exemptBrowsers);

		theXsltParams.setFormName(tParam.getFormName());

		theXsltParams.setPortletWidth(tParam.getPortletWidth());
		theXsltParams.setPortletHeight(tParam.getPortletHeight());

		theXsltParams.setPage(tParam.getPage());

		theLogger.writeDebugTraceLog("Portlet mode: "
				+ tParam.getPortletMode());

		// A signing page has no current-page node, so PreProcessor later receives null for it.
		if(sigButtonSid != null) {
			theXsltParams.setSigButtonSID(sigButtonSid);
			theXsltParams.setTitle("Signing Ceremony");
			node = null;
		} else
		{
			node = theForm.dereference(
					tParam.getPage(), 0, 393216);
	
			if (node == null) {
				throw new UWIException("Error from the preProcessing; page doesn't exist");
			}
	
			theXsltParams.setPageToSend(tParam.getPage());
	
			String title = node.getLiteralByRef("global.label", 0);
			theLogger.writeDebugTraceLog("Title: " + title);
			theXsltParams.setTitle(title);
		}

		if (errorMessage != null) {
			theXsltParams.setResultMessage(errorMessage);
		}


		/* Add the aboutboxinfo values */

		String about;

		// Line breaks in the form's about-box text are turned into <br>.
		if ((about = theForm.getLiteralByRef("global.global.ufv_settings[aboutboxinfo]", 0)) != null) {
			about = about.replaceAll("\n", "<br>");
			theXsltParams.setAboutBoxText(about);
		}

		// Add the license attributions
		String licAtrb = DTK.getLicenseAttributions();

		// Iterate over the string, and get the hex values for greater than
		// mask
		StringBuffer encodedLicAttr = new StringBuffer();
		int len = licAtrb.length();
		// Characters above 0x7F become hexadecimal character references with a leading zero; 'é'
		// (0xE9) becomes "&#x0e9;" because toHexString writes lower case. Carriage returns are
		// then dropped and line feeds become <br>.
		for (int j = 0; j < len; j++) {
			// valid ASCII (0x7f) is the end of ASCII.
			char charAt = licAtrb.charAt(j);
			if (charAt > 0x7F) {
				encodedLicAttr.append("&#x0");
				encodedLicAttr.append(Integer.toHexString(charAt));
				encodedLicAttr.append(";");
			} else {
				encodedLicAttr.append(charAt);
			}
		}

		licAtrb = encodedLicAttr.toString();
		if (licAtrb != null) {
			licAtrb = licAtrb.replaceAll("\r", "");
			licAtrb = licAtrb.replaceAll("\n", "<br>");
			theXsltParams.setAboutBoxTextBelow(licAtrb + "<br>");
		}

		// In portlet mode, the filter, resource and forwarder locations all go through the
		// portlet's PWSForwarder path, with the resource location passed as its query string.
		// Otherwise the request's own locations are used directly.
		if (tParam.getPortletMode()) {
			theXsltParams.setFilterLocation(tParam.getPortletContextPath()
					+ "/PWSForwarder");

			theXsltParams.setResourceLocation(tParam.getPortletContextPath()
					+ "/PWSForwarder" + "?" + tParam.getResourceLocation()
					+ "/");

			theXsltParams.setForwarderLocation(tParam.getPortletContextPath()
					+ "/PWSForwarder");

			theXsltParams.setPortletUpdatePath(tParam.getPortletUpdatePath());
		} else {
			theXsltParams.setResourceLocation(tParam.getResourceLocation() + "/");
			theXsltParams.setFilterLocation(tParam.getFilterLocation());
		}

		String reqBrowser = null;
		String reqOS = null;
		String userAgent = null;

		// Browser and OS parameters sent by the client, named with the URI prefix, take
		// precedence. Otherwise the lower-cased User-Agent header decides, and an unmatched OS
		// defaults to windows.
		reqBrowser = (String) tParam.getReqParams().get(tParam.getURIPrefix() + "Browser");
		reqOS = (String) tParam.getReqParams().get(tParam.getURIPrefix() + "OS");
		userAgent = tParam.getRequest().getHeader("User-Agent");
		userAgent = (userAgent != null) ? userAgent.toLowerCase() : "";

		if ("gecko".equals(reqBrowser)){
			theXsltParams.setBrowserIsNetscape(true);
		}
		else if ("ie".equals(reqBrowser)){
			theXsltParams.setBrowserIsNetscape(false);
		}
		else {   // not sent by client try User-Agent header
			theLogger.writeDebugTraceLog("UserAgent: " + userAgent);
			if (userAgent.indexOf("gecko") != -1)
				theXsltParams.setBrowserIsNetscape(true);
			else
				theXsltParams.setBrowserIsNetscape(false);
		}

		if ("mac".equals(reqOS))
			theXsltParams.setUserOS("mac");
		else if ("linux".equals(reqOS))
			theXsltParams.setUserOS("linux");
		else if ("windows".equals(reqOS))
			theXsltParams.setUserOS("windows");
		else {   // not sent by client try header
			if (userAgent.indexOf("mac") != -1)
				theXsltParams.setUserOS("mac");
			else if (userAgent.indexOf("linux") != -1)
				theXsltParams.setUserOS("linux");
			else
				theXsltParams.setUserOS("windows");
		}

		// If the browser is IE 5.0 on windows, return the invalid browser html page
		if ((userAgent.toLowerCase().indexOf("msie 5.0") != -1) && (theXsltParams.getUserOS().equals("windows")) && (theXsltParams.getBrowserIsNetscape() == false)) {
			generateInvalidBrowserHTML(tParam);
			return;
		}

		if (isDebugEnabled) {
			theXsltParams.setDebug(true);
			theXsltParams.setDebugWindowText(((Debugger) debugger.get()).generateDebugWindow());
		}

		// Version values are compared as plain integers. Forms below this threshold, and forms
		// with global.global.webservices, are rejected before preprocessing.
		if (theForm.getFormVersion() < 100663296) {
			throw new UWIException(
					productName
							+ " does not support forms with a version lower than XFDL 6.0.");
		}

		if (theForm.dereference("global.global.webservices", 0, 65536) != null) {
			throw new UWIException(productName
					+ " does not support forms with webservices.");
		}

		theLogger.writeDebugTraceLog("About to Preprocess..."+(sigButtonSid != null?"sigButton:"+sigButtonSid+"...":""));
		PreProcessor preProcess = new PreProcessor(theForm,
				origFile, node);
		preProcess.process();
		theXsltParams.setOtherPagesContainMandatory(preProcess.getInvalidOtherPages());
		theLogger.writeDebugTraceLog("finished preprocessing...");

		if (writePreProcessResults) {
			// Generate ModifiedFormXml file
			String preFFile = tParam.getFormInstanceLocation() + "theForm.mod";
			OutputStream preFstream = new BufferedOutputStream(
					new FileOutputStream(preFFile));
			InputStream preParseIn = preProcess.getResultDataStream();
			// The preprocessed result is copied to theForm.mod in 32767-byte chunks.
			byte[] buf = new byte[32767];
			int rLen = 0;

			while ((rLen = preParseIn.read(buf)) > 0) {
				preFstream.write(buf, 0, rLen);
			}

			preParseIn.close();
			preFstream.close();
		}

		theLogger.writeDebugTraceLog("...about to render...");

			try 
			{
				// The first range whose upper bound exceeds the form version selects the
				// processor, in the order 60, 61, 62, 64, 65.
				if (theForm.getFormVersion() < 100728832) {
					xsltProcessor60.process(preProcess.getResultDataStream(),theXsltParams, tParam.getResponse().getOutputStream());
				} 
				else if (theForm.getFormVersion() < 100794368) {
					xsltProcessor61.process(preProcess.getResultDataStream(),theXsltParams, tParam.getResponse().getOutputStream());
				} 
				else if (theForm.getFormVersion() < 100859904) {
					xsltProcessor62.process(preProcess.getResultDataStream(),theXsltParams, tParam.getResponse().getOutputStream());
				} 
				else if (theForm.getFormVersion() < 100990976) {
					xsltProcessor64.process(preProcess.getResultDataStream(),theXsltParams, tParam.getResponse().getOutputStream());
				} 
				else if (theForm.getFormVersion() < 101056512) {
					xsltProcessor65.process(preProcess.getResultDataStream(),theXsltParams, tParam.getResponse().getOutputStream());
				} 
			} catch (TransformerException ex) {
				// XSLT errors are wrapped in UWIException, so service reports them through
				// generateError.
				throw new UWIException("Unable to process xsl: " +ex.getMessage(), ex);
			}

		theLogger.writeDebugTraceLog("Finished rendering.");
	}

	/**
	 * Reads in 32000-byte chunks until end of stream, keeping the bytes in memory, and closes the
	 * input; callers must not use the stream afterwards.
	 */
	private byte[] readInputStream(InputStream insrc)
			throws IOException 
	{
		int sizeRead = 0;
		int error = 0;

		ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
		byte outBuff[] = new byte[32000];

		while ((sizeRead = insrc.read(outBuff, 0, 32000)) != -1) {
			if (sizeRead > 0) {
				tmpStream.write(outBuff, 0, sizeRead);
			}
		}

		insrc.close();
		outBuff = tmpStream.toByteArray();
		tmpStream.close();

		return outBuff;
	}

	/**
	 * Turns a null parse result into an exception, so callers never receive null.
	 */
	private FormNodeP readTheForm(InputStream insrc) throws UWIException,
			IOException 
	{
		FormNodeP theForm = null;
		if ((theForm = theXFDL.readForm(insrc, 0)) == null) {
			throw new UWIException("Could not load form.");
		}
		return theForm;
	}

	/**
	 * Writes the working copy, theForm.orig, which every later action on this instance rereads.
	 */
	private void writeTheForm(FormNodeP f, TranslatorParam tParam)
			throws UWIException, IOException {
		String origFile = tParam.getFormInstanceLocation() + "theForm.orig";
		f.writeForm(origFile, null, 4);
	}

	/**
	 * With tildAway true, each lower-case letter becomes "~" plus its upper-case form, so
	 * "Page1.img" becomes "P~A~G~E1.~I~M~G". With tildAway false, each "~" is dropped and the next
	 * character lower-cased, which restores the name. File names that differ only in case
	 * therefore stay different even where case is ignored.
	 */
	private String tildaConverter(String fileName, boolean tildAway) {
		if (fileName == null) {
			return null;
		}

		StringBuffer newName = new StringBuffer("");
		String curChar = null;

		for (int i = 0; i < fileName.length(); i++) {
			if (tildAway) {
				if (Character.isLowerCase(fileName.charAt(i))) {
					curChar = "~"
							+ Character.toUpperCase(fileName.charAt(i));
				} else {
					curChar = ""+fileName.charAt(i);
				}
			} else {
				if (fileName.charAt(i) == '~') {
					curChar = "" + Character.toLowerCase(fileName.charAt(++i));
				} else {
					curChar = ""+fileName.charAt(i);
				}

			}
			newName.append(curChar);
		}

		return newName.toString();
	}

	/**
	 * Logs the exception with the form instance and name, writes the logger's HTML error page and
	 * closes the output. A failure while writing is only logged.
	 */
	private void generateError(HttpServletResponse response, String formInstance, String formName, Exception exp) {
		try {
			theLogger.writeThrowableErrorLog(exp, formInstance, formName);

			String html = theLogger.generateHTMLErrorPage(exp);

			response.setContentType("text/html");
			response.getOutputStream().write(html.getBytes());
			response.getOutputStream().close();

		} catch (Exception e) {
			theLogger.writeThrowableErrorLog(e, formInstance, formName);
		}
	}

	private void generateSubmitRefresh(TranslatorParam tParam)
			throws IOException, FileNotFoundException {
		String newLine = "\r\n";
		int placeholderIndex = -1;
		String tempLine = null;

		String resourceLocation = tParam.getResourceLocation();

		if (!resourceLocation.endsWith("/")) {
			resourceLocation = resourceLocation + "/";
		}

		StringBuffer out = new StringBuffer("");

		BufferedReader html = new BufferedReader(new FileReader(new File(
				submitRefresh)));
		while ((tempLine = html.readLine()) != null) 
		{
			if (tempLine != null) 
			{
				// find the resource location placeholder
				placeholderIndex = tempLine.indexOf("@ResourceLocation@");
				if (placeholderIndex != -1) {
					tempLine = tempLine.substring(0, placeholderIndex)
							+ resourceLocation
							+ tempLine.substring(placeholderIndex
									+ "@ResourceLocation@".length());
				}

				out.append(tempLine + newLine);
			}
		}
		html.close();

		tParam.getResponse().setContentType("text/html");
		OutputStream tempOS = tParam.getResponse().getOutputStream();
		tempOS.write(out.toString().getBytes());
		tempOS.close();

	}
	
	private void generateInvalidBrowserHTML(TranslatorParam tParam)
	throws IOException, FileNotFoundException {
		String newLine = "\r\n";
		int placeholderIndex = -1;
		String tempLine = null;
		
		String resourceLocation = tParam.getResourceLocation();
		
		if (resourceLocation.substring(resourceLocation.length()).compareTo("/") != 0) {
			resourceLocation = resourceLocation + "/";
		}

		StringBuffer out = new StringBuffer("");

		BufferedReader html = new BufferedReader(new FileReader(new File(invalidBrowserFilePath)));
		while ((tempLine = html.readLine()) != null) 
		{
			if (tempLine != null) 
			{
				// find the title and message placeholders
				placeholderIndex = tempLine.indexOf("@title@");
				if (placeholderIndex != -1) {
					tempLine = tempLine.substring(0, placeholderIndex) + productName + tempLine.substring(placeholderIndex + "@title@".length());
				} else {
					placeholderIndex = tempLine.indexOf("@message@");
					if (placeholderIndex != -1) {
						tempLine = tempLine.substring(0, placeholderIndex) + invalidBrowserMessage + tempLine.substring(placeholderIndex + "@message@".length());
					}
				}

				out.append(tempLine + newLine);
			}
		}
		html.close();

		tParam.getResponse().setContentType("text/html");
		OutputStream tempOS = tParam.getResponse().getOutputStream();
		tempOS.write(out.toString().getBytes());
		tempOS.close();

	}

	/**
	 * Logs each key and value. Every value is cast to String, so a table holding byte arrays, such
	 * as one with an upload, would throw ClassCastException.
	 */
	private void dumpHashtable(Hashtable h) {
		Enumeration e = h.keys();

		theLogger
				.writeDebugTraceLog("******** HASH TABLE ********");
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) h.get(key);
			theLogger.writeDebugTraceLog("Key: " + key
					+ "   value: " + value);
		}

		theLogger
				.writeDebugTraceLog("****************************");
	}
}
