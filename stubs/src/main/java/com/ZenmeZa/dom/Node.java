/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom;

import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.error.UWIException;

/**
 * DOM view of a node of a form (W3C-like; node types numbered as in W3C DOM).
 */
public interface Node {

	String getNamespaceURI();

	String getPrefix();

	String getLocalName();

	short getNodeType();

	/** The value of an attribute (null for elements). */
	String getNodeValue();

	NamedNodeMap getAttributes();

	Node getFirstChild();

	Node getNextSibling();

	Document getOwnerDocument() throws UWIException;

	/**
	 * All namespace bindings in scope at this node, as parallel arrays
	 * (nearest first); the default namespace has the prefix null.
	 */
	void getActiveNamespaces(StringListHolder uris, StringListHolder prefixes) throws UWIException;
}
