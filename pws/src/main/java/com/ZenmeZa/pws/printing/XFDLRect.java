package com.ZenmeZa.pws.printing;

/**
 * A rectangle given by its edges: left and top are inclusive, right and bottom lie one past.
 */
public class XFDLRect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public XFDLRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
