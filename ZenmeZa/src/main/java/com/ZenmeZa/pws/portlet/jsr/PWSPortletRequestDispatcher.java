/*
 * Wraps a portlet dispatcher so that include accepts the PWSRenderRequest and PWSRenderResponse
 * wrappers and hands their inner request and response to the wrapped dispatcher. equals, hashCode
 * and toString delegate to the wrapped dispatcher.
 */
package com.ZenmeZa.pws.portlet.jsr;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class PWSPortletRequestDispatcher implements PortletRequestDispatcher {
	PortletRequestDispatcher dispatcher;

	/**
	 * PWSPortletContext builds one of these for each non-null dispatcher that its
	 * getRequestDispatcher or getNamedDispatcher receives.
	 */
	public PWSPortletRequestDispatcher(PortletRequestDispatcher rd) {
		dispatcher = rd;
	}

	/**
	 * @param obj
	 * @return
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		return dispatcher.equals(obj);
	}

	/**
	 * @return
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return dispatcher.hashCode();
	}

	/**
	 * @param request
	 * @param response
	 * @throws PortletException
	 * @throws IOException
	 * @see javax.portlet.PortletRequestDispatcher#include(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void include(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		// Unwrapping needs both arguments to be wrappers. If only one is, the pair is passed on
		// unchanged.
		if (request instanceof PWSRenderRequest && response instanceof PWSRenderResponse) {
			PWSRenderRequest req = (PWSRenderRequest)request;
			PWSRenderResponse res = (PWSRenderResponse)response;
			dispatcher.include(req.getRealRequest(), res.getRealResponse());
		} else {
			dispatcher.include(request,response);
		}
	}

	/**
	 * @return
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return dispatcher.toString();
	}

}
