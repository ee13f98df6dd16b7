/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom;

import com.ZenmeZa.error.UWIException;

/**
 * DOM view of a form's document; as an IFSObject it also hands out its
 * DocumentTraversal.
 */
public interface Document extends Node {

	/** Runs a document command: "DisableAllEvents" turns off the form's event callbacks. */
	void performWork(String command, Object argument) throws UWIException;
}
