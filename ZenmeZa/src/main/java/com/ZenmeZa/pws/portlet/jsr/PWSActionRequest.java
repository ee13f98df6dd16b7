package com.ZenmeZa.pws.portlet.jsr;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;

/**
 * Wraps an action request so that its body and content type can be replaced, as when the XFDL
 * returned by the translator is handed to processActionEx().
 */
public class PWSActionRequest implements ActionRequest {
	ActionRequest request;

	/** Replacement body and content type, null until set */
	byte[] inputStreamData;
	String contentType;

	public PWSActionRequest(ActionRequest req, String uriPrefix) {
		request = req;
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletRequest#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getAttributeNames()
	 */
	public Enumeration getAttributeNames() {
		return request.getAttributeNames();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getAuthType()
	 */
	public String getAuthType() {
		return request.getAuthType();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getContextPath()
	 */
	public String getContextPath() {
		return request.getContextPath();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getLocale()
	 */
	public Locale getLocale() {
		return request.getLocale();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getLocales()
	 */
	public Enumeration getLocales() {
		return request.getLocales();
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletRequest#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getParameterMap()
	 */
	public Map getParameterMap() {
		return request.getParameterMap();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getParameterNames()
	 */
	public Enumeration getParameterNames() {
		return request.getParameterNames();
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getPortalContext()
	 */
	public PortalContext getPortalContext() {
		return request.getPortalContext();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getPortletMode()
	 */
	public PortletMode getPortletMode() {
		return request.getPortletMode();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getPortletSession()
	 */
	public PortletSession getPortletSession() {
		return request.getPortletSession();
	}

	/**
	 * @param create
	 * @return
	 * @see javax.portlet.PortletRequest#getPortletSession(boolean)
	 */
	public PortletSession getPortletSession(boolean create) {
		return request.getPortletSession(create);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getPreferences()
	 */
	public PortletPreferences getPreferences() {
		return request.getPreferences();
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletRequest#getProperties(java.lang.String)
	 */
	public Enumeration getProperties(String name) {
		return request.getProperties(name);
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletRequest#getProperty(java.lang.String)
	 */
	public String getProperty(String name) {
		return request.getProperty(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getPropertyNames()
	 */
	public Enumeration getPropertyNames() {
		return request.getPropertyNames();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getRemoteUser()
	 */
	public String getRemoteUser() {
		return request.getRemoteUser();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getRequestedSessionId()
	 */
	public String getRequestedSessionId() {
		return request.getRequestedSessionId();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getResponseContentType()
	 */
	public String getResponseContentType() {
		return request.getResponseContentType();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getResponseContentTypes()
	 */
	public Enumeration getResponseContentTypes() {
		return request.getResponseContentTypes();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getScheme()
	 */
	public String getScheme() {
		return request.getScheme();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getServerName()
	 */
	public String getServerName() {
		return request.getServerName();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getServerPort()
	 */
	public int getServerPort() {
		return request.getServerPort();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getUserPrincipal()
	 */
	public Principal getUserPrincipal() {
		return request.getUserPrincipal();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#getWindowState()
	 */
	public WindowState getWindowState() {
		return request.getWindowState();
	}

	/**
	 * @param portletMode
	 * @return
	 * @see javax.portlet.PortletRequest#isPortletModeAllowed(javax.portlet.PortletMode)
	 */
	public boolean isPortletModeAllowed(PortletMode portletMode) {
		return request.isPortletModeAllowed(portletMode);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#isRequestedSessionIdValid()
	 */
	public boolean isRequestedSessionIdValid() {
		return request.isRequestedSessionIdValid();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletRequest#isSecure()
	 */
	public boolean isSecure() {
		return request.isSecure();
	}

	/**
	 * @param role
	 * @return
	 * @see javax.portlet.PortletRequest#isUserInRole(java.lang.String)
	 */
	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}

	/**
	 * @param state
	 * @return
	 * @see javax.portlet.PortletRequest#isWindowStateAllowed(javax.portlet.WindowState)
	 */
	public boolean isWindowStateAllowed(WindowState state) {
		return request.isWindowStateAllowed(state);
	}

	/**
	 * @param name
	 * @see javax.portlet.PortletRequest#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		request.removeAttribute(name);
	}

	/**
	 * @param name
	 * @param objet
	 * @see javax.portlet.PortletRequest#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object objet) {
		request.setAttribute(name,objet);
	}

	/**
	 * Replaces the body that getPortletInputStream(), getReader() and getContentLength() give.
	 * @param data New request body.
	 */
	public void setInputStreamData(byte[] data) {
		inputStreamData = data;
	}

	/**
	 * Replaces the content type that getContentType() gives.
	 * @param type New content type.
	 */
	public void setContentType(String type) {
		contentType = type;
	}

	/**
	 * @return
	 * @throws IOException
	 * @see javax.portlet.ActionRequest#getPortletInputStream()
	 */
	public InputStream getPortletInputStream() throws IOException {
		if (inputStreamData != null) {
			return new ByteArrayInputStream(inputStreamData);
		}
		return request.getPortletInputStream();
	}

	/**
	 * A replaced body is decoded with the request's character encoding, or the platform default
	 * when it has none.
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @see javax.portlet.ActionRequest#getReader()
	 */
	public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
		if (inputStreamData != null) {
			InputStream in = new ByteArrayInputStream(inputStreamData);
			String encoding = getCharacterEncoding();
			if (encoding == null) {
				return new BufferedReader(new InputStreamReader(in));
			}
			return new BufferedReader(new InputStreamReader(in, encoding));
		}
		return request.getReader();
	}

	/**
	 * @param enc
	 * @throws UnsupportedEncodingException
	 * @see javax.portlet.ActionRequest#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		request.setCharacterEncoding(enc);
	}

	/**
	 * @return
	 * @see javax.portlet.ActionRequest#getCharacterEncoding()
	 */
	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	/**
	 * @return
	 * @see javax.portlet.ActionRequest#getContentType()
	 */
	public String getContentType() {
		if (contentType != null) {
			return contentType;
		}
		return request.getContentType();
	}

	/**
	 * @return
	 * @see javax.portlet.ActionRequest#getContentLength()
	 */
	public int getContentLength() {
		if (inputStreamData != null) {
			return inputStreamData.length;
		}
		return request.getContentLength();
	}
}
