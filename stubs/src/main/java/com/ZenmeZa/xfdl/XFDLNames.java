/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's name/code table: item types (element names of depth-2 nodes)
 * and options (element names of depth-3 nodes), numbered as the project's
 * XFDLCodes numbers them.
 */
final class XFDLNames {

	static final int ITEM_BASE = 0x2000;
	static final int OPTION_BASE = 0x4000;
	static final int ITEM_CUSTOM = 0x2015;
	static final int ITEM_UNKNOWN = 0x3FFF;
	static final int OPTION_UNKNOWN = 0x7FFF;

	static final int ITEM_DATA = 0x2006;

	/* Index = code - ITEM_BASE. */
	private static final String[] ITEMS = {
		"action", "box", "button", "cell", "check", "combobox", "data", "field", "global", "help",
		"include", "label", "line", "list", "popup", "radio", "report", "spacer", "tablet", "toolbar",
		"signature"
	};

	/* Index = code - OPTION_BASE; null = code not known by a name. */
	private static final String[] OPTIONS = {
		"active", "bgcolor", "bordercolor", "borderwidth", "columnwidth", "coordinates", "datagroup",
		"delay", "download", "editstate", "filename", "fontcolor", "fontinfo", "format", "group", "help",
		"image", "itemlocation", "itemtag", "ivrgrouplabel", "ivrlabel", "ivrnext", "ivrvalue", "justify",
		"label", "labelbgcolor", "labelbordercolor", "labelborderwidth", "labelfontcolor", "labelfontinfo",
		"lastvalue", "mimedata", "mimetype", "next", "previous", "report", "reportfooter", "reportheader",
		"reportitem", "reporttype", "saveformat", "scrollhoriz", "scrollvert", "server", "size", "thickness",
		"transmit", "transmitformat", "transmititems", "transmitoptions", "triggeritem", "type", "upload",
		"url", "value", "version", "visiblerows", "itemfirst", "itemlast", "itemnext", "itemprevious",
		"pagefirst", "pagelast", "pagenext", "pageprevious", "printsettings", "boundingbox", "data",
		"signature", "signdatagroups", "signer", "signgroups", "signitemrefs", "signitems", "signoptionrefs",
		"signoptions", "signformat", "transmitdatagroups", "transmitgroups", "transmititemrefs",
		"transmitoptionrefs", "activated", "focused", "mouseover", "printbgcolor", "printlabelbgcolor",
		"visible", "printfontcolor", "printlabelfontcolor", "certid", "fullname", "signpagerefs",
		"transmitpagerefs", "signatureimage", "dirtyflag", "imagemode", "keypress", "formid", "pageid",
		null /* 0x63, the retired rtf code */, "layoutinfo", "focuseditem", "acclabel", "excludedmetadata",
		"signdetails", "linespacing", "vfd_lockout", "vfd_date", "vfd_group", "vfd_locked", "vfd_default",
		"vfd_default_item", "vfd_pagesize", "vfd_pagedpi", "vfd_customsize", "vfd_printsize", "vfd_bgimage",
		"vfd_imagebrightness", "vfd_singleitem", "vfd_signmode", "vfd_author", "vfd_required", "texttype",
		"rtf", "ifs_license", "ifs_formtype", "ufv_settings", "signnamespaces", "transmitnamespaces",
		"x_printsettings", "xmlmodel", "colorinfo", "printvisible", "printing"
	};

	private static final Map ITEM_CODES = new HashMap();
	private static final Map OPTION_CODES = new HashMap();

	static {
		for (int i = 0; i < ITEMS.length; i++) {
			ITEM_CODES.put(ITEMS[i], Integer.valueOf(ITEM_BASE + i));
		}
		for (int i = 0; i < OPTIONS.length; i++) {
			if (OPTIONS[i] != null) {
				OPTION_CODES.put(OPTIONS[i], Integer.valueOf(OPTION_BASE + i));
			}
		}
	}

	private XFDLNames() {
	}

	/** Item type code of an item element's local name (ITEM_UNKNOWN if not an item type). */
	static int itemCode(String localName) {
		Integer code = (Integer) ITEM_CODES.get(localName);
		return code == null ? ITEM_UNKNOWN : code.intValue();
	}

	/** Option code of an option name (OPTION_UNKNOWN if not an option of the table). */
	static int optionCode(String name) {
		Integer code = (Integer) OPTION_CODES.get(name);
		return code == null ? OPTION_UNKNOWN : code.intValue();
	}

	/** Option name of an option code, or null. */
	static String optionName(int code) {
		int i = code - OPTION_BASE;
		return (i >= 0 && i < OPTIONS.length) ? OPTIONS[i] : null;
	}
}
