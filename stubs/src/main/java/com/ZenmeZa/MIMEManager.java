/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import java.net.URLConnection;
import java.util.ArrayList;

import com.ZenmeZa.error.UWIException;

/**
 * MIME helpers: splitting a MIME type with parameters, and finding the
 * MIME type of a file name.
 */
public class MIMEManager {

	/**
	 * Splits e.g. <code>text/plain; engine="ClickWrap"; file="ClickWrap.xfdl"</code>
	 * into the type ("text/plain", into type if given), the subtype part after
	 * '/' (into subtype if given) and parallel lists of parameter names and
	 * values (quotes removed, backslash escapes resolved). keys.value and
	 * values.value are null when there are no parameters.
	 */
	public void breakIntoParts(String mimeString, StringHolder type, StringHolder subtype, StringListHolder keys,
			StringListHolder values) throws UWIException {
		if (mimeString == null) {
			throw new UWIException("breakIntoParts: MIME string is null");
		}
		int len = mimeString.length();
		int pos = mimeString.indexOf(';');
		if (pos < 0) {
			pos = len;
		}
		String fullType = mimeString.substring(0, pos).trim();
		if (type != null) {
			type.value = fullType;
		}
		if (subtype != null) {
			int slash = fullType.indexOf('/');
			subtype.value = slash < 0 ? "" : fullType.substring(slash + 1).trim();
		}

		ArrayList keyList = new ArrayList();
		ArrayList valueList = new ArrayList();
		while (pos < len) {
			// skip the ';' that ends the previous part
			pos++;
			int start = pos;
			while (pos < len && mimeString.charAt(pos) != '=' && mimeString.charAt(pos) != ';') {
				pos++;
			}
			String key = mimeString.substring(start, pos).trim();
			String value = "";
			if (pos < len && mimeString.charAt(pos) == '=') {
				pos++;
				while (pos < len && Character.isWhitespace(mimeString.charAt(pos))) {
					pos++;
				}
				if (pos < len && mimeString.charAt(pos) == '"') {
					StringBuffer quoted = new StringBuffer();
					pos++;
					boolean closed = false;
					while (pos < len) {
						char c = mimeString.charAt(pos++);
						if (c == '\\' && pos < len) {
							quoted.append(mimeString.charAt(pos++));
						} else if (c == '"') {
							closed = true;
							break;
						} else {
							quoted.append(c);
						}
					}
					if (!closed) {
						throw new UWIException("breakIntoParts: unterminated quoted value in: " + mimeString);
					}
					value = quoted.toString();
					// anything between the closing quote and the next ';' is dropped
					while (pos < len && mimeString.charAt(pos) != ';') {
						pos++;
					}
				} else {
					start = pos;
					while (pos < len && mimeString.charAt(pos) != ';') {
						pos++;
					}
					value = mimeString.substring(start, pos).trim();
				}
			}
			if (key.length() > 0) {
				keyList.add(key);
				valueList.add(value);
			}
		}
		if (keyList.isEmpty()) {
			keys.value = null;
			values.value = null;
		} else {
			keys.value = (String[]) keyList.toArray(new String[keyList.size()]);
			values.value = (String[]) valueList.toArray(new String[valueList.size()]);
		}
	}

	/**
	 * The MIME type for a file name, from its extension; null if the name
	 * has no extension or the extension is unknown. Form files (.xfdl, .xfd,
	 * .frm, as the project's file utilities name them) are
	 * "application/vnd.xfdl"; other extensions are looked up in the Java
	 * runtime's file-name map.
	 */
	public String findMIMEType(String fileName) throws UWIException {
		if (fileName == null) {
			return null;
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return null;
		}
		String extension = name.substring(dot + 1).toLowerCase();
		if (extension.equals("xfdl") || extension.equals("xfd") || extension.equals("frm")) {
			return "application/vnd.xfdl";
		}
		return URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
	}
}
