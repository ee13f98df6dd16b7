/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.dom.Attr;

/**
 * DOM view of an attribute of a form element.
 */
class AttrView extends NodeView implements Attr {

	AttrView(FormDoc form, org.w3c.dom.Node attr) {
		super(form, attr);
	}
}
