/*
 * Holds print options, each starting from its field default, and overrides them from a Properties
 * object. initFromProperties reads ten keys; an absent key leaves its field unchanged. Booleans
 * use Boolean.valueOf, so only "true" in any case yields true. Numbers use Double.parseDouble and
 * Integer.parseInt, whose NumberFormatException stops the remaining keys from being read.
 * formBorder has no key, and printSingleFieldLine and printPageOverlap return constants.
 */
package com.ZenmeZa.pws.printing;

import java.util.Properties;

/** Holds the printing settings read from the application properties
 */
public class ApplicationPrefs {

	/**
	 * Nothing is read here; the fields keep their declared defaults until initFromProperties runs.
	 */
	public ApplicationPrefs() {
	}

	/**
	 * Can be called more than once; each call only overwrites the fields whose keys are present.
	 */
	public void initFromProperties(Properties p) {
		String value;

		value = p.getProperty("printScrollbarsOnFields");
		// Text such as "yes" or "1" sets the option to false, not leaving the default.
		if (value != null) scrollbarsOnFields = Boolean.valueOf(value).booleanValue();

		value = p.getProperty("printClassicCheckboxes");
		if (value != null) classicCheck = Boolean.valueOf(value).booleanValue();

		value = p.getProperty("printRadioToCheck");
		if (value != null) radioToCheck = Boolean.valueOf(value).booleanValue();

		value = p.getProperty("printRadiosEmpty");
		if (value != null) radiosEmpty = Boolean.valueOf(value).booleanValue();

		value = p.getProperty("printPageWidthInches");
		// Malformed text such as "7in" throws NumberFormatException out of this method.
		if (value != null) pageWidthInches = Double.parseDouble(value);

		value = p.getProperty("printPageHeightInches");
		if (value != null) pageHeightInches = Double.parseDouble(value);		
		
		value = p.getProperty("printDPI");
		if (value != null) dpi = Integer.parseInt(value);
		
		value = p.getProperty("printPNGCompressionLevel");
		// Matching is case-sensitive, so "max" falls through to the default level.
		if (value != null) pngCompressionLevel = parseCompressionOption(value);														

		value = p.getProperty("printGrayscale");
		if (value != null) doGrayscale = Boolean.valueOf(value).booleanValue();														

		value = p.getProperty("autoClosePrintPreview");
		if (value != null) autoClosePrintPreview = Boolean.valueOf(value).booleanValue();														
	}
	// accessors
	public boolean printFormBorder() { return formBorder; }
	/**
	 * The accessor names differ from the property keys, e.g. this one reads
	 * printScrollbarsOnFields.
	 */
	public boolean printScrollsBarsOnFields() { return scrollbarsOnFields; }
	public boolean printRadioToCheck() { return radioToCheck; }
	public boolean printRadioEmpty() { return radiosEmpty; }
	/**
	 * Fixed at false; no property changes it.
	 */
	public boolean printSingleFieldLine() { return false; }
	public boolean classicCheckboxes() { return classicCheck; }
	/**
	 * Fixed at 0; no property changes it.
	 */
	public int printPageOverlap() { return 0; }
	public double getPageWidthInches() { return pageWidthInches; }
	public int getPngCompressionLevel() { return pngCompressionLevel;}	
	/**
	 * Lets callers override the loaded level after initFromProperties.
	 */
	public void setPngCompressionLevel(int level) {pngCompressionLevel = level;}
	public boolean doGrayscale(){return doGrayscale;}
	public void setDoGrayscale(boolean v){doGrayscale = v;}
	public int getDPI() { return dpi; }
	public void setDPI(int dpi) { this.dpi = dpi; }
	public double getPageHeightInches() { return pageHeightInches; }	
	public boolean autoClosePrintPreview() { return this.autoClosePrintPreview; }
	
	public String toString() {
		return "formBorder: "+formBorder+
		" scrollbarsOnFields: "+scrollbarsOnFields+
		" classicCheck: "+classicCheck+
		" radioToCheck: "+radioToCheck+
		" radiosEmpty: "+radiosEmpty+
		" pageWidthInches: "+pageWidthInches+
		" pageHeightInches: "+pageHeightInches+
		" pngCompression: "+pngCompressionLevel+
		" dpi: " + dpi +
		" grayscale: " + doGrayscale +
		" autoClosePrintPreview: " + autoClosePrintPreview;
	}
	
	// Maps "MAX" to 3, "FAST" to 2, anything else to 1
	private static int parseCompressionOption(String s){
		// The default is also the result for any text other than the two exact keywords.
		int ret = ImageObject.PNG_COMPRESSION_DEFAULT;
		if("MAX".equals(s)){
			ret = ImageObject.PNG_COMPRESSION_MAX;
		}else if("FAST".equals(s)){
			ret = ImageObject.PNG_COMPRESSION_FAST;
		}
		return ret;
	}
	// Application properties
	private boolean formBorder = false; 	// print form border?
	private boolean scrollbarsOnFields = true;	// print scrollbars on fields?
	private boolean classicCheck = false;	// print classic checkboxes?
	private boolean radioToCheck = true;	// print RadioToCheck?
	private boolean radiosEmpty = false;	// print RadiosEmpty?
	private double pageWidthInches = 7.0;	// page width for printing

	private double pageHeightInches = 9.5;	// page height for printing
	/**
	 * Used unless printPNGCompressionLevel is set or setPngCompressionLevel is called.
	 */
	private int pngCompressionLevel = ImageObject.PNG_COMPRESSION_DEFAULT;
	/**
	 * Replaced by printDPI or setDPI.
	 */
	private int dpi = 300;
	private boolean doGrayscale = false;
	private boolean autoClosePrintPreview = true;
}
