/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.dom.Document;
import com.ZenmeZa.dom.NamedNodeMap;
import com.ZenmeZa.dom.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The DOM view (com.ZenmeZa.dom) of a node of a form: a thin wrapper of the
 * W3C node the form holds, so whatever is done through the W3C node (see
 * TranslateUtils) is in the form.
 */
class NodeView implements Node {

	final FormDoc form;
	final org.w3c.dom.Node node;

	NodeView(FormDoc form, org.w3c.dom.Node node) {
		this.form = form;
		this.node = node;
	}

	static Node wrap(FormDoc form, org.w3c.dom.Node node) {
		if (node == null) {
			return null;
		}
		switch (node.getNodeType()) {
		case org.w3c.dom.Node.ELEMENT_NODE:
			return new ElementView(form, (Element) node);
		case org.w3c.dom.Node.ATTRIBUTE_NODE:
			return new AttrView(form, node);
		case org.w3c.dom.Node.DOCUMENT_NODE:
			return new DocumentView(form);
		default:
			return new NodeView(form, node);
		}
	}

	public String getNamespaceURI() {
		return node.getNamespaceURI();
	}

	public String getPrefix() {
		return node.getPrefix();
	}

	public String getLocalName() {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	public short getNodeType() {
		return node.getNodeType();
	}

	public String getNodeValue() {
		return node.getNodeValue();
	}

	public NamedNodeMap getAttributes() {
		final org.w3c.dom.NamedNodeMap map = node.getAttributes();
		if (map == null) {
			return null;
		}
		return new NamedNodeMap() {
			public int getLength() {
				return map.getLength();
			}
			public Node item(int index) {
				return wrap(form, map.item(index));
			}
		};
	}

	public Node getFirstChild() {
		return wrap(form, node.getFirstChild());
	}

	public Node getNextSibling() {
		return wrap(form, node.getNextSibling());
	}

	public Document getOwnerDocument() {
		return node.getNodeType() == org.w3c.dom.Node.DOCUMENT_NODE ? null : new DocumentView(form);
	}

	public void getActiveNamespaces(StringListHolder uris, StringListHolder prefixes) {
		org.w3c.dom.Node n = node.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE
				? ((org.w3c.dom.Attr) node).getOwnerElement() : node;
		List uriList = new ArrayList();
		List prefixList = new ArrayList();
		Set seen = new HashSet();
		for (; n != null && n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE; n = n.getParentNode()) {
			org.w3c.dom.NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				org.w3c.dom.Node a = attrs.item(i);
				if (FormDoc.XMLNS_NS.equals(a.getNamespaceURI())) {
					String prefix = "xmlns".equals(a.getNodeName()) ? null : a.getLocalName();
					bind(seen, uriList, prefixList, prefix, a.getNodeValue());
				}
			}
			if (n.getNamespaceURI() != null) {
				bind(seen, uriList, prefixList, n.getPrefix(), n.getNamespaceURI());
			}
		}
		if (uris != null) {
			uris.value = (String[]) uriList.toArray(new String[uriList.size()]);
		}
		if (prefixes != null) {
			prefixes.value = (String[]) prefixList.toArray(new String[prefixList.size()]);
		}
	}

	/* The nearest binding of a prefix wins. */
	private static void bind(Set seen, List uris, List prefixes, String prefix, String uri) {
		String key = prefix == null ? "" : prefix;
		if (seen.add(key)) {
			uris.add(uri);
			prefixes.add(prefix);
		}
	}
}
