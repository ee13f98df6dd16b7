/*
 * Per-family VDMX tables for styled faces; unfilled slots stay null.
 */
package com.ZenmeZa.pws.font;

import com.ZenmeZa.pws.font.vdmx.VDMXTable;

class FontMetricsRecord {
	VDMXTable boldVDMX;
	VDMXTable italicVDMX;
	VDMXTable boldItalicVDMX;
}
