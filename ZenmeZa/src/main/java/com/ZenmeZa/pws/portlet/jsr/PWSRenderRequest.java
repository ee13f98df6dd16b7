package com.ZenmeZa.pws.portlet.jsr;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;

public class PWSRenderRequest implements RenderRequest {
	RenderRequest request;
	public PWSRenderRequest(RenderRequest req) {
		request = req;
	}

	/**
	 * @param obj
	 * @return
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		return request.equals(obj);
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
	 * @return
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return request.hashCode();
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
	 * @return
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return request.toString();
	}

	public RenderRequest getRealRequest() {
		return request;
	}
}
