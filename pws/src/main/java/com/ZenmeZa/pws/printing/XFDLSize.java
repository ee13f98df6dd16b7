package com.ZenmeZa.pws.printing;

/**
 * A width and a height, as measured for fonts, items and panes.
 */
public class XFDLSize {
	public int width;
	public int height;

	public XFDLSize() {
	}

	public XFDLSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void incrementWidth(int amount) {
		width += amount;
	}

	public void incrementHeight(int amount) {
		height += amount;
	}
}
