package com.ZenmeZa.pws.fom;

import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * Visitor class used to update the bounding rectangle of a measurable item by
 * processing its item location setting. The key method is adjustItemLocation().
 */
public class ItemLocationProcessor {
    
    /**
     * The item, x, y, w and h form the working rectangle that each itemlocation step updates in
     * turn. The edge-locked flags record which edges a step pinned. They are read afterwards by
     * optionAffectsLayout and the getters below.
     */
    private MeasurableItemList theItemList;
    private MeasurableItem theItem;
    private int x, y, w, h;
    private boolean widthChangedFromDefault, heightChangedFromDefault;
    private boolean leftEdgeLocked, rightEdgeLocked;
    private boolean topEdgeLocked, bottomEdgeLocked;
    
    /**
     * Initialize the visitor.
     * Note: must be called *before* adjustItemLocation().
     */
    public void initialize(Rectangle bounds, MeasurableItemList itemList) {
        // Resets all flags. Reusing this visitor for another item without calling initialize again
        // would carry the old locks over.
        theItemList = itemList;
        x = bounds.x;
        y = bounds.y;
        w = bounds.width;
        h = bounds.height;
        leftEdgeLocked = rightEdgeLocked = topEdgeLocked 
            = bottomEdgeLocked = false;
        widthChangedFromDefault = heightChangedFromDefault = false;
    }
    
    /**
     * Adjust the bounding rectangle of the given measurable item by parsing
     * and applying each step in its itemlocation chain.
     */
    public void adjustItemLocation(MeasurableItem theMI, Rectangle bounds)
            throws UWIException {
        // Steps are applied in order, each starting from the rectangle left by the previous one,
        // so later steps override earlier ones. bounds receives x, y, w and h even when the type
        // has no itemlocation option.
        theItem = theMI;
        if (FOMUtils.xfdl.validOption(null, theItem.getItemTypeCode(),
                null, XFDLCodes.FLO_ITEMLOCATION)) {
            FormNodeP itemlocation = theItem.getItem().dereferenceEx(null,
                    "itemlocation[0]", 0, 65536, null);
            while (itemlocation != null) {
                adjustItemLocation(itemlocation);
                itemlocation = itemlocation.getNext();
            }
        }
        bounds.x = x;
        bounds.y = y;
        bounds.width = w;
        bounds.height = h;
    }
    
    /**
     * Return the item with the specified serial that is found on the
     * currently processing page.  A reference with a page part naming
     * another page yields null; a reference without a page part is
     * taken to be relative to the current page.
     */
    private MeasurableItem getRelativelyReferencedItem(String itemref) 
            throws UWIException {
        MeasurableItem retval = null;
        int dotdex;
        // For example, "PAGE1.FIELD1" is looked up as "FIELD1" when the current page ID is
        // "PAGE1". A reference to any other page gives null.
        if ((dotdex = itemref.indexOf('.')) != -1) {
            String thePage = itemref.substring(0, dotdex);
            StringHolder thisPageID = new StringHolder();
            theItem.getPage().getInfoEx(null, null, null, thisPageID, null);
            if (!thePage.equals(thisPageID.value)) {
                return null;
            }
            itemref = itemref.substring(dotdex + 1);
        }
        if (theItemList != null && itemref != null) {
            retval = theItemList.get(itemref);
        }
        // An item referring to itself is treated as unresolved, so it is never placed relative to
        // its own rectangle.
        if (retval == theItem) {
            retval = null;
        }
        return retval;
    }
    
    /**
     * Adjust the item location starting at the specified child of the 
     * itemlocation node.
     */
    private boolean adjustItemLocation(FormNodeP child) throws UWIException {
        MeasurableItem refItem = null;
        int xNew, yNew;
        boolean retval = false;
        FormNodeP token;
        // A step with no children, or whose first token is blank, changes nothing and returns
        // false.
        if ((token = child.getChildren()) == null) {
            return retval;
        }
        String option = token.buildTabbedList();
        // StringTokenizer's default delimiters include tab, so the first token of the tabbed list
        // is the step keyword.
        StringTokenizer parser = new StringTokenizer(option);
        if (!parser.hasMoreTokens()) {
            return retval;
        }
        option = parser.nextToken();
        if (option.length() == 0) {
            return retval;
        }
        
        if (option.equals("within")) {
            retval = true;
        } else if (option.equals("absolute") || option.equals("offset")
                || option.equals("extent")) {
            // Missing coordinates default to 0. Text is read by stringToInt's leading-digit rule,
            // so "10px" counts as 10.
            xNew = yNew = 0;
            String nextToken = null;
            if (parser.hasMoreTokens()) {
                nextToken = parser.nextToken();
                if (nextToken != null) {
                    xNew = FOMUtils.stringToInt(nextToken);
                }
            }
            if (parser.hasMoreTokens()) {
                nextToken = parser.nextToken();
                if (nextToken != null) {
                    yNew = FOMUtils.stringToInt(nextToken);
                }
            }
            if (option.equals("absolute")) {
                // For example, "absolute 10 20" gives x=14 and y=25. These are the same 4 and 5
                // added by the after and below steps.
                x = xNew + MeasurableItem.FORMITEM_XINDENT;
                y = yNew + MeasurableItem.FORMITEM_YINDENT;
            } else if (option.equals("offset")) {
                // Relative to the position left by earlier steps, so the order of steps matters
                // here.
                x += xNew;
                y += yNew;
            } else if (option.equals("extent")) {
                // Sets the size directly and pins all four edges.
                w = xNew;
                h = yNew;
                bottomEdgeLocked = topEdgeLocked = rightEdgeLocked
                    = leftEdgeLocked = true;
                heightChangedFromDefault = widthChangedFromDefault = true;
            }
            retval = true;
        } else {
            // Any other keyword needs a reference that resolves. Otherwise the step is skipped and
            // returns false.
            if (parser.hasMoreTokens()) {
                refItem = getRelativelyReferencedItem(parser.nextToken());
            }
            if (option.equals("alignhorizbetween")
                || option.equals("alignvertbetween")) {
                MeasurableItem refItem2 = null;
                if (parser.hasMoreTokens()) {
                    refItem2 = getRelativelyReferencedItem(parser.nextToken());
                }
                if (refItem != null && refItem2 != null) {
                    retval = updateCoords(option, refItem, refItem2);
                }
            } else {
                if (refItem != null) {
                    retval = updateCoords(option, refItem);
                }
            }
        }
        return retval;
    }  
    
    /** 
     * Update the visitor's bounding rectangle by processing the given
     * option.
     */    
    private boolean updateCoords(String option, MeasurableItem refItem) {
        boolean rc = true;
        // indexOf(...) == 0 means the keyword starts with this prefix. The remainder, such as
        // "t2b", says which edge goes to which reference edge.
        if (option.indexOf("align") == 0) {
            rc = align(option.substring("align".length()), refItem);
        } else if (option.indexOf("expand") == 0) {
            rc = expand(option.substring("expand".length()), refItem);
        } else if (option.equals("below")) {
            // For example, a reference at y=10 with height 20 puts this item at y=35, left-aligned
            // with the reference.
            y = refItem.getBoundingY() + refItem.getBoundingHeight() + MeasurableItem.FORMITEM_YINDENT;
            x = refItem.getBoundingX();
            topEdgeLocked = leftEdgeLocked = true;
        } else if (option.equals("after")) {
            x = refItem.getBoundingX() + refItem.getBoundingWidth() + MeasurableItem.FORMITEM_XINDENT;
            y = refItem.getBoundingY();
            topEdgeLocked = leftEdgeLocked = true;
        } else if (option.equals("before")) {
            // Uses the current width. For example, reference x=100 and w=30 give x=66. A width
            // changed by a later step does not move x again.
            x = refItem.getBoundingX() - MeasurableItem.FORMITEM_XINDENT - w;
            y = refItem.getBoundingY();
            topEdgeLocked = rightEdgeLocked = true;
        } else if (option.equals("above")) {
            y = refItem.getBoundingY() - MeasurableItem.FORMITEM_YINDENT - h;
            x = refItem.getBoundingX();
            bottomEdgeLocked = leftEdgeLocked = true;
        } else
            rc = false;
        return rc;
    }
    
    /** Process an expand option. */
    private boolean expand(String sideLogic, MeasurableItem refItem) {
        boolean retval = true;
        // The suffix must be edge, '2', edge, as in "t2b". Any other suffix skips the step.
        if (sideLogic.length() != 3 || sideLogic.charAt(1) != '2') {
            return false;
        }
        switch (sideLogic.charAt(0)) {
            case 't':
                retval = expandTopEdge(sideLogic.charAt(2), refItem);
                break;
            case 'b':
                retval = expandBottomEdge(sideLogic.charAt(2), refItem);
                break;
            case 'l':
                retval = expandLeftEdge(sideLogic.charAt(2), refItem);
                break;
            case 'r':
                retval = expandRightEdge(sideLogic.charAt(2), refItem);
                break;
            default:
                retval = false;
                break;
        }
        return retval;
    }
    
    /** Expand top edge on option. */
    private boolean expandTopEdge(char refEdge, MeasurableItem refItem) {
        boolean retval = true;
        int refValue = 0;
        switch (refEdge) {
            case 't':
                refValue = refItem.getBoundingY();
                break;
            case 'b':
                refValue = refItem.getBoundingY() + 
                           refItem.getBoundingHeight() + 1;
                break;
            case 'c':
                refValue = refItem.getBoundingY() + 
                           (refItem.getBoundingHeight()  >> 1);
                break;
            default:
                retval = false;
                break;
        }
        if (retval) {
            // The bottom edge stays fixed. For example, y=50, h=20 and a reference top of 30 give
            // y=30 and h=40.
            h += y - refValue;
            y = refValue;
            heightChangedFromDefault = topEdgeLocked = true;
        }
        return retval;
    }
    
    /** Expand bottom edge based on option. */
    private boolean expandBottomEdge(char refEdge, MeasurableItem refItem) {
        boolean retval = true;
        int refValue = 0;
        switch (refEdge) {
            case 't':
                refValue = refItem.getBoundingY() - 1;
                break;
            case 'b':
                refValue = refItem.getBoundingY() +
                           refItem.getBoundingHeight() - 1;
                break;
            case 'c':
                refValue = refItem.getBoundingY() +
                           (refItem.getBoundingHeight()  >> 1);
                break;
            default:
                retval = false;
                break;
        }
        if (retval) {
            // The bottom edge is inclusive. For example, with y=10 and "t2t" against a reference
            // at y=40, refValue is 39 and h=30. The item then spans rows 10 to 39, ending just
            // above the reference.
            h = refValue - y + 1;
            heightChangedFromDefault = bottomEdgeLocked = true;
        }
        return retval;
    }    
    
    /** Expand left edge based on option. */
    private boolean expandLeftEdge(char refEdge, MeasurableItem refItem) {
    	boolean retval = true;
    	int refValue = 0;
    	switch (refEdge) {
    	        case 'r':
    	            refValue = refItem.getBoundingX() + 
    	                       refItem.getBoundingWidth() + 1;
    	            break;
        		    case 'l':
    	            refValue = refItem.getBoundingX();
    	            break;
                case 'c':
                    refValue = refItem.getBoundingX() + 
                               (refItem.getBoundingWidth() >> 1);
                    break;
                default:
                    retval = false;
                    break;
    	}
    	if (retval) {
    	    // The right edge stays fixed while the left edge moves to refValue, so the width
    	    // changes by the same amount.
    	    w += x - refValue;
    	    x = refValue;
    	    widthChangedFromDefault = leftEdgeLocked = true;
    	}
    	return retval;
    }
    
    /** Expand right edge based on option. */
    private boolean expandRightEdge(char refEdge, MeasurableItem refItem) {
        boolean retval = true;
        int refValue = 0;
        switch (refEdge) {
            case 'r':
                refValue = refItem.getBoundingX() + 
                           refItem.getBoundingWidth() - 1;
                break;
    		    case 'l':
                refValue = refItem.getBoundingX() -  1;
                break;
            case 'c':
                refValue = refItem.getBoundingX() + 
                           (refItem.getBoundingWidth() >> 1);
                break;
            default:
                retval = false;
                break;
        }
        if (retval) {
            // The right edge is inclusive. For example, with x=10 and "r2l" against a reference at
            // x=50, refValue is 49 and w=40.
            w = refValue - x + 1;
            widthChangedFromDefault = rightEdgeLocked = true;
        }
        return retval;
    }            

    /**
     * Align the edge specified in the first character. Once the option
     * is recognized, the result of the individual alignment is not used.
     */
    private boolean align(String sideLogic, MeasurableItem refItem) {
        boolean retval = true;
        // Accepts edge, '2', one of "rltbc", or exactly "vertc2c" or "horizc2c". For those two,
        // the first letter routes to alignCenter.
        if ((sideLogic.length() != 3 || sideLogic.charAt(1) != '2' 
                || "rltbc".indexOf(sideLogic.charAt(2)) <= -1)
                && !(sideLogic.equals("vertc2c")
                     || sideLogic.equals("horizc2c"))) {
            return false;
        }
        switch (sideLogic.charAt(0)) {
            case 't':
                alignTopEdge(sideLogic.charAt(2), refItem);
                break;
            case 'b':
                alignBottomEdge(sideLogic.charAt(2), refItem);
                break;
            case 'l':
                alignLeftEdge(sideLogic.charAt(2), refItem);
                break;
            case 'r':
                alignRightEdge(sideLogic.charAt(2), refItem);
                break;
            case 'c':
                alignCenter(sideLogic.charAt(2), refItem);
                break;
            case 'h':
            case 'v':
                alignCenter(sideLogic.charAt(0), refItem);
                break;
            default:
                retval = false;
                break;
        }
        return retval;
    }    

    /** Align the center of the item on the given reference edge or center. */
    private boolean alignCenter(char options, MeasurableItem refItem) {
        boolean retval = true;
        switch (options) {
            case 't':
                // h >> 1 halves and rounds down. For example, h=21 puts the item 10 above the
                // reference top.
                y = refItem.getBoundingY() - (h >> 1);
                break;
            case 'b':
                y = refItem.getBoundingY() 
                            + refItem.getBoundingHeight() - 1 - (h >> 1);
                break;
            case 'l':
                x = refItem.getBoundingX() - (w >> 1);
                break;
            case 'r':
                x = refItem.getBoundingX()  
                            + refItem.getBoundingWidth() - 1 - (w >> 1);
                break;
            case 'h':
                x = refItem.getBoundingX() + (refItem.getBoundingWidth() >> 1)
                               - (w >> 1);
                break;
            case 'v':
                y = refItem.getBoundingY() + (refItem.getBoundingHeight() >> 1)
                              - (h >> 1);
                break;
            default:
                retval = false;
                break;
        }
        // 'l', 'r' and 'h' lock the left and right edges. Every other value, including an
        // unrecognised one, locks top and bottom.
        if ("lrh".indexOf(options) > -1) {
            rightEdgeLocked = leftEdgeLocked = true;
        } else {
            bottomEdgeLocked = topEdgeLocked = true;
        }    
        return retval;
    }
    
    /** Align the bottom edge based on the first itemlocation option. */
    private boolean alignBottomEdge(char options, MeasurableItem refItem) {
        boolean retval = true;
        switch (options) {
        case 't':
            y = refItem.getBoundingY() - h - 1;
            break;
        case 'b':
            // Bottoms line up. For example, a reference at y=10 with height 30 and h=20 give y=20,
            // so both end at row 39.
            y = refItem.getBoundingY() + refItem.getBoundingHeight() - h;
            break;
        case 'c':
            y = refItem.getBoundingY() + (refItem.getBoundingHeight() >> 1)
                           - h;
            break;
        default:
            retval = false;
            break;
        }
        bottomEdgeLocked = true;
        return retval;
    }
    
    /** Align the top edge based on the first itemlocation option. */
    private boolean alignTopEdge(char options, MeasurableItem refItem) {
        boolean retval = true;
        switch (options) {
        case 't':
            y = refItem.getBoundingY();
            break;
        case 'b':
            // For example, a reference at y=10 with height 30 gives y=41.
            y = refItem.getBoundingHeight() + refItem.getBoundingY() + 1;
            break;
        case 'c':
            y = refItem.getBoundingY()
                    + (refItem.getBoundingHeight() >> 1);
            break;
        default:
            retval = false;
            break;
        }
        topEdgeLocked = true;
        return retval;
    }
    
    /** Align the left edge based on the first itemlocation option. */
    private boolean alignLeftEdge(char options, MeasurableItem refItem) {
        boolean retval = true;
        switch (options) {
        case 'r':
            x = refItem.getBoundingX() + refItem.getBoundingWidth() + 1;
            break;
        case 'l':
            x = refItem.getBoundingX();
            break;
        case 'c':
            x = refItem.getBoundingX() + (refItem.getBoundingWidth() >> 1);
            break;
        default:
            retval = false;
            break;
        }
        leftEdgeLocked = true;
        return retval;
    }
    
    /** Align the right edge based on the first itemlocation option. */
    private boolean alignRightEdge(char options, MeasurableItem refItem) {
        boolean retval = true;
        switch (options) {
        case 'r':
            x = refItem.getBoundingX() + refItem.getBoundingWidth() - w;
            break;
        case 'l':
            x = refItem.getBoundingX() - w - 1;
            break;
        case 'c':
            x = refItem.getBoundingX() 
                     + (refItem.getBoundingWidth() >> 1) - w;
            break;
        default:
            retval = false;
            break;
        }
        rightEdgeLocked = true;
        return retval;
    }
    
    /** Process a two reference locator. */
    private boolean updateCoords(String option, MeasurableItem refItem1,
            MeasurableItem refItem2) {
        if (option.equals("alignhorizbetween")) {
            alignHorizBetween(refItem1, refItem2);
        } else if (option.equals("alignvertbetween")) {
            alignVertBetween(refItem1, refItem2);
        }
        return true;
    }
    
    /** Align an item vertically between two other items. */
    private void alignVertBetween(MeasurableItem refItem1,
            MeasurableItem refItem2) {
        // The midpoint is between the first reference's last row and the second's top. For
        // example, a bottom of 19 and a top of 61 give 40; with h=10, y becomes 35.
        int midpointRef = (refItem1.getBoundingY() 
                         + refItem1.getBoundingHeight() - 1
                         + refItem2.getBoundingY()) >> 1;
        y = midpointRef - (h >> 1);
        bottomEdgeLocked = topEdgeLocked = true;
    }
    
    /** Align an item horizontally between two other items. */
    private void alignHorizBetween(MeasurableItem refItem1,
            MeasurableItem refItem2) {
        // Same rule as alignVertBetween, using x and widths.
        int midpointRef = (refItem1.getBoundingX() + 
                         + refItem1.getBoundingWidth() - 1
                         + refItem2.getBoundingX()) >> 1;
        x = midpointRef - (w >> 1);
        rightEdgeLocked = leftEdgeLocked = true;
    }
    
    /**
     * Predicate indicating whether the given options alters the item location.
     */
    public boolean optionAffectsLayout(int refCode) throws UWIException {
    	// theItem is set only by adjustItemLocation, so that must run first. Options not valid for
    	// the type give false. Otherwise the result is true unless the locked edges and the
    	// children of the dereferenced node show the option cannot move the item.
    	boolean retval = true;
    	FormNodeP child = null;
    	boolean hasChild = false;
    	boolean hasNextChild = false;
    	int typeCode = theItem.getItemTypeCode();

    	if (!FOMUtils.xfdl.validOption(null, typeCode, null, refCode)) {
    		return false;
    	}
    	FormNodeP sizeNode = theItem.getItem().dereferenceEx(null, null,
                XFDLCodes.FLO_SIZE, 65536, null);
        if (sizeNode != null) {
            child = sizeNode.getChildren();
        }
        if (child != null) {
            hasChild = true;
            if (child.getNext() != null) {
                hasNextChild = true;
            }            	
        }
    	
    	switch (refCode) {
    	case XFDLCodes.FLO_FONTINFO:
    	    if (typeCode == XFDLCodes.FLI_BUTTON || typeCode == XFDLCodes.FLI_LABEL) {
    	        retval = ((!hasChild && (!leftEdgeLocked || !rightEdgeLocked)) ||
                          (!hasNextChild && (!topEdgeLocked || !bottomEdgeLocked)));
    	    } else {
    	        retval = ((hasChild && (!leftEdgeLocked || !rightEdgeLocked)) ||
    	          (hasNextChild && (!topEdgeLocked || !bottomEdgeLocked)));
    	    }
    	    break;

        // For these two type codes this falls through to the next case; any other type gives
        // false.
        case XFDLCodes.FLO_VALUE:
            if (typeCode != XFDLCodes.FLI_BUTTON && typeCode != XFDLCodes.FLI_LABEL) {
                return false;
            }
            // fall through

        case XFDLCodes.FLO_IMAGE:
            if ((hasChild || (leftEdgeLocked && rightEdgeLocked)) &&
                (hasNextChild || (topEdgeLocked && bottomEdgeLocked))) {
                retval = false;
            }
            break;

    	case XFDLCodes.FLO_LABEL:
    	case XFDLCodes.FLO_LABELFONTINFO:
    	    // Both options count as not affecting layout only when the top and bottom are locked,
    	    // and the label fits the widget or the left and right are locked.
    	    if (theItem.getLabelWidth() <= theItem.getWidgetWidth() ||
    	            (leftEdgeLocked && rightEdgeLocked)) {
    	        if ((topEdgeLocked && bottomEdgeLocked)) {
    	            retval = false;
    	        }    
    	    }
    	    break;
    	    
        case XFDLCodes.FLO_SIZE:
            if (leftEdgeLocked && rightEdgeLocked &&
                topEdgeLocked && bottomEdgeLocked) {
                retval = false;
            }
            break;
        }
        return retval;
    }
    
    /**
     * Predicate that returns true if the left edge of the measurable item
     * has been either aligned, above or below... to the left or center
     * of another bounding rectangle (so we shouldn't move the x coord)
     */
    public boolean leftEdgeIsLocked() {
    	return leftEdgeLocked;
    }
    
    /**
     * Predicate that returns true if the right edge of the measurable item
     * has been either aligned, above or below... to the right or center
     * of another bounding rectangle (so we shouldn't move the x coord)
     */    
    public boolean rightEdgeIsLocked() {
    	return rightEdgeLocked;
    }
    
    /**
     * Predicate that returns true if the top edge of the measurable item
     * has been either aligned, before or after... to the top or center
     * of another bounding rectangle (so we shouldn't move the y coord)
     */    
    public boolean topEdgeIsLocked() {
    	return topEdgeLocked;
    }
    
    /**
     * Predicate that returns true if the bottom edge of the measurable item
     * has been either aligned, before or after... to the bottom or center
     * of another bounding rectangle (so we shouldn't move the y coord)
     */      
    public boolean bottomEdgeIsLocked() {
    	return bottomEdgeLocked;
    }
    
    /**
     * Predicate indicating whether the height of this item is the default
     * height (ie: has never been changed by its item location).
     */
    public boolean heightIsDefault() {
        return !heightChangedFromDefault;
    }
    
    
    /**
     * Predicate indicating whether the width of this item is the default
     * width (ie: has never been changed by its item location).
     */
    public boolean widthIsDefault() {
        return !widthChangedFromDefault;
    }
}
