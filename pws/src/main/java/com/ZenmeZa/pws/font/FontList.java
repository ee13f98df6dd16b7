/*
 * Caches one XFDLFont per distinct XFDLFontProperties, so equal properties return the same
 * instance, relying on the properties' equals and hashCode. Every font it creates shares one
 * Graphics2D drawn from a 1x1 compatible image.
 */
package com.ZenmeZa.pws.font;

import com.ZenmeZa.pws.printing.PrintEngine;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

public class FontList {

	public static final int EXTRA_FIELD_WIDTH = 6;
	public static final int EXTRA_FIELD_HEIGHT = 6;
	public static final int EXTRA_LIST_HEIGHT = 6;
	public static final int EXTRA_LIST_WIDTH = 6;

	private Map fontTable;
	private Graphics2D g2d;

	public FontList() {
		fontTable = new HashMap();
		g2d = PrintEngine.createCompatibleGraphics2D(PrintEngine.createCompatibleBufferedImage(1, 1));
	}

	/**
	 * A miss builds the font through FontFactory and stores it under the given properties object.
	 */
	public XFDLFont createFont(XFDLFontProperties properties) {
		XFDLFont font = (XFDLFont)fontTable.get(properties);
		if (font == null) {
			font = FontFactory.createFont(properties, g2d);
			fontTable.put(properties, font);
		}
		return font;
	}
}
