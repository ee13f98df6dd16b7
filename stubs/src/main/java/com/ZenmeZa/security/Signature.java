/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.security;

import com.ZenmeZa.error.UWIException;

/**
 * A signature held by a signature item.
 */
public interface Signature {

	/**
	 * Verification status as a bit set; 0 = valid.
	 */
	int getStatus() throws UWIException;

	/**
	 * The engine that made the signature, or null.
	 */
	SecurityEngine getEngine() throws UWIException;
}
