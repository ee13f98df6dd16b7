package com.ZenmeZa.pws.printing;

import com.ZenmeZa.pws.font.XFDLFont;

import java.util.Enumeration;

/**
 * This Enumeration generates elements that represent complete text lines that
 * will fit in the given width according to the font given in the constructor.
 * 
 * Each element in this enumeration is a String.
 * 
 * This enumeration is simple and uninteligent in nature; it does not smartly
 * wrap broken words, nor does it try to words such as URLs.  Words such as
 * URLs that are very long will be split in the middle.  In addition, HTML tags
 * may be split in the middle as well, but this is generally OK because then
 * styles will also be split up.
 */
public class LineEnumeration implements Enumeration {
    
    /** The font to use when determining line width */
    private XFDLFont font;
    
    /** The text to split into lines */
    private String text;
    
    /** The width of each line */
    private int width;
    
    /** The length of the text that must be broken */
    private int length;
    
    /**
     * Creates a new LineEnumerator.
     * @param font The font to use when determining line width
     * @param text The text to separate into lines
     * @param width The width of each line, in pixels
     */
    public LineEnumeration(XFDLFont font, String text, int width) {
        this.font = font;
        this.width = width;
        setText(text);
    }
    
    /** Sets the text to break */
    public void setText(String text) {
        this.text = text;
        if (text != null) {
            length = text.length();
        } else {
            length = 0;
        }
    }
    
    /** Returns true as long as there is text remaining */
    public boolean hasMoreElements() {
        return length > 0;
    }
    
    /** Returns the next line */
    public Object nextElement() {
        int nextBreak = -1;
        int preWhitespace = -1;
        
        boolean skipOne = false;
        if (getPrefixLength(length) <= width) {
            //short text case
            String retVal = text;
            text = null;
            length = 0;
            return retVal;
        }
        
        for (int loc = 0; loc < length; loc++) {
            if (Character.isWhitespace(text.charAt(loc))) {
                preWhitespace = loc;
            }
            if (getPrefixLength(loc + 1) <= width) {
                nextBreak = loc;
            } else {
                break;
            }
        }
        nextBreak = Math.max(0, nextBreak);
        if (nextBreak < (length - 1)) {
            char c0 = text.charAt(nextBreak);
            char c1 = text.charAt(nextBreak+1);
            if ((nextBreak > 0) && !(Character.isWhitespace(c0)) && !(Character.isWhitespace(c1)) && preWhitespace != -1) {
                //break on word
                nextBreak = preWhitespace;
            }
            if (Character.isWhitespace(c1)) {
                skipOne = true;
            }
        }
        String retString = text.substring(0, nextBreak + 1);
        text = text.substring(nextBreak + 1 + (skipOne ? 1 : 0));
        length = text.length();
        return retString;
    }
    
    private int getPrefixLength(int len) {
        return font.singleStringWidth(text.substring(0, len));
    }
}
