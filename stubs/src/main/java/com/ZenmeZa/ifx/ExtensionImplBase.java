/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.ifx;

import com.ZenmeZa.error.UWIException;

/**
 * Base class of engine extensions: an extension registers its interfaces
 * with the registry in extensionInit.
 */
public abstract class ExtensionImplBase {

	public ExtensionImplBase() {
	}

	public abstract void extensionInit(IFX ifx) throws UWIException;
}
