/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;

import org.w3c.dom.Element;

/**
 * Engine-internal bridge between form nodes, their DOM view and the W3C
 * nodes the form is held in; used by com.ZenmeZa.fom.OMUtils and
 * com.ZenmeZa.TranslateUtils (not by the project).
 */
public final class FormDOM {

	private FormDOM() {
	}

	/** The DOM view of a form node. */
	public static Node toNode(FormNodeP node) throws UWIException {
		if (node == null) {
			throw new UWIException("No form node given");
		}
		return NodeView.wrap(node.form, node.element);
	}

	/** The form node of an element of the DOM view. */
	public static FormNodeP toFormNodeP(Node view) throws UWIException {
		if (!(view instanceof NodeView) || ((NodeView) view).node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
			throw new UWIException("Not an element of a form: " + view);
		}
		NodeView v = (NodeView) view;
		return v.form.node((Element) v.node);
	}

	/** The W3C node behind a node of the DOM view. */
	public static org.w3c.dom.Node toW3C(Node view) throws UWIException {
		if (!(view instanceof NodeView)) {
			throw new UWIException("Not a node of a form: " + view);
		}
		return ((NodeView) view).node;
	}
}
