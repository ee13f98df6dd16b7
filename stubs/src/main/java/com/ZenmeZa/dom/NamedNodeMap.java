/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom;

/**
 * The attributes of an element in the DOM view.
 */
public interface NamedNodeMap {

	int getLength();

	Node item(int index);
}
