/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom;

/**
 * DOM view of an element of a form.
 */
public interface Element extends Node {

	/** The element's own text value ("" when it has none). */
	String getXFDLValue();
}
