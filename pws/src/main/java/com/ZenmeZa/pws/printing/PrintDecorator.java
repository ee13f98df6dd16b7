package com.ZenmeZa.pws.printing;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormNodeP;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * The PrintDecorator is the decorator for something that is about to be printed.
 * Keep one store one for a form.  Calling startPrintRun() with this object resets
 * all stored values.
 */

public class PrintDecorator {
    
    /** The decoration for the bottom left */
    public static final int FOOTER_LEFT = 0;
    /** The decoration for the bottom center */
    public static final int FOOTER_CENTER = 1;
    /** The decoration for the bottom right */
    public static final int FOOTER_RIGHT = 2;
    /** The decoration for the top left */
    public static final int HEADER_LEFT = 3;
    /** The decoration for the top center */
    public static final int HEADER_CENTER = 4;
    /** The decoration for the top right */
    public static final int HEADER_RIGHT = 5;
    private static final String ID_TIME = "#SpecialTimeIDTag#";
    private static final String ID_DATE = "#SpecialDateIDTag#";
    private static final String ID_FORM = "#SpecialFormPageIDTag#";
    private static final String ID_TOTAL_FORM = "#SpecialTotalFormPageIDTag#";
    private static final String ID_SHEET = "#SpecialSheetIDTag#";
    private static final String ID_PAGE_SHEET = "#SpecialPageSheetIDTag#";
    private static final String ID_TOTAL_PAGE_SHEET = "#SpecialTotalPageSheetID#";
    private static final String ID_ACTUAL_TOTAL_FORM = "#SpecialActualTotalFormID#";
    private static final String ID_ACTUAL_FORM = "#SpecialActualFormID#";
    private int sheetCount;
    private int totalPages;
    private int actualTotalPages;
    private int currentPage;
    private String time;
    private String date;
    private String headerLeft;
    private String headerCenter;
    private String headerRight;
    private String footerLeft;
    private String footerCenter;
    private String footerRight;
    
    /**
     * Creates a new PrintDecorator.
     */
    public PrintDecorator() {
    }
    
    /**
     * Initializes a new print run for a document.  Resets all cached information.  This should
     * be called before <b>every</b> print run of a document.
     */
    public void startPrintRun(FormNodeP top) throws UWIException {
        //reset everything
        sheetCount = 0;
        actualTotalPages = 0;
        currentPage = 0;
        headerLeft = null;
        headerCenter = null;
        headerRight = null;
        footerLeft = null;
        footerCenter = null;
        footerRight = null;
        //cache time and date
        Date currentTime = new Date();
        date = new SimpleDateFormat("MMM d yyyy").format(currentTime);
        time = new SimpleDateFormat("h:mm a").format(currentTime);
        //count total pages
        FormNodeP pagesNode = top.getTopNode().getChildren().getNext();
        totalPages = 0;
        while (pagesNode != null) {
            totalPages++;
            pagesNode = pagesNode.getNext();
        }
        //count pages for keep/omit
        if (top.getDepth() == 0) {
            //form page
            pagesNode = top.dereference("global.global.printsettings[pages]", 0, 65536);
        } else {
            //local form page
            pagesNode = top.dereference("printsettings[pages]", 0, 65536);
        }
        FormNodeP topNode = top.getTopNode();
        FormNodeP filename;
        HashSet uniqueFiles = new HashSet();
        if (pagesNode == null) {
            //does not exist, so it must be all
            actualTotalPages = totalPages;
        } else {
            filename = pagesNode.getChildren();
            if (filename == null) {
                //print settings/pages doesn't have children so it must be all
                actualTotalPages = totalPages;
            } else {
                String type = filename.getLiteralEx(null);
                if (type == null) {
                    throw new UWIException();
                }
                if (type.equals("keep")) {
                    filename = filename.getNext();
                    String filenameString;
                    if (filename != null) {
                        do {
                            filenameString = filename.getLiteralEx(null);
                            if (topNode.dereference(filenameString, 0, 393216) != null) {
                                uniqueFiles.add(filenameString);
                            }
                            filename = filename.getNext();
                        } while (filename != null);
                        actualTotalPages = uniqueFiles.size();
                        uniqueFiles = null;
                    } else {
                        actualTotalPages = 0;
                    }
                } else if (type.equals("omit")) {
                    //gather up all the filenames
                    filename = topNode.getChildren().getNext();
                    StringHolder filenameHolder;
                    while (filename != null) {
                        filenameHolder = new StringHolder();
                        filename.getInfoEx(null, null, null, filenameHolder, null);
                        uniqueFiles.add(filenameHolder.value);
                        filename = filename.getNext();
                    }
                    //now remove all the omits
                    filename = pagesNode.getChildren().getNext();
                    if (filename == null) {
                        //omit but no filenames
                        actualTotalPages = totalPages;
                    } else {
                        do {
                            String omitted = filename.getLiteralEx(null);
                            uniqueFiles.remove(omitted);
                            filename = filename.getNext();
                        } while (filename != null);
                        //were done, how many are left ?
                        actualTotalPages = uniqueFiles.size();
                    }
                } else {
                    actualTotalPages = totalPages;
                }
            }
        }
        uniqueFiles = null;
        //Check to see if local print settings exists
        FormNodeP printSettings;
        if (top.getDepth() == 0) {
            //form page
            printSettings = top.dereference("global.global.x_printsettings", 0, 65536);
            if (printSettings == null) {
                printSettings = top.dereference("global.global.printsettings", 0, 65536);
            }
        } else {
            //local form page
            printSettings = top.dereference("x_printsettings", 0, 65536);
            if (printSettings == null) {
                printSettings = top.dereference("printsettings", 0, 65536);
            }
        }
        //set up decoration strings
        if (printSettings != null) {
            FormNodeP node;
            //header
            node = printSettings.dereference("[header][left]", 0, 65536);
            if (node != null) {
                headerLeft = node.getLiteralEx(null);
            }
            node = printSettings.dereference("[header][center]", 0, 65536);
            if (node != null) {
                headerCenter = node.getLiteralEx(null);
            }
            node = printSettings.dereference("[header][right]", 0, 65536);
            if (node != null) {
                headerRight = node.getLiteralEx(null);
            }
            //footer
            node = printSettings.dereference("[footer][left]", 0, 65536);
            if (node != null) {
                footerLeft = node.getLiteralEx(null);
            }
            node = printSettings.dereference("[footer][center]", 0, 65536);
            if (node != null) {
                footerCenter = node.getLiteralEx(null);
            }
            node = printSettings.dereference("[footer][right]", 0, 65536);
            if (node != null) {
                footerRight = node.getLiteralEx(null);
            }
        }
    }
    
    /**
     * Tells the number of vertical pixels required for header decoration for a given format.
     * @param format The format of the page that will be decorated.
     * @return The number of vertical pixels required for header decoration.
     */
    public int getHeaderHeight(int format) {
        if (headerLeft == null && headerCenter == null && headerRight == null) {
            return 0;
        } else {
            return format + 5;
        }
    }
    
    /**
     * Tells the number of vertical pixels required for footer decoration for a given format.
     * @param format The format of the page that will be decorated.
     * @return The number of vertical pixels requried for footer decoration.
     */
    public int getFooterHeight(int format) {
        if (footerLeft == null && footerCenter == null && footerRight == null) {
            return 0;
        } else {
            return format + 5;
        }
    }
    
    /**
     * Gets the set of decorations for a given page and sheet.
     * @param form The form to find the page of.
     * @param sheetNumber The sheet number of the form.
     * @return Returns an array of six strings that contain the decorations the page
     * and sheet number require. The array is organized as follow.  Array element 0 is
     * what to decorate the footer left of the page with, element 1 is what to decorate
     * the footer center with, element 2 is what to decorate the footer right with,
     * element 3 is what to decorate the header left of the page with, element 4 is what
     * to decorate the header center of the page with, and element 5 is what to decorate
     * the header right of the page with.
     */
    public String[] getDecorations(FormNodeP form, int sheetNumber) throws UWIException {
        String decorations[] = new String[6];
        if (form == null) {
            String message = IFSSingleton.getLocalizationManager().getString(null, 107);
            throw new UWIException(message);
        }
        sheetCount++;
        if (sheetNumber == 1) {
            currentPage++;
        }
        //get header/footers
        decorations[HEADER_LEFT] = stringReplacement(form, headerLeft, sheetNumber);
        decorations[HEADER_CENTER] = stringReplacement(form, headerCenter, sheetNumber);
        decorations[HEADER_RIGHT] = stringReplacement(form, headerRight, sheetNumber);
        decorations[FOOTER_LEFT] = stringReplacement(form, footerLeft, sheetNumber);
        decorations[FOOTER_CENTER] = stringReplacement(form, footerCenter, sheetNumber);
        decorations[FOOTER_RIGHT] = stringReplacement(form, footerRight, sheetNumber);
        return decorations;
    }
    
    /**
     * Does string replacement for a given string, using the internal values of the PrintDecorator
     * and what can be calculated from the page and sheet number
     * @param form The form to find the page of.
     * @param string The string to replace.
     * @param sheetNumber The sheet number of the form.
     */
    public String stringReplacement(FormNodeP form, String string, int sheetNumber) throws UWIException {
        if (string == null) {
            return null;
        } else {
            return string.replaceAll(ID_TIME, time)
            .replaceAll(ID_DATE, date)
            .replaceAll(ID_FORM, Integer.toString(getFormPage(form)))
            .replaceAll(ID_TOTAL_FORM, Integer.toString(totalPages))
            .replaceAll(ID_SHEET, Integer.toString(sheetCount))
            .replaceAll(ID_PAGE_SHEET, Integer.toString(sheetNumber))
            .replaceAll(ID_TOTAL_PAGE_SHEET, "1")
            .replaceAll(ID_ACTUAL_TOTAL_FORM, Integer.toString(actualTotalPages))
            .replaceAll(ID_ACTUAL_FORM, Integer.toString(currentPage));
        }
    }
    
    /** 
     * Finds which page a given node belongs to, counting from 0.
     * @param node The node who's page you are trying to find.
     * @return The page number of the node specified.
     */
    public int getFormPage(FormNodeP node) throws UWIException {
        if (node == null) {
            String message = IFSSingleton.getLocalizationManager().getString(null, 107);
            throw new UWIException(message);
        }
        FormNodeP curNode = node;
        int pageCount = 0;
        while (curNode != null) {
            curNode = curNode.getPrevious();
            pageCount++;
        }
        pageCount--;
        return pageCount;
    }
}
