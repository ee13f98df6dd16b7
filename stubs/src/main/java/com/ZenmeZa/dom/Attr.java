/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.dom;

/**
 * DOM view of an attribute of a form element.
 */
public interface Attr extends Node {
}
