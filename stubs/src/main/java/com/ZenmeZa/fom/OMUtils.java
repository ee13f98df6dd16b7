/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.fom;

import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormDOM;
import com.ZenmeZa.xfdl.FormNodeP;

/**
 * Converts between form nodes and their DOM view (com.ZenmeZa.dom).
 */
public class OMUtils {

	public OMUtils() {
	}

	/** The DOM view of a form node (an Element for forms, pages, items and options). */
	public Node convertToNode(FormNodeP node) throws UWIException {
		return FormDOM.toNode(node);
	}

	/** The form node of an element of the DOM view. */
	public FormNodeP convertToFormNodeP(Node node) throws UWIException {
		return FormDOM.toFormNodeP(node);
	}
}
