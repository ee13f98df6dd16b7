/*
 * Wraps a font derived at screen size from the requested properties and computes the metrics used
 * to size boxes, strings and labels. The constructor derives the font before computing the
 * metrics, because the metrics are read from that derived font. Vertical metrics come from a VDMX
 * record for the derived size, then from fixed values for tiny arial, and otherwise from the Java
 * FontMetrics. Widths are measured against the shared Graphics2D. The tab replacement is static,
 * so setTabConfig affects every instance.
 */
package com.ZenmeZa.pws.font;

import com.ZenmeZa.pws.fom.FOMUtils;
import com.ZenmeZa.pws.font.vdmx.VDMXRecord;
import com.ZenmeZa.pws.font.vdmx.VDMXTable;
import com.ZenmeZa.pws.printing.XFDLSize;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class XFDLFont {
	/**
	 * Shared by all instances; it holds eight spaces until setTabConfig changes it.
	 */
	private static String tabReplacement = "        ";

	private XFDLFontProperties desiredProperties;
	private Graphics2D g2d;
	private FontMetrics fm;
	private LineMetrics lm;

	private Font screenFont;
	private int height, heightWithoutLeading, externalLeading;
	private int ascent, descent;

	private int aveWidth;

	/**
	 * A tabSize of 0 makes tabs count as zero width; a negative size throws
	 * NegativeArraySizeException.
	 */
	public static void setTabConfig(char tabChar, int tabSize) {
		char[] tmpArray = new char[tabSize];
		for (int index = 0; index < tabSize; index++) {
			tmpArray[index] = tabChar;
		}
		tabReplacement = new String(tmpArray);
	}

	XFDLFont(XFDLFontProperties properties, Font rawFont, VDMXTable metrics, Graphics2D g2d) {
		this.desiredProperties = properties;
		this.g2d = g2d;
		screenFont = createFont(rawFont);
		calculateMetrics(metrics);
	}

	private Font createFont(Font rawFont) {
		// The requested size is scaled by 5/3 with rounding, so 9 becomes 15.
		int fontSize = scaleSize(desiredProperties.getSize());
		Map fontAttrs = new HashMap();
		fontAttrs.put(TextAttribute.SIZE, new Float(fontSize));
		if (desiredProperties.isItalic()) {
			fontAttrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		}
		if (desiredProperties.isUnderlined()) {
			fontAttrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		}
		// The weight is always set, so a non-bold request is given WEIGHT_REGULAR explicitly.
		Float weight = desiredProperties.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR;
		fontAttrs.put(TextAttribute.WEIGHT, weight);
		return rawFont.deriveFont(fontAttrs);
	}

	private void calculateMetrics(VDMXTable metrics) {
		VDMXRecord vrecord = null;

		fm = g2d.getFontMetrics(screenFont);
		// The line metrics of the sample "Mg" supply the external leading, rounded to whole
		// pixels.
		lm = screenFont.getLineMetrics("Mg", g2d.getFontRenderContext());
		externalLeading = Math.round(lm.getLeading());

		if (metrics != null) {
			// The lookup uses the derived, scaled size, not the requested size.
			vrecord = metrics.get(screenFont.getSize());
		}

		if (vrecord != null) {
			ascent = vrecord.getAscent();
			descent = vrecord.getDescent();
			// Leading is included here, so height and heightWithoutLeading differ by
			// externalLeading.
			height = ascent + descent + externalLeading;
		} else if (desiredProperties.getSize() < 5 && desiredProperties.getCanonicalName().equals("arial")) {
			doSmallFontHacks();
		} else {
			ascent = fm.getAscent();
			descent = fm.getDescent();
			height = fm.getHeight();
		}
		// This is computed after the branch so the zero leading set for small fonts holds.
		// Example: size 3 gives height 6 both with and without leading.
		heightWithoutLeading = height - externalLeading;

		// The mean of a narrow and a wide glyph width, with integer division, serves as the
		// per-character width for measureBox.
		aveWidth = (plainStringWidth("i") + plainStringWidth("W")) / 2;
	}

	/**
	 * Creates this font with the same name and style at a different size.
	 */
	public XFDLFont deriveFont(int newSize) {
		XFDLFontProperties properties = new XFDLFontProperties(desiredProperties.getName(),
		                                                       newSize,
                                                               desiredProperties.isBold(),
		                                                       desiredProperties.isItalic(),
		                                                       desiredProperties.isUnderlined(),
		                                                       desiredProperties.getCharset(),
		                                                       desiredProperties.getFormVersion());
		// This goes straight to FontFactory, so each call builds a new instance outside any
		// FontList cache.
		return FontFactory.createFont(properties, g2d);
	}

	/**
	 * width is a character count multiplied by aveWidth; the height parameter is a line count and
	 * shadows the field, so this.height is used for the line height. A negative lineSpace is
	 * clamped to -textHeight.
	 */
	public XFDLSize measureBox(int width, int height, boolean noLeading, int lineSpace) {
		XFDLSize boxSize = new XFDLSize();

		boxSize.setWidth(width * aveWidth);
		int textHeight = noLeading ? heightWithoutLeading : this.height;
		if ((lineSpace < 0) && (Math.abs(lineSpace) > textHeight)) {
			lineSpace = -textHeight;
		}
		// Example: textHeight 15, 3 lines and lineSpace 2 give 15 + 2 * 17 = 49; with lineSpace
		// -20 clamped to -15 the result is 15.
		boxSize.setHeight(textHeight + ((height - 1) * (textHeight + lineSpace)));
		return boxSize;
	}

	/**
	 * This is the same height rule as measureBox, without the width.
	 */
	public int measureBoxHeight(int height, boolean noLeading, int lineSpace) {
		int textHeight = noLeading ? heightWithoutLeading : this.height;
		if (lineSpace < 0 && Math.abs(lineSpace) > textHeight) {
			lineSpace = -textHeight;
		}
		return textHeight + ((height - 1) * (textHeight + lineSpace));
	}

	/**
	 * The width is that of the widest line, measured without tab expansion; a null string gives 0
	 * by 0.
	 */
	public XFDLSize measureString(String string, boolean noLeading, int lineSpace) {
		int width = 0, height = 0;
		int textHeight = noLeading ? heightWithoutLeading : this.height;

		if (lineSpace < 0 && Math.abs(lineSpace) > textHeight) {
			lineSpace = -textHeight;
		}

		int lines = 0;
		if (string != null) {
			Enumeration pieces = FOMUtils.makeLineBreakTokenizer(string);
			while (pieces.hasMoreElements()) {
				width = Math.max(width, plainStringWidth((String)pieces.nextElement()));
				height += textHeight;
				lines++;
			}
		}
		if (lines > 0) {
			// Spacing applies only between lines. Example: 2 lines with textHeight 15 and
			// lineSpace 3 give 33.
			height += lineSpace * (lines - 1);
		}
		return new XFDLSize(width, height);
	}

	/**
	 * This counts lines the same way measureString does, but skips the width measurement.
	 */
	public int measureStringHeight(String string, boolean noLeading, int lineSpace) {
		int width = 0, height = 0;
		int textHeight = noLeading ? heightWithoutLeading : this.height;

		if (lineSpace < 0 && Math.abs(lineSpace) > textHeight) {
			lineSpace = -textHeight;
		}

		int lines = 0;
		if (string != null) {
			Enumeration pieces = FOMUtils.makeLineBreakTokenizer(string);
			while (pieces.hasMoreElements()) {
				pieces.nextElement();
				lines++;
			}
		}
		height += textHeight * lines;
		if (lines > 0) {
			height += lineSpace * (lines - 1);
		}
		return height;
	}

	/**
	 * Labels always measure with leading, add 2 pixels in each direction for the border, and add 2
	 * more for a double border; empty or null text gives 0 by 0.
	 */
	public XFDLSize measureLabel(String string, boolean doubleBorder, int lineSpace) {
		if (string == null || string.equals("")) {
			return new XFDLSize(0, 0);
		}

		boolean noLeading = false;
		XFDLSize labelSize = measureString(string, noLeading, lineSpace);
		labelSize.incrementWidth(2);
		labelSize.incrementHeight(2);

		if (doubleBorder) {
			labelSize.incrementHeight(2);
			labelSize.incrementWidth(2);
		}

		return labelSize;
	}

	public int measureLabelHeight(String string, boolean doubleBorder, int lineSpace) {
		int height = 0;
		if (string == null || string.equals("")) {
			return height;
		}
		boolean noLeading = false;
		// The same padding rule as measureLabel, applied to height only.
		height = measureStringHeight(string, noLeading, lineSpace);
		height += 2;

		if (doubleBorder) {
			height += 2;
		}
		return height;
	}

	public int getSingleLineHeight(boolean noLeading) {
		return noLeading ? heightWithoutLeading : this.height;
	}

	public int singleStringWidth(String string) {
		// Tabs are expanded to the current tabReplacement before measuring.
		return plainStringWidth(string.replaceAll("\t", tabReplacement));
	}

	public int plainStringWidth(String string) {
		// The fractional bounds width is truncated toward zero.
		return (int)fm.getStringBounds(string, g2d).getWidth();
	}

	public XFDLFontProperties getProperties() {
		return desiredProperties;
	}

	public int getExternalLeading() {
		return externalLeading;
	}

	public Font getScreenFont() {
		return screenFont;
	}

	public int getHeight() {
		return height;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public String getTabReplacement() {
		return tabReplacement;
	}

	/**
	 * This multiplies by 5, then rounds the division by 3: a remainder of 2 rounds up, and 1
	 * rounds down. Example: 10 gives 50, remainder 2, so (50 + 3) / 3 = 17.
	 */
	private int scaleSize(int initSize) {
		final int multipler = 5;
		final int divisor = 3;

		int scaleSum = initSize * multipler;
		if (scaleSum % divisor > divisor / 2) {
			scaleSum += divisor;
		}
		return scaleSum / divisor;
	}

	/**
	 * Sizes 1 to 4 get fixed ascent and descent with zero leading; any other size leaves the
	 * fields unchanged.
	 */
	private void doSmallFontHacks() {
		switch(desiredProperties.getSize()) {
			case 1:
				ascent = 2;
				descent = 1;
				externalLeading = 0;
				height = ascent + descent;
				break;
			case 2:
				ascent = 2;
				descent = 1;
				externalLeading = 0;
				height = ascent + descent;
				break;
			case 3:
				ascent = 5;
				descent = 1;
				externalLeading = 0;
				height = ascent + descent;
				break;
			case 4:
				ascent = 7;
				descent = 1;
				externalLeading = 0;
				height = ascent + descent;
				break;
			case 5:
				break;
		}
	}

}
