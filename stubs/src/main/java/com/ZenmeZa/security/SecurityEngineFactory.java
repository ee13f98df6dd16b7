/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.security;

import com.ZenmeZa.error.UWIException;

/**
 * Makes signing engines of one kind (e.g. "ClickWrap").
 */
public interface SecurityEngineFactory {

	/**
	 * The name of the engine kind.
	 */
	String getName() throws UWIException;
}
