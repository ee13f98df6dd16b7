/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.error.UWIException;

/**
 * Takes the custom compute functions. The stand-in does not evaluate XFDL
 * computes, so the registered functions are not kept.
 */
public class FunctionCallManager {

	/**
	 * The listener to pass when registering a function-call implementation
	 * with the IFX registry: this manager.
	 */
	public Object getDefaultListener() throws UWIException {
		return this;
	}

	/**
	 * Registers packageName.functionName: nothing to keep, as the stand-in
	 * calls no compute functions.
	 */
	public void registerFunctionCall(FunctionCallImplBase impl, String packageName,
			String functionName, int functionId, int flags, String argSpec, int version, String description)
			throws UWIException {
	}
}
