/*
 * Pairs a canonical font name with an HTML name that may be null.
 */
package com.ZenmeZa.pws.font;

class FontNames {
	final String canonicalName;
	final String htmlName;

	FontNames(String canonicalName, String htmlName) {
		this.canonicalName = canonicalName;
		this.htmlName = htmlName;
	}
}
