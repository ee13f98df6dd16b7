/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.error.UWIException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One form held in memory: the W3C DOM of its XFDL, the one FormNodeP per
 * element, the change list and the form-wide state. Also the DOM helpers the
 * engine works with: depth 0 = the document element (form), 1 = pages,
 * 2 = items, 3 = options, 4 and deeper = option elements and sub-options.
 */
final class FormDoc {

	static final String XFDL_NS_START = "http://www.ZenmeZa.com/XFDL/";
	static final String CUSTOM_NS = "http://www.ZenmeZa.com/XFDL/Custom";
	static final String CUSTOM_PREFIX = "custom";
	static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
	static final String MIME_TYPE = "application/vnd.xfdl";
	static final String SID = "sid";
	static final String GLOBAL = "global";
	static final String ARRAY_ELEMENT = "ae";

	final Document doc;
	/* Namespace of the form's XFDL elements: that of the document element (null if none). */
	final String xfdlNS;
	final String readMimeType;

	/* Trigger item of the last markTransmitFlags (null: everything is transmitted). */
	FormNodeP transmitTrigger;

	private final Map nodes = new IdentityHashMap();
	private final List changes = new ArrayList();
	private final Map changeSet = new IdentityHashMap();

	FormDoc(Document doc, String readMimeType) {
		this.doc = doc;
		this.xfdlNS = doc.getDocumentElement().getNamespaceURI();
		this.readMimeType = readMimeType;
		ensureGlobals();
	}

	/* ---- reading ---- */

	static FormDoc parse(InputStream in) throws UWIException {
		Document d;
		try {
			DocumentBuilderFactory dbf = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
			dbf.setNamespaceAware(true);
			dbf.setCoalescing(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			d = db.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			throw new UWIException("Cannot set up the XFDL parser: " + e.getMessage(), e);
		} catch (SAXException e) {
			throw new UWIException("The form is not well-formed XFDL: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new UWIException("Cannot read the form: " + e.getMessage(), e);
		}
		dropLayoutWhitespace(d.getDocumentElement());
		return new FormDoc(d, MIME_TYPE);
	}

	/* Whitespace-only text between child elements is layout, not a value. */
	private static void dropLayoutWhitespace(Element e) {
		boolean hasElements = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
				dropLayoutWhitespace((Element) c);
			}
		}
		if (hasElements) {
			Node c = e.getFirstChild();
			while (c != null) {
				Node next = c.getNextSibling();
				if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) {
					e.removeChild(c);
				}
				c = next;
			}
		}
	}

	/* The tree always starts with the form-global page, and every page with its global item. */
	private void ensureGlobals() {
		Element root = doc.getDocumentElement();
		Element first = firstElement(root);
		if (first == null || !GLOBAL.equals(first.getAttribute(SID))) {
			Element page = newXFDLElement(root, "globalpage");
			page.setAttribute(SID, GLOBAL);
			root.insertBefore(page, first);
		}
		for (Element page = firstElement(root); page != null; page = nextElement(page)) {
			Element item = firstElement(page);
			if (item == null || !GLOBAL.equals(localName(item))) {
				Element global = newXFDLElement(page, GLOBAL);
				global.setAttribute(SID, GLOBAL);
				page.insertBefore(global, item);
			}
		}
	}

	/* ---- canonical nodes, change list ---- */

	/** The one FormNodeP of an element of this form (null for null). */
	FormNodeP node(Element e) {
		if (e == null) {
			return null;
		}
		FormNodeP n = (FormNodeP) nodes.get(e);
		if (n == null) {
			n = new FormNodeP(this, e);
			nodes.put(e, n);
		}
		return n;
	}

	/** The FormNodeP of an element if one was handed out, else null. */
	FormNodeP existingNode(Element e) {
		return (FormNodeP) nodes.get(e);
	}

	FormNodeP root() {
		return node(doc.getDocumentElement());
	}

	void changed(Element e) {
		if (!changeSet.containsKey(e)) {
			changeSet.put(e, e);
			changes.add(e);
		}
	}

	/** The nodes set since the previous call; starts a new list. */
	FormNodeP[] takeChanges() {
		List live = new ArrayList();
		for (int i = 0; i < changes.size(); i++) {
			Element e = (Element) changes.get(i);
			if (isInTree(e)) {
				live.add(node(e));
			}
		}
		changes.clear();
		changeSet.clear();
		return (FormNodeP[]) live.toArray(new FormNodeP[live.size()]);
	}

	void release() {
		nodes.clear();
		changes.clear();
		changeSet.clear();
		transmitTrigger = null;
	}

	boolean isInTree(Element e) {
		Node n = e;
		while (n.getParentNode() != null && n.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
			n = n.getParentNode();
		}
		return n == doc.getDocumentElement();
	}

	/* ---- DOM helpers ---- */

	static Element firstElement(Node parent) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	static Element nextElement(Node n) {
		for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	static Element previousElement(Node n) {
		for (Node c = n.getPreviousSibling(); c != null; c = c.getPreviousSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	static Element parentElement(Element e) {
		Node p = e.getParentNode();
		return (p != null && p.getNodeType() == Node.ELEMENT_NODE) ? (Element) p : null;
	}

	static int depth(Element e) {
		int d = 0;
		for (Element p = parentElement(e); p != null; p = parentElement(p)) {
			d++;
		}
		return d;
	}

	/** The ancestor-or-self of e at the given depth, or null. */
	static Element atDepth(Element e, int depth) {
		int d = depth(e);
		if (depth < 0 || depth > d) {
			return null;
		}
		for (; d > depth; d--) {
			e = parentElement(e);
		}
		return e;
	}

	static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}

	/** Text of the element's own text children; null for a container without text. */
	static String literal(Element e) {
		StringBuffer sb = null;
		boolean hasElements = false;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			short t = c.getNodeType();
			if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) {
				if (sb == null) {
					sb = new StringBuffer();
				}
				sb.append(c.getNodeValue());
			} else if (t == Node.ELEMENT_NODE) {
				hasElements = true;
			}
		}
		if (sb != null) {
			return sb.toString();
		}
		return hasElements ? null : "";
	}

	/** Replaces the element's own text; its element children stay. */
	static void setText(Element e, String value) {
		Node c = e.getFirstChild();
		while (c != null) {
			Node next = c.getNextSibling();
			short t = c.getNodeType();
			if (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE) {
				e.removeChild(c);
			}
			c = next;
		}
		if (value != null && value.length() > 0) {
			e.insertBefore(e.getOwnerDocument().createTextNode(value), e.getFirstChild());
		}
	}

	boolean isXFDLNamespace(String ns) {
		return ns == null || ns.equals(xfdlNS);
	}

	/**
	 * Identifier of a node: the SID of a page or item, the name of an option or
	 * sub-option (prefixed when outside the XFDL namespace, e.g. "custom:url"),
	 * null for the form and for unnamed array elements.
	 */
	String identifier(Element e, int depth) {
		if (depth == 0) {
			return null;
		}
		if (depth <= 2) {
			return e.hasAttribute(SID) ? e.getAttribute(SID) : null;
		}
		String local = localName(e);
		String ns = e.getNamespaceURI();
		if (isXFDLNamespace(ns)) {
			return (depth >= 4 && ARRAY_ELEMENT.equals(local)) ? null : local;
		}
		String prefix = e.getPrefix();
		if (prefix == null) {
			prefix = e.lookupPrefix(ns);
		}
		if (prefix == null && CUSTOM_NS.equals(ns)) {
			prefix = CUSTOM_PREFIX;
		}
		return prefix == null ? local : prefix + ":" + local;
	}

	/** Whether element e (an option or deeper) is named by name ("value", "custom:url", "menu"). */
	boolean nameMatches(Element e, String name) {
		int colon = name.indexOf(':');
		if (colon < 0) {
			return name.equals(localName(e)) && isXFDLNamespace(e.getNamespaceURI());
		}
		String prefix = name.substring(0, colon);
		if (!name.substring(colon + 1).equals(localName(e))) {
			return false;
		}
		if (prefix.equals(e.getPrefix())) {
			return true;
		}
		String ns = namespaceOf(e, prefix);
		return ns != null && ns.equals(e.getNamespaceURI());
	}

	private static String namespaceOf(Element context, String prefix) {
		String ns = context.lookupNamespaceURI(prefix);
		if (ns == null && CUSTOM_PREFIX.equals(prefix)) {
			ns = CUSTOM_NS;
		}
		return ns;
	}

	/** A new element in the XFDL namespace, with the prefix that namespace has at parent (not yet inserted). */
	Element newXFDLElement(Element parent, String localName) {
		String prefix;
		if (xfdlNS == null) {
			prefix = null;
		} else if (xfdlNS.equals(parent.getNamespaceURI())) {
			prefix = parent.getPrefix();
		} else {
			prefix = parent.lookupPrefix(xfdlNS);
		}
		return doc.createElementNS(xfdlNS, prefix == null ? localName : prefix + ":" + localName);
	}

	/** Appends a new option/sub-option named name ("value", "custom:url") to parent. */
	Element appendNamed(Element parent, String name) throws UWIException {
		Element e;
		int colon = name.indexOf(':');
		if (colon < 0) {
			e = newXFDLElement(parent, name);
		} else {
			String ns = namespaceOf(parent, name.substring(0, colon));
			if (ns == null) {
				throw new UWIException("Unknown namespace prefix in option name " + name);
			}
			e = doc.createElementNS(ns, name);
		}
		parent.appendChild(e);
		return e;
	}

	/** The SID of the page of e (or of e itself when it is a page), or null. */
	static String pageSID(Element e) {
		Element page = atDepth(e, 1);
		return page == null ? null : page.getAttribute(SID);
	}
}
