/*
 * Wraps an XFDLColor as a fill brush; NULL holds a null color, unlike the four colored constants.
 */
package com.ZenmeZa.pws.printing;

import com.ZenmeZa.pws.fom.XFDLColor;

public class Brush {
	public static Brush NULL = new Brush(null);
	public static Brush WHITE = new Brush(XFDLColor.WHITE);
	public static Brush BLACK = new Brush(XFDLColor.BLACK);
	public static Brush LTGRAY = new Brush(XFDLColor.LTGRAY);
	public static Brush GREY = new Brush(XFDLColor.GREY);
	XFDLColor color;

	public Brush(XFDLColor c) { color= c; }

	public XFDLColor getColor() { return color; }
	/**
	 * Same as the constructor; it returns a new instance, never one of the shared constants.
	 */
	public static Brush createSolidBrush(XFDLColor color) { return new Brush(color); }
}
