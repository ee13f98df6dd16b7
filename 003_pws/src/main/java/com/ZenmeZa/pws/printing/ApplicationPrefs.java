package com.ZenmeZa.pws.printing;

import java.util.Properties;

/** Holds the printing settings read from the application properties
 */
public class ApplicationPrefs {

	public ApplicationPrefs() {
	}

	/**
	 * Only keys that are present override the current values. Absent keys keep their defaults, and
	 * repeated calls layer on top of each other. Boolean.valueOf yields true only for "true" in
	 * any case; any other text sets false. A malformed number throws NumberFormatException, and
	 * fields assigned before it keep their new values.
	 */
	public void initFromProperties(Properties p) {
		String somestring;

		somestring = p.getProperty("printScrollbarsOnFields");
		if (somestring != null) scrollbarsOnFields = Boolean.valueOf(somestring).booleanValue();

		somestring = p.getProperty("printClassicCheckboxes");
		if (somestring != null) classicCheck = Boolean.valueOf(somestring).booleanValue();

		somestring = p.getProperty("printRadioToCheck");
		if (somestring != null) radioToCheck = Boolean.valueOf(somestring).booleanValue();

		somestring = p.getProperty("printRadiosEmpty");
		if (somestring != null) radiosEmpty = Boolean.valueOf(somestring).booleanValue();

		somestring = p.getProperty("printPageWidthInches");
		if (somestring != null) pageWidthInches = Double.parseDouble(somestring);

		somestring = p.getProperty("printPageHeightInches");
		if (somestring != null) pageHeightInches = Double.parseDouble(somestring);		
		
		somestring = p.getProperty("printDPI");
		if (somestring != null) dpi = Integer.parseInt(somestring);
		
		somestring = p.getProperty("printPNGCompressionLevel");
		if (somestring != null) pngCompressionLevel = parseCompressionOption(somestring);														

		somestring = p.getProperty("printGrayscale");
		if (somestring != null) doGrayscale = Boolean.valueOf(somestring).booleanValue();														

		somestring = p.getProperty("autoClosePrintPreview");
		if (somestring != null) autoClosePrintPreview = Boolean.valueOf(somestring).booleanValue();														
	}
	// accessors
	public boolean printFormBorder() { return formBorder; }
	public boolean printScrollsBarsOnFields() { return scrollbarsOnFields; }
	public boolean printRadioToCheck() { return radioToCheck; }
	public boolean printRadioEmpty() { return radiosEmpty; }
	/**
	 * Fixed result, not read from properties.
	 */
	public boolean printSingleFieldLine() { return false; }
	public boolean classicCheckboxes() { return classicCheck; }
	/**
	 * Fixed result, not read from properties.
	 */
	public int printPageOverlap() { return 0; }
	public double getPageWidthInches() { return pageWidthInches; }
	public int getPngCompressionLevel() { return pngCompressionLevel;}	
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
		// The comparison is case-sensitive: "max" gives 1.
		int ret = 1;
		if("MAX".equals(s)){
			ret = 3;
		}else if("FAST".equals(s)){
			ret = 2;
		}
		return ret;
	}
	// Application properties
	private boolean formBorder = false; 	// print form border?
	private boolean scrollbarsOnFields = true;	// print scrollbars on fields?
	private boolean classicCheck = false;	// print classic checkboxes?
	private boolean radioToCheck = true;	// print RadioToCheck?
	private boolean radiosEmpty = false;	// print RadiosEmpty?
	/**
	 * At the defaults of 7.0 x 9.5 inches and 300 dpi, a page is 2100 x 2850 pixels.
	 */
	private double pageWidthInches = 7.0;	// page width for printing

	private double pageHeightInches = 9.5;	// page height for printing
	private int pngCompressionLevel = 1;
	private int dpi = 300;
	private boolean doGrayscale = false;
	private boolean autoClosePrintPreview = true;
}
