/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.error.UWIException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a form as XFDL: UTF-8 XML, the document element with its pages,
 * items, options and their elements as held, every attribute (sid, compute,
 * encoding, pf_id ...) as an XML attribute, and a namespace declaration
 * wherever an element or attribute uses a prefix/namespace not declared
 * above it.
 *
 * Left out: pages whose flag bit 1 is set (the form-global page never; the
 * bit is cleared by the write), and what the transmit filter of a trigger
 * item excludes (writeForm flags 2 with a trigger item, or flag 0x80 after
 * markTransmitFlags with a trigger item).
 */
final class FormWriter {

	static final int WRITE_TRANSMITTAL = 0x2;
	static final int WRITE_MARKED = 0x80;
	static final int PAGE_SUPPRESSED = 0x1;

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	private final FormDoc fd;
	private final TransmitFilter filter;
	private final List suppressed = new ArrayList();
	private final Writer out;

	private FormWriter(FormDoc fd, TransmitFilter filter, OutputStream os) throws IOException {
		this.fd = fd;
		this.filter = filter;
		this.out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	}

	static void write(FormDoc fd, OutputStream os, FormNodeP trigger, int flags) throws UWIException {
		FormNodeP filterItem = null;
		if ((flags & WRITE_TRANSMITTAL) != 0 && trigger != null) {
			filterItem = trigger;
		} else if ((flags & WRITE_MARKED) != 0) {
			filterItem = fd.transmitTrigger;
		}
		try {
			FormWriter w = new FormWriter(fd, filterItem == null ? null : new TransmitFilter(fd, filterItem.element),
					os);
			w.writeDocument();
			for (int i = 0; i < w.suppressed.size(); i++) {
				FormNodeP page = (FormNodeP) w.suppressed.get(i);
				page.flags &= ~PAGE_SUPPRESSED;
			}
		} catch (IOException e) {
			throw new UWIException("Cannot write the form: " + e.getMessage(), e);
		}
	}

	private void writeDocument() throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (Node n = fd.doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Map scope = new HashMap();
				scope.put("xml", XML_NS);
				scope.put("", "");
				writeElement((Element) n, 0, scope);
				out.write("\n");
			} else if (n.getNodeType() == Node.COMMENT_NODE || n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				writeOther(n);
				out.write("\n");
			}
		}
		out.flush();
	}

	private boolean leftOut(Element e, int depth) {
		if (depth == 1 && FormDoc.previousElement(e) != null) {
			FormNodeP page = fd.existingNode(e);
			if (page != null && (page.flags & PAGE_SUPPRESSED) != 0) {
				suppressed.add(page);
				return true;
			}
		}
		return filter != null && filter.leftOut(e, depth);
	}

	private void writeElement(Element e, int depth, Map parentScope) throws IOException {
		Map scope = new HashMap(parentScope);
		StringBuffer attrs = new StringBuffer();
		NamedNodeMap map = e.getAttributes();
		// declarations held by the element
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (FormDoc.XMLNS_NS.equals(a.getNamespaceURI())) {
				String prefix = "xmlns".equals(a.getNodeName()) ? "" : a.getLocalName();
				scope.put(prefix, a.getValue());
				attribute(attrs, a.getNodeName(), a.getValue());
			}
		}
		declare(attrs, scope, e.getPrefix(), e.getNamespaceURI());
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			String ns = a.getNamespaceURI();
			if (FormDoc.XMLNS_NS.equals(ns)) {
				continue;
			}
			String name = a.getNodeName();
			if (ns != null && !XML_NS.equals(ns)) {
				String prefix = a.getPrefix();
				if (prefix == null) {
					prefix = prefixFor(scope, ns);
				}
				declare(attrs, scope, prefix, ns);
				name = prefix + ":" + (a.getLocalName() != null ? a.getLocalName() : a.getNodeName());
			}
			attribute(attrs, name, a.getValue());
		}

		out.write('<');
		out.write(e.getNodeName());
		out.write(attrs.toString());
		if (e.getFirstChild() == null) {
			out.write("/>");
			return;
		}
		out.write('>');
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			switch (c.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (!leftOut((Element) c, depth + 1)) {
					writeElement((Element) c, depth + 1, scope);
				}
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				text(c.getNodeValue());
				break;
			case Node.COMMENT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
				writeOther(c);
				break;
			default:
				break;
			}
		}
		out.write("</");
		out.write(e.getNodeName());
		out.write('>');
	}

	/* Adds a declaration when prefix is not bound to ns in scope. */
	private static void declare(StringBuffer attrs, Map scope, String prefix, String ns) {
		String p = prefix == null ? "" : prefix;
		String uri = ns == null ? "" : ns;
		if ("xml".equals(p) || uri.equals(scope.get(p)) || (p.length() == 0 && uri.length() == 0 && scope.get(p) == null)) {
			return;
		}
		scope.put(p, uri);
		attribute(attrs, p.length() == 0 ? "xmlns" : "xmlns:" + p, uri);
	}

	private static String prefixFor(Map scope, String ns) {
		for (Iterator it = scope.entrySet().iterator(); it.hasNext();) {
			Map.Entry en = (Map.Entry) it.next();
			if (ns.equals(en.getValue()) && ((String) en.getKey()).length() > 0) {
				return (String) en.getKey();
			}
		}
		if (FormDoc.CUSTOM_NS.equals(ns) && !scope.containsKey(FormDoc.CUSTOM_PREFIX)) {
			return FormDoc.CUSTOM_PREFIX;
		}
		int i = 0;
		while (scope.containsKey("ns" + i)) {
			i++;
		}
		return "ns" + i;
	}

	private static void attribute(StringBuffer sb, String name, String value) {
		sb.append(' ').append(name).append("=\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\t': sb.append("&#9;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\r': sb.append("&#13;"); break;
			default:
				if (isXMLChar(c)) {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	private void text(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.write("&amp;"); break;
			case '<': out.write("&lt;"); break;
			case '>': out.write("&gt;"); break;
			case '\r': out.write("&#13;"); break;
			default:
				if (isXMLChar(c)) {
					out.write(c);
				}
			}
		}
	}

	private void writeOther(Node n) throws IOException {
		if (n.getNodeType() == Node.COMMENT_NODE) {
			out.write("<!--" + n.getNodeValue() + "-->");
		} else {
			out.write("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
		}
	}

	/* Characters XML 1.0 allows (surrogate halves pass, as pairs). */
	private static boolean isXMLChar(char c) {
		return c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xFFFD);
	}

	/**
	 * What a trigger item transmits, from its options transmitpagerefs,
	 * transmititemrefs, transmititems and transmitoptions: each holds a mode
	 * element "keep" or "omit" followed by the page SIDs, item references, item
	 * types or option names it applies to. Without these options everything is
	 * transmitted. The global page and global items are always transmitted.
	 */
	private static final class TransmitFilter {
		private final FormDoc fd;
		private final String triggerPage;
		private final List pages;
		private final List itemRefs;
		private final List itemTypes;
		private final List options;

		TransmitFilter(FormDoc fd, Element trigger) {
			this.fd = fd;
			this.triggerPage = FormDoc.pageSID(trigger);
			this.pages = list(trigger, "transmitpagerefs", false);
			this.itemRefs = list(trigger, "transmititemrefs", true);
			this.itemTypes = list(trigger, "transmititems", false);
			this.options = list(trigger, "transmitoptions", false);
		}

		/* [keep?, set of names], or null when the trigger has no such option. */
		private List list(Element trigger, String optionName, boolean itemRefs) {
			Element option = null;
			for (Element c = FormDoc.firstElement(trigger); c != null; c = FormDoc.nextElement(c)) {
				if (fd.nameMatches(c, optionName)) {
					option = c;
					break;
				}
			}
			if (option == null) {
				return null;
			}
			Boolean keep = Boolean.TRUE;
			Set names = new HashSet();
			collect(option, names, itemRefs);
			if (names.remove("omit")) {
				keep = Boolean.FALSE;
			}
			names.remove("keep");
			List result = new ArrayList();
			result.add(keep);
			result.add(names);
			return result;
		}

		private void collect(Element e, Set names, boolean itemRefs) {
			for (Element c = FormDoc.firstElement(e); c != null; c = FormDoc.nextElement(c)) {
				String lit = FormDoc.literal(c);
				if (lit == null) {
					collect(c, names, itemRefs);
				} else if (lit.trim().length() > 0) {
					String name = lit.trim();
					// a bare item SID is on the trigger's page
					if (itemRefs && name.indexOf('.') < 0 && !name.equals("keep") && !name.equals("omit")) {
						name = triggerPage + "." + name;
					}
					names.add(name);
				}
			}
		}

		private static boolean excluded(List rule, String name) {
			if (rule == null) {
				return false;
			}
			boolean keep = ((Boolean) rule.get(0)).booleanValue();
			return ((Set) rule.get(1)).contains(name) != keep;
		}

		boolean leftOut(Element e, int depth) {
			if (depth == 1) {
				return !FormDoc.GLOBAL.equals(e.getAttribute(FormDoc.SID)) && excluded(pages, e.getAttribute(FormDoc.SID));
			}
			if (depth == 2) {
				if (FormDoc.GLOBAL.equals(FormDoc.localName(e))) {
					return false;
				}
				String ref = FormDoc.pageSID(e) + "." + e.getAttribute(FormDoc.SID);
				return excluded(itemRefs, ref) || excluded(itemTypes, FormDoc.localName(e));
			}
			if (depth == 3) {
				return excluded(options, fd.identifier(e, 3));
			}
			return false;
		}
	}
}
