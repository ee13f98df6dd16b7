/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

/**
 * The message-text registry that ViewerENStringsTable.installStringsTable
 * names. Nothing in the project calls that method, so the stand-in keeps no
 * callbacks.
 */
public class StringsManager {

	public void registerStringCallback(int firstId, int lastId, StringsCallbackImplBase callback) {
	}
}
