/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

/**
 * Out-parameter holder in the signatures the project implements; neither
 * the project nor the stand-in puts a value in it, so it holds none.
 */
public class IFSUserDataHolder {

	public IFSUserDataHolder() {
	}
}
