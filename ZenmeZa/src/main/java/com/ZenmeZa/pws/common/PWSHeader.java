package com.ZenmeZa.pws.common;

import com.ZenmeZa.logging.VectorMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Header table of PWSServletRequest and PWSServletResponse. Each name holds a Vector of values, in
 * the order the names were first added. Names match without regard to case ("Content-Type" and
 * "content-type" are one header) and keep the spelling they were first added with.
 * getHeaderNames and getHeaders hand out copies, so the table may be changed while they are read.
 */
public class PWSHeader {
	// HTTP date format, as in "Sun, 06 Nov 1994 08:49:37 GMT"
	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	private VectorMap table = new VectorMap();

	/**
	 * Returns the name as stored in the table, or null if no header matches.
	 */
	private String findName(String name) {
		for (Iterator i = table.keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return null;
	}

	private Vector getValues(String name) {
		String key = findName(name);
		if (key == null) {
			return null;
		}
		return (Vector)table.get(key);
	}

	public void addHeader(String name, String value) {
		Vector values = getValues(name);
		if (values == null) {
			values = new Vector();
			table.put(name, values);
		}
		values.addElement(value);
	}

	/**
	 * Replaces every value of the header with the one given.
	 */
	public void setHeader(String name, String value) {
		Vector values = new Vector();
		values.addElement(value);
		String key = findName(name);
		table.put(key == null ? name : key, values);
	}

	public void removeHeader(String name) {
		String key = findName(name);
		if (key != null) {
			table.remove(key);
		}
	}

	public boolean containsHeader(String name) {
		return findName(name) != null;
	}

	/**
	 * The first value of the header, or null if there is none.
	 */
	public String getHeader(String name) {
		Vector values = getValues(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return (String)values.firstElement();
	}

	public Enumeration getHeaders(String name) {
		Vector values = getValues(name);
		if (values == null) {
			values = new Vector();
		}
		return ((Vector)values.clone()).elements();
	}

	public Enumeration getHeaderNames() {
		return new Vector(table.keySet()).elements();
	}

	/**
	 * -1 if the header is absent; IllegalArgumentException if its value is not an HTTP date.
	 */
	public long getDateHeader(String name) throws IllegalArgumentException {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		try {
			return dateFormat().parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Cannot convert header " + name + " to a date: " + value);
		}
	}

	/**
	 * -1 if the header is absent; NumberFormatException if its value is not an integer.
	 */
	public int getIntHeader(String name) throws NumberFormatException {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		return Integer.parseInt(value);
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, dateFormat().format(new Date(date)));
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, dateFormat().format(new Date(date)));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	/**
	 * One "name: value" line per value, each ended by "\r\n".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = table.keySet().iterator(); i.hasNext(); ) {
			String name = (String)i.next();
			Vector values = (Vector)table.get(name);
			for (int j = 0; j < values.size(); j++) {
				sb.append(name + ": " + values.elementAt(j) + "\r\n");
			}
		}
		return sb.toString();
	}

	private static SimpleDateFormat dateFormat() {
		// SimpleDateFormat is not thread-safe, so each call gets its own.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
