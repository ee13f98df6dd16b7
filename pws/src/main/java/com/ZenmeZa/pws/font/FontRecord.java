/*
 * Pairs a loaded font with the VDMX table parsed from the same file.
 */
package com.ZenmeZa.pws.font;

import com.ZenmeZa.pws.font.vdmx.VDMXTable;

import java.awt.Font;

class FontRecord {
	final Font font;
	final VDMXTable vdmx;

	public FontRecord(Font font, VDMXTable vdmx) {
		super();
		this.font = font;
		this.vdmx = vdmx;
	}
}
