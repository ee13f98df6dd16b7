package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.pws.printing.XFDLSize;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * This class represents a measurable form item.  It is associated with an
 * Item object instance, and a MeasurableItemList instance.  This object
 * provides the methods for instantiating the form item from the FormNodeP
 * and understands how to calculate the metrics for that item.
 */

public class MeasurableItem extends Item
{
    public static final int FORMITEM_XINDENT = 4;
    public static final int FORMITEM_YINDENT = 5;

    // Scrollbars are assumed to be a square, with sides equal to the scrollbar width.
    public static final int SCROLLBAR_WIDTH = 16;
    public static final int SCROLLBAR_HEIGHT = 16;
    /**
     * The popup allowance is one scrollbar width.
     */
    public static final int POPUP_EXTRAWIDTH = SCROLLBAR_WIDTH;

    private MeasurableItemList itemList;     // Parent list, with storage for all items on form.
    private Rectangle boundingRect;          // Bounding box for this item.
    private Rectangle labelRect;             // Location for label.
    private Rectangle widgetRect;            // Location for widget.
    private int naturalHeight;               // Widget-based height for this item.
    private int naturalWidth;                // Widget-based width for this item.
    private XFDLFont widgetFont;             // Font controlling widget.
    private XFDLFont labelFont;              // Font controlling label.
    private FormNodeP cachedValueNode;       // Caches the value node.
    private FormNodeP cachedLabelNode;       // Caches the label node.
    private FormNodeP cachedLinespacingNode; // Caches the linespacing node.
    private boolean cachedLabelFlag;         // Caches flag to know if tried to cache label node.
    private boolean cachedValueFlag;         // Caches flag to know if tried to cache value node.
    private boolean cachedLinespacingFlag;   // Caches flag to know if tried to cache linespacing node.
    private ItemLocationProcessor processor; // Processes edge-based layout for this item.

    /**
     * Constructor for an item.
     *
     * @param itemList The item list parent class for this item.
     * @param item The FormNodeP from the DOM for this item.
     * @param page The page containing this item.
     *
     * @throws UWIException
     */

    public MeasurableItem(MeasurableItemList itemList, FormNodeP item, FormNodeP page)
        throws UWIException
    {
        super(item, page);

        this.itemList = itemList;
        cachedValueFlag = false;
        cachedValueNode = null;
        cachedLabelFlag = false;
        cachedLinespacingFlag = false;
        // -1 marks a rectangle that has not been measured yet. setDefaultItemLocation and
        // calculateMetrics overwrite these values.
        boundingRect = new Rectangle(-1, -1, -1, -1);
        labelRect = new Rectangle(-1, -1, -1, -1);
        widgetRect = new Rectangle(-1, -1, -1, -1);
        naturalHeight = -1;
        naturalWidth = -1;
        widgetFont = null;
        labelFont = null;

        if (itemList != null) {
            parseFontInfo(XFDLCodes.FLO_FONTINFO);
            // The label font is parsed only for types that support option FLO_LABEL, the option
            // getLabel reads. getLabel returns "" without a label font, so other types always show
            // no label.
            if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_LABEL)) {
                parseFontInfo(XFDLCodes.FLO_LABELFONTINFO);
            }

            // Registration happens after the fonts are parsed. An item built with a null list has
            // no fonts and is never registered, and getIdentifier and getFormVersion then cannot
            // be used.
            itemList.put(itemList.getItemSID(this), this);
        }

        processor = new ItemLocationProcessor();
    }

    /**
     * Function used to parse the font information for this item.
     *
     * @param option FLO_FONTINFO for the widget font, FLO_LABELFONTINFO for the label font.
     *
     * @return false if the font could not be created.
     *
     * @throws UWIException
     */

    public boolean parseFontInfo(int option)
        throws UWIException
    {
        XFDLFont uiFont = null;
        FormNodeP fontNode = null;
        boolean allOK = true;

        // Check whether this item type supports this font.

        if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, option)) {
            fontNode = getItem().dereferenceEx(null, null, option, 65536, null);

            // If there was no font specified for this item, look for the global font.

            if (fontNode == null) {
                uiFont = itemList.getPageGlobalFont();
                if (uiFont == null) {
                    uiFont = itemList.getFormGlobalFont();
                }
            }
        }

        // If we didn't find the global font, then define the font manually.

        if (uiFont == null) {
            XFDLFontProperties prop = parseFontinfo(fontNode, getFormVersion());
            if (prop == null)
                return(false);

            uiFont = getItemList().getFontList().createFont(prop);

            // A failed createFont still stores null into the font field below, so later measuring
            // with that font cannot be done.
            if (uiFont == null) {
                allOK = false;
            }
        }

        // Assign the font to the proper label.

        if (option == XFDLCodes.FLO_FONTINFO) {
            widgetFont = uiFont;
        } else if (option == XFDLCodes.FLO_LABELFONTINFO) {
            labelFont = uiFont;
        }

        return(allOK);
    }

    /**
     * A static function used to parse font information node from the DOM.
     *
     * @param node The FormNodeP containing the font information.
     * @param version The version of the form.
     *
     * @return A XFDLFontProperties object which is constructed to reflect the parameters
     * specified in the XFDL file.
     *
     * @throws UWIException
     */

    public static XFDLFontProperties parseFontinfo(FormNodeP node, int version)
        throws UWIException
    {
        FormNodeP child = null;
        StringTokenizer fontInfo = null;
        String tabDelimitedList = null;
        String currentToken = null;
        String fontName = "Helvetica";
        int fontSize = 8;
        boolean fontBold = false;
        boolean fontUnderline = false;
        boolean fontItalic = false;
        String fontCharacterSet = "ANSI";

        // If a font specifier is given, then parse it.

        if (node != null) {
            child = node.getChildren();
        }

        if (child != null) {
            tabDelimitedList = child.buildTabbedList();
            // StringTokenizer never returns empty tokens and treats adjacent tabs as one, so an
            // empty field shifts later fields left. "\t12" gives the name "12" and no size, and
            // the length() == 0 checks below never fire for tokens from here.
            // "Courier\t12\tbold\titalic" gives Courier, 12, bold, italic, ANSI.
            fontInfo = new StringTokenizer(tabDelimitedList, "\t");
        } else {
            fontInfo = null;
        }

        if (fontInfo != null) {
            if (fontInfo.hasMoreTokens()) {
                currentToken = fontInfo.nextToken();

                if (currentToken.length() > 0) {
                    fontName = currentToken;
                    currentToken = null;
                }

                // The size is read only when a name token exists. An empty, non-positive or
                // unparsable size falls back to 8.
                if (fontInfo.hasMoreTokens()) {
                    currentToken = fontInfo.nextToken();
                    if (currentToken.length() == 0) {
                        fontSize = 8;
                    } else {
                        fontSize = FOMUtils.stringToInt(currentToken);
                        if (fontSize < 1)
                            fontSize = 8;
                    }

                    while (fontInfo.hasMoreTokens()) {
                        currentToken = fontInfo.nextToken();

                        if (currentToken.equalsIgnoreCase("bold")) {
                            fontBold = true;
                        } else if (currentToken.equalsIgnoreCase("plain")) {
                            // "plain" clears only bold. Italic and underline set by earlier tokens
                            // stay on.
                            fontBold = false;
                        } else if (currentToken.equalsIgnoreCase("italic")) {
                            fontItalic = true;
                        } else if (currentToken.equalsIgnoreCase("underline")) {
                            fontUnderline = true;
                        } else if (version >= 100663296) {
                            fontCharacterSet = currentToken;
                            currentToken = null;
                        }
                    }
                }
            }
        }

        // Forms before XFDL 6.0 name no character set; the font name given chooses it.
        if (version < 100663296) {
            if (fontName.equalsIgnoreCase("CG Times")) {
                fontCharacterSet = "iso-8859-2";
            } else if (fontName.equalsIgnoreCase("symbol")) {
                fontCharacterSet = "symbol";
            }
        }

        return(new XFDLFontProperties(fontName, fontSize, fontBold, fontItalic, fontUnderline, fontCharacterSet, version));
    }

    /**
     * Function for comparing one item with another.
     *
     * @param item The object to compare against.
     *
     * @return If they are located in the same place, then they are equal.
     */

    public boolean equals(MeasurableItem item)
    {
        // Only the bounding boxes are compared, so two different items at the same place are
        // equal. A null argument throws.
        return((boundingRect.x == item.boundingRect.x) && (boundingRect.y == item.boundingRect.y)
                && (boundingRect.width == item.boundingRect.width) && (boundingRect.height == item.boundingRect.height));
    }

    /**
     * Interface for setting the default size for this item.
     *
     * @param width The width for the bounding box.
     * @param height The height for the bounding box.
     */

    protected void setDefaultSize(int width, int height)
    {
        // Only the size changes; the position is left as it is.
        boundingRect.width = width;
        boundingRect.height = height;
    }

    /**
     * Calculates the location and metrics of this item based on its size, the size hint,
     * and the size of the page.
     *
     * @param pageWidth Width of form in pixels.
     * @param pageHeight Height of form in pixels.
     * @param leftMargin Left margin for items.
     * @param topMargin Top margin for items.
     *
     * @throws UWIException
     */

    public void calculateMetrics(int pageWidth, int pageHeight, int leftMargin, int topMargin)
        throws UWIException
    {
        String itemLabel = getLabel();

        // Order matters. The default location sizes boundingRect, the processor starts from that
        // box, and then it may move or resize the box before the widget and label are fitted into
        // it.
        setDefaultItemLocation(pageWidth, pageHeight, leftMargin, topMargin);
        processor.initialize(boundingRect, itemList);
        processor.adjustItemLocation(this, boundingRect);

        // Assume that the entire structure size is devoted to the widget, unless otherwise specified.

        if ((widgetRect.width <= 0) || (widgetRect.width > boundingRect.width)
            || !processor.widthIsDefault()) {
            widgetRect.width = boundingRect.width;
        }

        // Types FLI_POPUP and FLI_COMBOBOX keep the one-line widget height set by computePopupSize and
        // computeComboBoxSize, even when the box is taller.
        if (((widgetRect.height <= 0) || (widgetRect.height > boundingRect.height) || !processor.heightIsDefault())
            && (getItemTypeCode() != XFDLCodes.FLI_POPUP) && (getItemTypeCode() != XFDLCodes.FLI_COMBOBOX))
        {
            widgetRect.height = boundingRect.height;
        }

        widgetRect.x = boundingRect.x;
        widgetRect.y = boundingRect.y;

        // Assume that the header information specifies the labels and headings for the widget.

        if ((itemLabel != null) && (itemLabel.length() != 0)) {
            labelRect.x = boundingRect.x;
            labelRect.y = boundingRect.y;
            // The label sits at the top of the box and pushes the widget down by its height.
            widgetRect.y += labelRect.height;

            // Since a label is present, then remove the label height from the widget height.

            if (processor.topEdgeIsLocked() && processor.bottomEdgeIsLocked()
                && (getItemTypeCode() != XFDLCodes.FLI_POPUP)
                && (getItemTypeCode() != XFDLCodes.FLI_COMBOBOX))
            {
                widgetRect.height = boundingRect.height - labelRect.height;
            }

            // The label width is clamped between the widget width and the box width. With a box
            // and widget 100 wide, a 60 label becomes 100 and a 150 label becomes 100.
            if (labelRect.width > boundingRect.width) {
                labelRect.width = boundingRect.width;
            } else if (labelRect.width < widgetRect.width) {
                labelRect.width = widgetRect.width;
            }
        }

        // Now, check to see if the Scrollbar widget was clipped.  Do so based on object type:

        if (getItemTypeCode() == XFDLCodes.FLI_LIST) {
            // When content is wider than the box, a 16-pixel horizontal scrollbar row is added.
            // The box grows down if the bottom edge is free, otherwise up if the top edge is free,
            // and not at all when both are locked.
            if ((boundingRect.width < naturalWidth) && processor.heightIsDefault()) {
                if (!processor.bottomEdgeIsLocked()) {
                    boundingRect.height += SCROLLBAR_HEIGHT;
                } else if (!processor.topEdgeIsLocked()) {
                    widgetRect.y -= SCROLLBAR_HEIGHT;
                    boundingRect.height += SCROLLBAR_HEIGHT;
                }
            }

            // When content is taller than the box minus the label, a 16-pixel vertical scrollbar
            // column is added. The box grows right if the right edge is free, otherwise left if
            // the left edge is free.
            if ((boundingRect.height < naturalHeight + labelRect.height) && processor.widthIsDefault()) {
                if (!processor.rightEdgeIsLocked()) {
                    widgetRect.width += SCROLLBAR_WIDTH;
                    boundingRect.width += SCROLLBAR_WIDTH;
                } else if (!processor.leftEdgeIsLocked()) {
                    widgetRect.x -= SCROLLBAR_WIDTH;
                    widgetRect.width += SCROLLBAR_WIDTH;
                    boundingRect.width += SCROLLBAR_WIDTH;
                }
            }
        } else if ((getItemTypeCode() == XFDLCodes.FLI_RADIO)
            || (getItemTypeCode() == XFDLCodes.FLI_CHECK))
        {
            calculateRadioWidgetPosition(boundingRect);
        }
    }

    /**
     * Utility function for removing the label from a rectangle for a check or radio widget.
     *
     * @param rect Rectangle defining location of and space for label and widget.
     *
     * @throws UWIException
     */

    private void calculateRadioWidgetPosition(Rectangle rect)
        throws UWIException
    {
        String itemLabel = getLabel();
        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        // The button is one character box wide plus 6. The result is clamped to the space below
        // the label and to the box width.
        int tempSize = widgetFont.measureBox(1, 1, false, 0).width;

        int buttonSize = tempSize + 6;

        if (buttonSize > height - labelRect.height)
            buttonSize = height - labelRect.height;

        if (buttonSize > width)
            buttonSize = width;

        // With a label the button goes directly under it. Without one it is centred vertically: a
        // height of 30 and a button of 14 give an offset of (30 - 14) >> 1 = 8.
        if ((itemLabel != null) && (itemLabel.length() > 0)) {
            y += labelRect.height;
            height -= labelRect.height;
        } else if (buttonSize < height) {
            y += ((height - buttonSize) >> 1);
        }

        widgetRect.x = x;
        widgetRect.y = y;
        widgetRect.width = buttonSize;
        widgetRect.height = buttonSize;
    }

    /**
     * Calculate and set the default metrics for a single-row flow-based form.
     *
     * @param pageWidth Width of page for this item, in pixels.
     * @param pageHeight Height of page for this item, in pixels.
     * @param leftMargin Left margin for items on this page.
     * @param topMargin Top margin for items on this page.
     *
     * @throws UWIException
     */

    private void setDefaultItemLocation(int pageWidth, int pageHeight, int leftMargin, int topMargin)
        throws UWIException
    {
        FormNodeP item = null;    // This item.
        String itemWidgetLabel = null;    // Label (if applicable) for the widget.
        String itemWidgetValue = null;    // Value (if applicable) for the widget.
        int itemTypeCode = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        int boundingWidth = 0;            // Return value.
        int boundingHeight = 0;           // Return value.
        int extraWidth = 0;
        int extraHeight = 0;
        int lineThickness = 0;
        String sizeAttrValue = null;
        int itemImageWidth = 0;
        int itemImageHeight = 0;
        int size0 = 0;
        int size1 = 0;
        boolean hasImage = false;

        itemTypeCode = getItemTypeCode();

        // Set the origin for this item.  This program enforces the left-aligned flow only.

        boundingRect.x = FORMITEM_XINDENT;
        boundingRect.y = pageHeight + topMargin + FORMITEM_YINDENT;

        // Set the default widths and heights for the components of this item.

        labelRect.height = labelRect.width = 0;
        // boundingRect is not reset here. Types that reach the default case keep whatever width
        // and height they had before, -1 on first use.
        widgetRect.height = widgetRect.width = 0;

        // Begin the metrics calculation process.  First, check the values of the size[0]
        // and size[1] nodes, if expressed.

        item = getItem();
        FormNodeP sizeNode = item.dereference("size[0]", 0, 65536);

        if (sizeNode != null) {
            sizeAttrValue = sizeNode.buildTabbedList();
            StringTokenizer sizeTokenizer = new StringTokenizer(sizeAttrValue, "\t");
            // Only positive values are kept. Zero, negative or unparsable entries leave 0, which
            // means unspecified. Tokens after the second are ignored.
            if (sizeTokenizer.hasMoreTokens()) {
                String tempValue = sizeTokenizer.nextToken();
                int tempSizeValue = 0;
                if ((tempValue != null) && ((tempSizeValue = FOMUtils.stringToInt(tempValue)) > 0)) {
                    size0 = tempSizeValue;
                }
            }
            if (sizeTokenizer.hasMoreTokens()) {
                String tempValue = sizeTokenizer.nextToken();
                int tempSizeValue = 0;
                if ((tempValue != null) && ((tempSizeValue = FOMUtils.stringToInt(tempValue)) > 0)) {
                    size1 = tempSizeValue;
                }
            }
        }

        switch (itemTypeCode) {
            case XFDLCodes.FLI_LIST: {
                // List.
                computeListSize(size0, size1);
                return;
            }

            case XFDLCodes.FLI_SPACER: {
                itemWidgetValue = getLabel();
                // This type gets a 1x1 default box only when it has no label text.
                if ((itemWidgetValue == null) || (itemWidgetValue.length() == 0)) {
                    size0 = (size0 == 0) ? 1 : size0;
                    size1 = (size1 == 0) ? 1 : size1;
                }
                break;
            }

            case XFDLCodes.FLI_CHECK:
            case XFDLCodes.FLI_RADIO: {
                itemWidgetLabel = getLabel();
                size0 = (size0 == 0) ? 1 : size0;
                size1 = (size1 == 0) ? 1 : size1;
                break;
            }
            case XFDLCodes.FLI_POPUP: {
                // Popup.
                computePopupSize(size0, size1);
                return;
            }

            case XFDLCodes.FLI_COMBOBOX: {
                // Combo box.
                computeComboBoxSize(size0, size1);
                return;
            }

            case XFDLCodes.FLI_BUTTON: {
                itemImageWidth = getImageWidth();
                itemImageHeight = getImageHeight();

                if ((itemImageWidth > 0) && (itemImageHeight > 0))
                    hasImage = true;

                // An item with both image dimensions positive ignores its value text and takes no
                // default box. The image size drives it instead.
                itemWidgetValue = hasImage ? null : getValue();
                if ((itemWidgetValue == null) || (itemWidgetValue.length() == 0)) {
                    if (!hasImage) {
                        size0 = (size0 == 0) ? 1 : size0;
                        size1 = (size1 == 0) ? 1 : size1;
                    }
                }
                break;
            }

            case XFDLCodes.FLI_LABEL: {
                itemImageWidth = getImageWidth();
                itemImageHeight = getImageHeight();

                if ((itemImageWidth > 0) && (itemImageHeight > 0))
                    hasImage = true;

                itemWidgetValue = hasImage ? null : getValue();
                if ((itemWidgetValue == null) || (itemWidgetValue.length() == 0)) {
                    if (!hasImage) {
                        size0 = (size0 == 0) ? 1 : size0;
                        size1 = (size1 == 0) ? 1 : size1;
                    }
                }
                break;
            }

            case XFDLCodes.FLI_CELL: {
                // Cell.
                itemWidgetValue = getCellDisplayValue();
                size0 = (size0 == 0) ? 1 : size0;
                size1 = (size1 == 0) ? 1 : size1;
                break;
            }

            case XFDLCodes.FLI_BOX: {
                size0 = (size0 == 0) ? 1 : size0;
                size1 = (size1 == 0) ? 1 : size1;
                break;
            }

            case XFDLCodes.FLI_FIELD: {
                // This type defaults to a box 30 characters wide and one line high.
                size0 = (size0 == 0) ? 30 : size0;
                size1 = (size1 == 0) ? 1 : size1;
                itemWidgetLabel = getLabel();
                break;
            }

            case XFDLCodes.FLI_LINE: {
                // Line.
                if ((size0 <= 0) && (size1 <= 0)) {
                    size0 = 30;
                    size1 = 0;
                } else if ((size0 > 0) && (size1 > 0)) {
                    size1 = 0;
                }
                break;
            }
            default: {
                // Other item types do not support default sizes.
                return;
            }
        }

        // For text-based items, gather the label, font, and other information and calculate the bounding box.

        XFDLSize fontsize = widgetFont.measureString(itemWidgetValue, suppressExternalLeading(), getLinespacing());

        int widgetWidth = fontsize.width;
        int widgetHeight = fontsize.height;
        if (widgetWidth > 0) {
            widgetRect.width = widgetWidth;
        }

        if (widgetHeight > 0) {
            widgetRect.height = widgetHeight;
        }

        if (FOMUtils.xfdl.validOption(null, itemTypeCode, null, XFDLCodes.FLO_LABEL)) {
            if (getItem().dereferenceEx(null, null, XFDLCodes.FLO_LABEL, 65536, null) != null) {
                // From version 100663296 the label is always measured as bordered. Earlier
                // versions take the border flag from getLabelBorderWidth.
                if (versionIsAtLeast(100663296)) {
                    XFDLSize fontsize1 = labelFont.measureLabel(itemWidgetLabel, true, getLinespacing());
                    labelRect.width = fontsize1.width;
                    labelRect.height = fontsize1.height;
                } else {
                    XFDLSize fontsize1 = labelFont.measureLabel(itemWidgetLabel, getLabelBorderWidth(), getLinespacing());
                    labelRect.width = fontsize1.width;
                    labelRect.height = fontsize1.height;
                }

                // Since there is a label, then adjust the widget size accordingly (since label above widget).

                if (widgetWidth < labelRect.width)
                    widgetWidth = labelRect.width;

                // The label stacks above the widget, so the item needs the widget height plus the
                // label height, and at least the label width.
                widgetHeight += labelRect.height;
                widgetRect.y = widgetHeight + labelRect.height;
            }
        }

        if (hasImage) {
            // Since this item has an image, then size the widget relative to the size of the image.

            widgetWidth = (itemImageWidth > 0) ? itemImageWidth : widgetWidth;
            widgetRect.width = widgetWidth;

            widgetHeight = (itemImageHeight > 0) ? itemImageHeight : widgetHeight;
            widgetRect.height = widgetHeight;
        }

        // If the size attribute is given, then only consider the width and
        // height based on the size[0] and size[1] values.  Otherwise, compare
        // the font-based width and height and return the largest version.

        if (((size0 > 0)) || (size1 > 0)) {
            XFDLSize boxdims = widgetFont.measureBox(size0,
                    size1,
                    suppressExternalLeading(),
                    getLinespacing());
            boxWidth = boxdims.width;
            boxHeight = boxdims.height;
            widgetRect.width = boxWidth;
            widgetRect.height = boxHeight;

            // For the purpose of the field height, add the label height as well.

            boxHeight += labelRect.height;
        }

        // Calculate the bounding size of the entire component, based on both the
        // values and specifications.

        if (size0 > 0) {
            boundingWidth = boxWidth;
        } else {
            boundingWidth = (widgetWidth > boxWidth) ? widgetWidth : boxWidth;
        }

        if (size1 > 0) {
            boundingHeight = boxHeight;
        } else {
            boundingHeight = (widgetHeight > boxHeight) ? widgetHeight : boxHeight;
        }

        // Add the extra space around the widget to both the bounding size and the widget.

        XFDLSize extraSpace = getExtraSpace(hasImage);
        extraWidth = extraSpace.width;
        extraHeight = extraSpace.height;

        // A widget with no measured size takes the whole bounding size first, so the padding is
        // added to both once. A box 80 wide with extra 6 gives 86 for both.
        if (boundingWidth > 0) {
            if (widgetRect.width <= 0) {
                widgetRect.width = boundingWidth;
            }

            boundingWidth += extraWidth;
            widgetRect.width += extraWidth;
        }

        if (boundingHeight > 0) {
            if (widgetRect.height <= 0) {
                widgetRect.height = boundingHeight;
            }

            boundingHeight += extraHeight;
            widgetRect.height += extraHeight;
        }

        // If a width is specified for this item and the label is wider, then the
        // bounding width follows the label.

        if ((size0 > 0) && (boundingWidth < labelRect.width)) {
            labelRect.width += extraWidth;
            widgetRect.width = boundingWidth;
            boundingWidth = labelRect.width;
        }

        // Lines are one pixel across; a numeric line attribute overrides that dimension.

        if (itemTypeCode == XFDLCodes.FLI_LINE) {
            String attributeValue = null;
            boolean vertical = lineIsVertical();

            if (vertical) {
                boundingWidth = 1;
            } else {
                boundingHeight = 1;
            }

            attributeValue = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_THICKNESS, null, null);

            // A numeric line attribute sets the thickness and resets the length to the box plus
            // padding. Other values leave the 1-pixel line.
            if ((attributeValue != null) && (attributeValue.length() > 0)) {
                if (FOMUtils.stringNumeric(attributeValue)) {
                    lineThickness = FOMUtils.stringToInt(attributeValue);

                    if (vertical) {
                        boundingWidth = lineThickness;
                        boundingHeight = boxHeight + extraHeight;
                    } else {
                        boundingHeight = lineThickness;
                        boundingWidth = boxWidth + extraWidth;
                    }
                }
            }

            // A sized line thinner than 4 pixels is shortened by 4 pixels.

            if ((size0 > 0) || (size1 > 0)) {
                if (lineThickness < 4) {
                    if (vertical) {
                        boundingHeight -= 4;
                    } else {
                        boundingWidth -= 4;
                    }
                }
            }
        }

        boundingRect.width = boundingWidth;
        boundingRect.height = boundingHeight;
    }

    /**
     * This method fetches the label border width attribute for this form item.
     *
     * @return true if the label border width is greater than zero.
     *
     * @throws UWIException A problem was encountered parsing the DOM.
     */

    private boolean getLabelBorderWidth()
        throws UWIException
    {
        boolean borderFlag = false;
        String labelFlag = null;

        labelFlag = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_LABELBORDERWIDTH, null, null);

        // Non-positive values give no border. An absent attribute behaves as whatever stringToInt
        // returns for null.
        borderFlag = (FOMUtils.stringToInt(labelFlag) > 0) ? true : false;

        return(borderFlag);
    }

    /**
     * This method returns true on items where the external leading below the text
     * line should be omitted in order to keep from overlapping uppercase text with
     * the text label below it.
     */

    public boolean suppressExternalLeading()
        throws UWIException
    {
        boolean omitLeading = false;

        // Only type FLI_FIELD at version 83951616 or later omits the external leading.
        omitLeading = (versionIsAtLeast(83951616) && (getItemTypeCode() == XFDLCodes.FLI_FIELD));

        return(omitLeading);
    }

    /**
     * This method parses the linespacing attribute for text items.
     * Linespacing is handled differently than other attributes since it depends on the
     * version number.
     *
     * @return 0 if any error is encountered along the way, else the parsed value
     * assigned to the specified text item.
     *
     * @throws UWIException thrown if a problem was encountered parsing the DOM.
     */

    public int getLinespacing()
        throws UWIException
    {
        String attributeValue = null;
        int itemTypeCode = getItemTypeCode();
        int linespacing = 0;

        // Line spacing applies only to types FLI_BUTTON, FLI_LABEL and FLI_SPACER from version 83951616. Everything
        // else gets 0.
        if (versionIsAtLeast(83951616) && ((itemTypeCode == XFDLCodes.FLI_BUTTON) || (itemTypeCode == XFDLCodes.FLI_LABEL)
                    || (itemTypeCode == XFDLCodes.FLI_SPACER)))
        {
            if (!cachedLinespacingFlag) {
                // The flag is set before the lookup, so an absent node is remembered and never
                // looked up again. updateCachedNode can still supply one later.
                cachedLinespacingFlag = true;
                cachedLinespacingNode = getItem().dereferenceEx(null, null, XFDLCodes.FLO_LINESPACING, 65536, null);
            }

            if (cachedLinespacingNode != null) {
                attributeValue = cachedLinespacingNode.getLiteralEx(null);
            }

            // A missing or non-numeric value leaves the spacing at 0.
            if (FOMUtils.stringNumeric(attributeValue)) {
                linespacing = FOMUtils.stringToInt(attributeValue);
            }
        }

        return(linespacing);
    }

    /**
     * This function returns a value of true if the item is a vertical line.  A line is
     * vertical if the size[0] attribute is not specified and the size[1] is specified.
     * All other conditions mean that the line is horizontal.
     */

    private boolean lineIsVertical()
        throws UWIException
    {
        String attributeValue = null;

        // If the size[0] attribute is specified, then return false from evaluation.
        // Otherwise, only return true if the size[1] attribute is specified.

        int size0 = 0;
        int size1 = 0;

        attributeValue = getItem().getLiteralByRefEx(null, "size[0]", 0, null, null);

        if (FOMUtils.stringNumeric(attributeValue)) {
            size0 = FOMUtils.stringToInt(attributeValue);
        }

        attributeValue = getItem().getLiteralByRefEx(null, "size[1]", 0, null, null);

        if (FOMUtils.stringNumeric(attributeValue)) {
            size1 = FOMUtils.stringToInt(attributeValue);
        }

        // Non-numeric sizes count as 0. Only size[1] without size[0] is vertical: an empty size[0]
        // with size[1] of 5 is vertical, and both positive is horizontal.
        return((size1 > 0) && (size0 <= 0));
    }

    /**
     * This function returns the extra space inherent in the given item.  It takes a boolean
     * value, which is true if the item is bitmapped, false otherwise.
     *
     * @param bitmapped If this value is true, then the item represents a bitmapped item,
     * otherwise it represents a non-bitmapped item.
     *
     * @return The extra width and height of the item.
     *
     * @throws UWIException
     */

    private XFDLSize getExtraSpace(boolean bitmapped)
        throws UWIException
    {
        XFDLSize spacing;

        int itemTypeCode = getItemTypeCode();
        int extraHeight = -1;
        int extraWidth = -1;
        String extraSizeValue = null;

        switch (itemTypeCode) {
            case XFDLCodes.FLI_BOX:
            case XFDLCodes.FLI_SPACER: {
                extraHeight = 6;
                extraWidth = 6;
                break;
            }

            case XFDLCodes.FLI_BUTTON:
            case XFDLCodes.FLI_LABEL: {
                // Image-backed items get 5 pixels of padding instead of 6.
                if (bitmapped) {
                    extraHeight = 5;
                    extraWidth = 5;
                } else {
                    extraHeight = 6;
                    extraWidth = 6;
                }
                break;
            }

            case XFDLCodes.FLI_CELL: {
                // Cells get no padding.
                extraHeight = 0;
                extraWidth = 0;
                break;
            }

            case XFDLCodes.FLI_CHECK:
            case XFDLCodes.FLI_RADIO: {
                extraHeight = 6;
                extraWidth = 6;
                break;
            }

            case XFDLCodes.FLI_FIELD: {
                extraHeight = 6;
                extraWidth = 6;
                extraSizeValue = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_SCROLLHORIZ, null, null);

                // The match is exact and case-sensitive. Each "always" adds one 16-pixel
                // scrollbar, option FLO_SCROLLHORIZ to the height and option FLO_SCROLLVERT to the width.
                if ((extraSizeValue != null) && (extraSizeValue.equals("always"))) {
                    extraHeight += SCROLLBAR_HEIGHT;
                }

                extraSizeValue = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_SCROLLVERT, null, null);

                if ((extraSizeValue != null) && (extraSizeValue.equals("always"))) {
                    extraWidth += SCROLLBAR_WIDTH;
                }
                break;
            }

            case XFDLCodes.FLI_LINE: {
                extraHeight = 6;
                extraWidth = 6;
                break;
            }
            // The -1 start values never survive, because every path assigns 6 or less.
            default: {
                extraHeight = 6;
                extraWidth = 6;
                break;
            }
        }

        spacing = new XFDLSize(extraWidth, extraHeight);
        return(spacing);
    }

    /**
     * Returns the text shown by a cell item: its label, or its value if the label is empty.
     *
     * @return The cell's display text, or null if this is not a cell item.
     *
     * @throws UWIException
     */

    private String getCellDisplayValue()
        throws UWIException
    {
        String valueString = null;

        // Only type FLI_CELL yields text. Its FLO_LABEL literal is used, with the FLO_VALUE literal taken when
        // that is empty.
        if (getItemTypeCode() == XFDLCodes.FLI_CELL) {
            valueString = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_LABEL, null, null);

            if ((valueString == null) || (valueString.length() == 0)) {
                valueString = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_VALUE, null, null);
            }
        }

        return(valueString);
    }

    /**
     * Function to calculate size and extents of a list-box widget, based on the values in the
     * form.  This function considers the label as well as widget sizes in this calculation.
     */

    private void computeListSize(int columns, int rows)
        throws UWIException
    {
        // The label is measured even when empty, so this requires a label font.
        String itemLabel = getLabel();
        XFDLSize widgetSize;
        XFDLSize fontSize;

        // Get the natural width and height, plus ancillary values.

        widgetSize = getCellWidgetWidthAndHeight();
        naturalWidth = widgetSize.width;
        naturalHeight = widgetSize.height;
        // 6 pixels of padding around the content form the natural size.
        naturalWidth += 6;
        naturalHeight += 6;

        // Set the default widths and heights for the components of this item.

        labelRect.height = labelRect.width = 0;

        int widgetWidth = 0;
        int widgetHeight = 0;

        if (versionIsAtLeast(100663296)) {
            fontSize = labelFont.measureLabel(itemLabel, true, 0);
        } else {
            fontSize = labelFont.measureLabel(itemLabel, getLabelBorderWidth(), 0);
        }
        labelRect.width = fontSize.width;
        labelRect.height = fontSize.height;

        // The natural size of the whole item includes the label above the widget.

        widgetWidth = naturalWidth;

        if (widgetWidth < labelRect.width) {
            widgetWidth = labelRect.width;
        }

        widgetHeight = naturalHeight + labelRect.height;

        int boundingWidth = 0;
        int boundingHeight = 0;

        // If both the columns and rows are given, then set actual sizes based on
        // the size values.  Otherwise, use the natural size.

        if ((columns > 0) && (rows > 0)) {
            XFDLSize structSize;

            structSize = widgetFont.measureBox(columns, rows, false, 0);
            boundingWidth = structSize.width;
            boundingHeight = structSize.height;
        } else {
            boundingWidth = naturalWidth;
            boundingHeight = naturalHeight;
        }

        // The +6 applies in both branches, so an unsized list gets 6 added to a natural size that
        // already holds +6. Cells 50 wide and two 10-high rows give a natural size of 56x26, and a
        // bounding size of 62 by (32 + label height) before the zero-size overrides below.
        boundingWidth += 6;
        boundingHeight += labelRect.height + 6;

        widgetRect.width = 0;

        // A sized list narrower than its label keeps the box width for the widget and takes the
        // label width for the item. Otherwise the widget width stays 0 for calculateMetrics to
        // fill.
        if ((columns > 0) && (rows > 0) && (boundingWidth < labelRect.width)) {
            widgetRect.width = boundingWidth;
            boundingWidth = labelRect.width;
        }

        // Whenever either the rows or columns is zero, then use the calculated width.

        boundingWidth = (columns == 0) ? widgetWidth : boundingWidth;
        // A zero count falls back to the natural size, widened to the label. With a natural size
        // of 56x26 and a 40x12 label, that is width 56 and height 26 + 12 = 38.
        boundingHeight = (rows == 0) ? widgetHeight : boundingHeight;

        // Make the label rectangle consistent with the widget width.

        labelRect.width = (labelRect.width > boundingWidth) ? boundingWidth : labelRect.width;

        // The widget gets everything below the label.
        widgetRect.height = boundingHeight - labelRect.height;

        boundingRect.width = boundingWidth;
        boundingRect.height = boundingHeight;

    }

    /**
     * Function to calculate the extents of a combo-box widget, based on the default
     * values in the form.
     *
     * @param columns Specified size[0] value, or zero if empty or zero.
     * @param rows Specified size[1] value, or zero if empty or zero.
     *
     * @throws UWIException
     */

    private void computeComboBoxSize(int columns, int rows)
        throws UWIException
    {
        String itemLabel = getLabel();
        int widgetWidth = 0;
        int boundingHeight = 0;
        int width = 0;
        int height = 0;
        int itemLabelHeight = 0;
        int itemLabelWidth = 0;
        int charheight = 0;

        // Calculate the measurements of the label, if present.

        if ((itemLabel != null) && (itemLabel.length() > 0)) {

            if (versionIsAtLeast(100663296)) {
                XFDLSize fontsize = labelFont.measureLabel(itemLabel, true, 0);

                itemLabelWidth = fontsize.width;
                itemLabelHeight = fontsize.height;
            } else {
                XFDLSize fontsize = labelFont.measureLabel(itemLabel, getLabelBorderWidth(), 0);

                itemLabelWidth = fontsize.width;
                itemLabelHeight = fontsize.height;
            }
        }

        // Calculate the size of the widget, using the size specified (if any)
        // or the widest cell (if any).

        charheight = widgetFont.getSingleLineHeight(false);

        XFDLSize widgetSize = getCellWidgetWidthAndHeight();
        naturalWidth = widgetSize.width;
        naturalHeight = widgetSize.height;

        // The button offset starts from the raw widest cell, before the +6 padding.
        int spaceWidth = naturalWidth;

        naturalWidth += 6;
        naturalHeight += 6;

        width = 0;
        height = 0;

        // A box is used only when both counts are given. Otherwise the width follows the widest
        // cell and the height one text line.
        if ((columns > 0) && (rows > 0)) {
            XFDLSize structSize = widgetFont.measureBox(columns, rows, false, 0);

            width = structSize.width;
            height = structSize.height;
        }

        // Calculate the size of the widget based on the aforementioned conditions.

        if (width > 0) {
            widgetWidth = width;
        } else {
            widgetWidth = (spaceWidth > 0) ? spaceWidth : 0;
        }

        // Shift by the space for the button.

        widgetWidth += 24;

        if (height > 0) {
            boundingHeight = height;
        } else {
            boundingHeight = charheight;
        }

        // The height adds 6 of padding and the label height: a 14-pixel line and a 12-pixel label
        // give 32.
        boundingHeight += (6 + itemLabelHeight);

        // Verify that the comboboxes are OK relative to the label size.

        width = (widgetWidth < itemLabelWidth) ? itemLabelWidth : widgetWidth;

        labelRect.width = (itemLabelWidth < widgetWidth) ? itemLabelWidth : width;
        labelRect.height = itemLabelHeight;

        widgetRect.width = widgetWidth;
        // The widget is one line high regardless of rows.
        widgetRect.height = widgetFont.getHeight() + 6;

        boundingRect.width = width;
        boundingRect.height = boundingHeight;
    }

    /**
     * Function to calculate size and extents of a popup widget, based on the values in
     * the form.  This function considers the label as well as widget sizes in this
     * calculation.
     */

    private void computePopupSize(int columns, int rows)
        throws UWIException
    {
        String itemLabel = getLabel();
        XFDLSize strSize;
        XFDLSize widgetSize;

        int size0or1Valued = 0;

        widgetRect.width = 0;

        // Assume that the entire structure size is devoted to the widget, unless
        // otherwise specified.

        widgetSize = getCellWidgetWidthAndHeight();
        naturalWidth = widgetSize.width;
        naturalHeight = widgetSize.height;

        int spaceWidth = naturalWidth;

        naturalWidth += 6;
        naturalHeight += 6;

        // The label text is measured with the widget font because it is drawn inside the widget,
        // not above it; labelRect.height is 0 below.
        strSize = widgetFont.measureString(itemLabel, false, 0);
        int strWidth = strSize.width;

        // The width fits the wider of the label and any cell, plus the button: a 70 label and 50
        // cells give 94.
        if (strWidth < spaceWidth)
            strWidth = spaceWidth;

        strWidth += 24;    // Shift by the space for the button.

        // Override the values with the absolute values of the size hint, if given.

        if (columns < 1) {
            size0or1Valued = 0;
            columns = 1;
        } else {
            size0or1Valued = 1;
        }

        if (rows < 1) {
            rows = 1;
        }

        XFDLSize structSize = widgetFont.measureBox(columns, rows, false, 0);

        int widgetWidth = structSize.width;
        int widgetHeight = structSize.height;
        widgetWidth += 24;    // Shift by the space for the button.
        widgetHeight += 6;

        if (size0or1Valued == 0) {
            widgetWidth = strWidth;
        }

        int boundingWidth = widgetWidth;
        int boundingHeight = widgetHeight;
        // The label is never wider than the item.
        labelRect.width = (strWidth < boundingWidth) ? strWidth : boundingWidth;
        labelRect.height = 0;
        widgetRect.width = widgetWidth;

        widgetRect.height = widgetFont.getHeight() + 6;

        boundingRect.width = boundingWidth;
        boundingRect.height = boundingHeight;
    }

    /**
     * Function to calculate and return the dimensions of the widget portion of a combobox
     * or list or popup.  This represents the matrix of cell data and their values.
     *
     * @return The widest cell value and the summed height of all cell values.
     *
     * @throws UWIException thrown if there was a problem during this calculation.
     */

    private XFDLSize getCellWidgetWidthAndHeight()
        throws UWIException
    {
        int maxWidth = 0;

        FormNodeP itemNode = null;
        FormNodeP rowNode = null;

        itemNode = getItem();
        XFDLSize widgetSize = null;
        widgetSize = new XFDLSize();

        String rowSID = itemNode.getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
        // Without the FLO_GROUP literal there are no cells, and the result is 0x0.
        if (rowSID == null) {
            // There are no cells, so no size.
            return(widgetSize);
        }

        // Cells are looked up among the item's siblings, so the item must have a parent.
        FormNodeP rowsNode = itemNode.getParent();

        // Walk through the cells that belong to this item.

        rowNode = rowsNode.dereferenceEx(null, rowSID, XFDLCodes.FLI_CELL, 196609, null);
        while (rowNode != null) {
            String cellDisplayValue = rowNode.getLiteralByRefEx(null, null, XFDLCodes.FLO_VALUE, null, null);
            XFDLSize fontsize = widgetFont.measureString(cellDisplayValue, false, 0);
            int tempWidth = fontsize.width;
            int tempHeight = fontsize.height;

            // Heights add up row by row, and the width is the widest cell.
            widgetSize.height += tempHeight;

            if (maxWidth < tempWidth) {
                maxWidth = tempWidth;
            }
            rowNode = rowNode.dereferenceEx(null, rowSID, XFDLCodes.FLI_CELL, 196608, null);
        }
        widgetSize.width = maxWidth;

        return(widgetSize);
    }

    /**
     * Returns the label of the item.
     *
     * @return A String representing the item's label, or an empty string if none is given.
     *
     * @throws UWIException
     */

    public String getLabel()
        throws UWIException
    {
        String label = null;

        if (!cachedLabelFlag) {
            cachedLabelFlag = true;
            cachedLabelNode = getItem().dereferenceEx(null, null, XFDLCodes.FLO_LABEL, 65536, null);
        }

        // Even with a label node, the label reads as empty when no label font was created, which
        // happens when the type does not support option FLO_LABEL. Never returns null.
        if ((cachedLabelNode != null) && (labelFont != null)) {
            label = cachedLabelNode.getLiteralEx(null);
        }

        if (label == null)
            label = "";

        return(label);
    }

    /**
     * Returns the value of the item.
     *
     * @return A String representing the item's value, or an empty string if none is given.
     *
     * @throws UWIException
     */

    public String getValue()
        throws UWIException
    {
        String itemValue = null;
        int itemType = getItemTypeCode();

        // The flag is set only once a node is found. While the item has no value node, every call
        // repeats the lookup.
        if (!cachedValueFlag) {
            cachedValueNode = getItem().dereferenceEx(null, null, XFDLCodes.FLO_VALUE, 65536, null);
            if (cachedValueNode != null) {
                cachedValueFlag = true;
            }
        }

        if (cachedValueNode != null) {
            // Types FLI_CHECK, FLI_LIST, FLI_POPUP and FLI_RADIO report their value whatever the font. All other
            // types report an empty value when there is no widget font. Never returns null.
            switch (itemType) {
                case XFDLCodes.FLI_CHECK:
                case XFDLCodes.FLI_LIST:
                case XFDLCodes.FLI_POPUP:
                case XFDLCodes.FLI_RADIO: {
                    itemValue = cachedValueNode.getLiteralEx(null);
                    break;
                }
                default: {
                    if (widgetFont != null) {
                        itemValue = cachedValueNode.getLiteralEx(null);
                    }
                    break;
                }
            }
        }

        if (itemValue == null) {
            itemValue = "";
        }

        return(itemValue);
    }

    /**
     * Returns the display value of the item.  The difference between the display value
     * of a cell item and the value of a cell item is that the display value is more
     * often used for the printer and display side of things.  This means that the label
     * of the cell item is more applicable than the value of the cell item.  This routine
     * is generic enough to be invoked by any object but is only returning valid values
     * for the following object types:
     *
     * Cell              - Returns the cell label or value.
     * Popup             - Returns the value of the selected cell, or the popup's label.
     * All others        - Returns the object's value.
     *
     * @return A String representing the item's displayed value, or an empty string if none is given.
     *
     * @throws UWIException thrown if there was a problem parsing the DOM.
     */

    public String getDisplayValue()
        throws UWIException
    {
        FormNodeP item = null;
        String  valueString = null;

        if (getItemTypeCode() == XFDLCodes.FLI_CELL) {
            // A cell shows its label, or its value when the label is empty.
            valueString = getLabel();

            if ((valueString == null) || (valueString.length() == 0)) {
                valueString = getValue();
            }
        } else if (getItemTypeCode() == XFDLCodes.FLI_POPUP) {
            item = getItem();
            if (item != null) {
                String identifierValue = getValue();

                if (identifierValue == null || identifierValue.length() == 0) {
                    identifierValue = null;
                } else {
                    String popupGroup = null;
                    String cellGroup = null;

                    FormNodeP page = getPage();
                    // The value is an identifier resolved on the page.
                    FormNodeP selectedItem = page.dereferenceEx(null, identifierValue, 0, 131072, null);
                    if (selectedItem != null) {
                        popupGroup = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
                        cellGroup = selectedItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
                    }

                    // The selected item counts only when both the popup and it carry a non-empty
                    // FLO_GROUP literal.
                    if ((popupGroup == null) || (popupGroup.length() == 0) || (cellGroup == null) || (cellGroup.length() == 0)) {
                        selectedItem = null;
                    }

                    if (selectedItem != null) {
                        boolean isSelectable = true;
                        boolean isVisible = true;
                        String activeValue;
                        String typeValue;

                        activeValue = selectedItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_ACTIVE, null, null);
                        typeValue = selectedItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_TYPE, null, null);

                        // A hidden or non-selectable item shows "" rather than falling back to the
                        // popup's label.
                        if ((activeValue != null) && activeValue.equals("off")) {
                            isVisible = false;
                        }

                        if ((typeValue != null) && !typeValue.equals("select")) {
                            isSelectable = false;
                        }

                        if (isVisible && isSelectable) {
                            valueString = selectedItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_VALUE, null, null);
                        }

                        if (valueString == null) {
                            valueString = "";
                        }
                    }
                }

                // The popup's own FLO_LABEL literal is shown only when there is no value or no usable
                // selected item.
                if (valueString == null) {
                    valueString = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_LABEL, null, null);
                }
            }
        } else {
            valueString = getValue();
        }

        return((valueString != null) ? valueString : "");
    }

    /**
     * An interface for determining whether this item is in the toolbar.
     *
     * @return true if this item is in a toolbar frame.
     */

    public boolean inToolbar()
    {
        boolean flag = false;

        // An item with no list is never treated as in a toolbar.
        if (itemList != null) {
            flag = itemList.getToolbarFlag();
        }

        return(flag);
    }

    /**
     * A function used to get the MeasurableItemList associated with this object.
     *
     * @return A MeasurableItemList object.
     */

    public MeasurableItemList getItemList()
    {
        return(itemList);
    }

    /**
     * This routine updates the cached node within the current object.
     */

    public void updateCachedNode(FormNodeP node)
        throws UWIException
    {
        // The cached flags are not set here. If getLabel or getValue has not yet run its own
        // lookup, that first lookup replaces the node stored here.
        switch (node.getRefCode()) {

            case XFDLCodes.FLO_LABEL:
                cachedLabelNode = node;
                break;

            case XFDLCodes.FLO_VALUE:
                cachedValueNode = node;
                break;

            case XFDLCodes.FLO_LINESPACING:
                cachedLinespacingNode = node;
                break;

            default:
                break;
        }
    }

    /**
     * Returns the bounding height of the entire item.  Math done as necessary to ensure widget fits
     * into the item bounding rectangle.
     *
     * @return Bounding height of the entire item, in pixels.
     */

    public int getBoundingHeight()
    {
        return(boundingRect.height);
    }

    /**
     * Returns the bounding width of the entire item.  Math done as necessary to ensure widget fits inside the
     * item bounding rectangle.
     *
     * @return Bounding width of the entire item, in pixels.
     */

    public int getBoundingWidth()
    {
        return(boundingRect.width);
    }

    /**
     * Returns the bounding Y-location of the entire item (i.e., upper-left-hand corner).
     *
     * @return Bounding Y-location of the entire item, in pixels.
     */

    public int getBoundingY()
    {
        return(boundingRect.y);
    }

    /**
     * Returns the bounding X-location of the entire item (i.e., upper-left-hand corner).
     *
     * @return Bounding X-location of the entire item, in pixels.
     */

    public int getBoundingX()
    {
        return(boundingRect.x);
    }

    /**
     * Returns the bounding rectangle of the entire item.
     *
     * @return Bounding rect of the entire item, in pixels.
     */

    public Rectangle getBoundingRect()
    {
        // Callers receive a copy, so changing it does not move the item.
        return(new Rectangle(boundingRect.x, boundingRect.y, boundingRect.width, boundingRect.height));
    }

    /**
     * Returns the height of the label associated with the entire item, if present.
     *
     * @return Label rect height, in pixels.
     */

    public int getLabelHeight()
    {
        return(labelRect.height);
    }

    /**
     * Returns the width of the label associated with the entire item, if present.
     *
     * @return Label rect width, in pixels.
     */

    public int getLabelWidth()
    {
        return(labelRect.width);
    }

    /**
     * Returns the Y-value of the label associated with the entire item, if present.
     *
     * @return Label rect Y-value, in pixels.
     */

    public int getLabelY()
    {
        return(labelRect.y);
    }

    /**
     * Returns the X-value of the label associated with the entire item, if present.
     *
     * @return Label rect X-value, in pixels.
     */

    public int getLabelX()
    {
        return(labelRect.x);
    }

    /**
     * Returns the rect of the label associated with the entire item, if present.
     *
     * @return Label rect, in pixels.
     */
    public Rectangle getLabelRect()
    {
        // Callers receive a copy.
        return(new Rectangle(labelRect.x, labelRect.y, labelRect.width, labelRect.height));
    }

    /**
     * Returns the height of the widget associated with the entire item, if present.
     *
     * @return widget rect height, in pixels.
     */

    public int getWidgetHeight()
    {
        return(widgetRect.height);
    }

    /**
     * Returns the width of the widget associated with the entire item, if present.
     *
     * @return widget rect width, in pixels.
     */

    public int getWidgetWidth()
    {
        return(widgetRect.width);
    }

    /**
     * Returns the Y-value of the widget associated with the entire item, if present.
     *
     * @return widget rect Y-value, in pixels.
     */

    public int getWidgetY()
    {
        return(widgetRect.y);
    }

    /**
     * Returns the X-value of the widget associated with the entire item, if present.
     *
     * @return widget rect X-value, in pixels.
     */

    public int getWidgetX()
    {
        return(widgetRect.x);
    }

    /**
     * Returns the rectangle of the widget associated with the entire item, if present.
     *
     * @return widget rect, in pixels.
     */

    public Rectangle getWidgetRect()
    {
        // Callers receive a copy.
        return(new Rectangle(widgetRect.x, widgetRect.y, widgetRect.width, widgetRect.height));
    }

    /**
     * Returns the width of this item's image.  The default implementation has no image;
     * subclasses override this as applicable.
     */

    public int getImageWidth()
    {
        return(0);
    }

    /**
     * Returns the height of this item's image.  The default implementation has no image;
     * subclasses override this as applicable.
     */

    public int getImageHeight()
    {
        return(0);
    }

    /**
     * This routine returns the state of the cachedValueFlag instance variable.
     */

    public boolean getCachedValueFlag()
    {
        return(cachedValueFlag);
    }

    /**
     * This routine sets the state of the cachedValueFlag instance variable to true.
     */

    public void setCachedValueFlag()
    {
        cachedValueFlag = true;
    }

    /**
     * This routine returns the cached value node attribute.
     */

    public FormNodeP getCachedValueNode()
    {
        return(cachedValueNode);
    }

    /**
     * This routine sets the cachedValueNode instance variable with the proper FN value.
     */

    public void setCachedValueNode(FormNodeP cachedValueNode)
    {
        this.cachedValueNode = cachedValueNode;
    }

    /**
     * Returns the processor for this item.
     */

    public ItemLocationProcessor getProcessor()
    {
        return(processor);
    }

    /**
     * This method returns the Font object used to paint the widget of this form item.
     *
     * @return XFDLFont object used to paint the widget of this form item.
     */

    public XFDLFont getFont()
    {
        return(widgetFont);
    }

    /**
     * This method returns the Font object used to paint the label above this form item.
     *
     * @return XFDLFont object used to paint labels for this form item.
     */

    public XFDLFont getLabelFont()
    {
        return(labelFont);

    }

    /**
     * A utility function used to return the version of the form being parsed.
     *
     * @return The version number of the form being rendered.
     *
     * @throws UWIException thrown if there was a problem during this calculation.
     */

    int getFormVersion()
        throws UWIException
    {
        return(itemList.getFormVersion(getItem()));
    }

    /**
     * A basic implementation of isTabbable().  Returns false
     */

    public boolean isTabbable()
    {
        return(false);
    }

    /**
     * Returns the identifier of this item as assigned by the item list.
     *
     * @return String representing the identifier of this item.
     */

    public String getIdentifier()
        throws UWIException
    {
        return(itemList.getItemSID(this));
    }
}
