/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.error.UWIException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Resolution of XFDL references relative to a node.
 *
 * A reference is a dotted path of names ("PAGE1.FIELD1.value"), each name may
 * be followed by indices "[n]" (n-th child element) or "[name]" (child named
 * name); a path may also start with indices alone, below the node it is
 * resolved from ("[pages][0]"); "a->b" takes the value of a as a reference to
 * an item and resolves b from that item. The last name of the path sits at
 * the depth that the flag word asks for (page 1, item 2, option 3), so the
 * path is resolved from the ancestor-or-self of the node at that depth minus
 * the number of names: "value" from an item is its own option,
 * "global.bgcolor" from an item is its page's global item, fully qualified
 * references work from any node.
 *
 * Flag words: bits 16-19 give the kind (1 option, 2 item, 6 page, 3 the cells
 * of a group, 5 the first item of a type), bit 0 with kind 3 starts from the
 * first cell instead of continuing after this one.
 */
final class References {

	private static final int KIND_OPTION = 1;
	private static final int KIND_ITEM = 2;
	private static final int KIND_GROUP = 3;
	private static final int KIND_TYPE = 5;
	private static final int KIND_PAGE = 6;

	private References() {
	}

	static FormNodeP dereference(FormNodeP from, String ref, int code, int flags) throws UWIException {
		FormDoc fd = from.form;
		int kind = (flags >>> 16) & 0xF;
		if (kind == KIND_GROUP) {
			return fd.node(groupMember(fd, from.element, ref, code, (flags & 1) != 0));
		}
		if (kind == KIND_TYPE) {
			return fd.node(firstOfType(from.element, code));
		}
		if (ref == null) {
			return fd.node(childByCode(fd, from.element, code, false));
		}
		int depth = kind == KIND_PAGE ? 1 : (kind == KIND_ITEM ? 2 : 3);
		return fd.node(resolve(fd, from.element, ref, depth, false));
	}

	/** The option/element a setter writes to, created (with the options it names) when missing. */
	static Element target(FormNodeP from, String ref, int code) throws UWIException {
		Element e = ref == null ? childByCode(from.form, from.element, code, true)
				: resolve(from.form, from.element, ref, 3, true);
		if (e == null) {
			throw new UWIException("Cannot set a value at reference " + ref + " (code " + code + ")");
		}
		return e;
	}

	/** Resolves ref from start; the last name of the path is at depth targetDepth. */
	static Element resolve(FormDoc fd, Element start, String ref, int targetDepth, boolean create)
			throws UWIException {
		String[] parts = ref.split("->", -1);
		Element cur = start;
		for (int i = 0; i < parts.length; i++) {
			boolean last = i == parts.length - 1;
			if (i > 0) {
				String itemRef = FormDoc.literal(cur);
				if (itemRef == null || itemRef.trim().length() == 0) {
					return null;
				}
				cur = path(fd, cur, itemRef.trim(), 2, false);
				if (cur == null) {
					return null;
				}
			}
			cur = path(fd, cur, parts[i].trim(), last ? targetDepth : 3, create && last);
			if (cur == null) {
				return null;
			}
		}
		return cur;
	}

	private static Element path(FormDoc fd, Element start, String path, int targetDepth, boolean create)
			throws UWIException {
		List names = new ArrayList();
		List indices = new ArrayList();
		if (!parse(path, names, indices)) {
			if (create) {
				throw new UWIException("Malformed reference: " + path);
			}
			return null;
		}
		Element node;
		if (names.get(0) == null) {
			// "[a][b]...": below the start node itself
			if (names.size() > 1) {
				return null;
			}
			node = start;
		} else {
			node = FormDoc.atDepth(start, targetDepth - names.size());
		}
		for (int i = 0; i < names.size() && node != null; i++) {
			String name = (String) names.get(i);
			if (name != null) {
				Element child = findNamed(fd, node, name, FormDoc.depth(node) + 1);
				if (child == null && create) {
					if (FormDoc.depth(node) + 1 < 3) {
						throw new UWIException("No page or item " + name + " for reference " + path);
					}
					child = fd.appendNamed(node, name);
				}
				node = child;
			}
			List steps = (List) indices.get(i);
			for (int j = 0; j < steps.size() && node != null; j++) {
				node = index(fd, node, (String) steps.get(j), create);
			}
		}
		return node;
	}

	/*
	 * Splits "a[x][y].b.c[0]" into names (a, b, c; null for a path that starts
	 * with "[") and, per name, its list of indices.
	 */
	private static boolean parse(String path, List names, List indices) {
		if (path.length() == 0) {
			return false;
		}
		StringBuffer name = new StringBuffer();
		List steps = new ArrayList();
		boolean leadingBracket = path.charAt(0) == '[';
		int i = 0;
		while (i <= path.length()) {
			char c = i < path.length() ? path.charAt(i) : '.';
			if (c == '[') {
				int close = path.indexOf(']', i);
				if (close < 0) {
					return false;
				}
				String idx = path.substring(i + 1, close).trim();
				if (idx.length() == 0) {
					return false;
				}
				steps.add(idx);
				i = close + 1;
				continue;
			}
			if (c == '.') {
				String n = name.toString().trim();
				if (n.length() == 0 && !(leadingBracket && names.isEmpty())) {
					return false;
				}
				names.add(n.length() == 0 ? null : n);
				indices.add(steps);
				name.setLength(0);
				steps = new ArrayList();
			} else {
				if (!steps.isEmpty()) {
					return false;
				}
				name.append(c);
			}
			i++;
		}
		return true;
	}

	private static Element findNamed(FormDoc fd, Element parent, String name, int childDepth) {
		for (Element c = FormDoc.firstElement(parent); c != null; c = FormDoc.nextElement(c)) {
			if (childDepth <= 2 ? name.equals(c.getAttribute(FormDoc.SID)) : fd.nameMatches(c, name)) {
				return c;
			}
		}
		return null;
	}

	private static Element index(FormDoc fd, Element node, String idx, boolean create) throws UWIException {
		if (Character.isDigit(idx.charAt(0))) {
			int n;
			try {
				n = Integer.parseInt(idx);
			} catch (NumberFormatException e) {
				return null;
			}
			int count = 0;
			Element c = FormDoc.firstElement(node);
			for (; c != null && count < n; c = FormDoc.nextElement(c)) {
				count++;
			}
			if (c == null && create) {
				for (; count <= n; count++) {
					c = fd.appendNamed(node, FormDoc.ARRAY_ELEMENT);
				}
			}
			return c;
		}
		for (Element c = FormDoc.firstElement(node); c != null; c = FormDoc.nextElement(c)) {
			if (fd.nameMatches(c, idx)) {
				return c;
			}
		}
		return create ? fd.appendNamed(node, idx) : null;
	}

	/** The child of parent whose code is code; created from the code's name when asked. */
	static Element childByCode(FormDoc fd, Element parent, int code, boolean create) throws UWIException {
		if (code == 0) {
			return null;
		}
		int depth = FormDoc.depth(parent) + 1;
		for (Element c = FormDoc.firstElement(parent); c != null; c = FormDoc.nextElement(c)) {
			if (refCode(fd, c, depth) == code) {
				return c;
			}
		}
		if (create) {
			String name = XFDLNames.optionName(code);
			if (name == null || depth < 3) {
				throw new UWIException("Cannot create a node for code " + code);
			}
			return fd.appendNamed(parent, name);
		}
		return null;
	}

	/** First item of type code on the page of e. */
	private static Element firstOfType(Element e, int code) {
		Element page = FormDoc.atDepth(e, 1);
		if (page == null) {
			return null;
		}
		for (Element item = FormDoc.firstElement(page); item != null; item = FormDoc.nextElement(item)) {
			if (itemCode(item) == code) {
				return item;
			}
		}
		return null;
	}

	/*
	 * The first item of type code (any type for 0) whose group option names the
	 * group groupRef, or the next one after e. Group names are page-qualified:
	 * "g1" on page PAGE1 is "PAGE1.g1".
	 */
	private static Element groupMember(FormDoc fd, Element e, String groupRef, int code, boolean first) {
		if (groupRef == null) {
			return null;
		}
		Element current = FormDoc.atDepth(e, 2);
		String pageSID = FormDoc.pageSID(e);
		if (pageSID == null || (!first && current == null)) {
			return null;
		}
		String wanted = qualify(groupRef.trim(), pageSID);
		boolean searching = first;
		Element root = fd.doc.getDocumentElement();
		for (Element page = FormDoc.firstElement(root); page != null; page = FormDoc.nextElement(page)) {
			for (Element item = FormDoc.firstElement(page); item != null; item = FormDoc.nextElement(item)) {
				if (!searching) {
					searching = item == current;
					continue;
				}
				if (code != 0 && itemCode(item) != code) {
					continue;
				}
				Element group = findNamed(fd, item, "group", 3);
				String name = group == null ? null : FormDoc.literal(group);
				if (name != null && qualify(name.trim(), page.getAttribute(FormDoc.SID)).equals(wanted)) {
					return item;
				}
			}
		}
		return null;
	}

	private static String qualify(String name, String pageSID) {
		return name.indexOf('.') < 0 ? pageSID + "." + name : name;
	}

	/* ---- codes ---- */

	static int itemCode(Element item) {
		String ns = item.getNamespaceURI();
		if (ns != null && ns.startsWith(FormDoc.XFDL_NS_START) && !ns.equals(FormDoc.CUSTOM_NS)) {
			return XFDLNames.itemCode(FormDoc.localName(item));
		}
		if (ns == null) {
			return XFDLNames.itemCode(FormDoc.localName(item));
		}
		return XFDLNames.ITEM_CUSTOM;
	}

	/** Code of a node: item type at depth 2, option code at depth 3, 0x7FFF deeper, 0 for form and pages. */
	static int refCode(FormDoc fd, Element e, int depth) {
		if (depth == 2) {
			return itemCode(e);
		}
		if (depth == 3) {
			return fd.isXFDLNamespace(e.getNamespaceURI()) ? XFDLNames.optionCode(FormDoc.localName(e))
					: XFDLNames.OPTION_UNKNOWN;
		}
		return depth > 3 ? XFDLNames.OPTION_UNKNOWN : 0;
	}
}
