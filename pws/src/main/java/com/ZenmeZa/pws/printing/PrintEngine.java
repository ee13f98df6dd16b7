/*
 * Writes each page of a form that has items to an image file and records the files in a list.
 * printForm finds the print settings (on the actuating item, among its siblings, on the page, then
 * on the form). It then picks either the one current page or every page that passes a keep or omit
 * list, and calls printPage for each. printPage measures the page's items, scales the pane from
 * 120 DPI screen units to the preference DPI within the page size, paints the background, and
 * draws FLI_BOX items first and then all other items through printWidget. printWidget hands each
 * item type to its own draw helper. The per-page item list lives in a field that printListBox
 * reads while a page is drawn, and getPrintedPages returns the results, so it is read after
 * printForm.
 */
package com.ZenmeZa.pws.printing;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.PreProcess.ReferenceCache;
import com.ZenmeZa.pws.fom.MeasurableItem;
import com.ZenmeZa.pws.fom.MeasurableItemList;
import com.ZenmeZa.pws.fom.PageMeasurableItemList;
import com.ZenmeZa.pws.fom.VisibleItem;
import com.ZenmeZa.pws.fom.XFDLColor;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintEngine
{
        /**
         * Each constant is one more than the one before, so these four take the values 0 to 3;
         * KEEP and OMIT name the filter mode that getNextMatchingPage reads from the pages
         * setting.
         */
        private static final int ALLPAGES = 0;
        private static final int CURRENTPAGE = ALLPAGES + 1;
        private static final int KEEP = CURRENTPAGE + 1;
        private static final int OMIT = KEEP + 1;

        /**
         * The chain continues from 1, so FORMSIZE through PAGESIZE are 1 to 4 and the three
         * CENTER_ values are 5 to 7.
         */
        public static final int FORMSIZE = 1;
        public static final int TILEVERT = FORMSIZE + 1;
        public static final int TILEHORIZ = TILEVERT + 1;
        public static final int PAGESIZE = TILEHORIZ + 1;
        
        public static final int CENTER_NONE = PAGESIZE + 1;
        public static final int CENTER_NO_SCALE = CENTER_NONE + 1;
        public static final int CENTER_WITH_SCALE = CENTER_NO_SCALE + 1;

        /**
         * Item geometry is in screen units at this DPI, and printPage converts it with DPI /
         * SCREEN_DPI. Example: at 300 DPI a 600 unit wide pane becomes 600 * 300 / 120 = 1500
         * pixels.
         */
        public static final int SCREEN_DPI = 120;
        /**
         * printField and printListBox take these sizes off a widget rectangle when they reserve
         * room for a scroll bar.
         */
        public static final int SCROLLBARWIDTH = 16;
        public static final int SCROLLBARHEIGHT = 16;
        public static final int TRUESCROLLBARWIDTH = 16;
        public static final int TRUESCROLLBARHEIGHT = 16;
        
        
        /**
         * printForm replaces page with the actuating item's parent when the settings ask for the
         * current page, so that change outlives the call.
         */
        private FormNodeP form;
        private FormNodeP page;
        private FormNodeP actuatingItem;
        private String fileName;
        
        private FontList fontList;
        /**
         * Rebuilt for each page by printPage; printListBox builds its child list from it, so list
         * boxes can only be drawn while a page is being printed.
         */
        private PageMeasurableItemList pageItemList;
        
        private ApplicationPrefs prefs;

        /**
         * Holds one PrintedPageImage for each image file written, in the order the pages were
         * printed.
         */
        private List printedPages;

        /**
         * The actuating item is looked up only for a non-null reference that has a '.' after its
         * first character; otherwise it stays null and printForm looks for print settings on the
         * page and form instead. One fontList is shared by every page this engine prints.
         */
        public PrintEngine(FormNodeP inForm, FormNodeP inPage, 
		   String actuatingItemRef, String inFileName, 
		   ApplicationPrefs inPrefs)
                throws UWIException
        {
                page = inPage;
                form = inForm;
                fileName = inFileName;
                prefs = inPrefs;
                
                fontList = new FontList();
                pageItemList = null;

		printedPages = new ArrayList();

		if ((actuatingItemRef != null) && 
		    (actuatingItemRef.length() > 0) && 
		    (actuatingItemRef.indexOf('.') > 0)) {
		    actuatingItem = 
			form.dereference(actuatingItemRef, 0, 
					 131072);
		} else {
		    actuatingItem = null;
		}
		
        }

        /**
         * Returns true only when printPage asks to stop, which happens for a missing page
         * identifier or a failed file write. A false result means every chosen page was processed,
         * including pages skipped for having no items.
         */
        public boolean printForm() throws UWIException {
	        FormNodeP printsettings = null;
		FormNodeP pagesSetting = null;
		FormNodeP currentPage = null;

		int pageCount = 0;
		boolean printAllPages = true;
		boolean result = false;
	        
		// Settings attached directly to the item that started the print take precedence over any
		// others.
		if (actuatingItem != null) {
		    printsettings = 
			actuatingItem.dereference(null, 
						  XFDLCodes.FLO_PRINTSETTINGS, 
						  65536);
		    // If the item has none of its own, its siblings under the same parent are searched
		    // next.
		    if (printsettings == null) {
		      printsettings = 
			actuatingItem.getParent().
			getChildren().dereference(null, 
						  XFDLCodes.FLO_PRINTSETTINGS, 
						  65536);
		    }
		}

		if ((printsettings == null) && (page != null)) {
		  printsettings = page.dereference("global.printsettings", 
						   0, 
						   65536);
		}

		if ((printsettings == null) && (form != null)) {
		  printsettings = form.dereference("global.global.printsettings", 
						   0, 
						   65536);
		}

		if (printsettings != null) {
		    // Only the literal "current" switches to single-page mode; any other value, or no
		    // value, prints all pages.
		    String printpagesdialog =
			printsettings.getLiteralByRefEx(null,
						      "[dialog][printpages][choice]", 0, null, null);
		    // If choice is current, only print the page containing
		    // the item calling print();
		    if ("current".equals(printpagesdialog))  {
		      printAllPages = false;
		      if (actuatingItem != null) {
			// The page holding the actuating item is printed rather than the page passed to the
			// constructor.
			page = actuatingItem.getParent();
		      }
		    }
		}

		if (printsettings != null) {
		  // The first entry of the pages list holds the "keep" or "omit" keyword; the page
		  // identifiers follow it as its siblings.
		  pagesSetting = printsettings.dereference("[pages][0]", 0 , 65536);
		}
		
		// In all-pages mode the walk starts at the form's first child, and getNextMatchingPage
		// always moves to the next sibling first, so that first child is never printed itself.
		if ((!printAllPages) && (page != null)) {
		  currentPage = page;
		}
		else {
		  currentPage = form.getChildren();
		}


		// In single-page mode the left side is true and short-circuits, so getNextMatchingPage is
		// not called and currentPage stays the page. Otherwise the next matching page is fetched,
		// and null ends the loop.
		while(((!printAllPages) && (page != null)) ||
		      (currentPage = getNextMatchingPage(currentPage, pagesSetting)) != null) {
		  pageCount++;

		  // pageCount grows before the call, so file numbers start at 001. A page skipped for
		  // having no items still uses up a number.
		  if (printPage(currentPage, printsettings, pageCount)) {
		    result = true;
		    break;
		  }
		  // Single-page mode prints exactly one page, whatever printPage returned.
		  if ((!printAllPages) && (page != null)) {
		      break;
		  }
		}
		return result;
        }

        // Find the page that will be printed next
        private FormNodeP getNextMatchingPage(FormNodeP currentPage, FormNodeP pagesSetting)
	  throws UWIException
	{
	  FormNodeP tmpPage = null;
	  FormNodeP tmpPagesSetting = null;

	  // The search starts after currentPage, so currentPage itself is never returned again.
	  tmpPage = currentPage.getNext();

	  // With no pages setting, or with a first entry that is neither "keep" nor "omit", every
	  // sibling page is printed in order.
	  if (pagesSetting == null) {
	    return tmpPage;
	  }
	
	  String pagesSettingString = pagesSetting.getLiteralEx(null);
	  int pagesAction = -1;

	  if ("keep".equals(pagesSettingString)) {
	    pagesAction = KEEP;
	  }
	  else if ("omit".equals(pagesSettingString)) {
	    pagesAction = OMIT;
	  }
	  else {
	    return tmpPage;
	  }
	
	  // tmpPagesSetting is the first page identifier after the keyword; isPageInList scans from
	  // there to the end of the list.
	  tmpPagesSetting = pagesSetting.getNext();

	  // keep returns the first later page that is listed, and omit returns the first that is not;
	  // null is returned when none remain. Example: with "omit", "PAGE2" and pages PAGE1, PAGE2,
	  // PAGE3, the call from PAGE1 skips PAGE2 and returns PAGE3.
	  while (tmpPage != null) {
	    boolean isInRange = isPageInList(tmpPage, tmpPagesSetting);

	    if (pagesAction == KEEP) {
	      if (isInRange) {
		return tmpPage;
	      }
	    }
	    if (pagesAction == OMIT) {
	      if (!isInRange) {
		return tmpPage;
	      }
	    }
	    
	    tmpPage = tmpPage.getNext();
	  }

	  return null;
	}

        /**
         * Matches the page's identifier, read through getInfoEx into the holder, against each
         * entry by exact, case-sensitive string equality. A page without an identifier throws a
         * localized UWIException instead of returning false.
         */
        private boolean isPageInList(FormNodeP page, 
				    FormNodeP tmpPagesSetting)
                throws UWIException
        { 
                String pageRef = null;
                StringHolder stringHolder = new StringHolder();

                page.getInfoEx(null, null, null, stringHolder, null);
                pageRef = stringHolder.value;

                if(pageRef == null) {
                        String msg = IFSSingleton.getLocalizationManager().getString(null, 8096);
                        throw new UWIException(msg);
                }

                while (tmpPagesSetting != null) {
                  if (pageRef.equals(tmpPagesSetting.getLiteralEx(null))) {
                          return true;
                  }
                  tmpPagesSetting = tmpPagesSetting.getNext();
                }
                return false;
        }


        /**
         * The constructor's file name is used as the output directory that createOutputFilename
         * puts in front of each page file.
         */
        private String getFormName() {
	        return fileName;
	}

	/**
	 * Returns true to stop the whole print when the page node is null, when it has no identifier,
	 * or when the file cannot be written. Otherwise it returns false, including for a page with no
	 * items, which writes no file.
	 */
	private boolean printPage(FormNodeP pageNode, 
				  FormNodeP printsettingsNode, 
				  int pageCount) throws UWIException {
	        String measureRef = null;
		StringHolder stringHolder = new StringHolder();
 		
		String formName = getFormName();
		String fileName = null;

		boolean doFill = true;

		BufferedImage image = null;

		float scalingFactor = 0;
		double maxwidth = 0;
		double maxheight = 0;
		int paneWidth = 0;
		int maxPageWidth = 0;
		int paneHeight = 0;
		int maxPageHeight = 0;
		double rawpageWidth = 0;
		double rawpageHeight = 0;
		double screenPageWidth = 0;
		double screenPageHeight = 0;

		int widgetStyle = 0;
		int widgetFlags = 0;
		Graphics2D pageImage = null;

		boolean doneprinting = false;

	        if (pageNode == null) {
		        return true;
		}
		
		boolean onefilePerPage = prefs.printFormBorder();

		// The page identifier read here becomes part of the output file name.
		pageNode.getInfoEx(null, null, null, stringHolder, null);
		measureRef = stringHolder.value;

		if (measureRef == null) {
		        return true;
		}
	
		fileName = createOutputFilename(formName, pageCount, measureRef);

		// Each page gets a new item list and reference cache but reuses the shared font list; the
		// field is set so that printListBox can find list children.
		pageItemList = new PageMeasurableItemList(fontList, new ReferenceCache());
		pageItemList.fill(pageNode, doFill);

		MeasurableItemList printitemList = pageItemList.getNormalItemList();
		// Metrics must be calculated before computePaneSize reads the bounding boxes.
		printitemList.calculateMetrics();  

		if (pageItemList.getNormalItemList().isEmpty()) {
		  return false;
		}
		
		// The pane is the area in screen units that holds every item, plus a small margin.
		XFDLSize size = computePaneSize(printitemList);
		paneWidth = size.width;
		paneHeight = size.height;
		
		
		// The offsets and the header and footer widths are all zero in this method, so those terms
		// in the sums below drop out.
		int yItemOffset = 0;
		int xItemOffset = 0;

		
		int headerBorderWidth = 0;
		int footerBorderWidth = 0;

		int DPI = prefs.getDPI();

		double pageWidthInches = prefs.getPageWidthInches();
                double pageHeightInches = prefs.getPageHeightInches();
		
		int borderWidthSize = 0;

		// Device pixels of one printed page. Example: 300 DPI and 8.5 x 11 inches give 2550 x 3300
		// pixels, or 1020 x 1320 in screen units.
		rawpageWidth = DPI * pageWidthInches;
		rawpageHeight = DPI * pageHeightInches - (headerBorderWidth + footerBorderWidth) * DPI / SCREEN_DPI;
		screenPageWidth = rawpageWidth * SCREEN_DPI / DPI;
		screenPageHeight = rawpageHeight * SCREEN_DPI / DPI;

		if (printsettingsNode != null) {
		    //A borderwidth value of 0 indicates no border
		    if ("0".equals(printsettingsNode.getLiteralByRefEx(null, "[borderwidth]", 0, null, null))) {
		        borderWidthSize = 0;
		    }
		    else {
		        borderWidthSize = 1;
		    }
		}

		// The pane is converted to device pixels and then capped at the page size, so a pane
		// larger than the page is shrunk rather than cut off.
		maxwidth = (double) paneWidth * DPI / SCREEN_DPI;
                maxheight = (double) paneHeight * DPI / SCREEN_DPI;
		    
                maxwidth = Math.min(maxwidth, rawpageWidth);
                maxheight = Math.min(maxheight, rawpageHeight);

		// The scales are device pixels per screen unit, and the smaller one wins so that the shape
		// is kept. Example: pane 1200 x 900 at 300 DPI on 8.5 x 11 gives 2550 / 1200 = 2.125
		// against 2250 / 900 = 2.5; x wins and the height becomes 2550 * 900 / 1200 = 1912.5, so
		// the image is 2550 x 1913. On a tie the y branch runs.
		Fraction xScale = new Fraction(maxwidth, paneWidth);
		Fraction yScale = new Fraction(maxheight, paneHeight);
		Fraction scale;

		// Keep the aspect ratio using the smaller of the two scales
		if (xScale.isLessThan(yScale)) {
		    scale = xScale;
		    maxheight = maxwidth * paneHeight / paneWidth;
		}
		else {
		    scale = yScale;
		    maxwidth = maxheight * paneWidth / paneHeight;
		}
	
		// containsImages chooses between the 256-level and 16-level gray models when grayscale
		// output is on.
		image = createBufferedImage((int)Math.round(maxwidth), 
					    (int)Math.round(maxheight), 
					    pageItemList.containsImages());
	
		// All later drawing goes through the renderer, which applies the DPI and scale so that
		// items can be drawn in screen units.
		pageImage = createCompatibleGraphics2D(image);
		PrintRenderer pageImageRenderer = new PrintRenderer(pageImage, DPI);
		pageImageRenderer.setScalingFactor(scale);
		
	
		//setClip defines the area within which printing can occur.
		maxPageWidth = (int)(scalingFactor > screenPageWidth ? scalingFactor : 
		      (paneWidth > screenPageWidth ? paneWidth : screenPageWidth));
		// scalingFactor is still 0, so maxPageWidth is the larger of the pane width and the screen
		// page width. The height is likewise the larger of the pane height and the truncated
		// screen page height.
		maxPageHeight = paneHeight > (int) screenPageHeight ? 
				      paneHeight : (int) screenPageHeight;
		
		pageImageRenderer.setClip(new XFDLRect(0, 0, maxPageWidth, 
			   maxPageHeight));
		
		// Clear the pane area to white
		Pen oldPen = pageImageRenderer.setPen(Pen.WHITE);
		Brush oldBrush = pageImageRenderer.setBrush(Brush.WHITE);
		
		pageImageRenderer.rectangle(0, 0, (paneWidth) + 1, 
					    (paneHeight) + 1);
		
		pageImageRenderer.setBrush(oldBrush);
		pageImageRenderer.setPen(oldPen);
		// The background colour is looked up on the page (print colour, then normal colour) and
		// then on the page's parent (print colour, then normal colour).
		FormNodeP printbgcolorNode = 
		    pageNode.dereference("global.printbgcolor", 0,
					 65536);
		
		if (printbgcolorNode == null) {
		  printbgcolorNode = 
			pageNode.dereference("global.bgcolor", 0,
					     65536);
		  if (printbgcolorNode == null) {
		    printbgcolorNode = pageNode.getParent().
		      dereference("global.global.printbgcolor", 0,
				  65536);
		    if (printbgcolorNode == null) {
		      printbgcolorNode = pageNode.getParent().
			dereference("global.global.bgcolor", 0,
				    65536);
		    }
		  }
		}
		
		XFDLColor bgColor = null;
		
		//Use a default of white when no background
		//color is found
		if (printbgcolorNode == null) {
		  // With no colour node found the page prints on opaque white.
		  bgColor = new XFDLColor(255, 255, 255, true);
		}
		else {
		  bgColor = new XFDLColor(printbgcolorNode, 
					  255, 255, 255, 
					  true);
		}
		
		oldPen = pageImageRenderer.setPen(Pen.NULL);
		// Pen.NULL fills without an outline, and a transparent background colour is printed as
		// white.
		Brush bgColorBrush = bgColor.isTransparent() ? Brush.WHITE 
		  : Brush.createSolidBrush(bgColor);
		oldBrush = pageImageRenderer.setBrush(bgColorBrush);
		pageImageRenderer.rectangle(xItemOffset, 
					    yItemOffset + headerBorderWidth, 
					    xItemOffset + paneWidth, 
					    yItemOffset + headerBorderWidth + paneHeight);
		
		pageImageRenderer.setPen(oldPen);
		pageImageRenderer.setBrush(oldBrush);
		
		// Panes are printed first
		if (printitemList != null) {
		  Iterator it = printitemList.iterator();
		  
		  // Items of type FLI_BOX are drawn in this first pass, so everything drawn in the second
		  // pass lands on top of them. printWidget returns false on every path, so doneprinting
		  // never ends either pass early.
		  while (it.hasNext() && !doneprinting) {
		    MeasurableItem item = (MeasurableItem) it.next();
		    if (item.getItemTypeCode() == XFDLCodes.FLI_BOX) {
		      if (item instanceof VisibleItem) {
			doneprinting = printWidget((VisibleItem) item, pageImageRenderer, headerBorderWidth, 
						   widgetStyle, widgetFlags);
		      }
		    }
		  }
		}
		
		// Then all other items
		if (printitemList != null) {
		  // Items that are not VisibleItem are skipped in both passes.
		  Iterator it = printitemList.iterator();
		  
		  while (it.hasNext() && !doneprinting) {
		    MeasurableItem item = (MeasurableItem) it.next();
		    if (item.getItemTypeCode() != XFDLCodes.FLI_BOX) {
			if (item instanceof VisibleItem) {
			    doneprinting = printWidget((VisibleItem) item, pageImageRenderer, headerBorderWidth,
						       widgetStyle, widgetFlags);
			}
		    }
		}
	    }
	    
	    // The file is written after both drawing passes, so the image holds the finished page.
	    try {
	      
	      File pngFile = new File(fileName);
	      // Grayscale and the compression level both come from the preferences; the stream is
	      // built here for this one file.
	      ImageObject.imageToPNG(image, 
				     new BufferedOutputStream(new FileOutputStream(pngFile)),
				     prefs.doGrayscale(), 
				     prefs.getPngCompressionLevel());
	      
	      // Only pages that were written are recorded, with the image's rounded pixel size.
	      printedPages.add(new PrintedPageImage(pngFile, (int) Math.round(maxwidth),
						    (int) Math.round(maxheight)));
	      return doneprinting;
	    } catch (IOException e) {
	      // A failed write stops the print: printForm gets true and ends its loop, and the page is
	      // not recorded.
	      return true;
	    }
	}
	
	/**
	 * Builds directory + separator + three-digit page count + identifier + extension. Each
	 * lowercase letter becomes "~" plus its uppercase form, so identifiers that differ only in
	 * case give different names. Example: "out", 2, "Page1" gives out/002P~A~G~E1.PNG, or .GIF
	 * when grayscale is on.
	 */
	private String createOutputFilename(String formName, int pageCount, String measureRef) {
	  StringBuffer sbStringBuffer = new StringBuffer();
	  String fileName = null;
	  
	  //Append the page count for the file name of the new
	  //png file.
	  NumberFormat numberFormat = new DecimalFormat("000");
	  // Only a to z are matched, so digits, uppercase letters and other characters are copied
	  // unchanged by appendTail and the skipped stretches.
	  Pattern pattern = Pattern.compile("[a-z]");
	  Matcher matcher = pattern.matcher(measureRef);
	  while (matcher.find()) {
	      matcher.appendReplacement(sbStringBuffer, 
					(new StringBuffer()).
					append("~").
					append(matcher.group().
					       toUpperCase()).toString());
	  }
	  matcher.appendTail(sbStringBuffer);
	  
	  // The "000" pattern pads to at least three digits; counts over 999 just grow longer.
	  fileName = (new StringBuffer()).append(formName).append(File.separator).
	      append(numberFormat.format(pageCount)).
	      append(sbStringBuffer.toString()).toString();
	  if(prefs.doGrayscale()) {
	    fileName = (new StringBuffer()).append(fileName).append(".GIF").toString();
	  }
	  else {
	    fileName = (new StringBuffer()).append(fileName).append(".PNG").toString();
	  }
	  return fileName;
	}	  
        
        /**
         * @return XFDLSize the size of the pane the items on the pane will fit in.
         */
        private XFDLSize computePaneSize(MeasurableItemList printitemList) {
                // Width and height are the largest right and bottom edges over all items, measured
                // from 0, so negative positions never enlarge the pane. Example: items reaching x
                // 300 and y 200 give 304 x 205. A null list gives 0 x 0 with no margin.
                int paneWidth = 0;
                int paneHeight = 0;
                
                MeasurableItem item;
                Iterator it;
                int xpos, ypos, width, height, xplusw, yplush;
                
                if(printitemList != null) {   
                        it = printitemList.iterator();
                
                        for(item = null; it.hasNext(); ) {
                                item = (MeasurableItem)it.next();
                                xpos = item.getBoundingX();
                                ypos = item.getBoundingY();
                                width = item.getBoundingWidth();
                                height = item.getBoundingHeight();
                                
                                xplusw = xpos + width;
                                yplush = ypos + height;
                                
                                paneWidth = Math.max(paneWidth, xplusw);
                                paneHeight = Math.max(paneHeight, yplush); 
                        }
                        
                        // a small margin around the items
                        paneWidth += 4;     
                        paneHeight += 5;
                }
                
                return new XFDLSize(paneWidth, paneHeight);
        }

	
    /**
     * Both bands share one width, the larger of the header and footer text widths. The header runs
     * from 0 to headerBorderWidth, and the footer starts at headerBorderWidth plus the larger text
     * height. Example: header width 20, text heights 30 and 40, footer width 15 put the footer at
     * 60 to 75.
     */
    private void drawPrintDecorations(PrintRenderer printer,
				      MeasurableItemList printitemList,
				      int textalignheight_int,
				      int headerMaxTextWidth,
				      int headerMaxTextHeight,
				      int footerMaxTextWidth,
				      int footerMaxTextHeight,
				      int headerBorderWidth,
				      int footerBorderWidth,
				      String header1Literal,
				      String header2Literal,
				      String header3Literal,
				      String footer1Literal,
				      String footer2Literal,
				      String footer3Literal
				      ) throws UWIException {
    XFDLFont printFont = null;

    XFDLRect headerRect = null;
    XFDLRect footerRect = null;

    // One font, the form's global font, is used for all six texts.
    printFont = printitemList.getFormGlobalFont();

    int headerRectTop = 0;
    int headerRectBottom = headerBorderWidth;

    int footerRectTop = headerBorderWidth +
      (footerMaxTextHeight > headerMaxTextHeight ?	
       footerMaxTextHeight : headerMaxTextHeight);
    int footerRectBottom = footerRectTop + footerBorderWidth;
    
    int headerRectLeft = 0;
    int headerRectRight = footerMaxTextWidth > headerMaxTextWidth ? 
	footerMaxTextWidth : headerMaxTextWidth;
    headerRect = new XFDLRect(headerRectLeft, headerRectTop, 
			      headerRectRight, headerRectBottom);
    footerRect = new XFDLRect(headerRectLeft, footerRectTop, 
			      headerRectRight, footerRectBottom);

    // A band with zero width draws none of its texts; positions 0, 1 and 2 are passed as alignment
    // flags to drawDecoration.
    if ((headerBorderWidth > 0) && (header1Literal != null)) {
	drawDecoration(printer, headerRect, printFont, header1Literal, 
		       0);
    }
    if ((headerBorderWidth > 0) && (header2Literal != null)) {
      drawDecoration(printer, headerRect, printFont, header2Literal, 
		     1);
    }
    if ((headerBorderWidth > 0) && (header3Literal != null)) {
      drawDecoration(printer, headerRect, printFont, header3Literal, 
		     2);
    }
    if ((footerBorderWidth > 0) && (footer1Literal != null)) {
      drawDecoration(printer, footerRect, printFont, footer1Literal, 
		     0);
    }
    if ((footerBorderWidth > 0) && (footer2Literal != null)) {
	drawDecoration(printer, footerRect, printFont, footer2Literal, 
		       1);
    }
    if ((footerBorderWidth > 0) && (footer3Literal != null)) {
      drawDecoration(printer, footerRect, printFont, footer3Literal, 
		     2);
    }
  }

    /**
     * The position value is ORed into the single-line, vertically centred format. The background
     * mode is made transparent only for this text and then restored.
     */
    void drawDecoration(PrintRenderer printer, XFDLRect rect,
			XFDLFont printFont, String text, int position) {
      int textFormat = PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE;
      int oldBkMode = printer.setBkMode(PrintRenderer.TRANSPARENT);
      
      printer.printText(text, rect, position | textFormat,
			printFont);
      printer.setBkMode(oldBkMode);
    }


        /**
         * yOffset is a vertical offset added to every y coordinate. All other geometry comes
         * straight from the item. Returns false on every path.
         */
        private boolean printWidget(VisibleItem vis, PrintRenderer printer, int yOffset, 
				    int style, int widgetFlags) throws UWIException {
	        VisibleItem origvis = null;

                XFDLRect widgetRect = null;
                XFDLRect labelRect = null;

                int widgetX;
                int widgetY ;

                int widgetHeight;
                int widgetWidth;
                int labelWidth;
                int labelHeight;
                int labelX;
                int labelY;

                // Items not marked print-visible, and items of type FLI_SPACER, draw nothing.
                if (!vis.getPrintVisible()  || 
		    vis.getItemTypeCode() == XFDLCodes.FLI_SPACER) {
		    return false;
		}

                // The type code decides the label drawing, the shape, the fill colour and the
                // per-type helper below.
                int itemTypeCode = vis.getItemTypeCode();

		widgetX = vis.getWidgetX();
		widgetY = vis.getWidgetY();
		widgetWidth = vis.getWidgetWidth();
		widgetHeight = vis.getWidgetHeight();

		// Both rectangles are built as left, top, right, bottom, with right = x + width and bottom
		// = y + height, shifted down by yOffset.
		widgetRect = new XFDLRect(widgetX, widgetY + yOffset, widgetX + widgetWidth, widgetY + yOffset + widgetHeight);

                labelX = vis.getLabelX();
                labelY = vis.getLabelY();
                labelWidth = vis.getLabelWidth();
                labelHeight = vis.getLabelHeight();

                labelRect = new XFDLRect(labelX, labelY + yOffset, labelX + labelWidth, labelY + yOffset + labelHeight);
                
                // Items that carry a separate label
                switch(itemTypeCode) {
                case XFDLCodes.FLI_CHECK:
                case XFDLCodes.FLI_COMBOBOX:
                case XFDLCodes.FLI_FIELD:
                case XFDLCodes.FLI_LIST:
                case XFDLCodes.FLI_RADIO:
		        {
				XFDLColor labelForeground, labelBackground;
				Pen foregroundPen = null, oldPen = null;
				Brush backgroundBrush = null, oldBrush = null;

				// Inactive items print their label in the light shadow colour instead of the label
				// font colour.
				if(vis.getActive())
					labelForeground = vis.getLabelFontColor();
				else
					labelForeground = XFDLColor.LIGHTSHADOWCOLOR;

				// A transparent label colour leaves the pen and text colour as they were.
				// setTextColor returns the previous colour, which is kept in labelForeground for
				// the restore below.
				if(!labelForeground.isTransparent()) {
					foregroundPen = new Pen(Pen.PS_SOLID, 1, labelForeground);
					oldPen = printer.setPen(foregroundPen);
                                        labelForeground = printer.setTextColor(labelForeground);
				}

				// An inactive item with a non-transparent label background prints that background
				// as white.
				if(!vis.getActive() && !vis.getLabelBackgroundColor().isTransparent()) {
					labelBackground = XFDLColor.WHITE;
				}
				else {
					labelBackground = vis.getLabelBackgroundColor();
				}

				// setBkColor returns the previous colour, which is kept for the restore below; a
				// transparent background gets no fill and a transparent text background.
				if(!labelBackground.isTransparent()) {
					backgroundBrush = Brush.createSolidBrush(labelBackground);
					oldBrush = printer.setBrush(backgroundBrush);
					labelBackground = printer.setBkColor(labelBackground);
                                        printer.setBkMode(PrintRenderer.OPAQUE);
				}
				else {
					oldBrush = printer.setBrush(Brush.NULL);
					printer.setBkMode(PrintRenderer.TRANSPARENT);
				}

				Pen oldPenLabelRect;

				// The label rectangle is always drawn, which fills it with the brush chosen above;
				// only the outline depends on the label border flag.
				if(vis.getLabelBorder()) {
                                    oldPenLabelRect = printer.setPen(Pen.BLACK);
				}
				else {
                                    oldPenLabelRect = printer.setPen(Pen.NULL);
				}

				printer.rectangle(labelRect.left, labelRect.top, labelRect.right, labelRect.bottom);
                                printer.setPen(oldPenLabelRect);

				String labelText = vis.getLabel();
				if((labelText != null) && (labelText.length() > 0)) {
					printer.printText(labelRect, yOffset, vis, null, XFDLCodes.FLO_LABEL, PrintRenderer.DT_VCENTER);

				}

				// Pen and text colour are restored only when they were changed above.
				if(foregroundPen != null) {
                                    printer.setPen(oldPen);
                                    printer.setTextColor(labelForeground);
				}

				// The background mode is left at OPAQUE after the label, whatever it was before.
				printer.setBkMode(PrintRenderer.OPAQUE);

                                // The background colour is put back only when a background brush
                                // was set.
                                printer.setBrush(oldBrush);
				if(backgroundBrush != null) {
                                    printer.setBkColor(labelBackground);
				}
			break;
			}
                default:
                        break;
                }
                XFDLColor bgcolor; 
                XFDLColor textcolor;

                // The pen and text colour set in this part are not restored before returning, so
                // they stay in effect on the renderer afterwards.
                if(vis.getActive()) {
                        textcolor = vis.getFontColor();
                }
                else{
                	textcolor = XFDLColor.LIGHTSHADOWCOLOR;
                }

                //text has no color
                if(!textcolor.isTransparent()) {
                        printer.setPen(new Pen(Pen.PS_SOLID, 0, textcolor));
                        printer.setTextColor(textcolor);
                }
                
                // As with the label, an inactive item with a non-transparent background prints
                // that background as white.
                if(!vis.getActive() && !vis.getBackgroundColor().isTransparent()) {
                	bgcolor = XFDLColor.WHITE;
                }
                else {
                	bgcolor = vis.getBackgroundColor();
                }
                
                // Type FLI_LINE fills its box with the font colour instead of the background colour.
                if(itemTypeCode == XFDLCodes.FLI_LINE) {
                	bgcolor = vis.getFontColor();
                }
                
                // This brush fills the widget shape drawn below, and the background colour also
                // sits behind the text drawn by the helpers.
                if(!bgcolor.isTransparent()) {
                    printer.setBrush(Brush.createSolidBrush(bgcolor));
                    printer.setBkColor(bgcolor);
		    printer.setBkMode(PrintRenderer.OPAQUE);
                }
                else {
                    printer.setBrush(Brush.NULL);
                    printer.setBkMode(PrintRenderer.TRANSPARENT);
                }

		Pen oldPenWidgetRect;

                // A type FLI_FIELD field drops its box outline when single-line printing is on.
                // printField then draws only a bottom line, and only for non-multiline fields.
                if(vis.getBorder()) {
		    if ((itemTypeCode == XFDLCodes.FLI_FIELD) &&
			prefs.printSingleFieldLine()){
			oldPenWidgetRect = printer.setPen(Pen.NULL);
		    } else {
			oldPenWidgetRect = printer.setPen(Pen.BLACK);
		    }
                }
                else {
		    oldPenWidgetRect = printer.setPen(Pen.NULL);
                }

		// Type FLI_RADIO is drawn as an ellipse unless radios print as checks. In that case it gets a
		// square box like printCheckBox.
		if ((itemTypeCode == XFDLCodes.FLI_RADIO) && 
		    !prefs.printRadioToCheck()) {
                  // A radio printed as a check gets the rectangle in the else branch, to match the
                  // square that printRadioButton then fills.
                  printer.ellipse(widgetRect.left, widgetRect.top, 
				  widgetRect.right, 
				  widgetRect.bottom);
		}
		else {
                  printer.rectangle(widgetRect.left, widgetRect.top, 
				    widgetRect.right, 
				    widgetRect.bottom);
		}

                printer.setPen(oldPenWidgetRect);

		// Only type FLI_BOX leaves origvis null, so those items stop once their box is drawn.
		if (itemTypeCode != XFDLCodes.FLI_BOX) { 
		    origvis = vis;
		}
                
                if (origvis == null)
                    return false;
                        
                // Types not listed here, such as FLI_LINE, end with the filled shape above; so a
                // line prints as a rectangle filled with its font colour.
                switch(itemTypeCode) {
                case XFDLCodes.FLI_BUTTON:
                    printImageButton(origvis, printer, widgetRect, yOffset);
                    break;
                case XFDLCodes.FLI_CHECK:
                    printCheckBox(origvis, printer, widgetRect, yOffset, prefs);
                    break;
                case XFDLCodes.FLI_COMBOBOX:
                    printComboBox(origvis, printer, widgetRect, yOffset);
                    break;
                case XFDLCodes.FLI_FIELD:
                    printField(origvis, printer, widgetRect, yOffset, prefs);
                    break;
                case XFDLCodes.FLI_LABEL:
			if (origvis == null) {
			    break;
			}
                    // A label without an image is drawn as text through printLabel and
                    // printImageButton.
                    if(origvis.getImageObject() == null) {
                            printLabel(origvis, printer, widgetRect, yOffset);
                    }
                    else {
                            // An image in a bordered FLI_LABEL item is inset one unit for the border,
                            // then 3 more, and 5 is taken off its width and height. Example:
                            // 10..110 becomes 11..109, so the image is placed at 14 with width 93.
                            if(origvis.getBorder()) {
                                widgetRect.left += 1;
                                widgetRect.top += 1;
                                widgetRect.right -= 1;
                                widgetRect.bottom -= 1;
                            }
                    
                            if(origvis.getImageObject() != null) {  
                                printImage(origvis, printer, widgetRect.left + 3, widgetRect.top + 3, 
                                           (widgetRect.right - widgetRect.left - 5),
                                           (widgetRect.bottom - widgetRect.top - 5));
                            }
                            else {
                                int flags = PrintRenderer.DT_WORDBREAK | PrintRenderer.DT_NOPREFIX | PrintRenderer.DT_EXPANDTABS;
                                // justify 2 centres the text and 3 right-aligns it; any other
                                // value aligns it left.
                                int justify = origvis.getJustify();
                            
                                switch(justify) {
                                case 2:
                                        flags |= PrintRenderer.DT_CENTER;
                                        break;
                                case 3:
				        flags |= PrintRenderer.DT_RIGHT;
                                        break;
                                default:
                                        flags |= PrintRenderer.DT_LEFT;
                                        break;
                                }
                        
                                // A box shorter than one and a half font heights gets the extra
                                // DT_VCENTER and DT_SINGLELINE flags. With a 12 unit font the limit is 18.
                                if((widgetRect.bottom - widgetRect.top + 1) < (3 * origvis.getFont().getHeight() / 2)) {
                                        flags |= PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE;
                                }
                                String s = origvis.getValue();
                                    
                                // Text whose colour equals the widget background would not show,
                                // so it is not drawn.
                                if((s != null) && (s.length() > 0) && 
				   !(origvis.getFontColor().equals(vis.getBackgroundColor()))) {
                                        printer.printText(s, widgetRect, flags, 
							  origvis.getFont());
                                }
                            }
                    }
                    break;
                case XFDLCodes.FLI_LIST:
                    printListBox(origvis, printer, widgetRect, yOffset, prefs);
                    break;
                case XFDLCodes.FLI_POPUP:
                    printPopup(origvis, printer, widgetRect, yOffset);
                    break;
                case XFDLCodes.FLI_RADIO:
                    printRadioButton(origvis, printer, widgetRect, yOffset, prefs);
                    break;
                default:
                        break;
                }
		
		return false;
	}

	/**
	 * Draws the field's value inside rect after any scroll bars. It shrinks rect by the margins
	 * for the text and undoes that shrink at the end.
	 */
	void printField(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset,
			ApplicationPrefs prefs) throws UWIException {
		boolean bothScrollBars = false;
		boolean hasScrollBars = false;

		if(vis == null) {
		    return;
		}

		String value = vis.getValue();

		// In single-line mode printWidget drew no outline, so a multiline field prints with no box
		// at all, and a single-line field gets only its bottom edge.
		if (prefs.printSingleFieldLine() && !vis.isMultiline()) {
		    printer.moveTo(rect.left, rect.bottom);
		    printer.lineTo(rect.right, rect.bottom);
		}

		// A value of 1 means the field has a horizontal scroll bar. bothScrollBars tells the
		// horizontal bar that a vertical one shares the corner.
		if (vis.getEditHScroll() == 1) {
		    if (prefs.printScrollsBarsOnFields()) {
			if (vis.getEditVScroll() == 1 && prefs.printScrollsBarsOnFields()) {
			    bothScrollBars = true;
			}
			printer.drawHorizScrollBar(rect, bothScrollBars);
		    }
		    else {
			// When bars are not printed, their space is still taken off rect so that text does not
			// run into it.
			rect.bottom -= SCROLLBARHEIGHT;
		    }
		    hasScrollBars = true;
		}

		if (vis.getEditVScroll() == 1) {
		    if (prefs.printScrollsBarsOnFields()) {
			printer.drawVertScrollBar(rect);
		    }
		    else {
			rect.right -= SCROLLBARWIDTH;
		    }
		    hasScrollBars = true;
		}

		// Half of each margin goes on the first side and the rest on the other. With 6 that is 3
		// and 3; an odd value such as 7 would give 3 and 4.
		int PC_HORIZMARGIN = 6;
		int PC_VERTMARGIN = 6;

		rect.left += PC_HORIZMARGIN / 2;
		rect.right -= (PC_HORIZMARGIN - PC_HORIZMARGIN / 2);
		rect.top += PC_VERTMARGIN / 2;
		rect.bottom -= (PC_VERTMARGIN - PC_VERTMARGIN / 2);

		// A single-line field without scroll bars is centred vertically on one line; otherwise the
		// text wraps only if word wrap is on.
		if (!hasScrollBars && !vis.isMultiline()) {
		    printer.printText(rect, yOffset, vis, value, XFDLCodes.FLO_VALUE, PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE);
		}
		else if (vis.getWordWrap()) {
		    printer.printText(rect, yOffset, vis, value, XFDLCodes.FLO_VALUE, PrintRenderer.DT_WORDBREAK);
		}
		else {
		    printer.printText(rect, yOffset, vis, value, XFDLCodes.FLO_VALUE, 0);
		}

		// restore the caller's rectangle
		rect.left -= PC_HORIZMARGIN / 2;
		rect.right += (PC_HORIZMARGIN - PC_HORIZMARGIN / 2);
		rect.top -= PC_VERTMARGIN / 2;
		rect.bottom += (PC_VERTMARGIN - PC_VERTMARGIN / 2);
	}

	/**
	 * Labels and buttons print the same way: an image if one is set, otherwise the value text.
	 */
	void printLabel(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset) throws UWIException {
		if(vis == null) {
		    return;
		}

		printImageButton(vis, printer, rect, yOffset);
	}

	/**
	 * flags is passed to printText as the option to read the text from, the item's value, since no
	 * text is given.
	 */
	void printImageButton(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset) throws UWIException {
                int flags = XFDLCodes.FLO_VALUE;

		if(vis == null) {
		    return;
		}
                
                // The image covers the whole rectangle, counting both edges. Example: left 10 and
                // right 109 give width 100.
                if(vis.getImageObject() != null) {                        
                        printImage(vis, printer, rect.left, rect.top, 
				      rect.right - rect.left + 1, 
				      rect.bottom - rect.top + 1);
                }
                else {
                        // The text path shrinks rect by 3 on each side and does not restore it.
                        int PC_HORIZMARGIN = 6;
                        int PC_VERTMARGIN = 6;

                        rect.left += PC_HORIZMARGIN/2;
                        rect.right -= (PC_HORIZMARGIN - PC_HORIZMARGIN / 2);
                        rect.top += PC_VERTMARGIN/2;
                        rect.bottom -= (PC_VERTMARGIN - PC_VERTMARGIN / 2);

                        printer.printText(rect, yOffset, vis, 
					  null, flags, 
					  PrintRenderer.DT_VCENTER | PrintRenderer.DT_WORDBREAK);
                }
	}

	void printImage(VisibleItem vis, PrintRenderer printer, int x, int y, int width, int height) throws UWIException {
                ImageObject image = null;
                int imagemode = 0;
                
		
		if(vis == null) {
		    return;
		}

                if((image = vis.getImageObject()) != null) {
                        // The mode is read per call from the item's imagemode option.
                        imagemode = getImageMode(vis);
			printer.drawImage(image, x, y, width, 
					  height, imagemode);
                }
	}
        
        /**
         * A null item gets MODE_CLIP. Any other item defaults to MODE_RESIZE when the option is
         * absent or is not one of clip, scale or resize.
         */
        int getImageMode(VisibleItem vis) throws UWIException {
                int imagemode = ImageObject.MODE_CLIP;

                String literalString;

		if(vis == null) {
		    return imagemode;
		}

		imagemode = ImageObject.MODE_RESIZE;
		literalString = vis.getItem().getLiteralByRefEx(null, "imagemode", 0, null, null);
                
		if("clip".equals(literalString)) {
			imagemode = ImageObject.MODE_CLIP;
		}
		else if("scale".equals(literalString)) {
			imagemode = ImageObject.MODE_SCALE;
		}
		else if("resize".equals(literalString)) {
			imagemode = ImageObject.MODE_RESIZE;
		}

		return imagemode;
	}

	/**
	 * A combo box prints like a popup: just its current value on one line.
	 */
	void printComboBox(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset) throws UWIException {
		if(vis == null) {
		    return;
		}
		
		printPopup(vis, printer, rect, yOffset);
	}
        
        void printPopup(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset) throws UWIException {
		if(vis == null) {
		    return;
		}

		int PC_POPUPMAXCLOSEDHEIGHT = 
		    vis.getWidgetHeight();
		int PC_HORIZMARGIN = 6;
                
		// The rectangle is capped at the widget height plus one, so only the closed height prints
		// even if the rectangle is taller.
		if(rect.bottom > (rect.top + PC_POPUPMAXCLOSEDHEIGHT + 1)) {
                    rect.bottom = rect.top + PC_POPUPMAXCLOSEDHEIGHT + 1;
                }
		
		// Unlike printField, the popup gets only a horizontal margin of 3 per side and keeps its
		// full height.
		rect.left += PC_HORIZMARGIN/2;
		rect.right -= (PC_HORIZMARGIN/2);
		
		printer.printText(rect, yOffset, vis, null, 
				  XFDLCodes.FLO_VALUE, 
				  PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE);
        }

	void printRadioButton(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset, 
			      ApplicationPrefs prefs) throws UWIException {
		XFDLRect modrect = null;
                boolean selected = false;

		if(vis == null) {
		    return;
		}

                // An inactive item never counts as selected, so it gets no dot or check from the
                // code below.
                selected = vis.isRadioChecked() && vis.getActive();
		// The inset matches the box printWidget drew: 2 for a non-classic check, otherwise 1.
		if (prefs.printRadioToCheck()) {
		    if (prefs.classicCheckboxes()) {
		       modrect = new XFDLRect(rect.left + 1, rect.top + 1,
					      rect.right - 1,
					      rect.bottom - 1);
		    }
		    else {
                       modrect = new XFDLRect(rect.left + 2, rect.top + 2, 
					      rect.right - 2, 
					      rect.bottom - 2);
		    }
		}
		else {
		    modrect = new XFDLRect(rect.left + 1, rect.top + 1, 
					   rect.right - 1,
					   rect.bottom - 1);
		}
		
		// An inactive radio shows only its outline pattern, whatever its value.
		if(!vis.getActive()) {
		    drawInactiveRadioPattern(vis, printer, modrect, prefs);
		    return;
		}

		// With this preference, active radios print with no mark at all.
		if(prefs.printRadioEmpty()) {
		    return;
		}

		if(selected) {
			Pen oldPen;
			Brush oldBrush;
			int cx = 0;

				// The dot is inset by a third of the height on every side. Example: modrect height
				// 12 gives cx 4, leaving a dot about 4 units across in the middle.
				cx = (modrect.bottom - modrect.top) / 3;

                                XFDLColor color = XFDLColor.BLACK;
				
				if (!prefs.printRadioToCheck()) {
                                    oldBrush = printer.setBrush(Brush.createSolidBrush(color));
				    oldPen = printer.setPen(new Pen(Pen.PS_SOLID, 1, color));
				
				    printer.ellipse(modrect.left + cx, modrect.top + cx, modrect.right - cx, modrect.bottom - cx);

                                    printer.setPen(oldPen);
                                    printer.setBrush(oldBrush);
				}
				else {
                                    // The check shape is filled with black and drawn without an
                                    // outline, since the pen is set to NULL.
                                    oldBrush = printer.setBrush(Brush.BLACK);
				    oldPen = printer.setPen(Pen.NULL);
				    drawCheck(printer, modrect, prefs);
                                    printer.setPen(oldPen);
                                    printer.setBrush(oldBrush);
				}
		}
        }

	/**
	 * Fills one or two six-sided polygons inside modrect, using the brush the caller set. Only the
	 * width is measured, so a square modrect is assumed for the shape to fit.
	 */
	private void drawCheck(PrintRenderer printer, XFDLRect modrect, ApplicationPrefs prefs) {
	    double[] xarr = new double[6], yarr = new double[6];
	    
	    int rightLeftDiff = modrect.right - modrect.left;
	    
	    if (prefs.classicCheckboxes()) {
	      
	      // Each bar is cx thick. Example: width 14 gives cx = 14 / 15 + 1 = 1, and width 30 gives
	      // cx 3.
	      int cx = (rightLeftDiff / 15) + 1;
	      
	      xarr[0] = modrect.left;
	      yarr[0] = modrect.top;
	      xarr[1] = modrect.left + cx;
	      yarr[1] = modrect.top;
	      xarr[2] = modrect.right;
	      yarr[2] = modrect.bottom - cx;
	      xarr[3] = modrect.right;
	      yarr[3] = modrect.bottom;
	      xarr[4] = modrect.right - cx;
	      yarr[4] = modrect.bottom;
	      xarr[5] = modrect.left;
	      yarr[5] = modrect.top + cx;

	      // Two crossing bars form the classic "X" mark
	      printer.polygon(xarr, yarr, 6);
	      
	      xarr[0] = modrect.right;
	      yarr[0] = modrect.top;
	      xarr[1] = modrect.right - cx;
	      yarr[1] = modrect.top;
	      xarr[2] = modrect.left;
	      yarr[2] = modrect.bottom - cx;
	      xarr[3] = modrect.left;
	      yarr[3] = modrect.bottom;
	      xarr[4] = modrect.left + cx;
	      yarr[4] = modrect.bottom;
	      xarr[5] = modrect.right;
	      yarr[5] = modrect.top + cx;
	      printer.polygon(xarr, yarr, 6);

	    }
	    else {
	      // The left arm starts 60% down and the elbow sits 40% across the bottom. Example: width 14
	      // gives strokeWidth 3, the arm 8.4 down and the elbow 5.6 across.
	      int strokeWidth = (rightLeftDiff) / 7 + 1;
	      
	      // The six points run along the outer edge of the tick, from left arm to elbow to top
	      // right, and come back along the inner edge offset by strokeWidth.
	      xarr[0] = modrect.left;
	      yarr[0] = modrect.top + (rightLeftDiff * 6.0 / 10.0);
	      xarr[1] = modrect.left + (rightLeftDiff * 4.0 / 10.0);
	      yarr[1] = modrect.bottom;
	      xarr[2] = modrect.right;
	      yarr[2] = modrect.top;
	      xarr[3] = modrect.right - strokeWidth;
	      yarr[3] = modrect.top;
	      xarr[4] = modrect.left + (rightLeftDiff * 4.0 / 10.0);
	      yarr[4] = modrect.bottom - strokeWidth;
	      xarr[5] = modrect.left + strokeWidth;
	      yarr[5] = modrect.top + (rightLeftDiff * 6.0 / 10.0);
	      
	      
	      printer.polygon(xarr, yarr, 6);
	   }
	}

        /**
         * Marks the child whose identifier matches the list value and draws as many rows as fit.
         * It moves rect down one row at a time, so rect no longer holds the widget box on return.
         */
        void printListBox(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset, 
			  ApplicationPrefs prefs) throws UWIException {
                boolean needsVertScrollBar = false;
                String value = vis.getValue();
                String inactiveValue;
    
		// A value such as "list.item" also matches the child identifier "item", because
		// inactiveValue keeps only the part after the first '.'.
		inactiveValue = value;
		if (value != null && value.indexOf('.') != -1) {
		  inactiveValue = value.substring(value.indexOf('.') + 1);
		}
                
                // The children come from the page item list built by printPage for the current
                // page.
                MeasurableItemList parentList = new MeasurableItemList(vis, pageItemList);
                int listboxItemCount = 0;
                
                for(Iterator it = parentList.iterator(); it.hasNext();) {
                        it.next();
                        listboxItemCount++;
                }
                // An empty list draws no rows and no scroll bars.
                if(listboxItemCount <= 0) {
		    return;
		}
                
                int vistextheight = vis.getFont().getHeight();
                String s = null;
                int listboxwidth = 0;
                int len = 0;
                int num_children = 0;
                int itemheight = 0;
                VisibleItem vs = null;
                String ivalue = null;
                
                // measure the maximum cell width.
		len = getMaxCellWidth(printer, parentList, vis);
		
		// A horizontal bar is drawn when the widest cell is wider than the widget.
		// needsVertScrollBar is set when the rows do not fit above that bar.
		listboxwidth = len - (vis.getWidgetWidth());
		// With a horizontal bar present, the rows that fit above it are compared with the item
		// count. Example: height 100 and font 12 give (100 - 16 + 2) / 12 = 7 rows, so 10 items
		// need a vertical bar as well.
		if(listboxwidth > 0) {
			if ((rect.bottom - SCROLLBARHEIGHT - rect.top + 2) / vistextheight < listboxItemCount) {
			  needsVertScrollBar = true;
			}
                        printer.drawHorizScrollBar(rect, needsVertScrollBar);
			num_children = (rect.bottom - rect.top + 2) / vistextheight;
		}
		else {
			num_children = (rect.bottom - rect.top + 2) / vistextheight;
		}
		
		// setup the scroll bar.
		if(num_children < listboxItemCount) {
                        printer.drawVertScrollBar(rect);
		}
                // After a one-unit inset, rect becomes the first row rectangle.
                rect.left = rect.left + 1;
                rect.top = rect.top + 1;
                rect.right = rect.right - 1;
                rect.bottom = rect.bottom - 1;

                // The inner height is split evenly among the rows, with the remainder dropped.
                // Example: 98 / 8 = 12 per row. With no rows the height is 0 and the loop below
                // draws nothing.
                itemheight = num_children == 0 ? 0 : 
		    (rect.bottom - rect.top ) / num_children;
		rect.bottom = rect.top + itemheight;

                Iterator it = parentList.iterator();             
                // Rows stop at whichever runs out first: children, rows that fit, or the item
                // count.
                for(int count = 1; it.hasNext() && count <= num_children && count <= listboxItemCount;count++) {
                        vs = (VisibleItem)it.next();
                        
			ivalue = vs.getIdentifier();
			
			s = vs.getLabel();
			
			// A child with an empty label shows its value instead.
			if(s.length() <= 0) {
			  s = vs.getValue();
			}
			// check if the item is selected
			if ((value != null) && (ivalue != null) && 
			    (value.equals(ivalue) || inactiveValue.equals(ivalue))) {
				// set the brush on the painter.
				Brush orig_br = printer.setBrush(vis.getActive() ? Brush.BLACK : 
								 Brush.GREY);
				
				// print black rect		
				printer.rectangle(rect.left, rect.top, rect.right, rect.bottom);

				// set the text color to white.
				XFDLColor orig_color = printer.setTextColor(XFDLColor.WHITE);
				// A selected row is a filled bar, black when the list is active and grey
				// otherwise, with white text. Brush, background and text colour are all restored
				// afterwards.
				XFDLColor origBgColor = printer.setBkColor(vis.getActive() ? 
						XFDLColor.BLACK : XFDLColor.GREY);
				
				printer.printText(rect, yOffset, vis, s, XFDLCodes.FLO_VALUE, PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE);
                                
                                printer.setBrush(orig_br);
                                printer.setBkColor(origBgColor);
                                printer.setTextColor(orig_color);
			}
			else{
                                // Unselected rows are greyed when either the child or the list is
                                // inactive; otherwise the current text colour is used.
                                XFDLColor orig_color = XFDLColor.WHITE;
				if (!vs.getActive() || !vis.getActive()) {
						orig_color = printer.setTextColor(XFDLColor.LIGHTSHADOWCOLOR);
				}
				// print the text.
				printer.printText(rect, yOffset, vis, s, XFDLCodes.FLO_VALUE, PrintRenderer.DT_VCENTER | PrintRenderer.DT_SINGLELINE);

				if (!vs.getActive() || !vis.getActive()) {
						printer.setTextColor(orig_color);
				}
			}   
			// The next row starts where this one ended.
			rect.top = rect.bottom;
			rect.bottom += itemheight;
                }
        }

        int getMaxCellWidth(PrintRenderer printer, MeasurableItemList parentList, VisibleItem vis)
                throws UWIException
        {
                int len = 0;
                VisibleItem cw = null;
                XFDLFont font = vis.getFont();

                // measure the maximum cell width.
		for(Iterator it2 = parentList.iterator(); it2.hasNext(); ) {
			cw = (VisibleItem)it2.next();
				// Only values are measured, in the list widget's font; an empty list gives 0.
				len = Math.max(len, font.singleStringWidth(cw.getValue()));
		}
                return len;
        }
	
	/**
	 * Draws into a copy of rect inset to match the style, so the caller's rectangle is not
	 * changed.
	 */
	void printCheckBox(VisibleItem vis, PrintRenderer printer, XFDLRect rect, int yOffset, 
			    ApplicationPrefs prefs) throws UWIException {
                        XFDLRect modrect;
			String value = null;
			
			if(vis == null) {
			    return;
			}
			
			// Classic boxes are inset by 1 and others by 2, matching printRadioButton's check
			// style.
			if (prefs.classicCheckboxes()) {
			    modrect = new XFDLRect(rect.left + 1, rect.top + 1, 
					  rect.right - 1,
						   rect.bottom - 1);
			}
			else {
			    modrect = new XFDLRect(rect.left + 2, rect.top + 2, 
						   rect.right - 2, 
						   rect.bottom - 2);
				
			}
			
			// The inactive pattern gets one more unit on the right and bottom before drawing.
			if(!vis.getActive()) {
				modrect.right += 1;
				modrect.bottom += 1;
				drawInactiveCheckPattern(vis, printer, modrect);
				return;
			}

			// The background fill has no outline, which leaves the box outline from printWidget
			// visible.
			XFDLColor backgroundColor = vis.getBackgroundColor();
			Brush oldFillBrush = printer.setBrush(new Brush(backgroundColor));
			Pen oldFillPen = printer.setPen(Pen.NULL);
			printer.rectangle(modrect.left, modrect.top, modrect.right, modrect.bottom);
			printer.setBrush(oldFillBrush);
			printer.setPen(oldFillPen);
			
			value = vis.getValue();
			// The check is drawn only for the value "on" on an active item.
			if("on".equals(value) && vis.getActive()) { 
			    Brush oldBrush = printer.setBrush(Brush.BLACK);
			    Pen oldPen = printer.setPen(Pen.NULL);
				
			    drawCheck(printer, modrect, prefs);
			    
			    printer.setPen(oldPen);
			    printer.setBrush(oldBrush);
			}		
	}
        
        /**
         * Shows an inactive check box: concentric outlines when it is off, a light grey square
         * when it is on. Everything is inset by 1 from rect.
         */
        private void drawInactiveCheckPattern(VisibleItem vis, PrintRenderer printer, XFDLRect rect)
		throws UWIException
        {
		int left, top, right, bottom;
	
	    if(vis == null) {
		return;
	    }

	    left = rect.left + 1;
	    top = rect.top + 1;
	    right = rect.right - 1;
	    bottom = rect.bottom - 1;

		String value = vis.getValue();
                
		if(!"on".equals(value)) {
                    // concentric outlines
                    while(top < bottom) {  
			// Each pass steps 2 inward on every side until top meets bottom. Example: top 1 and
			// bottom 10 draw at 1/10, 3/8 and 5/6, then stop at 7/4.
			printer.rectangle(left, top, right, bottom);
                        left += 2;
                        top += 2;
                        right -= 2;
                        bottom -= 2;
		    }
                }
                else{
			// The grey square is inset 2 more and filled with the light grey brush; the previous
			// brush is put back.
			Brush origBrush = printer.setBrush(Brush.LTGRAY);
			printer.rectangle(left + 2, top + 2, right - 2, bottom - 2);
			printer.setBrush(origBrush);
		}
        }

	/**
	 * The radio version of drawInactiveCheckPattern. It draws ellipses unless radios print as
	 * checks, and printRadioEmpty forces the outline pattern even when the value is "on".
	 */
	private void drawInactiveRadioPattern(VisibleItem vis, PrintRenderer printer, XFDLRect rect,
					      ApplicationPrefs prefs)
                throws UWIException
        {
		String value = null;
                int left, top, right, bottom;
	
	    if(vis == null) {
		return;
	    }

	    left = rect.left + 1;
	    top = rect.top + 1;
	    right = rect.right - 1;
	    bottom = rect.bottom - 1;

		value = vis.getValue();
                
		if(!"on".equals(value) || prefs.printRadioEmpty()) {
                    // concentric outlines
                    while(top < bottom) { 
			if (!prefs.printRadioToCheck()) {
			    printer.ellipse(left, top, right, bottom);
                        }
			else {
			    printer.rectangle(left, top, right, bottom);
			}
                        left += 2;
                        top += 2;
                        right -= 2;
                        bottom -= 2;
		    }
                }
                else{
                        // The light grey fill is the same shape as the outlines, inset 2 further.
                        Brush origBrush = printer.setBrush(Brush.LTGRAY);

			if (!prefs.printRadioToCheck()) {
                          printer.ellipse(left + 2, top + 2, right - 2, bottom - 2);
                        }
			else {
                          printer.rectangle(left + 2, top + 2, right - 2, bottom - 2);
			}
                        printer.setBrush(origBrush);
		}
        }
        
        /**
         * Returns the engine's own list, so pages from a later printForm call on the same engine
         * are added to the same list.
         */
        public List getPrintedPages() {
	        return printedPages;
	}

	/**
	 * Grayscale output gets an indexed gray palette; otherwise the image is plain RGB.
	 */
	private BufferedImage createBufferedImage(int imageWidth, 
						  int imageHeight,
						  boolean isColored) {
	  byte[] grayLevels = null;

	  if (prefs.doGrayscale()) {
	    if (isColored) {

	      // 256 entries, where entry i is gray level i in every channel.
	      grayLevels = new byte[256];
	      for (int i = 0; i < 256; i++) {
		grayLevels[i] = (byte) (i & 255);
	      }
	      
	      IndexColorModel gray256colormodel = new IndexColorModel(8, 256, grayLevels, grayLevels, grayLevels);
	      return new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_INDEXED,
					gray256colormodel);
	    }
	    else {
	      // 16 entries spread evenly from 0 to 255: entry i is i * 255 / 15, so entry 1 is 17 and
	      // entry 15 is 255. A 4-bit model with TYPE_BYTE_BINARY packs two pixels per byte.
	      grayLevels = new byte[16];
	      for (int i = 0; i < 16; i++) {
		grayLevels[i] = (byte) (((i * 255) / 15) & 255);
	      }
	      
	      IndexColorModel gray16colormodel = new IndexColorModel(4, 16, grayLevels, grayLevels, grayLevels);
	      return new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_BINARY,
					gray16colormodel);
	    }
	  }

	  return new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
	    
	}

    /**
     * Creates an RGB buffered image of the given size.
     */
    public static BufferedImage createCompatibleBufferedImage(int width, int height) {
        // Always RGB, whatever the grayscale preference.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Creates a Graphics2D for the given image with the standard rendering hints.
     */
    public static Graphics2D createCompatibleGraphics2D(BufferedImage image) {
        // The graphics draws straight into the given image; printPage wraps it in a PrintRenderer.
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        
        //No fractional metrics, antialiased text.
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        //No antialiasing for shapes.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);
            
        return graphics;
    }

}
