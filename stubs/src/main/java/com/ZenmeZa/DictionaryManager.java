/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.error.UWIException;

/**
 * Makes dictionaries by MIME type (returned by IFSSingleton.getDictionaryManager()).
 */
public class DictionaryManager {

	/**
	 * A new, empty dictionary of the given type; only
	 * "application/x-stringdictionary" (a StringDictionary) is known.
	 */
	public Object create(String mimeType) throws UWIException {
		if ("application/x-stringdictionary".equalsIgnoreCase(mimeType)) {
			return new StringDictionary();
		}
		throw new UWIException("Unknown dictionary type: " + mimeType);
	}
}
