/*
 * Represents an RGB color with a transparency flag, built either from explicit components or from
 * a form node whose children hold a color value. The node constructor starts from opaque white,
 * switches to black for font-color reference codes, and then takes the parsed color or, if parsing
 * yields nothing, the supplied fallback. parseColor accepts the word "transparent", a single color
 * name resolved through DTK.findRGB, or three tab-separated numbers. getHexColor builds a
 * "#RRGGBB" string on its first call and caches it. equals treats any two transparent colors as
 * equal whatever their components.
 */
package com.ZenmeZa.pws.fom;

import com.ZenmeZa.DTK;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * This class is immutable
 */
public class XFDLColor {
	/**
	 * Carries white components but the transparent flag, so equals matches it to every other
	 * transparent color.
	 */
	public static final XFDLColor TRANSPARENT = new XFDLColor(255, 255, 255, true);
	public static final XFDLColor WHITE = new XFDLColor(255, 255, 255, false);
	public static final XFDLColor BLACK = new XFDLColor(0, 0, 0, false);
	public static final XFDLColor GREY = new XFDLColor(192, 192, 192, false);
	public static final XFDLColor RED = new XFDLColor(255, 0, 0, false);

	public static final XFDLColor LIGHTSHADOWCOLOR = new XFDLColor(200, 200, 200, false);

	public static final XFDLColor LTGRAY = new XFDLColor(211, 211, 211, false);

	private int red;
	private int green;
	private int blue;
	private boolean transparent;

	/**
	 * Cache for getHexColor; it stays null until the first call.
	 */
	private String hexColor;

	/**
	 * Indexed by one 4-bit nibble, 0 to 15, to give its uppercase hex digit.
	 */
	private static final char[] HEX_CHAR_LOOKUP =
	{
		'0', '1', '2', '3',
		'4', '5', '6', '7',
		'8', '9', 'A', 'B',
		'C', 'D', 'E', 'F'
	};

	public XFDLColor(int red, int green, int blue, boolean transparent) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.transparent = transparent;
		hexColor = null;
	}

	public XFDLColor(FormNodeP node, XFDLColor defaultColor) throws UWIException {
		this(node, defaultColor.red, defaultColor.green, defaultColor.blue, defaultColor.transparent);
	}

	/**
	 * The supplied components are used only when the node is a color node with children that fail
	 * to parse; every other path ends on white or black.
	 */
	public XFDLColor(FormNodeP node, int red, int green, int blue, boolean transparent) throws UWIException {
		this.red = 255;
		this.green = 255;
		this.blue = 255;
		this.transparent = false;
		// A null node gives opaque white, not the supplied fallback.
		if (node == null) return;

		// Only nodes with these reference codes carry a color
		short code = node.getRefCode();
		if ((code != XFDLCodes.FLO_BGCOLOR) && (code != XFDLCodes.FLO_FONTCOLOR) && (code != XFDLCodes.FLO_LABELBGCOLOR) &&
		    (code != XFDLCodes.FLO_LABELFONTCOLOR)	&& (code != XFDLCodes.FLO_PRINTLABELBGCOLOR) && (code != XFDLCodes.FLO_PRINTLABELFONTCOLOR) &&
		    (code != XFDLCodes.FLO_PRINTBGCOLOR) && (code != XFDLCodes.FLO_PRINTFONTCOLOR))
			return;

		// These reference codes default to black instead of white
		if ((code == XFDLCodes.FLO_FONTCOLOR) || (code == XFDLCodes.FLO_LABELFONTCOLOR) || (code == XFDLCodes.FLO_PRINTFONTCOLOR) || (code == XFDLCodes.FLO_PRINTLABELFONTCOLOR)) {
			this.red = 0;
			this.green = 0;
			this.blue = 0;
			this.transparent = false;
		}

		// A color node without children keeps its per-code default of white or black, not the
		// fallback.
		if (node.getChildren() == null) return;

		XFDLColor parsedColor = parseColor(node);
		if (parsedColor == null) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.transparent = transparent;
		} else {
			this.red = parsedColor.red;
			this.green = parsedColor.green;
			this.blue = parsedColor.blue;
			this.transparent = parsedColor.transparent;
		}

	}

	public boolean isTransparent() {
		return transparent;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public Color getColor() {
		return new Color(red, green, blue);
	}

	public String getHexColor() {
		if (hexColor == null) {
			char[] hex = new char[7];
			hex[0] = '#';
			// Components are expected in 0 to 255 so each fills one byte; the loop writes the
			// lowest nibble into the last slot. Example: 255, 0, 128 packs to 0xFF0080 and yields
			// "#FF0080".
			int total = (red << 16) | (green << 8) | blue;
			for (int i = 0; i < 6; i++) {
				hex[6 - i] = HEX_CHAR_LOOKUP[(total >> (i * 4)) & 0xF];
			}
			hexColor = new String(hex);
		}
		return hexColor;
	}

	public boolean equals(Object obj) {
		if (obj instanceof XFDLColor) {
			XFDLColor other = (XFDLColor)obj;
			// A transparent color never equals an opaque one; two opaque colors must match on all
			// three components.
			return (transparent && other.transparent) ||
			       ((red == other.red) && (green == other.green) && (blue == other.blue) && (transparent == other.transparent));
		} else {
			return false;
		}
	}

	/*
	 * Parses the color held by the node's children: either "transparent", a single color name, or three
	 * tab-separated red, green and blue values. Returns null if no color could be parsed.
	 */
	public static XFDLColor parseColor(FormNodeP node) throws UWIException {
		XFDLColor parsedColor = null;

		FormNodeP colorNode = node.getChildren();
		if (colorNode != null) {
			// The children's values come back as one string that is split here on tabs.
			String localcolor = colorNode.buildTabbedList();
			if (localcolor != null && localcolor.length() > 0) {
				int red = -1, green = -1, blue = -1, count = 0;
				StringTokenizer tokens = new StringTokenizer(localcolor, "\t");
				String mytoken = null;
				while (tokens.hasMoreTokens()) {
					mytoken = tokens.nextToken();
					// The first token decides the form: "transparent" ends parsing at once, and a
					// lone token is treated as a color name.
					if (count == 0) {
						if (mytoken.equals("transparent")) {
							parsedColor = new XFDLColor(0,0,0,true);
							break;
						} else if (!tokens.hasMoreTokens()) {
							try {
								// findRGB returns a packed 0xRRGGBB value, which is unpacked by
								// shifting and masking. Example: 0x336699 gives red 51, green 102
								// and blue 153. An unknown name leaves the result null.
								int currentColor = DTK.findRGB(mytoken);
								red = (currentColor >> 16) & 0xFF;
								green = (currentColor >> 8) & 0xFF;
								blue = currentColor & 0xFF;
								parsedColor = new XFDLColor(red, green, blue, false);
								break;
							} catch (UWIException e) {
								// Unknown color name, so the result stays null
								break;
							}

						}
					}
					// With several tokens, the first three fill red, green and blue in order;
					// later tokens still raise count.
					switch (count) {
						case 0:
							red = FOMUtils.stringToInt(mytoken);
							break;
						case 1:
							green = FOMUtils.stringToInt(mytoken);
							break;
						case 2:
							blue = FOMUtils.stringToInt(mytoken);
							break;
					}
					count++;
				}
				// Only exactly three tokens yield a color. Example: "255\t0" leaves count at 2 and
				// returns null, as do four or more tokens.
				if (count == 3) {
					parsedColor = new XFDLColor(red, green, blue, false);
				}
			}
		}

		return parsedColor;
	}
}
