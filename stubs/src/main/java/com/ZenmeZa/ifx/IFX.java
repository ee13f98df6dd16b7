/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.ifx;

import java.util.HashMap;

import com.ZenmeZa.error.UWIException;

/**
 * Interface registry: implementations are registered and looked up by
 * interface name (e.g. "com.uwi.MIMEManager", "com.uwi.xfdl.XFDL").
 * Version numbers and flags are accepted but not compared; a later
 * registration under the same name replaces the earlier one.
 */
public class IFX {

	private HashMap interfaces = new HashMap();

	/**
	 * Registers impl under interfaceName.
	 */
	public synchronized void registerInterface(Object impl, String interfaceName, int interfaceVersion,
			int implementationVersion, int minimumVersion, int flags, Object userData, Object listener)
			throws UWIException {
		if (impl == null || interfaceName == null) {
			throw new UWIException("registerInterface: implementation and interface name are required");
		}
		interfaces.put(interfaceName, impl);
	}

	/**
	 * The implementation registered under interfaceName, or null if there is none.
	 */
	public synchronized Object lookupInterface(String interfaceName, int version, int flags, Object p4, Object p5)
			throws UWIException {
		if (interfaceName == null) {
			return null;
		}
		return interfaces.get(interfaceName);
	}
}
