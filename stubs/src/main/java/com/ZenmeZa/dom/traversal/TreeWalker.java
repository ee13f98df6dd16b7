/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom.traversal;

import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;

/**
 * Walks a form's DOM view in document order.
 */
public interface TreeWalker {

	/** The next node shown, or null at the end. */
	Node nextNode() throws UWIException;
}
