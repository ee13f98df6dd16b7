/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.util;

import java.util.UUID;

import com.ZenmeZa.error.UWIException;

/**
 * Makes unique identifiers.
 */
public class IdentifierFactory {

	/**
	 * A new random UUID as bare text: 8-4-4-4-12 lower-case hex digits, no
	 * braces or prefix. (The flag, always true in the project, is not used.)
	 */
	public String getUUID(boolean flag) throws UWIException {
		return UUID.randomUUID().toString();
	}
}
