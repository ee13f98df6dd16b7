/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.ifx.IFX;

/**
 * Engine bootstrap. initialize() starts the engine once per process (later
 * calls find it started) and registers the built-in services with the global
 * IFX registry under the names the project looks up.
 */
public class DTK {

	/* colour names (lower case) and their 0xRRGGBB values */
	private static final String[] COLOUR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "cyan",
			"aqua", "magenta", "fuchsia", "gray", "grey", "silver", "maroon", "olive", "lime", "navy", "purple",
			"teal", "orange", "pink", "brown", "gold", "lightgray", "lightgrey", "darkgray", "darkgrey",
			"lightblue", "darkblue", "darkgreen", "darkred", "violet", "beige", "ivory", "khaki", "tan" };
	private static final int[] COLOUR_RGB = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00,
			0x00FFFF, 0x00FFFF, 0xFF00FF, 0xFF00FF, 0x808080, 0x808080, 0xC0C0C0, 0x800000, 0x808000, 0x00FF00,
			0x000080, 0x800080, 0x008080, 0xFFA500, 0xFFC0CB, 0xA52A2A, 0xFFD700, 0xD3D3D3, 0xD3D3D3, 0xA9A9A9,
			0xA9A9A9, 0xADD8E6, 0x00008B, 0x006400, 0x8B0000, 0xEE82EE, 0xF5F5DC, 0xFFFFF0, 0xF0E68C, 0xD2B48C };

	private static DTK instance;

	private DTK() {
	}

	/**
	 * Starts the engine for an application; repeated calls (one per servlet
	 * or portlet) are harmless.
	 */
	public static synchronized void initialize(String applicationName, String applicationVersion,
			String apiVersion) throws UWIException {
		if (instance != null) {
			return;
		}
		IFX ifx = IFSSingleton.getIFX();
		ifx.registerInterface(IFSSingleton.getMIMEManager(), "com.uwi.MIMEManager", 0, 0, 0, 0, null, null);
		ifx.registerInterface(IFSSingleton.getXFDL(), "com.uwi.xfdl.XFDL", 0, 0, 0, 0, null, null);
		instance = new DTK();
	}

	/**
	 * The engine, or null if initialize() has not been called.
	 */
	public static synchronized DTK getInstance() throws UWIException {
		return instance;
	}

	/**
	 * The global interface registry, or null if initialize() has not been
	 * called.
	 */
	public static synchronized IFX getGlobalIFX() throws UWIException {
		if (instance == null) {
			return null;
		}
		return IFSSingleton.getIFX();
	}

	/**
	 * Colour name (case-insensitive) -> 0xRRGGBB; UWIException for a name
	 * that is not known.
	 */
	public static int findRGB(String colourName) throws UWIException {
		if (colourName != null) {
			String name = colourName.trim().toLowerCase();
			for (int i = 0; i < COLOUR_NAMES.length; i++) {
				if (COLOUR_NAMES[i].equals(name)) {
					return COLOUR_RGB[i];
				}
			}
		}
		throw new UWIException("Unknown colour name: " + colourName);
	}

	/**
	 * The licence notices of the third-party software the engine uses (the
	 * XML parser on the class path); never null.
	 */
	public static String getLicenseAttributions() throws UWIException {
		return "This product includes " + org.apache.xerces.impl.Version.getVersion()
				+ ", software developed by The Apache Software Foundation (http://www.apache.org/),\r\n"
				+ "licensed under the Apache License, Version 2.0 (http://www.apache.org/licenses/LICENSE-2.0).\r\n";
	}
}
