package com.ZenmeZa.pws.fom;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.error.UWIRuntimeException;
import com.ZenmeZa.pws.PreProcess.ReferenceCache;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.xfdl.FormNodeP;
import com.ZenmeZa.xfdl.XFDL;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Utilities for FOM classes/interfaces.
 */
public class FOMUtils {
    
    /** an instance of the XFDL class, used to access options and tokens */
    public static final XFDL xfdl;

    /**
     * Static initializer, assigns xfdl.
     */
    static {
        // A static initializer cannot throw a checked exception, so the failure is rethrown
        // unchecked. The class then fails to initialize, and every later use of FOMUtils fails
        // too.
        XFDL interimXfdl = null;
        try {
            interimXfdl = IFSSingleton.getXFDL();
        } catch (UWIException uwie) {
            throw new UWIRuntimeException(uwie);
        }
        xfdl = interimXfdl;
    }

    /**
     * Returns true iff the given string is numeric and >0.
     */
    public static boolean stringNumericAndPositive(String num) {
        // parseInt rejects null, blanks, decimals and values outside the int range, and all of
        // these give false. So do "0" and negatives.
        boolean rc = false;
        try {
            if (Integer.parseInt(num) > 0) {
                rc = true;
            }
        } catch (NumberFormatException nfe) {
        }
        return rc;
    }
    
    /**
     * Convert a string to an int. First leading spaces and tabs are stripped.
     * If there is an illegal character, then all the characters from the 
     * illegal character on are ignored (eg -9? = -9).
     * @param s The (String) number
     * @return the int
     */
    public static int stringToInt(String s)
    {
        // Null, empty or all-blank input gives 0. For example, " -9?" gives -9, "12a3" gives 12,
        // and "-" alone gives 0. There is no range check, so more digits than an int holds wrap
        // around.
        int rc = 0;
        if (s == null) return rc;
        char[] c = s.toCharArray();
        int i;
        for (i=0; i<c.length;i++) {
            if (c[i] != ' ' && c[i] != '\t') break;
        }
        if (i == c.length) return rc;
        boolean neg = false;
        if (c[i] == '-') {
            neg = true;
            i++;
        } else if (c[i] == '+') {
            i++;
        }
        // Stops at the first non-digit, so text after the number is ignored.
        while (i < c.length && c[i] <= '9' && c[i] >= '0') {
            rc = rc * 10 + (c[i] - '0');
            i++;
        }
        if (neg) rc = -rc;
        return rc;
    }
    
    /**
     * Returns true iff the given string is numeric.
     * This recognizes strings understood by Integer.parseInt.
     * Return value will be false for null.
     * @param s The string
     * @return s is an integer or not.
     */
    public static boolean stringNumeric(String s) {
        boolean rc = false;
        // parseInt allows no surrounding blanks. " 5" is false here even though stringToInt reads
        // it as 5.
        if (s == null) return false;
        try {
           Integer.parseInt(s);
           rc = true;
        } catch (NumberFormatException nfe) {
        }
        return rc;
    }
    
    /**
     * Given a string and a page, return the string with the page name
     * prepended.  The parameter inString must not be null.
     * @param inString The string.
     * @param pageName If not already there, the page ID to prepend
     */
    public static String prependPageName(String inString, String pageName) {
        // A dot anywhere counts as already qualified. For example, "FIELD1" with "PAGE1" gives
        // "PAGE1.FIELD1". A null inString throws NullPointerException.
        if (inString.indexOf('.') == -1) {
            inString = pageName + "." + inString;
        }
        return inString;
    }

    /**
     * Given a string and a page, return the string with the page name
     * prepended. The parameter inString may not be null.
     * @param inString The string.
     * @param page The page
     * @param sids used to get page IDs
     * @return The string with page name prepened if necessary
     */
    public static String prependPageName(String inString, FormNodeP page,
            ReferenceCache sids) throws UWIException {
        if (inString.indexOf('.') == -1) {
            // With a ReferenceCache the name comes from the cache; otherwise it comes from the
            // page's own reference.
            String pageName = (sids == null ? page.getReference()
                    : sids.getSID(page));
            inString = pageName + "." + inString;
        }
        return inString;
    }

    /**
     * Checks to see if it is possible for the item to get focus.
     *
     * @param item The item
     * @return true iff the item is tabbable.
     */
    public static boolean isTabbable(FormNodeP item) throws UWIException {
        // The type must be in the tabbable set. Each of the two options must then be exactly "on"
        // when present. An absent option does not block tabbing.
        boolean rc = false;
        if (isItemTypeTabbable(item.getRefCode())) {
            String activeValue = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_ACTIVE,
                    null, null);
            if (activeValue != null) {
                if (!activeValue.equals("on")) return false;
            }
            String visibleValue = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_VISIBLE,
                    null, null);
            if (visibleValue != null) {
                if (!visibleValue.equals("on")) return false;
            }
            rc = true;
        }
        return rc;
    }

    /**
     * Returns true if the item type would be tabbable without considering
     * the item's options.
     */
    public static boolean isItemTypeTabbable(int typeCode) {
        // Only these type codes count as tabbable; every other code gives false.
        switch(typeCode) {
            case XFDLCodes.FLI_BUTTON:
            case XFDLCodes.FLI_CHECK:
            case XFDLCodes.FLI_COMBOBOX:
            case XFDLCodes.FLI_FIELD:
            case XFDLCodes.FLI_LIST:
            case XFDLCodes.FLI_POPUP:
            case XFDLCodes.FLI_RADIO:
            return true;
        }
        return false;
    }

    /**
     * Is the item in the toolbar or the main part of the form.
     * This may only be called with items or children of items.
     */
    public static boolean isInToolbar(FormNodeP formnode) throws UWIException {
        boolean rc = false;
        // True only when the first value of the first itemlocation entry is "within". A missing
        // value gives false.
        String val=formnode.getLiteralByRefEx(null, "itemlocation[0][0]", 0, null, null);
        if (val != null) {
            if (val.equals("within")) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Return an Enumeration of lines in the specified String. 
     * This Enumeration properly handles MAC, DOS, and Unix line breaks.
     *
     * @param source the string to iterate through
     * @return an Enumeration of lines
     */
    public static Enumeration makeLineBreakTokenizer(String source) {
        return new LineBreakTokenizer(source);
    }

    /**
     * A lone '\n', a lone '\r' or a "\r\n" pair each end one line. Consecutive breaks yield empty
     * lines, and an empty source yields no elements.
     */
    private static class LineBreakTokenizer implements Enumeration {
        private char buf[];
        private int length, index;
        /**
         * Kept across calls so that the '\n' of a "\r\n" pair split between two calls is not read
         * as a second break.
         */
        private boolean lastWasCR;
        private String nextElement;

        public LineBreakTokenizer(String string) {
            buf = string.toCharArray();
            length = buf.length;
            index = 0;
            lastWasCR = false;
            findNextElement();
        }

        public boolean hasMoreElements() {
            return (nextElement != null);
        }

        /**
         * The following element is found before returning, so hasMoreElements is only a null
         * check. Calling this past the end throws NoSuchElementException.
         */
        public Object nextElement() {
            String ret = nextElement;
            findNextElement();
            if (ret == null) {
                throw new NoSuchElementException();
            }
            return ret;
        }

        private void findNextElement() {
            if (index >= length) {
                nextElement = null;
            } else {
                int i = index;
                while(i < length) {
                    if (buf[i] == '\r') {
                        lastWasCR = true;
                        break;
                    } else if (buf[i] == '\n') {
                        if (!lastWasCR) {
                            break;
                        }
                        lastWasCR = false;
                        // Moving index past the '\n' drops it from the start of the next line.
                        index++;
                    } else {
                        if (lastWasCR) {
                            lastWasCR = false;
                        }
                    }
                    i++;
                }
                // A "\r\n" that ends the source ends the last line only, as a lone break does.
                nextElement = index < length ? new String(buf, index, i-index) : null;
                // The +1 skips the break character itself.
                index = i + 1;
            }
        }
    }

    /**
     * Return an Enumeration of parts between tabs in the specified String.
     *
     * @param source the string to iterate through
     * @return an enumeration of parts of the parameter
     */
    public static Enumeration makeTabTokenizer(String source) {
        return new TabTokenizer(source);
    }

    /**
     * Splits on every tab. For example, "a\t\tb" gives "a", "", "b". A leading tab gives an empty
     * first part, a trailing tab adds no empty part, and an empty source yields nothing.
     */
    private static class TabTokenizer implements Enumeration {
        private char buf[];
        private int length, index;
        private String nextElement;

        public TabTokenizer(String string) {
            buf = string.toCharArray();
            length = buf.length;
            index = 0;
            findNextElement();
        }

        public boolean hasMoreElements() {
            return (nextElement != null);
        }

        public Object nextElement() {
            String ret = nextElement;
            findNextElement();
            if (ret == null) {
                throw new NoSuchElementException();
            }
            return ret;
        }

        private void findNextElement() {
            if (index >= length) {
                nextElement = null;
            } else {
                int i = index;
                while(i < length && buf[i] != '\t') {
                    i++;
                }
                nextElement = new String(buf, index, i-index);
                index = i+1;
            }
        }
    }
}
