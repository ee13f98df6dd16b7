/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.IFSObject;
import com.ZenmeZa.dom.Document;
import com.ZenmeZa.dom.Node;
import com.ZenmeZa.dom.traversal.DocumentTraversal;
import com.ZenmeZa.dom.traversal.TreeWalker;
import com.ZenmeZa.error.UWIException;

import org.w3c.dom.Element;

/**
 * DOM view of a form's document; also its DocumentTraversal.
 */
class DocumentView extends NodeView implements Document, DocumentTraversal {

	static final String TRAVERSAL = "com.ZenmeZa.dom.traversal.DocumentTraversal";
	static final String DOCUMENT = "com.ZenmeZa.dom.Document";
	static final int SHOW_ELEMENT = 0x1;
	static final int SHOW_ENCLOSURES = 0x800000;

	DocumentView(FormDoc form) {
		super(form, form.doc);
	}

	public IFSObject queryInterface(String interfaceName) {
		if (TRAVERSAL.equals(interfaceName) || DOCUMENT.equals(interfaceName)) {
			return this;
		}
		return null;
	}

	public void performWork(String command, Object argument) throws UWIException {
		/* The stand-in runs no form events, so DisableAllEvents has nothing to switch off. */
		if (!"DisableAllEvents".equals(command)) {
			throw new UWIException("Unknown document command: " + command);
		}
	}

	public TreeWalker createIncludedTreeWalker(Node root, int whatToShow, Object filter,
			boolean expandEntityReferences) throws UWIException {
		if (!(root instanceof NodeView) || ((NodeView) root).form != form) {
			throw new UWIException("The walk must start at a node of this form");
		}
		return new Walker(((NodeView) root).node, whatToShow);
	}

	/* Pre-order walk of the elements below root. */
	private final class Walker implements TreeWalker {
		private final org.w3c.dom.Node root;
		private final int whatToShow;
		private org.w3c.dom.Node current;

		Walker(org.w3c.dom.Node root, int whatToShow) {
			this.root = root;
			this.whatToShow = whatToShow;
			this.current = root;
		}

		public Node nextNode() {
			while (current != null) {
				current = following(current);
				if (current != null && shows(current)) {
					return wrap(form, current);
				}
			}
			return null;
		}

		private org.w3c.dom.Node following(org.w3c.dom.Node n) {
			Element child = FormDoc.firstElement(n);
			if (child != null) {
				return child;
			}
			for (; n != null && n != root; n = n.getParentNode()) {
				Element next = FormDoc.nextElement(n);
				if (next != null) {
					return next;
				}
			}
			return null;
		}

		private boolean shows(org.w3c.dom.Node n) {
			if ((whatToShow & SHOW_ENCLOSURES) != 0) {
				Element e = (Element) n;
				return FormDoc.depth(e) == 2 && References.itemCode(e) == XFDLNames.ITEM_DATA;
			}
			return (whatToShow & SHOW_ELEMENT) != 0;
		}
	}
}
