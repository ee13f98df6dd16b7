/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import java.util.HashMap;

import com.ZenmeZa.error.UWIException;

/**
 * Keeps the custom compute functions, by "package.function" name. The
 * stand-in does not evaluate XFDL computes, so the registered functions are
 * kept but not called.
 */
public class FunctionCallManager {

	/* "package.function" -> the implementation that answers it */
	private HashMap functions = new HashMap();

	/**
	 * The listener to pass when registering a function-call implementation
	 * with the IFX registry: this manager.
	 */
	public Object getDefaultListener() throws UWIException {
		return this;
	}

	/**
	 * Registers packageName.functionName; registering the same name again
	 * replaces the earlier entry.
	 */
	public synchronized void registerFunctionCall(FunctionCallImplBase impl, String packageName,
			String functionName, int functionId, int flags, String argSpec, int version, String description)
			throws UWIException {
		if (impl == null || packageName == null || functionName == null) {
			throw new UWIException("registerFunctionCall: implementation, package and function name are required");
		}
		functions.put(packageName + "." + functionName, impl);
	}
}
