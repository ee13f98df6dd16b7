/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import java.util.ArrayList;

import com.ZenmeZa.error.UWIException;

/**
 * Keeps message-text callbacks by id range; the LocalizationManager asks
 * them for ids its registered locale does not know.
 */
public class StringsManager {

	/* Registrations in order; each is { int[] { first, last }, callback }. */
	private ArrayList callbacks = new ArrayList();

	public synchronized void registerStringCallback(int firstId, int lastId, StringsCallbackImplBase callback)
			throws UWIException {
		if (callback == null || firstId > lastId) {
			throw new UWIException("registerStringCallback: a callback and a valid id range are required");
		}
		callbacks.add(new Object[] { new int[] { firstId, lastId }, callback });
	}

	/**
	 * The text for id from the most recently registered callback whose
	 * range holds id and that knows it, or null.
	 */
	public synchronized String lookupString(int id) throws UWIException {
		for (int i = callbacks.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) callbacks.get(i);
			int[] range = (int[]) entry[0];
			if (id >= range[0] && id <= range[1]) {
				String text = ((StringsCallbackImplBase) entry[1]).callbackLookupString(id);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
