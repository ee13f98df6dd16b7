/*
 * Relays browser requests to a translator server and streams its reply back. init must run first,
 * because it loads the translator location, the prefix (default "pws"), an optional public URL and
 * the logger into fields that both handlers read. doPost buffers the body, checks its multipart
 * boundary with PWSPortletUtils.determineBoundary and posts it to Translate with prefix and
 * referer headers. doGet fetches either a resource path vetted by isRelativeToTranslator or
 * Translate with the query string. Both handlers copy the reply's content type and body to the
 * response.
 */
package com.ZenmeZa.pws.portlet.jsr;

import com.ZenmeZa.pws.servlet.PWSServletLogger;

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
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PWSForwarder extends HttpServlet
{
	/**
	 * Base URL that both handlers append "/Translate?..." or "/" plus a resource path to. If the
	 * init parameter is unset, this stays null and every request fails building a URL from
	 * "null/...".
	 */
	private String translatorURL;
	/**
	 * Prefix for parameter and header names. For example, with the default "pws" the action
	 * parameter is "pwsAction" and the referer header is "pwsreferer".
	 */
	private String uriPrefix;

	/**
	* The alternate URL to report as the referer to the translator server.
	*/
	private String publicServerURL;

	private PWSServletLogger logger;

	public void init(ServletConfig config) throws ServletException
	{
		translatorURL = config.getInitParameter("translatorLocation");
		uriPrefix = config.getInitParameter("uriPrefix");

		if (uriPrefix == null)
		{
			uriPrefix = "pws";
		}

		publicServerURL = config.getInitParameter("publicServerURL");

		String logServerName = config.getInitParameter("logServerName");
		if (logServerName == null)
		{
			logServerName = "localhost";
		}
		String logServerPort = config.getInitParameter("logServerPort");
		if (logServerPort == null)
		{
			logServerPort = "4560";
		}

		String logLevel = config.getInitParameter("logLevel");
		if (logLevel == null)
		{
			logLevel = "0";
		}

		// logLevel must be an integer string, or parseInt throws NumberFormatException and init
		// fails. Unset log settings fall back to localhost, port 4560 and level 0.
		logger = new PWSServletLogger(Integer.parseInt(logLevel));

		logger.configure(logServerName, logServerPort);

		logger.writeDebugLog("PWSForwarder Initialized successfully", null, null);

		super.init(config);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		InputStream ixmlInStream = null;
		OutputStream outStream = null;
		OutputStream outStrm = null;
		HttpURLConnection httpConnection = null;
		
		req.getParameter(uriPrefix + "Action");

		try
		{
			InputStream servletInStream = new BufferedInputStream(req.getInputStream());

			// The body is read in 32000-byte chunks but kept whole in memory, because the boundary
			// check needs all of it before anything is sent.
			byte bytesIn[] = new byte[32000];

			int numRead;

			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

			while ((numRead = servletInStream.read(bytesIn)) != -1)
			{
				byteOutStream.write(bytesIn, 0, numRead);
			}

			byte postData[] = byteOutStream.toByteArray();

			byteOutStream.close();

			// The query string is passed on unchanged. With none, getQueryString returns null and
			// the URL ends in "?null".
			URL ixmlSrvrURL = new URL(translatorURL + "/Translate?" + req.getQueryString());

			URLConnection conn = ixmlSrvrURL.openConnection();

			if ( conn instanceof HttpURLConnection )
			{
				httpConnection = (HttpURLConnection)conn;
				httpConnection.setRequestMethod("POST");

				String httpReferer = null;

				// Report this server's own URL unless a public server URL is configured
				if (publicServerURL == null)
				{
		            httpReferer = ((req.getScheme().toLowerCase().startsWith("https") ? "https://" : "http://") + req.getServerName() + ":"+ req.getServerPort() + req.getRequestURI());
				}
				else
				{
					httpReferer = publicServerURL;
				}

				httpConnection.setRequestProperty("uriprefix", uriPrefix);
				httpConnection.setRequestProperty(uriPrefix + "referer", httpReferer);
								
				// Takes the text after the first "--" up to the line end and requires it to equal
				// the boundary before the last "--". A mismatch throws IOException, which the
				// catch below turns into ServletException before any body is written.
				String boundary = PWSPortletUtils.determineBoundary(postData);
				
				httpConnection.setRequestProperty("content-type", "multipart/form-data, boundary=" + boundary);

			}

			conn.setDoInput(true);

			conn.setDoOutput(true);

			conn.setUseCaches(false);

			conn.setDefaultUseCaches(false);

			// getOutputStream opens the connection, so the later connect() call has no further
			// effect.
			outStrm = new BufferedOutputStream(conn.getOutputStream());

			outStrm.write(postData);

			outStrm.flush();

			outStrm.close();

			conn.connect();
			
			// For HTTP, an error status makes getInputStream throw IOException, so a translator
			// error reaches the client as ServletException.
			ixmlInStream = new BufferedInputStream(conn.getInputStream());

			outStream = res.getOutputStream();
			
			String contType = conn.getContentType();
			
			if (contType != null)
			{
				// This is an exact match, trailing semicolon included. Only this type passes the
				// translator's Content-Disposition through.
				if(contType.equals("application/binary;"))
				{					
					res.setHeader("Content-Disposition",conn.getHeaderField("Content-Disposition"));
				}		
				
				res.setContentType(contType);
			}				
						
			byte bytesOut[] = new byte[32000];
			
			while ((numRead = ixmlInStream.read(bytesOut)) != -1)
			{
				outStream.write(bytesOut, 0, numRead);
			}							

			ixmlInStream.close();
			
			outStream.close();

		}
		catch (MalformedURLException e)
		{
			// MalformedURLException and ProtocolException are IOException subtypes, so all three
			// catches log and wrap the same way.
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);

			throw new ServletException(e);
		}
		catch (ProtocolException e)
		{
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);

			throw new ServletException(e);
		}
		catch (IOException e)
		{
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);
			
			throw new ServletException(e);
		}
		finally
		{
			// The streams are closed again so they are released when an exception skips the closes
			// above. Close errors are ignored.
			try
			{
			  
				if (ixmlInStream != null)
				{
					ixmlInStream.close();
				}
				if (outStream != null)
				{
					outStream.close();
				}
				if (outStrm != null)
				{
					outStrm.close();
				}

			}
			catch (IOException ioe)
			{
			}
		}
	}

	/**
	 * Checks that a resource location stays below the translator location.
	 */
	private static boolean isRelativeToTranslator(String location)
	{
		// The query and fragment are cut off first. Then both the raw and the UTF-8-decoded path
		// are split on '/' and '\' and rejected if any trimmed segment is "..". For example,
		// "css/../x" and "css%2F..%2Fx" both give false, while "css/a.css" gives true. A decoding
		// error also gives false.
		String path = location;
		int end = path.indexOf('?');
		if (end >= 0)
		{
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0)
		{
			path = path.substring(0, end);
		}
		String decoded;
		try
		{
			decoded = URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception e)
		{
			return false;
		}
		String[] candidates = { path, decoded };
		for (int i = 0; i < candidates.length; i++)
		{
			String[] segments = candidates[i].split("[/\\\\]");
			for (int j = 0; j < segments.length; j++)
			{
				if (segments[j].trim().equals(".."))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * doGet
	 *
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException
	{
		InputStream ixmlInStream = null;
		OutputStream outStream = null;
		// Only the value "Resource", in any letter case, takes the resource branch.
		String pwsAction = req.getParameter(uriPrefix + "Action");

		try
		{
			URL ixmlURL = null;

			if (pwsAction != null &&
			    pwsAction.equalsIgnoreCase("Resource"))
			{
				String location = req.getParameter(uriPrefix + "Location");
				if (location == null || !isRelativeToTranslator(location))
				{
					// Throwing MalformedURLException sends a missing or rejected location through
					// the same log-and-wrap catch as a bad URL.
					throw new MalformedURLException("Invalid resource location: " + location);
				}
				ixmlURL = new URL(translatorURL + "/" + location);
			}
			else
			{
				ixmlURL = new URL(translatorURL + "/Translate?" + req.getQueryString());
			}

			URLConnection conn = ixmlURL.openConnection();			
			
			if ( conn instanceof HttpURLConnection )
			{
				((HttpURLConnection)conn).setRequestMethod("GET");
				// Unlike doPost, this sends no referer header and no body.
				conn.setRequestProperty("uriprefix", uriPrefix);
			}

			conn.setDoInput(true);

			conn.setDoOutput(false);

			conn.setUseCaches(false);

			conn.setDefaultUseCaches(false);

			conn.connect();

			ixmlInStream = new BufferedInputStream(conn.getInputStream());

			byte bytesOut[] = new byte[32000];

			int numRead;

			outStream = res.getOutputStream();

			String contType = conn.getContentType();
			
			if (contType != null)
			{
				if(contType.equals("application/binary;"))
				{
					res.setHeader("Content-Disposition",conn.getHeaderField("Content-Disposition"));
				}				
				
				res.setContentType(contType);
			}			
			
			while ((numRead = ixmlInStream.read(bytesOut)) != -1)
			{
				outStream.write(bytesOut, 0, numRead);
			}
			
			ixmlInStream.close();
			
			outStream.close();

		}
		catch (MalformedURLException e)
		{
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);

			throw new ServletException(e);
		}
		catch (ProtocolException e)
		{
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);

			throw new ServletException(e);
		}
		catch (IOException e)
		{
			logger.writeErrorLog(e.getClass().getName() + ": " + e.getMessage(), null, null, null, null);
			
			throw new ServletException(e);
		}
		finally
		{
			try
			{
				if (ixmlInStream != null)
				{
					ixmlInStream.close();
				}
				
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (IOException ioe)
			{

			}
		}
	}
}
