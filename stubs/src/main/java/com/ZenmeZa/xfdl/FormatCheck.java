/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import org.w3c.dom.Element;

/**
 * Checks an item's value against its format option: the first element of
 * format is the data type ("string", "integer", "float", ...), followed by
 * flags such as "mandatory" and by named sub-options "length" and "range"
 * (each holding a minimum and a maximum). 0 = valid, 1 = invalid.
 */
final class FormatCheck {

	private FormatCheck() {
	}

	static int check(FormDoc fd, Element item) {
		Element format = child(fd, item, "format");
		if (format == null) {
			return 0;
		}
		Element valueNode = child(fd, item, "value");
		String value = valueNode == null ? null : FormDoc.literal(valueNode);
		if (value == null) {
			value = "";
		}

		Element first = FormDoc.firstElement(format);
		String datatype = first == null ? null : FormDoc.literal(first);
		Element named = child(fd, format, "datatype");
		if (named != null) {
			datatype = FormDoc.literal(named);
		}
		datatype = datatype == null ? "string" : datatype.trim();

		if (value.trim().length() == 0) {
			return isMandatory(fd, format) ? 1 : 0;
		}

		boolean numeric = datatype.equals("integer") || datatype.equals("float") || datatype.equals("decimal")
				|| datatype.equals("dollar") || datatype.equals("currency");
		double number = 0;
		if (numeric) {
			String plain = value.trim().replaceAll("[,$\\s]", "");
			try {
				if (datatype.equals("integer")) {
					number = Long.parseLong(plain.startsWith("+") ? plain.substring(1) : plain);
				} else {
					number = Double.parseDouble(plain);
				}
			} catch (NumberFormatException e) {
				return 1;
			}
		}

		double[] length = bounds(fd, format, "length");
		if (length != null && (value.length() < length[0] || value.length() > length[1])) {
			return 1;
		}
		double[] range = bounds(fd, format, "range");
		if (numeric && range != null && (number < range[0] || number > range[1])) {
			return 1;
		}
		return 0;
	}

	private static Element child(FormDoc fd, Element parent, String name) {
		for (Element c = FormDoc.firstElement(parent); c != null; c = FormDoc.nextElement(c)) {
			if (fd.nameMatches(c, name)) {
				return c;
			}
		}
		return null;
	}

	/* "mandatory" as an element of the format, or a sub-option mandatory set to "on". */
	private static boolean isMandatory(FormDoc fd, Element parent) {
		for (Element c = FormDoc.firstElement(parent); c != null; c = FormDoc.nextElement(c)) {
			String lit = FormDoc.literal(c);
			if ("mandatory".equals(lit) || (fd.nameMatches(c, "mandatory") && "on".equals(lit))) {
				return true;
			}
			if (lit == null && isMandatory(fd, c)) {
				return true;
			}
		}
		return false;
	}

	/* Minimum and maximum of a length/range sub-option (missing ends are open), or null. */
	private static double[] bounds(FormDoc fd, Element format, String name) {
		Element b = child(fd, format, name);
		if (b == null) {
			Element constraints = child(fd, format, "constraints");
			b = constraints == null ? null : child(fd, constraints, name);
		}
		if (b == null) {
			return null;
		}
		Element min = child(fd, b, "min");
		Element max = child(fd, b, "max");
		if (min == null && max == null) {
			min = FormDoc.firstElement(b);
			max = min == null ? null : FormDoc.nextElement(min);
		}
		return new double[] { number(min, Double.NEGATIVE_INFINITY), number(max, Double.POSITIVE_INFINITY) };
	}

	private static double number(Element e, double open) {
		String s = e == null ? null : FormDoc.literal(e);
		if (s == null || s.trim().length() == 0) {
			return open;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			return open;
		}
	}
}
