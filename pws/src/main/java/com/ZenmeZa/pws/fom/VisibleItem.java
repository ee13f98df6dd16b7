package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.error.UWIRuntimeException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.printing.ImageObject;
import com.ZenmeZa.xfdl.FormNodeP;

/**
 * VisibleItem encapsulates a ZenmeZa XFDL visible control item object, and provides methods
 * for setting and retrieving the item's properties.
 */
public class VisibleItem extends MeasurableItem
{
	// ********** FIELDS
	/**
	 * A constant used to describe a form field scroll policy of default.
	 */
	public final static int FORMFIELD_SCROLLDEFAULT = 0;

	/**
	 * A constant used to describe a form field scroll policy of always.
	 */
	public final static int FORMFIELD_SCROLLALWAYS = 1;

	/**
	 * A constant used to describe a form field scroll policy of never.
	 */
	public final static int FORMFIELD_SCROLLNEVER = 2;
	
	/**
	 * A constant used to describe a form field scroll policy of fixed.
	 */
	public final static int FORMFIELD_SCROLLFIXED = 3;

	/**
	 * A constant used to describe a form field read/write policy of read write.
	 */
	public final static int FORMFIELD_READWRITE = 0;

	/**
	 * A constant used to describe a form field read/write policy of read only.
	 */
	public final static int FORMFIELD_READONLY = 1;

	/**
	 * A constant used to describe a form field read/write policy of write only.
	 */
	public final static int FORMFIELD_WRITEONLY = 2;

	/**
	 * A constant used to describe a justification of default.
	 */
	public final static int FORMJUSTIFY_DEFAULT = 0;

	/**
	 * A constant used to describe a justification of left.
	 */
	public final static int FORMJUSTIFY_LEFT = 1;

	/**
	 * A constant used to describe a justification of center.
	 */
	public final static int FORMJUSTIFY_CENTER = 2;

	/**
	 * A constant used to describe a justification of right.
	 */
	public final static int FORMJUSTIFY_RIGHT = 3;

	private boolean		             printMode;

	private ImageObject image;

	private String nextTabItemRef;
	private String prevTabItemRef;

	/**
	 * Each node field holds the result of a one-time lookup, and its flag below records that the
	 * lookup already ran. A null node with its flag set therefore means "nothing found", not "not
	 * looked up yet". updateCachedNode replaces nodes but never touches the flags.
	 */
	FormNodeP cachedVisibleNode;
	FormNodeP cachedActiveNode;
	FormNodeP cachedJustifyNode;
	FormNodeP cachedBorderNode;
	FormNodeP cachedLBorderNode;
	FormNodeP cachedBGColorNode;
	FormNodeP cachedLBGColorNode;
	FormNodeP cachedLFontColorNode;

	boolean cachedVisibleFlag;
	boolean cachedActiveFlag;
	boolean cachedJustifyFlag;
	boolean cachedBorderFlag;
	boolean cachedLBorderFlag;
	boolean cachedBGColorFlag;
	boolean cachedLBGColorFlag;
	boolean cachedLFontColorFlag;


	// ********** CONSTRUCTORS
	/**
	 * Creates a new VisibleItem instance.
	 *
	 * @param  printMode  A boolean field for printMode activation.
	 * @param  parent     The parent item list
	 * @param  item       The form node of this item.
	 * @param  page       The page containing this item.
	 */
	public VisibleItem(boolean printMode, MeasurableItemList parent, FormNodeP item, FormNodeP page) throws UWIException
	{
		super(parent, item, page);

		this.printMode = printMode;

		nextTabItemRef = null;
		prevTabItemRef = null;

		// Must run after super, because it reads the item and its type code set up by the parent.
		updateImageObject();
	}

	public String getNextTabItemRef()
	{
		return nextTabItemRef;
	}

	public String getPrevTabItemRef()
	{
		return prevTabItemRef;
	}

	void setNextTabItem(String nextTabItemRef)
	{
		this.nextTabItemRef = nextTabItemRef;
	}

	/**
	 * Forms nextTabItemRef.
	 * @param item  the VisibleItem to use when paired with <I>this</I> 
	 * @throws UWIException  an error occured
	 */
	void setNextTabItem(VisibleItem item) throws UWIException {
		// A null item or the item itself clears the link, so an item never tabs to itself. The
		// link is stored as the item list's reference string.
		nextTabItemRef = (item == this || item == null) ? null : getItemList().getItemRef(item);
	}

	void setPrevTabItem(String prevTabItemRef)
	{
		this.prevTabItemRef = prevTabItemRef;
	}

	/**
	 * Forms prevTabItemRef.
	 * @param item  the VisibleItem to use when paired with <I>this</I> 
	 * @throws UWIException  an error occured
	 */
	void setPrevTabItem(VisibleItem item) throws UWIException
	{
		// Same rule as setNextTabItem: a null item or the item itself clears the link.
		prevTabItemRef = (item == this || item == null) ? null : getItemList().getItemRef(item);
	}



	/**
	 * Drop any previous image first, so an item that no longer yields image data ends up with null
	 * rather than a stale image.
	 */
	public void updateImageObject() throws UWIException{
		if(image != null) image = null;
		
		FormNodeP src = null;

		// Image data is looked up only for item types where option FLO_IMAGE is valid.
		if(FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_IMAGE))
			src = getItem().dereference("image->mimedata", 0, 65536);
			
		if(src != null) image = new ImageObject(src);
	}

	public ImageObject getImageObject(){
		return image;
	}
	
	/**
	 * Retrieves the background color.
	 *
	 * @return    an instance of an XFDLColor object containing the background color
	 */
	public XFDLColor getBackgroundColor() throws UWIException
	{
		FormNodeP background = null;

		// Print mode reads code FLO_PRINTBGCOLOR first and falls back to FLO_BGCOLOR at the next step. The per-item
		// cache applies only outside print mode, so printing always re-reads the item.
		int itype = getItemTypeCode(), code = (printMode)? XFDLCodes.FLO_PRINTBGCOLOR : XFDLCodes.FLO_BGCOLOR;
		
		// dereference the background color (if it's allowed)
		if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, code) &&
			(cachedBGColorFlag==false || printMode==true))
		{
			background = getItem().dereference(null, code, 65536);
		}

		if (background==null && printMode==true && FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_BGCOLOR))
			background = getItem().dereference(null, XFDLCodes.FLO_BGCOLOR, 65536);

		// if the item doesn't know how, let's get it from the page, if any,
		// and if the item has never asked before
		if ((cachedBGColorFlag==false || printMode==true) && background == null &&
			itype!=XFDLCodes.FLI_BUTTON && itype!=XFDLCodes.FLI_FIELD && itype!=XFDLCodes.FLI_POPUP &&
			itype!=XFDLCodes.FLI_CHECK && itype!=XFDLCodes.FLI_COMBOBOX && itype!=XFDLCodes.FLI_LIST &&
			itype!=XFDLCodes.FLI_RADIO && itype!=XFDLCodes.FLI_LINE && itype!=XFDLCodes.FLI_LABEL)
		{
			// the form settings, once they have been looked up below
			FormNodeP formSettings = null;

			// The toolbar is consulted only when the item list has its toolbar flag set, and never
			// for type FLI_GLOBAL.
			if (itype != XFDLCodes.FLI_GLOBAL && getItemList().getToolbarFlag())
			{
				FormNodeP toolbar = getPage().dereference(null, XFDLCodes.FLI_TOOLBAR, 0x50001);
				if(toolbar != null)
					background = toolbar.dereference(null, code, 65536);
			}
			// Inherit from the page, then from the form settings. The item list caches the parsed
			// result per code, even when it is null, so a miss is not looked up again for every
			// item. Returning from here skips the per-item cache below, so cachedBGColorFlag stays
			// false for items with inherited colors.
			if (background==null)
			{
				Object inheritedColor = null;
				
				// try the page cache first
				if (getItemList().isCached(code) == false)
				{
					// try to get it from the current page
					background = getPage().getChildren().dereference(null, code, 65536);

					// try to get it from the global settings, then, if it's null
					if (background == null) 
					{
						// try to dereference through the form's form settings
						formSettings = getForm().getChildren().getChildren();
						background = formSettings.dereference(null, code, 65536);
					}

					// parse it, if we can
					if (background != null)
						inheritedColor = XFDLColor.parseColor(background);

					// cache the result, even if we got nothing
					getItemList().setCache(code, inheritedColor);
				}
				else inheritedColor = getItemList().getCache(code);

				// if there's something there, return it
				if (inheritedColor != null)
					return (XFDLColor)inheritedColor;
				// A node was found but could not be parsed, so drop it rather than let the raw
				// node reach the per-item default below.
				background = null;
			}

			// In print mode, a miss on the print code is retried with the ordinary code FLO_BGCOLOR
			// before falling back to the defaults.
			if (background==null && printMode)
			{
				Object inheritedColor = null;
				
				// try the page cache first
				if (getItemList().isCached(XFDLCodes.FLO_BGCOLOR) == false)
				{
					// try to get it from the current page
					background = getPage().getChildren().dereference(null, XFDLCodes.FLO_BGCOLOR, 65536);

					// try to get it from the global settings, then, if it's null
					if (background==null) 
					{
						formSettings = getForm().getChildren().getChildren();
						background = formSettings.dereference(null, XFDLCodes.FLO_BGCOLOR, 65536);
					}

					// parse it, if we can
					if (background != null)
						inheritedColor = XFDLColor.parseColor(background);

					// cache the result, even if we got nothing
					getItemList().setCache(XFDLCodes.FLO_BGCOLOR, inheritedColor);
				}
				else inheritedColor = getItemList().getCache(XFDLCodes.FLO_BGCOLOR);

				// if there's something there, return it
				if (inheritedColor != null)
					return (XFDLColor)inheritedColor;
				background = null;
			}
		}

		// cache this when not printing
		if (!printMode)
		{
			// The first non-print call stores whatever was found, including null, and later calls
			// reuse it until updateCachedNode replaces the node.
			if (cachedBGColorFlag==false)
			{
				cachedBGColorFlag = true;
				cachedBGColorNode = background;
			}
			else background = cachedBGColorNode;
		}

		XFDLColor color;

		// Defaults by type: FLI_BUTTON grey, FLI_LABEL transparent, all others white. The same per-type
		// default is handed to the constructor when a node exists.
		if (background != null && FOMUtils.xfdl.validOption(null, itype, null, code))
		{
			switch(itype)
			{
				case XFDLCodes.FLI_BUTTON:
					color = new XFDLColor(background, XFDLColor.GREY);
					break;
				case XFDLCodes.FLI_LABEL:
					color = new XFDLColor(background, XFDLColor.TRANSPARENT);
					break;
				default:
					color = new XFDLColor(background, XFDLColor.WHITE);
					break;
			}
		}
		else {
			switch(itype)
			{
				case XFDLCodes.FLI_BUTTON:
					color = XFDLColor.GREY;
					break;
				case XFDLCodes.FLI_LABEL:
					color = XFDLColor.TRANSPARENT;
					break;
				default:
					color = XFDLColor.WHITE;
					break;
			}
		}

		return color;
	}

	/**
	 * Retrieves the label background color.
	 *
	 * @return    an instance of an XFDLColor object containing the background color
	 */
	public XFDLColor getLabelBackgroundColor() throws UWIException
	{
		FormNodeP background = null;

		int code = (printMode )? XFDLCodes.FLO_PRINTLABELBGCOLOR : XFDLCodes.FLO_LABELBGCOLOR;
		
		if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, code) &&
			(cachedLBGColorFlag==false || printMode==true))
		{
			background = getItem().dereference(null, code, 65536);
		}

		if (background==null && printMode==true &&
			FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_LABELBGCOLOR))
		{
			background = getItem().dereference(null, XFDLCodes.FLO_LABELBGCOLOR, 65536);
		}

		// cache this when not printing
		if (printMode==false)
		{
			if (cachedLBGColorFlag==false)
			{
				cachedLBGColorFlag = true;
				cachedLBGColorNode = background;
			}
			else background = cachedLBGColorNode;
		}

		XFDLColor color;

		if (background == null || FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, code)==false)
			color = XFDLColor.TRANSPARENT;
		else color =  new XFDLColor(background, 255, 255, 255, true);

		return color;
	}

	/**
	 * Retrieves the foreground font color of the item.
	 *
	 * @return    an instance of an XFDLColor object containing the font color
	 */
	public XFDLColor getFontColor() throws UWIException
	{
		FormNodeP fontColor = null;
		int itype = getItemTypeCode();

		int code = (printMode) ? XFDLCodes.FLO_PRINTFONTCOLOR : XFDLCodes.FLO_FONTCOLOR;
		
		if (FOMUtils.xfdl.validOption(null, itype, null, code) &&
			(cachedFontColorFlag==false || printMode==true))
		{
			// The ordinary code goes through the shared font-color cache, which is filled only
			// when a node is found. A missing color is therefore looked up again on every call.
			if (code == XFDLCodes.FLO_FONTCOLOR)
			{
				if (getCachedFontColorNode() != null)
					fontColor = getCachedFontColorNode();
				else
				{
					fontColor = getItem().dereference(null, code, 65536);
					if(fontColor != null)
					{
						setCachedFontColorNode(fontColor);
						setCachedFontColorFlag();
					}
				}
				
			}
			else
				fontColor = getItem().dereference(null, code, 65536);
				
		}

		// In print mode, a miss on FLO_PRINTFONTCOLOR falls back to FLO_FONTCOLOR through the same cache.
		if (fontColor == null && printMode==true && FOMUtils.xfdl.validOption(null, itype, null, XFDLCodes.FLO_FONTCOLOR))
		{
			if (getCachedFontColorFlag())
			{
				fontColor = getCachedFontColorNode();
			}
			else
			{
				fontColor = getItem().dereference(null, XFDLCodes.FLO_FONTCOLOR, 65536);
				if(fontColor != null)
				{
					setCachedFontColorNode(fontColor);
					setCachedFontColorFlag();
				}
			}
		}

		// Types FLI_CHECK and FLI_RADIO never inherit a font color from the page or form.
		if (itype!=XFDLCodes.FLI_CHECK && itype!=XFDLCodes.FLI_RADIO &&
			(cachedFontColorFlag==false || printMode==true) && fontColor==null)
		{
			Object inheritedColor = null;
			
			// try the page cache first
			if (getItemList().isCached(code) == false)
			{
				// try to get it from the current page
				fontColor = getPage().getChildren().dereference(null, code, 65536);

				// try to get it from the global settings, then, if it's null
				if (fontColor==null) 
				{
					// grab the form settings
					FormNodeP formSettings = getForm().getChildren().getChildren();
					fontColor = formSettings.dereference(null, code, 65536);
				}

				if (fontColor!=null)
					inheritedColor = XFDLColor.parseColor(fontColor);

				// cache the value--may be null
				getItemList().setCache(code, inheritedColor);
			}
			else inheritedColor = getItemList().getCache(code);

			// if we got something, return it
			if (inheritedColor != null)
				return (XFDLColor)inheritedColor;
			fontColor = null;
		}

		// cache this when not printing
		if (printMode==false)
		{
			// Only a found node is stored. Otherwise the cached node, possibly null, is used.
			if (cachedFontColorFlag==false && fontColor != null)
			{
				cachedFontColorFlag = true;
				cachedFontColorNode = fontColor;
			}
			else fontColor = cachedFontColorNode;
		}

		// The default is (255,0,0) for types FLI_CHECK and FLI_RADIO and (0,0,0) for all others.
		int red = (itype == XFDLCodes.FLI_CHECK || itype == XFDLCodes.FLI_RADIO)? 255 : 0;

		XFDLColor color;
		
		if (fontColor == null || FOMUtils.xfdl.validOption(null, itype, null, code)==false)
			color = new XFDLColor(red, 0, 0, false);
		else
			color = new XFDLColor(fontColor, red, 0, 0, false);

		return color;
	}

	/**
	 * Retrieves the label font color.
	 *
	 * @return    an instance of an XFDLColor object containing the font color
	 */
	public XFDLColor getLabelFontColor() throws UWIException
	{
		FormNodeP labelFontColor = null;

		int code = (printMode) ? XFDLCodes.FLO_PRINTLABELFONTCOLOR : XFDLCodes.FLO_LABELFONTCOLOR;
		
		if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, code) &&
			(cachedLFontColorFlag==false || printMode==true))
		{
			labelFontColor = getItem().dereference(null, code, 65536);
		}

		if (labelFontColor == null && printMode==true &&
			FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_LABELFONTCOLOR))
		{
			labelFontColor = getItem().dereference(null, XFDLCodes.FLO_LABELFONTCOLOR, 65536);
		}

		// As with the other colors, an inherited value is returned straight from the item-list
		// cache without setting the per-item flag.
		if ((cachedLFontColorFlag==false || printMode==true) && labelFontColor==null)
		{
			Object inheritedColor = null;
			
			// try the page cache first
			if (getItemList().isCached(code) == false)
			{
				// try to get it from the current page
				labelFontColor = getPage().getChildren().dereference(null, XFDLCodes.FLO_FONTCOLOR, 65536);

				// if that didn't work, get it from the global settings
				if (labelFontColor==null)
				{
					labelFontColor = getForm().getChildren().getChildren().dereference(null, XFDLCodes.FLO_FONTCOLOR, 65536);
				}

				// parse it, if we got it
				if (labelFontColor != null)
					inheritedColor = XFDLColor.parseColor(labelFontColor);

				// set it
				getItemList().setCache(code, inheritedColor);
			}
			else inheritedColor = getItemList().getCache(code);
			
			// if we got something, return it
			if (inheritedColor != null)
				return (XFDLColor)inheritedColor;
			labelFontColor = null;
		}	

		// Unlike getFontColor, this sets the flag even when nothing was found, so later non-print
		// calls return black without another lookup.
		if (printMode == false)
		{
			if (cachedLFontColorFlag)
				labelFontColor = cachedLFontColorNode;
			else
			{
				cachedLFontColorFlag = true;
				cachedLFontColorNode = labelFontColor;
			}
		}

		XFDLColor color;

		if (labelFontColor==null || FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, code)==false)
			color = XFDLColor.BLACK;
		else color = new XFDLColor(labelFontColor, XFDLColor.BLACK);

		return color;
	}

	public int getImageWidth(){
		int width = 0;
		// Without an image the width is 0; getImageHeight follows the same rule.
		if(image != null) width = image.getWidth();
		return width;
	}

	public int getImageHeight(){
		int height = 0;
		if(image != null) height = image.getHeight();
		return height;
	}		


	/**
	 * Retrieves the active policy of this control item.
	 *
	 * @return    the result of the active policy (true if active)
	 */
	public boolean getActive() throws UWIException
	{
		// it's active until proven otherwise!
		boolean active = true;

		boolean isCell = (getItemTypeCode() == XFDLCodes.FLI_CELL);

		FormNodeP item = getItem();

		// a cell with an invalid, non-empty value is never active
		if (isCell)
		{
			if (item == null) return false;
			if (item.getFormatResult() != 0 && getValue().length() != 0)
				return false;
		}


		// use cached values, if possible
		if (cachedActiveFlag==false)
		{
			cachedActiveFlag = true;
			cachedActiveNode = item.dereferenceEx(null, null, XFDLCodes.FLO_ACTIVE, 65536, null);
		}

		// if we get "off" back, return a false value
		if (cachedActiveNode != null)
		{
			String str = cachedActiveNode.getLiteralEx(null);
			// Only the literal "off" disables the item; a null literal counts as active.
			active = (str==null || str.equals("off")==false);
		}

		return active;
	}

	/**
	 * Retrieves the border value for a control item.
	 *
	 * @return    the boolean value of the border property
	 */
	public boolean getBorder() throws UWIException
	{
		boolean border = true;

		int itype = getItemTypeCode();
		
		// does it have borders?
		if (FOMUtils.xfdl.validOption(null, itype, null, XFDLCodes.FLO_BORDERWIDTH)==false)
			return itype==XFDLCodes.FLI_RADIO || itype==XFDLCodes.FLI_CHECK || itype==XFDLCodes.FLI_LINE;

		// Type FLI_LABEL defaults to no border and never inherits one from the page or form.
		if (itype == XFDLCodes.FLI_LABEL)
			border = false;

		// cache this for speed
		if (cachedBorderFlag == false)
		{
			cachedBorderFlag = true;
			cachedBorderNode = getItem().dereference(null, XFDLCodes.FLO_BORDERWIDTH, 65536);
			// Inheritance is tried only on the first call. The item-list cache holds a Boolean, or
			// null when neither the page nor the form has a value.
			if (cachedBorderNode==null && itype != XFDLCodes.FLI_LABEL)
			{
				// didn't find it there, try it on the global settings
				Object paint = null;

				// try the page cache first
				if (getItemList().isCached(XFDLCodes.FLO_BORDERWIDTH) == false)
				{
					// try to get it from the current page, just in case
					cachedBorderNode = getPage().getChildren().dereference(null, XFDLCodes.FLO_BORDERWIDTH, 65536);

					// no page data, or default data?  then get the global value
					if (cachedBorderNode==null)
					{
						// grab the form settings
						FormNodeP formSettings = getForm().getChildren().getChildren();
						cachedBorderNode = formSettings.dereference(null, XFDLCodes.FLO_BORDERWIDTH, 65536);
					}

					// try to parse the border signal
					if (cachedBorderNode!=null)
					{
						// convert
						String str = cachedBorderNode.getLiteralEx(null);
						if (str != null)
							border = FOMUtils.stringNumericAndPositive(str);

						paint = new Boolean(border);
					}

					// cache the value--may be null
					getItemList().setCache(XFDLCodes.FLO_BORDERWIDTH, paint);
				}
				else paint = getItemList().getCache(XFDLCodes.FLO_BORDERWIDTH);

				// if we got something, return it
				if (paint != null)
					return ((Boolean)paint).booleanValue();

				// fall through here if all else fails
			}
		}

		// if we got a node, use it
		if (cachedBorderNode != null)
		{
			String str = cachedBorderNode.getLiteralEx(null);
			if (str != null)
				border = FOMUtils.stringNumericAndPositive(str);
		}

		return border;
	}

	/**
	 * Retrieves the label border value for a control item.
	 *
	 * @return    the boolean value of the label border property
	 */
	public boolean getLabelBorder() throws UWIException
	{
		// does it have borders?
		if (FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_LABELBORDERWIDTH)==false)
			return false;

		// Label borders default to off and are never inherited from the page or form.
		boolean border = false;

		// cache the border signal
		if (cachedLBorderFlag == false)
		{
			cachedLBorderFlag = true;
			cachedLBorderNode = getItem().dereference(null, XFDLCodes.FLO_LABELBORDERWIDTH, 65536);
		}

		// try to convert the border signal
		if (cachedLBorderNode != null)
		{
			String str = cachedLBorderNode.getLiteralEx(null);
			if (str != null)
				border = FOMUtils.stringNumericAndPositive(str);
		}

		return border;
	}

	/**
	 * Retrieves the visible policy of this control item.
	 *
	 * @return    true if visible, false if not
	 */
	public boolean getVisible() throws UWIException
	{
		// it's visible until proven otherwise!
		boolean visible = true;

		if(cachedVisibleFlag == false)
		{
			cachedVisibleFlag = true;
			// The lookup is cached even for types where option FLO_VISIBLE is not valid. Validity is
			// checked on every call.
			cachedVisibleNode = getItem().dereference(null, XFDLCodes.FLO_VISIBLE, 65536);
		}

		if(cachedVisibleNode != null && FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_VISIBLE))
		{
			String str = null;

			str = cachedVisibleNode.getLiteralEx(null);
			visible = (str==null || str.equals("off")==false);
		}

		return visible;
	}

	/**
	 * Retrieves the printVisible policy of this control item.
	 *
	 * @return    true if printVisible, false if not
	 */
	public boolean getPrintVisible() throws UWIException
	{
		// it's visible until proven otherwise!
		boolean visible = true;

		visible = getVisible();

		// Forms older than 0x6010000 ignore option FLO_PRINTVISIBLE and print exactly what is visible on
		// screen.
		if (getFormVersion() < 0x6010000) {
			return visible;
		}
		String str = null;

		if (!FOMUtils.xfdl.validOptionByVersion(getFormVersion(), null, getItemTypeCode(), null, XFDLCodes.FLO_PRINTVISIBLE)){
			return visible;
		}

		str = getItem().getLiteralByRefEx(null,null, XFDLCodes.FLO_PRINTVISIBLE, null, null);

		if (str != null && str.length() > 0)
			visible = !(str.equals("off"));

		return visible;
	}


	/**
	 * Retrieves the justify value for this control item.
	 *
	 * @return    the justify value, left, right or center
	 */
	public int getJustify() throws UWIException
	{
		int justify = FORMJUSTIFY_DEFAULT; // not set yet

		// pull the justify signal (NULL is okay)
		if (cachedJustifyFlag==false)
		{
			cachedJustifyFlag = true;
			cachedJustifyNode = getItem().dereference(null, XFDLCodes.FLO_JUSTIFY, 65536);
		}

		// grab justification signal
		if (cachedJustifyNode != null && FOMUtils.xfdl.validOption(null, getItemTypeCode(), null, XFDLCodes.FLO_JUSTIFY))
		{
			String str = null;

			str = cachedJustifyNode.getLiteralEx(null);
			if ("center".equals(str))
			{
				justify = FORMJUSTIFY_CENTER;
			}
			else if ("left".equals(str))
			{
				justify = FORMJUSTIFY_LEFT;
			}
			else if ("right".equals(str))
			{
				justify = FORMJUSTIFY_RIGHT;
			}
		}

		// if nothing was set, center for some item types and left for the rest
		if (justify == FORMJUSTIFY_DEFAULT)
			justify = (getItemTypeCode() == XFDLCodes.FLI_BUTTON || getItemTypeCode() == XFDLCodes.FLI_POPUP)?
				FORMJUSTIFY_CENTER : FORMJUSTIFY_LEFT;

		return justify;
	}

	/**
	 * Returns the verticalScroll for the item.
	 *
	 * @return verticalScroll for the listbox, editbox
	 */
	public int getEditVScroll() throws UWIException
	{
		// Missing or unrecognised values keep the default. This lookup is not cached.
		int vscroll = FORMFIELD_SCROLLDEFAULT;

		if (getItem() != null)
		{
			String str = null;
			FormNodeP node = getItem().dereference(null, XFDLCodes.FLO_SCROLLVERT, 65536);
			if (node != null)
			{
				str = node.getLiteralEx(null);
				if (str != null)
				{
					if (str.equals("never"))
					{
						vscroll = FORMFIELD_SCROLLNEVER;
					}
					else if (str.equals("always"))
					{
						vscroll = FORMFIELD_SCROLLALWAYS;
					}
					else if (str.equals("fixed"))
					{
						vscroll = FORMFIELD_SCROLLFIXED;
					}
				}
			}
		  }

		return vscroll;
	}

	public int getEditHScroll() throws UWIException
	{
		int hscroll = FORMFIELD_SCROLLDEFAULT;

		if(getItem() == null) return hscroll;

		String str = null;
		int itype = getItemTypeCode();

		// get the signal (might not be there)
		FormNodeP node = getItem().dereference(null, XFDLCodes.FLO_SCROLLHORIZ, 65536);
		if (node != null)
		{
			str = node.getLiteralEx(null);
			if (str != null)
			{
				if (str.equals("never"))
				{
					hscroll = FORMFIELD_SCROLLNEVER;
				}
				else if (str.equals("always"))
				{
					hscroll = FORMFIELD_SCROLLALWAYS;
				}
				else if (str.equals("wordwrap"))
				{
					// Word-wrapped text has no horizontal scrolling.
					hscroll = FORMFIELD_SCROLLNEVER;
				}
			}
		}

		// report center and right justification
		int justif = getJustify();
		// Center- or right-justified items of types FLI_FIELD and FLI_COMBOBOX never scroll horizontally;
		// getWordWrap forces wrapping for the same cases.
		if ((justif==FORMJUSTIFY_CENTER || justif==FORMJUSTIFY_RIGHT) &&
			(itype==XFDLCodes.FLI_FIELD || itype==XFDLCodes.FLI_COMBOBOX))
		{
			// turn off horizontal scrolling
			hscroll = FORMFIELD_SCROLLNEVER;
		}

		return hscroll;
	}

	public String getRTF() throws UWIException{
		String rtf = null;
		if(getItem() != null && processesRichText()){
			rtf = getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_RTF, null ,null);
		}
		return rtf;
	}

	public boolean processesRichText() throws UWIException{
		boolean processes = false;
		// Rich text requires a form version of at least 0x6000000 and texttype "text/rtf". getRTF
		// returns null otherwise.
		if(getItem() != null   && versionIsAtLeast(0x6000000)){
			String textType = getItem().getLiteralByRefEx(null, "texttype", 0, null ,null);
			if(textType != null && textType.equals("text/rtf")){
				processes = true;
			}

		}
		return processes;
	}

	/**
	 * Returns true if a listbox or editbox is vScrolling, or is at least two lines of text tall.
	 *
	 * @return boolean true if control is multiline.
	 */
	public boolean isMultiline() throws UWIException
	{
		// Example: font height 16 with external leading 2 gives 2*(16-2)+6 = 34, so a widget 34 or
		// more tall counts as multiline.
		return getEditVScroll() == FORMFIELD_SCROLLALWAYS ||
					 getWidgetHeight() >= 2 * (getFont().getHeight() - getFont().getExternalLeading()) + 6;
	}

	/**
	 * Returns true if a listbox or editbox or rich text is word wrapping.
	 *
	 * @return boolean true if control is word wrapping.
	 */
	public boolean getWordWrap() throws UWIException
	{
		boolean wordwrap = false;

		int itype = getItemTypeCode();
		String str = null;

		if (getItem() != null)
		{
			FormNodeP node = getItem().dereference(null, XFDLCodes.FLO_SCROLLHORIZ, 65536);
			if (node != null)
			{
				str = node.getLiteralEx(null);
				if (str != null)
				{
					if (str.equals("wordwrap"))
					{
						wordwrap = true;
					}
				}
			}
		}
		// report center and right justification
		int justif = getJustify();
		if ((justif==FORMJUSTIFY_CENTER || justif==FORMJUSTIFY_RIGHT) &&
			(itype==XFDLCodes.FLI_FIELD || itype==XFDLCodes.FLI_COMBOBOX))
		{
			// centered and right justified text always wraps
				wordwrap = true;
		}

		return wordwrap;
	}

	public int getThickness() throws UWIException{
		// only items that support a thickness have one
		int thickness = 0;
		// Types that support option FLO_THICKNESS default to 1, and an empty or non-numeric value keeps 1.
		// All other types report 0.
		if( FOMUtils.xfdl.validOption( null, getItemTypeCode(), null, XFDLCodes.FLO_THICKNESS ) ){
			thickness = 1;
			String thicknessNumber = getItem().getLiteralByRefEx( null, null, XFDLCodes.FLO_THICKNESS, null, null );
			if (thicknessNumber != null && thicknessNumber.length()>0)
				if( FOMUtils.stringNumeric(thicknessNumber) )
					thickness = FOMUtils.stringToInt( thicknessNumber );
		}
		return thickness;
	}

	  FormNodeP cachedFontColorNode;

	  FormNodeP getCachedFontColorNode()
	  {
	    return cachedFontColorNode;
	  }

	  void setCachedFontColorNode(FormNodeP value)
	  {
	    cachedFontColorNode = value;
	  }

	  boolean cachedFontColorFlag;

	  boolean getCachedFontColorFlag()
	  {
	    return cachedFontColorFlag;
	  }

	  void setCachedFontColorFlag()
	  {
	    cachedFontColorFlag = true;
	  }


  	/**
  	 * Replaces cached nodes by ref code without setting their flags. If a flag is still false, the
  	 * next getter overwrites the node with a fresh lookup. Print-mode codes have no per-item
  	 * cache, and codes not listed here are handled by the parent.
  	 */
  	public void updateCachedNode(FormNodeP node) throws UWIException
	{
		switch(node.getRefCode())
		{
			case XFDLCodes.FLO_BORDERWIDTH:  cachedBorderNode = node; break;
			case XFDLCodes.FLO_LABELBGCOLOR:  cachedLBGColorNode = node;break;
			case XFDLCodes.FLO_LABELBORDERWIDTH:  cachedLBorderNode = node; break;
			case XFDLCodes.FLO_LABELFONTCOLOR:  cachedLFontColorNode = node;break;
			case XFDLCodes.FLO_JUSTIFY:  cachedJustifyNode = node; break;
			case XFDLCodes.FLO_VISIBLE:  cachedVisibleNode = node; break;
			case XFDLCodes.FLO_BGCOLOR:   cachedBGColorNode = node; break;
			case XFDLCodes.FLO_FONTCOLOR:  cachedFontColorNode = node; break;
			case XFDLCodes.FLO_ACTIVE:   cachedActiveNode = node; break;
			default: super.updateCachedNode(node); break;
		}
	}

	/**
	 * Returns boolean when in print mode.
	 * @return	Boolean flag.
	 */
	public boolean	getPrintMode	() {
		return this.printMode;
	}

	/**
	 * Sets boolean for print mode.
	 */
	public void		setPrintMode	(boolean printMode) {
		// Switching modes does not clear the per-item caches, so values cached during non-print
		// calls are reused after switching back.
		this.printMode = printMode;
	}

	/**
	 * Returns boolean when control is checked.
	 * @return	Boolean flag for checked.
	 */
	public boolean	isRadioChecked			() {
		return getItemList().isRadioChecked(this);
	}


	/**
	 * Returns true if the item allows tabbing into it.
	 * @return	Boolean flag.
	 */
	public boolean	isTabbable	() {
		// The checked exception is rethrown unchecked so this method needs no throws clause. The
		// type check runs first and short-circuits the option lookups.
		try {
			return
				FOMUtils.isItemTypeTabbable(getItemTypeCode()) &&
				getActive() && getVisible();
		} catch (UWIException e) {
			throw new UWIRuntimeException(e);
		}
	}
}
