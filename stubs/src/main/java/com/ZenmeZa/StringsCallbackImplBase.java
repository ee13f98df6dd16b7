/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.error.UWIException;

/**
 * Base class of a message-text source registered with the StringsManager
 * for a range of message ids.
 */
public abstract class StringsCallbackImplBase {

	public StringsCallbackImplBase() {
	}

	/**
	 * The text of message id, or null if this source has none.
	 */
	public abstract String callbackLookupString(int id) throws UWIException;
}
