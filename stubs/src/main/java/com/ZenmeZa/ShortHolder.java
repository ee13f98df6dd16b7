/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

/**
 * Out-parameter holder: the engine fills in the public field value.
 */
public class ShortHolder {

	public short value;

	public ShortHolder() {
	}
}
