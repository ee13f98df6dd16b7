/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import java.util.HashMap;

import com.ZenmeZa.error.UWIException;

/**
 * Key/value text pairs, e.g. the parameters handed to FormNodeP.signForm.
 */
public class StringDictionary {

	private HashMap items = new HashMap();

	public void setStringItem(String key, String value) throws UWIException {
		if (key == null) {
			throw new UWIException("StringDictionary: key is null");
		}
		items.put(key, value);
	}

	/** The value set for key, or null. */
	public String getStringItem(String key) throws UWIException {
		return (String) items.get(key);
	}
}
