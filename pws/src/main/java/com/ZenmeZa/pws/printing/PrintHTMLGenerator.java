package com.ZenmeZa.pws.printing;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Generator of HTML to print rendered images with the browser.
 */
public class PrintHTMLGenerator {
	
	
	private String filterLocation;
	private String uriPrefix;
	private String printDirPath;
	private String formInstance;
	private boolean autoClosePrintPreview;
	private double pageWidthInches;
	private int dpi;
	private List printedPages;
	private NumberFormat cssInchFormat;
	
	/**
	 * create HTML to print the images for this session
	 * @param filterLocation URL to the servlet filter
	 * @param uriPrefix URL argument prefix string to distinguish the UWI's arguments
	 * @param printDirPath path to the directory under DocRoot where the rendered page PNG files are located
	 * @param instance form instance identifier passed to the filter
	 * @param prefs UWI preferences
	 * @param printedPages list of PrintedPageImages, one element per page
	 */
	public PrintHTMLGenerator(String filterLocation, String uriPrefix, String printDirPath, String instance, ApplicationPrefs prefs, List printedPages) {
		this.filterLocation = filterLocation;
		this.uriPrefix = uriPrefix;
		this.printDirPath = printDirPath;
		this.formInstance = instance;
		autoClosePrintPreview = prefs.autoClosePrintPreview();
		pageWidthInches = prefs.getPageWidthInches();
		dpi = prefs.getDPI();
		this.printedPages = printedPages;
		// Inch values for CSS keep at most one decimal place and drop a trailing zero.
		cssInchFormat = new DecimalFormat("###.#");
	}
	
	
	public String getHTML() {
		StringBuffer html = new StringBuffer();
		
		// The page prints itself as soon as it loads. With auto-close on, the window then closes.
		html.append("<HTML>\n\t<BODY onLoad=\"window.print();");
		if (autoClosePrintPreview)
			html.append(" window.close();");
		html.append("\" style=\"padding: 0px; margin: 0px; border:0px;\">\n");
		
		boolean firstPage = true;
		// An empty page list still yields a body that prints, with no images.
		for (Iterator itr = printedPages.iterator(); itr.hasNext();) {
			PrintedPageImage ppi = (PrintedPageImage)itr.next();
			html.append("\t\t<img src=\"");
				html.append(filterLocation);
				html.append("?");
				html.append(uriPrefix);
				// Query separators are written as &amp; because the URL sits inside an HTML
				// attribute.
				html.append("Action=Image&amp;");
				html.append(uriPrefix);
				html.append("FormInstance=");
				html.append(formInstance);
				html.append("&amp;");
				html.append(uriPrefix);
				html.append("FileName=");
				html.append(printDirPath);
				html.append("/");
				html.append(ppi.getImageFile().getName());
			html.append("\"");
			
			html.append(" style=\"margin-left:");
			double width = ((double)ppi.getWidthPx()) / dpi;
			// A page narrower than the paper is centred. For example, 750 px at 100 dpi is 7.5 in,
			// so on an 8.5 in page the left margin is 0.5 in.
			if (width < pageWidthInches) {
				double leftOffset = (pageWidthInches - width)/2.0;
				html.append(cssInchFormat.format(leftOffset));
				// The height is fixed in inches so the printed size follows the rendering dpi
				// rather than screen pixels.
				html.append("in; height: ");
				html.append(
					cssInchFormat.format(((double)ppi.getHeightPx()) / dpi));
			} else {
				html.append("0.0in; width:");
				html.append(width);
			}
			html.append("in; border: 0px; padding: 0px;");
			// Every page after the first forces a page break before its image.
			if (firstPage)
				firstPage = false;
			else
				html.append(" page-break-before:always;");
			html.append("\">\n");
			if (itr.hasNext())
				html.append("\t\t<BR>\n");
		}
		html.append("\t</BODY>\n</HTML>");
		
		return html.toString();
	}
	
}
