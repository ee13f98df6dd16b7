package com.ZenmeZa.pws.portlet.jsr;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;

public class PWSPortletContext implements PortletContext {
	PortletContext context;
	public PWSPortletContext(PortletContext ctx) {
		context = ctx;
	}

	/**
	 * @param obj
	 * @return
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		return context.equals(obj);
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletContext#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return context.getAttribute(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getAttributeNames()
	 */
	public Enumeration getAttributeNames() {
		return context.getAttributeNames();
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletContext#getInitParameter(java.lang.String)
	 */
	public String getInitParameter(String name) {
		return context.getInitParameter(name);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getInitParameterNames()
	 */
	public Enumeration getInitParameterNames() {
		return context.getInitParameterNames();
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getMajorVersion()
	 */
	public int getMajorVersion() {
		return context.getMajorVersion();
	}

	/**
	 * @param file
	 * @return
	 * @see javax.portlet.PortletContext#getMimeType(java.lang.String)
	 */
	public String getMimeType(String file) {
		return context.getMimeType(file);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getMinorVersion()
	 */
	public int getMinorVersion() {
		return context.getMinorVersion();
	}

	/**
	 * @param name
	 * @return
	 * @see javax.portlet.PortletContext#getNamedDispatcher(java.lang.String)
	 */
	public PortletRequestDispatcher getNamedDispatcher(String name) {
		PortletRequestDispatcher rd = context.getNamedDispatcher(name);
		return (rd == null) ? null : new PWSPortletRequestDispatcher(rd);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getPortletContextName()
	 */
	public String getPortletContextName() {
		return context.getPortletContextName();
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletContext#getRealPath(java.lang.String)
	 */
	public String getRealPath(String path) {
		return context.getRealPath(path);
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletContext#getRequestDispatcher(java.lang.String)
	 */
	public PortletRequestDispatcher getRequestDispatcher(String path) {
		PortletRequestDispatcher rd = context.getRequestDispatcher(path);
		return (rd == null) ? null : new PWSPortletRequestDispatcher(rd);
	}

	/**
	 * @param path
	 * @return
	 * @throws MalformedURLException
	 * @see javax.portlet.PortletContext#getResource(java.lang.String)
	 */
	public URL getResource(String path) throws MalformedURLException {
		return context.getResource(path);
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletContext#getResourceAsStream(java.lang.String)
	 */
	public InputStream getResourceAsStream(String path) {
		return context.getResourceAsStream(path);
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletContext#getResourcePaths(java.lang.String)
	 */
	public Set getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}

	/**
	 * @return
	 * @see javax.portlet.PortletContext#getServerInfo()
	 */
	public String getServerInfo() {
		return context.getServerInfo();
	}

	/**
	 * @return
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return context.hashCode();
	}

	/**
	 * @param msg
	 * @see javax.portlet.PortletContext#log(java.lang.String)
	 */
	public void log(String msg) {
		context.log(msg);
	}

	/**
	 * @param message
	 * @param throwable
	 * @see javax.portlet.PortletContext#log(java.lang.String, java.lang.Throwable)
	 */
	public void log(String message, Throwable throwable) {
		context.log(message,throwable);
	}

	/**
	 * @param name
	 * @see javax.portlet.PortletContext#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		context.removeAttribute(name);
	}

	/**
	 * @param name
	 * @param object
	 * @see javax.portlet.PortletContext#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object object) {
		context.setAttribute(name,object);
	}

	/**
	 * @return
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return context.toString();
	}

}
