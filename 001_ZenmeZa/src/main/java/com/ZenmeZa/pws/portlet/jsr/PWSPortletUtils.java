package com.ZenmeZa.pws.portlet.jsr;

import java.io.IOException;

public class PWSPortletUtils {
	/**
	 * Grab the MIME boundary off the top of a POST request.
	 */
	public static String determineBoundary(byte[] postData) throws IOException {

		String boundary = null;
		String boundaryEnd = null;

		String va = new String(postData);
		int marker = -1;
		int endline = -1;
		// going to pull the boundary off the top
		marker = va.indexOf("--");
		if (marker != -1) {
			marker = marker + 2;
			endline = va.indexOf("\r\n", marker);
			if (endline == -1) {
				endline = va.indexOf("\n", marker);
			}
			if (endline == -1) {
				throw new IOException("Invalid multipart/form-data boundary");
			}
			boundary = va.substring(marker, endline);
		}

		// Check my assumptions about the post body.
		marker = va.lastIndexOf("--");
		if (marker != -1) {
			// 3 = \n (1) -- (2)
			boundaryEnd = va.substring(va.lastIndexOf(0x0A, marker) + 3, marker);
		}

		if (boundary == null || !boundary.equals(boundaryEnd)) {
			throw new IOException("Invalid multipart/form-data boundary");
		}

		return boundary;
	}

}
