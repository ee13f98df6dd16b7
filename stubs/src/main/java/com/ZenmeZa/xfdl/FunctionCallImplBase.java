/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import com.ZenmeZa.IFSUserDataHolder;
import com.ZenmeZa.ShortHolder;
import com.ZenmeZa.ShortListHolder;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.error.UWIException;

/**
 * Base class of custom XFDL compute functions registered with the
 * FunctionCallManager.
 */
public abstract class FunctionCallImplBase {

	public FunctionCallImplBase() {
	}

	/**
	 * Called by the engine for a registered function; command 1 = evaluate
	 * into result.
	 */
	public abstract void evaluate(String packageName, String functionName, int functionId, int functionInstance,
			short command, FormNodeP reference, FormNodeP loopReference, IFSUserDataHolder functionData,
			IFSUserDataHolder instanceData, FormNodeP[] arguments, FormNodeP result) throws UWIException;

	/**
	 * Fills in the help texts of a registered function.
	 */
	public abstract void help(String packageName, String functionName, int functionId, IFSUserDataHolder functionData,
			StringHolder quickDescription, StringHolder functionDescription, StringHolder sampleCode,
			StringListHolder argumentNames, StringListHolder argumentDescriptions, ShortListHolder argumentFlags,
			StringHolder returnDescription, ShortHolder returnFlag) throws UWIException;
}
