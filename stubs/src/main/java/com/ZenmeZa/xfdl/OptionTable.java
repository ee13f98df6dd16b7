/* Stand-in for the absent forms engine (written from the project's callers; not the original library). */
package com.ZenmeZa.xfdl;

/**
 * Which options each item type takes (codes as numbered in the project's
 * XFDLCodes: item types 0x2000 + n, options 0x4000 + n), for
 * XFDL.validOption / validOptionByVersion. Item types not listed (include,
 * report, tablet, custom items) take none of the listed options.
 */
public class OptionTable {

	/* option codes */
	private static final int ACTIVE = 16384, BGCOLOR = 16385, BORDERCOLOR = 16386, BORDERWIDTH = 16387,
			COORDINATES = 16389, DATAGROUP = 16390, DELAY = 16391, EDITSTATE = 16393, FILENAME = 16394,
			FONTCOLOR = 16395, FONTINFO = 16396, FORMAT = 16397, GROUP = 16398, HELP = 16399, IMAGE = 16400,
			ITEMLOCATION = 16401, JUSTIFY = 16407, LABEL = 16408, LABELBGCOLOR = 16409, LABELBORDERCOLOR = 16410,
			LABELBORDERWIDTH = 16411, LABELFONTCOLOR = 16412, LABELFONTINFO = 16413, MIMEDATA = 16415,
			MIMETYPE = 16416, NEXT = 16417, PREVIOUS = 16418, SAVEFORMAT = 16424, SCROLLHORIZ = 16425,
			SCROLLVERT = 16426, SIZE = 16428, THICKNESS = 16429, TRIGGERITEM = 16434, TYPE = 16435, URL = 16437,
			VALUE = 16438, PRINTSETTINGS = 16449, SIGNATURE = 16452, SIGNDATAGROUPS = 16453, SIGNER = 16454,
			SIGNGROUPS = 16455, SIGNITEMREFS = 16456, SIGNITEMS = 16457, SIGNOPTIONREFS = 16458,
			SIGNOPTIONS = 16459, SIGNFORMAT = 16460, PRINTBGCOLOR = 16468, PRINTLABELBGCOLOR = 16469,
			VISIBLE = 16470, PRINTFONTCOLOR = 16471, PRINTLABELFONTCOLOR = 16472, SIGNPAGEREFS = 16475,
			IMAGEMODE = 16479, LINESPACING = 16489, TEXTTYPE = 16506, RTF = 16507, UFV_SETTINGS = 16510,
			X_PRINTSETTINGS = 16513, PRINTVISIBLE = 16516;

	/* groups of options shared by several item types */
	private static final int[] LAYOUT = { ITEMLOCATION, SIZE, VISIBLE, PRINTVISIBLE, NEXT, PREVIOUS };
	private static final int[] FILL = { BGCOLOR, PRINTBGCOLOR };
	private static final int[] TEXT = { FONTINFO, FONTCOLOR, PRINTFONTCOLOR };
	private static final int[] BORDER = { BORDERWIDTH, BORDERCOLOR };
	private static final int[] LABELLED = { LABEL, LABELBGCOLOR, PRINTLABELBGCOLOR, LABELFONTCOLOR,
			PRINTLABELFONTCOLOR, LABELFONTINFO, LABELBORDERWIDTH, LABELBORDERCOLOR };
	private static final int[] SIGNING = { SIGNATURE, SIGNER, SIGNFORMAT, SIGNITEMS, SIGNOPTIONS, SIGNGROUPS,
			SIGNDATAGROUPS, SIGNITEMREFS, SIGNOPTIONREFS, SIGNPAGEREFS };

	/* item type code -> the options it takes (its groups and its own options) */
	private static final int[] ITEM_TYPES = { 8192, 8193, 8194, 8195, 8196, 8197, 8198, 8199, 8200, 8201, 8203,
			8204, 8205, 8206, 8207, 8209, 8211, 8212 };
	private static final int[][][] ITEM_OPTIONS = {
		/* action */ { { ACTIVE, DELAY, TYPE, URL } },
		/* box */ { LAYOUT, FILL, BORDER },
		/* button */ { LAYOUT, FILL, TEXT, BORDER, SIGNING,
			{ ACTIVE, VALUE, HELP, JUSTIFY, IMAGE, IMAGEMODE, TYPE, URL, COORDINATES, LINESPACING } },
		/* cell */ { { ACTIVE, LABEL, VALUE, GROUP, TYPE, URL } },
		/* check */ { LAYOUT, FILL, TEXT, LABELLED, { ACTIVE, VALUE, HELP, EDITSTATE } },
		/* combobox */ { LAYOUT, FILL, TEXT, BORDER, LABELLED,
			{ ACTIVE, VALUE, HELP, FORMAT, GROUP, JUSTIFY, EDITSTATE } },
		/* data */ { { DATAGROUP, FILENAME, MIMEDATA, MIMETYPE } },
		/* field */ { LAYOUT, FILL, TEXT, BORDER, LABELLED,
			{ ACTIVE, VALUE, HELP, FORMAT, JUSTIFY, EDITSTATE, SCROLLHORIZ, SCROLLVERT, TEXTTYPE, RTF,
				LINESPACING } },
		/* global */ { FILL, TEXT, BORDER,
			{ LABEL, NEXT, PREVIOUS, PRINTSETTINGS, X_PRINTSETTINGS, SAVEFORMAT, TRIGGERITEM, UFV_SETTINGS } },
		/* help */ { { ACTIVE, VALUE } },
		/* label */ { LAYOUT, FILL, TEXT, BORDER, { VALUE, HELP, JUSTIFY, IMAGE, IMAGEMODE, LINESPACING } },
		/* line */ { LAYOUT, TEXT, { THICKNESS } },
		/* list */ { LAYOUT, FILL, TEXT, BORDER, LABELLED, { ACTIVE, VALUE, HELP, FORMAT, GROUP, EDITSTATE } },
		/* popup */ { LAYOUT, FILL, TEXT, BORDER,
			{ LABEL, ACTIVE, VALUE, HELP, FORMAT, GROUP, JUSTIFY, EDITSTATE } },
		/* radio */ { LAYOUT, FILL, TEXT, LABELLED, { ACTIVE, VALUE, HELP, GROUP, EDITSTATE } },
		/* spacer */ { { ITEMLOCATION, SIZE, LABEL, FONTINFO } },
		/* toolbar */ { FILL },
		/* signature */ { { MIMEDATA, SIGNER, SIGNFORMAT, SIGNITEMS, SIGNOPTIONS, SIGNGROUPS, SIGNDATAGROUPS,
			SIGNITEMREFS, SIGNOPTIONREFS, SIGNPAGEREFS } } };

	/* options that exist only from a form version on (version = major << 24 | minor << 16) */
	private static final int[] LATE_OPTIONS = { PRINTVISIBLE };
	private static final int[] LATE_OPTIONS_SINCE = { 0x06010000 };

	private OptionTable() {
	}

	/**
	 * Whether an item of type itemCode takes the option optionCode.
	 */
	public static boolean validOption(int itemCode, int optionCode) {
		for (int i = 0; i < ITEM_TYPES.length; i++) {
			if (ITEM_TYPES[i] == itemCode) {
				int[][] groups = ITEM_OPTIONS[i];
				for (int g = 0; g < groups.length; g++) {
					for (int o = 0; o < groups[g].length; o++) {
						if (groups[g][o] == optionCode) {
							return true;
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Whether an item of type itemCode takes the option optionCode in a form
	 * of the given XFDL version.
	 */
	public static boolean validOptionByVersion(int formVersion, int itemCode, int optionCode) {
		for (int i = 0; i < LATE_OPTIONS.length; i++) {
			if (LATE_OPTIONS[i] == optionCode && formVersion < LATE_OPTIONS_SINCE[i]) {
				return false;
			}
		}
		return validOption(itemCode, optionCode);
	}
}
