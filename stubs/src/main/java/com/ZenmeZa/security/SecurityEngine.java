/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.security;

import com.ZenmeZa.error.UWIException;

/**
 * A signing engine.
 */
public interface SecurityEngine {

	/**
	 * The factory that made this engine, or null.
	 */
	SecurityEngineFactory getSecurityEngineFactory() throws UWIException;
}
