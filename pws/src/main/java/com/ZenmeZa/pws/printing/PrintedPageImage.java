/*
 * Holds one rendered page's image file and its pixel width and height, all fixed at construction;
 * the print HTML generator reads them for each page.
 */
package com.ZenmeZa.pws.printing;

import java.io.File;

public class PrintedPageImage {
	
	private final File imageFile;
	private final int widthPx;
	private final int heightPx;
	
	public PrintedPageImage(File imageFile, int width, int height) {
		this.imageFile = imageFile;
		// Sizes are in pixels; the HTML generator divides them by the dpi to get inches.
		widthPx = width;
		heightPx = height;
	}
	
	
	public File getImageFile() {
		return imageFile;
	}
	
	
	public int getWidthPx() {
		return widthPx;
	}
	
	
	public int getHeightPx() {
		return heightPx;
	}

}
