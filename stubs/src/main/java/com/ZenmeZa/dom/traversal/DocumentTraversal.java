/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom.traversal;

import com.ZenmeZa.IFSObject;
import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;

/**
 * Walks of a form's DOM view.
 */
public interface DocumentTraversal extends IFSObject {

	/**
	 * A walker over the elements below root: whatToShow 1 (SHOW_ELEMENT)
	 * gives all elements; with bit 0x800000 only the enclosures (data items).
	 */
	TreeWalker createIncludedTreeWalker(Node root, int whatToShow, Object filter, boolean expandEntityReferences)
			throws UWIException;
}
