/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormDOM;

/**
 * Gives a node of a form's DOM view as another interface, e.g. as the W3C
 * org.w3c.dom.Element the form holds it in: changes made through that
 * element are changes of the form.
 */
public class TranslateUtils {

	private TranslateUtils() {
	}

	public static Object translate(Node node, Class targetInterface) throws UWIException {
		if (targetInterface.isInstance(node)) {
			return node;
		}
		org.w3c.dom.Node w3c = FormDOM.toW3C(node);
		if (targetInterface.isInstance(w3c)) {
			return w3c;
		}
		throw new UWIException("Cannot translate " + node + " to " + targetInterface.getName());
	}
}
