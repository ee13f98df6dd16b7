package com.ZenmeZa.pws.PreProcess;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.dom.Attr;
import com.ZenmeZa.dom.NamedNodeMap;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormNodeP;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Utility class for common operations in a DOM tree.
 *
 * @see CustomOptionCreator
 */
public class DOMUtils
{
	/*
	 * Sets a single text value on an element.  This method will
	 * remove any existing text or CDATA children and place the
	 * value within the element, which will result in the
	 * element having 1 child of type text or CDATA on return.
	 * All children of type other than text or CDATA are not
	 * modified.
	 */
	public static void setElementValue(Element elem, String value) {
		// first stays true until a text or CDATA child is seen, and after the loop it also means
		// none was found.
		boolean first = true;
		for (Node node = elem.getFirstChild(), next; node != null; node = next) {
			// Read next before a possible removeChild, which detaches node from its siblings.
			next = node.getNextSibling();
			// Determine which type of node we are dealing with.
			//  We do not touch children that are not text.
			short node_type = node.getNodeType();
			if (node_type == Node.TEXT_NODE || node_type == Node.CDATA_SECTION_NODE) {
				// The first child gets the text value set on it.
				//  Any other children will be removed.  This should
				//  maintain the CDATA-information (its type).
				if (first) {
					node.setNodeValue(value);
					first = false;
				} else {
					elem.removeChild(node);
				}
			}
		}

		if (first) {
			// No text node was found; create a text node and
			//  add it as a child to the element.
			Document doc = elem.getOwnerDocument();
			Node text = doc.createTextNode(value);
			elem.appendChild(text);
		}
	}

	/*
	 * Finds a child element having the namespace and local name.
	 * A null namespace only matches elements that have no
	 * namespace.
	 *
	 * @return Element - null is returned in the case that no
	 * 		element could be found having the specified
	 * 		namespace and localname.
	 */
	public static Element findNamedChild(Element parent, String ns_uri, String local_name) {
		Element result = null;

		// Iterate through the children until we find one that matches
		//  the namespace and local name.
		Node node;
		// The first match in child order wins; later siblings with the same name are ignored.
		for (node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Make sure that the node is an element.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			// Check to see that the node matches the desired name.
			if (!local_name.equals(node.getLocalName())) {
				continue;
			}

			// Compare the namespace.
			String node_uri = node.getNamespaceURI();
			// Both null matches. Exactly one null never matches. Otherwise the URIs must be equal
			// strings.
			if ((ns_uri != null || node_uri != null)
			 && (ns_uri == null || !ns_uri.equals(node_uri))) {
				continue;
			}

			result = (Element) node;
			break;
		}

		return result;
	}


	/*
	 * Clones the contents of the node relative to the given document.
	 */
	public static void cloneItem(FormNodeP item, Element groupElem, Document targetDoc)
	throws UWIException {
		com.ZenmeZa.dom.Element itemNode = (com.ZenmeZa.dom.Element)
				IFSSingleton.getOMUtils().convertToNode(item);
		// The copy is owned by targetDoc and is appended after groupElem's existing children.
		groupElem.appendChild(cloneNode(itemNode, targetDoc));
	}


	/*
	 * Clones the given node and everything below it.
	 */
	public static Element cloneNode(com.ZenmeZa.dom.Element src, Document doc) {
		// Create the node as an object of the correct type.
		String ns_uri = src.getNamespaceURI();
		String prefix = src.getPrefix();
		// For example, prefix "xfdl" and local name "field" give "xfdl:field".
		String qname = prefix == null ? src.getLocalName() : (prefix + ':' + src.getLocalName());
		Element dest = doc.createElementNS(ns_uri, qname);

		// Set the element value.
		setElementValue(dest, src.getXFDLValue());

		// Copy all attributes on the original node.
		NamedNodeMap attributes = src.getAttributes();
		for (int i = 0, max = attributes.getLength(); i < max; i++) {
			// Copy the attribute, keeping the same namespace
			//  and prefix.
			Attr attr = (Attr) attributes.item(i);
			ns_uri = attr.getNamespaceURI();
			prefix = attr.getPrefix();
			qname = prefix == null ? attr.getLocalName() : (prefix + ':' + attr.getLocalName());

			dest.setAttributeNS(ns_uri, qname, attr.getNodeValue());
		}

		// Recurse down children.
		for (com.ZenmeZa.dom.Node child = src.getFirstChild();
				child != null; child = child.getNextSibling()) {
			// Note we only copy elements.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element createdChild = cloneNode((com.ZenmeZa.dom.Element) child, doc);
				dest.appendChild(createdChild);
			}
		}

		return dest;
	}

}
