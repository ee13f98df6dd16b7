/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.dom.Element;

/**
 * DOM view of an element of a form.
 */
class ElementView extends NodeView implements Element {

	ElementView(FormDoc form, org.w3c.dom.Element element) {
		super(form, element);
	}

	public String getXFDLValue() {
		String value = FormDoc.literal((org.w3c.dom.Element) node);
		return value == null ? "" : value;
	}
}
