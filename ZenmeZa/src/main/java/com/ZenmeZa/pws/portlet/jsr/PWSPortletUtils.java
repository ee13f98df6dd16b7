package com.ZenmeZa.pws.portlet.jsr;

import java.io.IOException;

public class PWSPortletUtils {
	/**
	 * Grab the MIME boundary off the top of a POST request.
	 */
	public static String determineBoundary(byte[] postData) throws IOException {

		String boundary = null;
		String boundaryEnd = null;

		String body = new String(postData);
		int marker = -1;
		int endline = -1;
		// going to pull the boundary off the top
		marker = body.indexOf("--");
		if (marker != -1) {
			marker = marker + 2;
			endline = body.indexOf("\r\n", marker);
			if (endline == -1) {
				endline = body.indexOf("\n", marker);
			}
			if (endline == -1) {
				throw new IOException("Invalid multipart/form-data boundary");
			}
			boundary = body.substring(marker, endline);
		}

		// Check my assumptions about the post body.
		marker = body.lastIndexOf("--");
		if (marker != -1) {
			// 3 = \n (1) -- (2)
			boundaryEnd = body.substring(body.lastIndexOf(0x0A, marker) + 3, marker);
		}

		if (boundary == null || !boundary.equals(boundaryEnd)) {
			throw new IOException("Invalid multipart/form-data boundary");
		}

		return boundary;
	}

}
