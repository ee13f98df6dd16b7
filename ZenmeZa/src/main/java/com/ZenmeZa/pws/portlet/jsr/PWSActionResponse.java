package com.ZenmeZa.pws.portlet.jsr;

import java.io.IOException;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * Wraps an action response and holds a content type of its own, such as the one the translator
 * replied with. An action response has no content type, so it is not passed on.
 */
public class PWSActionResponse implements ActionResponse {
	ActionResponse response;

	/** Content type held by the wrapper, null until set */
	String contentType;

	public PWSActionResponse(ActionResponse res) {
		response = res;
	}

	public void setContentType(String type) {
		contentType = type;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * @param key
	 * @param value
	 * @see javax.portlet.PortletResponse#addProperty(java.lang.String, java.lang.String)
	 */
	public void addProperty(String key, String value) {
		response.addProperty(key, value);
	}

	/**
	 * @param key
	 * @param value
	 * @see javax.portlet.PortletResponse#setProperty(java.lang.String, java.lang.String)
	 */
	public void setProperty(String key, String value) {
		response.setProperty(key, value);
	}

	/**
	 * @param path
	 * @return
	 * @see javax.portlet.PortletResponse#encodeURL(java.lang.String)
	 */
	public String encodeURL(String path) {
		return response.encodeURL(path);
	}

	/**
	 * @param windowState
	 * @throws WindowStateException
	 * @see javax.portlet.ActionResponse#setWindowState(javax.portlet.WindowState)
	 */
	public void setWindowState(WindowState windowState) throws WindowStateException {
		response.setWindowState(windowState);
	}

	/**
	 * @param portletMode
	 * @throws PortletModeException
	 * @see javax.portlet.ActionResponse#setPortletMode(javax.portlet.PortletMode)
	 */
	public void setPortletMode(PortletMode portletMode) throws PortletModeException {
		response.setPortletMode(portletMode);
	}

	/**
	 * @param location
	 * @throws IOException
	 * @see javax.portlet.ActionResponse#sendRedirect(java.lang.String)
	 */
	public void sendRedirect(String location) throws IOException {
		response.sendRedirect(location);
	}

	/**
	 * @param parameters
	 * @see javax.portlet.ActionResponse#setRenderParameters(java.util.Map)
	 */
	public void setRenderParameters(Map parameters) {
		response.setRenderParameters(parameters);
	}

	/**
	 * @param key
	 * @param value
	 * @see javax.portlet.ActionResponse#setRenderParameter(java.lang.String, java.lang.String)
	 */
	public void setRenderParameter(String key, String value) {
		response.setRenderParameter(key, value);
	}

	/**
	 * @param key
	 * @param values
	 * @see javax.portlet.ActionResponse#setRenderParameter(java.lang.String, java.lang.String[])
	 */
	public void setRenderParameter(String key, String[] values) {
		response.setRenderParameter(key, values);
	}
}
