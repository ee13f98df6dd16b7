/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.error.UWIException;

/**
 * An engine object that can hand out other interfaces of itself by name
 * (e.g. the form document as "com.ZenmeZa.dom.traversal.DocumentTraversal").
 */
public interface IFSObject {

	/** The object seen as the named interface, or null if it has none by that name. */
	IFSObject queryInterface(String interfaceName) throws UWIException;
}
