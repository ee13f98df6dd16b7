/*
 * Adds "pf_" option elements that carry computed layout, color, font, format, help, signature and
 * UFV settings from a form model into an output DOM document. startFormGlobals runs first on the
 * global item: its menu and with-error settings become the inherited defaults that each later
 * processPage call falls back on. processPage then walks every item of a page, pairs it with its
 * measured data and hands it to processItem, which picks the do* steps by item type. Most options
 * are appended to the item's output element, found in refToElementMap through refCache.getRef;
 * cell items get theirs created in the form model instead. finishFormGlobals should come after the
 * last page, because it writes out the formatsUsed set that doFormat fills while pages are
 * processed.
 */
package com.ZenmeZa.pws.PreProcess;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.StringHolder;
import com.ZenmeZa.TranslateUtils;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.fom.FOMUtils;
import com.ZenmeZa.pws.fom.MeasurableItem;
import com.ZenmeZa.pws.fom.MeasurableItemList;
import com.ZenmeZa.pws.fom.PageMeasurableItemList;
import com.ZenmeZa.pws.fom.VisibleItem;
import com.ZenmeZa.pws.fom.XFDLColor;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.pws.printing.ImageObject;
import com.ZenmeZa.xfdl.FormNodeP;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CustomOptionCreator {
	private ReferenceCache refCache;
	/**
	 * Holds the global savewithformaterrors, submitwithformaterrors, printwithformaterrors and
	 * signwithformaterrors values, keyed by those names; it is replaced, not merged, each time
	 * global settings are processed.
	 */
	private Map inheritedWithErrorSettings;
	private File parentDir;
	/**
	 * Holds the global menu values ("hidden", "off" or "on"), keyed by menu name, used when a page
	 * does not set its own.
	 */
	private Map inheritedMenuSettings;
	/**
	 * Maps a reference string from refCache.getRef to the output Element that new options are
	 * appended under.
	 */
	private Map refToElementMap;
	/**
	 * Demographic text keyed by the page-qualified signature reference, read by doSigDemo.
	 */
	private Map sigDemographics;
	private CellGroupTable cellGroups;
	private Document outputDoc;
	/**
	 * Help text keyed by the page-qualified help reference; doHelp adds each non-empty text it
	 * resolves, and an entry holding an empty string suppresses pf_help for items pointing at that
	 * help.
	 */
	private Map helpItemTextMap;
	/**
	 * Distinct format names seen by doFormat across all pages, written once by doFormatsUsed.
	 */
	private Set formatsUsed;

	public CustomOptionCreator(ReferenceCache refCache, Map helpItemTextMap, Map sigDemographics, CellGroupTable cellGroups, File parentDir, Map refToElementMap, Document outputDoc) {
		this.refCache = refCache;
		this.helpItemTextMap = helpItemTextMap;
		this.sigDemographics = sigDemographics;
		this.cellGroups = cellGroups;
		this.parentDir = parentDir;
		this.refToElementMap = refToElementMap;
		this.outputDoc = outputDoc;

		// The inherited maps start empty, so before startFormGlobals runs every setting falls back
		// to its hard-coded default.
		formatsUsed = new HashSet();
		inheritedMenuSettings = new HashMap();
		inheritedWithErrorSettings = new HashMap();
	}

	/**
	 * The settings node two child levels below the global item receives the options; isGlobal true
	 * makes its menu and with-error values the inherited defaults for all later pages, and a null
	 * sigVerifyResult just adds no pf_sigverifyresult.
	 */
	public void startFormGlobals(FormNodeP global, String sigVerifyResult) throws UWIException {
		FormNodeP settings = global.getChildren().getChildren();

		doUFVMenuSettings(settings, true);
		doUFVWithErrorSettings(settings, true);

		if (sigVerifyResult != null)
			addSimpleOption(settings, "pf_sigverifyresult", sigVerifyResult);
	}

	public void finishFormGlobals(FormNodeP global) throws UWIException {
		doFormatsUsed(global.getChildren().getChildren());
	}

	/**
	 * Page settings are processed with isGlobal false, so a page's own values never leak into the
	 * defaults seen by other pages.
	 */
	public void processPage(PageMeasurableItemList pageItems, FormNodeP pageNode) throws UWIException {
		FormNodeP pageInternal = pageNode.getChildren();
		doUFVMenuSettings(pageInternal, false);
		doUFVWithErrorSettings(pageInternal, false);

		MeasurableItemList lookup = pageItems.getNormalItemList();

		MeasurableItemList toolbarLookup = pageItems.getToolbarItemList();

		// Each item is matched by SID against the normal item list and then the toolbar list; an
		// item found in neither reaches processItem with a null measureItem.
		for (FormNodeP item = pageNode.getChildren(); item != null; item = item.getNext()) {
			String sid = refCache.getSID(item);

			MeasurableItem measureItem = lookup.get(sid);
			if (measureItem == null)
				measureItem = toolbarLookup.get(sid);

			processItem(item, measureItem, pageItems);
		}

		// Page-level tab order references go on the page's own settings node, separate from the
		// per-item pf_next and pf_previous.
		if (pageItems.getPageGlobalNextTabItemRef() != null) {
			addSimpleOption(pageInternal, "pf_next", pageItems.getPageGlobalNextTabItemRef());
		}

		if (pageItems.getPageGlobalPrevTabItemRef() != null) {
			addSimpleOption(pageInternal, "pf_previous", pageItems.getPageGlobalPrevTabItemRef());
		}

		// The page background uses the FLI_GLOBAL code as its cache key in pageItems, apart from
		// the key used for toolbars.
		doBGColor(pageInternal, XFDLCodes.FLI_GLOBAL, pageItems);
	}

	/**
	 * Takes one of three paths: a visible item gets the full set of options, a measured but not
	 * visible item gets data, type, fonts and boxes, and an unmeasured item gets only what can be
	 * read from the form model. The type code comes from the measured data when present, otherwise
	 * from the node.
	 */
	private void processItem(FormNodeP node, MeasurableItem measureItem, PageMeasurableItemList pageItems) throws UWIException {
		int itemRefCode;
		if (measureItem != null)
			itemRefCode = measureItem.getItemTypeCode();
		else
			itemRefCode = node.getRefCode();

		VisibleItem vi = measureItem == null || !(measureItem instanceof VisibleItem) ? null : (VisibleItem)measureItem;

		if (vi != null) {
			// Only buttons can carry signature demographics, and doSigDemo further requires type
			// "signature".
			if (itemRefCode == XFDLCodes.FLI_BUTTON)			doSigDemo(node);
			if (itemRefCode == XFDLCodes.FLI_RADIO)			doChecked(vi);
			if (itemRefCode == XFDLCodes.FLI_FIELD)			doHeightMultiline(vi);

			// A line gets pf_thickness instead of pf_borderwidth.
			if (itemRefCode != XFDLCodes.FLI_LINE)
				doBorderWidth(vi, itemRefCode);

			// The label border width is written for every visible item, lines included.
			doLabelBorderWidth(vi);
	
			if (itemRefCode == XFDLCodes.FLI_LINE)
				doThickness(vi);
	
			doData(node);
			doImage(vi);
			doURL(node);
			doType(node, itemRefCode);
			doJustify(vi);
			doFormat(vi);
			doFontColor(vi);
			// Labels are skipped here, so they get pf_fontcolor but no pf_labelfontcolor.
			if (itemRefCode != XFDLCodes.FLI_LABEL)
				doLabelFontColor(vi);

			doLabelBGColor(vi);
			doFontInfo(measureItem);
			doLabelFontInfo(measureItem);
			doHelp(vi, pageItems.getPageSID());
			doBoundBox(measureItem);
			doLabelBox(measureItem);
			doWidgetBox(measureItem);
			doSigLockCount(node);
			doNext(vi);
			doPrevious(vi);
			doBGColor(vi);
	
			// Combo boxes, lists and popups register their group with cellGroups; only lists also
			// get a visible cell count.
			if (itemRefCode == XFDLCodes.FLI_COMBOBOX || itemRefCode == XFDLCodes.FLI_LIST || itemRefCode == XFDLCodes.FLI_POPUP) {
				doCellList(vi);
	
				if (itemRefCode == XFDLCodes.FLI_LIST)
					doVisibleCellCount(vi);
			}

			// Font height is written only for labels and buttons, and doFontHeight further
			// requires non-zero line spacing.
			if (itemRefCode == XFDLCodes.FLI_LABEL || itemRefCode == XFDLCodes.FLI_BUTTON)
				doFontHeight(vi);
		}

		if (vi == null && measureItem != null) {
			doData(node);
			doURL(node);
			doType(node, itemRefCode);
			doFontInfo(measureItem);
			doLabelFontInfo(measureItem);
			doBoundBox(measureItem);
			doLabelBox(measureItem);
			doWidgetBox(measureItem);
			doSigLockCount(node);

			if (itemRefCode == XFDLCodes.FLI_TOOLBAR)
				doBGColor(node, itemRefCode, pageItems);
		}

		if (vi == null && measureItem == null) {
			doData(node);
			doURL(node);
			doType(node, itemRefCode);
			doSigLockCount(node);

			if (itemRefCode == XFDLCodes.FLI_TOOLBAR)
				doBGColor(node, itemRefCode, pageItems);
		}
	}
	
	/**
	 * Writes the font's height in place of any line-spacing figure, only when line spacing is
	 * non-zero.
	 */
	private void doFontHeight(VisibleItem vi) throws UWIException {
		if (vi.getLinespacing() != 0) {
			XFDLFont fontInfo = vi.getFont();
			addSimpleOption(vi.getItem(), "pf_fontheight", Integer.toString(fontInfo.getHeight()));
		}
	}

	private void doHeightMultiline(VisibleItem vi) throws UWIException {
        addSimpleOption(vi.getItem(), "pf_heightmultiline", vi.isMultiline() ? "true" : "false");
	}

	/**
	 * Links the item's page-qualified group reference to its output element in cellGroups; an item
	 * without a group option is skipped, and a missing output element throws a RuntimeException.
	 */
	private void doCellList(VisibleItem vi) throws UWIException {
		String listRef = vi.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
		if (listRef != null) {
			Element myElement = (Element)refToElementMap.get(refCache.getRef(vi.getItem()));
			if (myElement == null)
				throw new RuntimeException("Couldn't find: " + refCache.getRef(vi.getItem()));

			listRef = prependPageName(listRef, vi.getPage());

			cellGroups.addCellGroupAssociation(listRef, myElement);
		}
	}

	/**
	 * Reads each child of ufv_settings[menu] as name and value and keeps only "hidden", "off" or
	 * "on". Each of the five menus then takes the page's own value, else the inherited global
	 * value, else "on". For example, a global save of "off" with no page value gives the page save
	 * "off", while an unknown value such as "maybe" is dropped and falls through.
	 */
	private void doUFVMenuSettings(FormNodeP parent, boolean isGlobal) throws UWIException {
		FormNodeP menuSettings = parent.dereference("ufv_settings[menu]", 0, 65536);

		Map theseSettings = new HashMap();

		if (menuSettings != null) {
			StringHolder optionHolder = new StringHolder();
			StringHolder valueHolder = new StringHolder();

			for (FormNodeP setting = menuSettings.getChildren(); setting != null; setting = setting.getNext()) {
				setting.getInfoEx(null, valueHolder, null, optionHolder, null);

				String option = optionHolder.value;
				String value = valueHolder.value;
				// if the value is one of the allowed values
				if (value != null && (value.equals("hidden") || value.equals("off") || value.equals("on")))
					theseSettings.put(option, value);
			}
		}

		// The container element is always written, even without any ufv_settings, and the five
		// entries below go under it through the Element overload.
		Element newParent = addSimpleOption(parent, "pf_ufv_menu_settings", null);

		String value = (String)theseSettings.get("open");
		if (value == null)
			value = (String)inheritedMenuSettings.get("open");
		addSimpleOption(newParent, "open", value == null ? "on" : value);

		value = (String)theseSettings.get("save");
		if (value == null)
			value = (String)inheritedMenuSettings.get("save");
		addSimpleOption(newParent, "save", value == null ? "on" : value);

		value = (String)theseSettings.get("print");
		if (value == null)
			value = (String)inheritedMenuSettings.get("print");
		addSimpleOption(newParent, "print", value == null ? "on" : value);

		value = (String)theseSettings.get("refresh");
		if (value == null)
			value = (String)inheritedMenuSettings.get("refresh");
		addSimpleOption(newParent, "refresh", value == null ? "on" : value);

		value = (String)theseSettings.get("accessibility");
		if (value == null)
			value = (String)inheritedMenuSettings.get("accessibility");
		addSimpleOption(newParent, "accessibility", value == null ? "on" : value);

		// The global map replaces the inherited one outright, so menus not set globally go back to
		// the "on" default.
		if (isGlobal)
			inheritedMenuSettings = theseSettings;
	}
	
	/**
	 * Resolves four with-error settings, each taken from the local ufv_settings entry, else the
	 * inherited global value, else a default: "warn" for save, print and sign, and "deny" for
	 * submit. Unlike the menu settings, any non-null value is kept without checking it.
	 */
	private void doUFVWithErrorSettings(FormNodeP parent, boolean isGlobal) throws UWIException {
		Map theseSettings = new HashMap();

		String value = null;
		FormNodeP formatErrors = parent.dereference("ufv_settings[savewithformaterrors]", 0, 65536);
		if (formatErrors != null) {
			StringHolder valueHolder = new StringHolder();
			formatErrors.getInfoEx(null, valueHolder, null, null, null);
			value = valueHolder.value;
			if (value != null)
				theseSettings.put("savewithformaterrors", value);
		}

		value = (String)theseSettings.get("savewithformaterrors");
		if (value == null)
			value = (String)inheritedWithErrorSettings.get("savewithformaterrors");
		addSimpleOption(parent, "pf_ufv_save_with_format_errors", value == null ? "warn" : value);

		formatErrors = parent.dereference("ufv_settings[submitwithformaterrors]", 0, 65536);
		if (formatErrors != null) {
			StringHolder valueHolder = new StringHolder();
			formatErrors.getInfoEx(null, valueHolder, null, null, null);
			value = valueHolder.value;
			if (value != null)
				theseSettings.put("submitwithformaterrors", value);
		}

		value = (String)theseSettings.get("submitwithformaterrors");
		if (value == null)
			value = (String)inheritedWithErrorSettings.get("submitwithformaterrors");
		addSimpleOption(parent, "pf_ufv_submit_with_format_errors", value == null ? "deny" : value);

		formatErrors = parent.dereference("ufv_settings[printwithformaterrors]", 0, 65536);
		if (formatErrors != null) {
			StringHolder valueHolder = new StringHolder();
			formatErrors.getInfoEx(null, valueHolder, null, null, null);
			value = valueHolder.value;
			if (value != null)
				theseSettings.put("printwithformaterrors", value);
		}

		value = (String)theseSettings.get("printwithformaterrors");
		if (value == null)
			value = (String)inheritedWithErrorSettings.get("printwithformaterrors");
		addSimpleOption(parent, "pf_ufv_print_with_format_errors", value == null ? "warn" : value);

		formatErrors = parent.dereference("ufv_settings[signwithformaterrors]", 0, 65536);
		if (formatErrors != null) {
			StringHolder valueHolder = new StringHolder();
			formatErrors.getInfoEx(null, valueHolder, null, null, null);
			value = valueHolder.value;
			if (value != null)
				theseSettings.put("signwithformaterrors", value);
		}

		value = (String)theseSettings.get("signwithformaterrors");
		if (value == null)
			value = (String)inheritedWithErrorSettings.get("signwithformaterrors");
		addSimpleOption(parent, "pf_ufv_sign_with_format_errors", value == null ? "warn" : value);

		if (isGlobal)
			inheritedWithErrorSettings = theseSettings;
	}

	private void doBoundBox(MeasurableItem measureItem) throws UWIException {
		Rectangle bounds = measureItem.getBoundingRect();

		addRectOption(measureItem.getItem(), "pf_boundbox", bounds);
	}

	/**
	 * The label box is item-relative, so its origin is reset to 0,0; an empty label (width and
	 * height both zero) is widened to the bounding width and keeps height 0, e.g. bounding width
	 * 120 gives 0,0,120,0.
	 */
	private void doLabelBox(MeasurableItem measureItem) throws UWIException {
		Rectangle labelBounds = measureItem.getLabelRect();

		labelBounds.x = 0;
		labelBounds.y = 0;
		if (labelBounds.width == 0 && labelBounds.height == 0)
			labelBounds.width = measureItem.getBoundingWidth();

		addRectOption(measureItem.getItem(), "pf_labelbox", labelBounds);
	}

	/**
	 * The widget box is item-relative and starts just below the label. For checks and radios it
	 * stretches to the bottom of the bounding box. For example, bounding height 40 and label
	 * height 15 give height 25.
	 */
	private void doWidgetBox(MeasurableItem measureItem) throws UWIException {
		Rectangle boxBounds = measureItem.getWidgetRect();

		boxBounds.x = 0;
		boxBounds.y = measureItem.getLabelHeight();

		int ric = measureItem.getItemTypeCode();
		if (ric == XFDLCodes.FLI_CHECK || ric == XFDLCodes.FLI_RADIO)
			boxBounds.height = measureItem.getBoundingHeight() - boxBounds.y;
		
		addRectOption(measureItem.getItem(), "pf_widgetbox", boxBounds);
	}

	/**
	 * Starts from "0", so an item without a border, a check or radio even with a border, and any
	 * code not listed all get "0"; boxes get "1" and the listed input-like items get "2".
	 */
	private void doBorderWidth(VisibleItem vi, int ric) throws UWIException {
		String result = "0";

		if (vi.getBorder()) {
			switch (ric) {
				case XFDLCodes.FLI_CHECK:
				case XFDLCodes.FLI_RADIO:
					result = "0";
					break;
	
				case XFDLCodes.FLI_BOX:
					result = "1";
					break;
	
				case XFDLCodes.FLI_BUTTON:
				case XFDLCodes.FLI_COMBOBOX:
				case XFDLCodes.FLI_FIELD:
				case XFDLCodes.FLI_LABEL:
				case XFDLCodes.FLI_LIST:
				case XFDLCodes.FLI_POPUP:
					result = "2";
					break;
			}
		}

		addSimpleOption(vi.getItem(), "pf_borderwidth", result);
	}

	private void doLabelBorderWidth(VisibleItem vi) throws UWIException {
        addSimpleOption(vi.getItem(), "pf_labelborderwidth", vi.getLabelBorder() ? "1" : "0");
	}

	private void doThickness(VisibleItem vi) throws UWIException {
		addSimpleOption(vi.getItem(), "pf_thickness", Integer.toString(vi.getThickness()));
	}

	/**
	 * Empty or absent data writes no option; the data reference is qualified with the page name
	 * taken from the item's parent.
	 */
	private void doData(FormNodeP node) throws UWIException {
		String data = node.getLiteralByRefEx(null, null, XFDLCodes.FLO_DATA, null, null);

		if (data != null && data.length() > 0) {
			addSimpleOption(node, "pf_data", prependPageName(data, node.getParent()));
		}
	}

	/**
	 * Acts only when the item has both an image object and a non-empty image reference. The path
	 * comes from createImageFilename, and an existing file is left as it is, so items sharing one
	 * image reference write the file once.
	 */
	private void doImage(VisibleItem vi) throws UWIException {
		ImageObject theImage = vi.getImageObject();

		if (theImage != null) {
			String imageRef = vi.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_IMAGE, null, null);
			if (imageRef != null && imageRef.length() > 0) {
				imageRef = prependPageName(imageRef, vi.getPage());
				addSimpleOption(vi.getItem(), "pf_image", imageRef);

				// write out the file
				File imageFile = new File(createImageFilename(imageRef));
				if (!imageFile.exists()) {
					// The name built by createImageFilename nests one directory per reference
					// part, so the whole directory chain is created before the file is opened.
					imageFile.getParentFile().mkdirs();

					try {
						OutputStream os = new BufferedOutputStream(new FileOutputStream(imageFile));

						int format = theImage.getFormat();
						switch (format) {
							// An unknown format writes nothing and leaves an empty file. JPG,
							// PNG and GIF are written as is, and any other format is converted
							// to PNG.
							case ImageObject.FORMAT_UNKNOWN:
								break;
	
							case ImageObject.FORMAT_JPG:
							case ImageObject.FORMAT_PNG:
							case ImageObject.FORMAT_GIF:
								theImage.write(os);
								break;
	
							default:
								theImage.write(ImageObject.FORMAT_PNG, os);
								break;
						}

						os.close();
					}
					catch (IOException io) {
						// Write failures are rethrown wrapped in UWIException.
						throw new UWIException(io);
					}
				}
			}
		}
	}

	/**
	 * Writes the first child literal of the url option, with a null literal turned into an empty
	 * string; a url option with no child writes nothing.
	 */
	private void doURL(FormNodeP item) throws UWIException {
		FormNodeP url = item.dereference(null, XFDLCodes.FLO_URL, 65536);

		if (url != null) {
			FormNodeP urlValue = url.getChildren();
			if (urlValue != null) {
				String urlItem = urlValue.getLiteralEx(null);
				if (urlItem == null)
					urlItem = "";

				addSimpleOption(item, "pf_url", urlItem);
			}
		}
	}

	private void doType(FormNodeP item, int ric) throws UWIException {
		String type = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_TYPE, null, null);

		// An explicit type wins. Otherwise cells, actions and buttons get a default, and other
		// codes get no pf_type.
		if (type == null || type.length() == 0) {
			switch (ric) {
				case XFDLCodes.FLI_CELL:
					type = "select";
					break;
	
				case XFDLCodes.FLI_ACTION:
				case XFDLCodes.FLI_BUTTON:
					type = "link";
					break;
	
				default:
					type = null;
					break;
			}
		}

		if (type != null)
			addSimpleOption(item, "pf_type", type);
	}

	/**
	 * Maps justify codes 1, 2 and 3 to left, center and right; any other value writes no option.
	 */
	private void doJustify(VisibleItem vi) throws UWIException {
		int justify = vi.getJustify();
		String justifyName = null;

		switch (justify) {
			case 1:
				justifyName = "left";
				break;
	
			case 3:
				justifyName = "right";
				break;
	
			case 2:
				justifyName = "center";
				break;
		}

		if (justifyName != null)
			addSimpleOption(vi.getItem(), "pf_justify", justifyName);
	}

	/**
	 * Builds pf_format as a list of single-quoted tokens: first the format name (also recorded in
	 * formatsUsed), then one entry per following sibling option. range and length become a
	 * bracketed list of their children; template and message are escaped strings (a template with
	 * children uses the bracketed list); presentation is copied raw; any other option adds only
	 * its value, without its name. For example, a template value a"b yields 'template', ['a\"b'].
	 */
	private void doFormat(VisibleItem vi) throws UWIException {
        FormNodeP format = vi.getItem().dereference(null, XFDLCodes.FLO_FORMAT, 65536);

        if (format != null) {
        	StringBuffer result = new StringBuffer();

        	FormNodeP ae = format.getChildren();
        	if (ae != null) {
	        	String aeValue = ae.getLiteralEx(null);
	        	if (aeValue == null)
	        		aeValue = "";
	
	        	formatsUsed.add(aeValue);
	
	        	result.append("'").append(aeValue).append("', ");
	        	
	        	StringHolder optionHolder = new StringHolder();
	        	StringHolder valueHolder = new StringHolder();
	        	
	        	for (FormNodeP option = ae.getNext(); option != null; option = option.getNext()) {
	        		option.getInfoEx(null, valueHolder, null, optionHolder, null);
	
	        		String optionValue = valueHolder.value;
	        		String optionName = optionHolder.value;
	
	        		// An option whose children yield no literals still writes its name, followed
	        		// by empty brackets.
	        		if ("range".equals(optionName) || "length".equals(optionName)) {
	        			result.append("'").append(optionName).append("', [");
	        			appendFormatAEString(result, option);
	        			result.append("], ");			
	        		}
	        		else if ("template".equals(optionName)) {
	        			FormNodeP templateChild = option.getChildren();
	
	        			if (templateChild == null) {
	        				// A template or message that is null or empty adds nothing at all, not
	        				// even its name.
	        				if (optionValue != null && optionValue.length() != 0) {
	        					result.append("'").append(optionName).append("', ['");
	        					optionValue = escapeFormatTemplate(optionValue, false);
	        					result.append(optionValue);
	        					result.append("'], ");
	        				}
	        			}
	        			else {
	        				result.append("'").append(optionName).append("', [");
	
	        				appendFormatAEString(result, option);
	        				result.append("], ");
	        			}
	        		}
	        		else if ("message".equals(optionName)) {
	        			if (optionValue != null && optionValue.length() != 0) {
	        				result.append("'message', '");
	        				optionValue = escapeFormatTemplate(optionValue, true);
	        				result.append(optionValue);
	        				result.append("', ");
	        			}
	        		}
	        		else if ("presentation".equals(optionName)) {
	        			if (optionValue != null && optionValue.length() != 0) {
	        				result.append("'presentation', '");
	        				result.append(optionValue);
	        				result.append("', ");
	        			}
	        		}
	        		else {
	        			// Unrecognised options contribute only their value, so their position in
	        			// the list is what identifies them.
	        			if (optionValue == null)
	        				optionValue = "";
	        			result.append("'").append(optionValue).append("', ");
	        		}
	        	}
        	}

        	// Drops the trailing ", " left by the last appended entry, so the result has the form
        	// "'ae', 'range', ['1','10']". A format with no value leaves it empty.
        	if (result.length() > 0)
        		result.setLength(result.length() - 2);

        	addSimpleOption(vi.getItem(), "pf_format", result.toString());
        }
	}

	/**
	 * Appends each child literal, escaped as a template and single-quoted, joined by "," without a
	 * space, e.g. children 1 and 10 give '1','10'; a null literal becomes ''.
	 */
	private void appendFormatAEString(StringBuffer result, FormNodeP option) throws UWIException {
		boolean first = true;
		for (FormNodeP child = option.getChildren(); child != null; child = child.getNext()) {
			String val = child.getLiteralEx(null);
			val = escapeFormatTemplate(val, false);
			if (first) {
				result.append("'");
				first = false;
			}
			else {
				result.append(",'");
			}
			result.append(val);
			result.append("'");
		}
	}

	/**
	 * Puts a backslash before each backslash and single quote, and also before each double quote
	 * unless isMessage is set; for example it's becomes it\'s, and a"b becomes a\"b only for
	 * non-messages. Null or empty input returns an empty string.
	 */
	private String escapeFormatTemplate(String input, boolean isMessage) {
        if (input != null && input.length() != 0)
            input = input.replaceAll(isMessage ? "([\\\\'])" : "([\\\\'\"])", "\\\\$1");
        else input = "";

		return input;
	}

	private void doFontColor(VisibleItem vi) throws UWIException {
		XFDLColor fontColor = vi.getFontColor();
		if (fontColor != null)
			addColorOption(vi.getItem(), "pf_fontcolor", fontColor);
	}

	private void doLabelFontColor(VisibleItem vi) throws UWIException {
		XFDLColor labelFontColor = vi.getLabelFontColor();
		if (labelFontColor != null)
			addColorOption(vi.getItem(), "pf_labelfontcolor", labelFontColor);
	}

	private void doLabelBGColor(VisibleItem vi) throws UWIException {
		XFDLColor labelBGColor = vi.getLabelBackgroundColor();
		if (labelBGColor != null)
			addColorOption(vi.getItem(), "pf_labelbgcolor", labelBGColor);
	}

	/**
	 * Besides writing pf_fontinfo, a "symbol" charset (matched ignoring case) makes the item's
	 * value text in the output document be rewritten through convertFromSymbolCharset; a null
	 * value literal leaves it untouched.
	 */
	private void doFontInfo(MeasurableItem itemData) throws UWIException {
		XFDLFont fontInfo = itemData.getFont();
		if (fontInfo != null) {
			addFontOption(itemData.getItem(), "pf_fontinfo", fontInfo.getProperties());

			if ("symbol".equalsIgnoreCase(fontInfo.getProperties().getCharset())) {
				String textLiteral = itemData.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_VALUE, null, null);
				if (textLiteral != null) {
					Element myElement = (Element)refToElementMap.get(refCache.getRef(itemData.getItem()));

					// The value element is looked up in the same namespace as the item's output
					// element.
					Element text = DOMUtils.findNamedChild(myElement, myElement.getNamespaceURI(), "value");
					DOMUtils.setElementValue(text, convertFromSymbolCharset(textLiteral));
				}
			}
		}
	}

	/**
	 * Same as doFontInfo but for the label font, rewriting the output "label" element.
	 */
	private void doLabelFontInfo(MeasurableItem itemData) throws UWIException {
		XFDLFont labelFontInfo = itemData.getLabelFont();
		if (labelFontInfo != null) {
			addFontOption(itemData.getItem(), "pf_labelfontinfo", labelFontInfo.getProperties());

			if ("symbol".equalsIgnoreCase(labelFontInfo.getProperties().getCharset())) {
				String labelLiteral = itemData.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_LABEL, null, null);
				Element myElement = (Element)refToElementMap.get(refCache.getRef(itemData.getItem()));

				Element label = DOMUtils.findNamedChild(myElement, myElement.getNamespaceURI(), "label");
				DOMUtils.setElementValue(label, convertFromSymbolCharset(labelLiteral));
			}
		}
	}

	/**
	 * Qualifies the help reference with the page SID and checks helpItemTextMap first; a cached
	 * non-empty text is written, and a cached empty string writes nothing. Otherwise the help
	 * item's active and value are read, an active of "off" suppresses the text, and a non-empty
	 * value is written and cached. Inactive or empty help is not cached, so it is read again for
	 * each item that refers to it.
	 */
	private void doHelp(VisibleItem vi, String pageSID) throws UWIException {
        String helpRef = vi.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_HELP, null, null);

        if (helpRef != null && helpRef.length() != 0) {
            String pageHelpRef = FOMUtils.prependPageName(helpRef, pageSID);
            String helpText = (String)helpItemTextMap.get(pageHelpRef);

            if (helpText != null) {
                // if it's the empty string, don't do anything
                if (helpText.length() != 0) {
                    addSimpleOption(vi.getItem(), "pf_help", helpText);
                }
            }
            else {
                String active = vi.getItem().getLiteralByRefEx(null, pageHelpRef + ".active", 0, null, null);
                if (active == null || !active.equals("off")) {
                    helpText = vi.getItem().getLiteralByRefEx(null, pageHelpRef + ".value", 0, null, null);
                    if (helpText != null && helpText.length() != 0) {
                        addSimpleOption(vi.getItem(), "pf_help", helpText);
                        helpItemTextMap.put(pageHelpRef, helpText);
                    }
                }
            }
        }
	}

	/**
	 * The value is only ever "1" or "0", based on whether the item is locked by a signature.
	 */
	private void doSigLockCount(FormNodeP item) throws UWIException {
		addSimpleOption(item, "pf_sigLockCount", item.isLockedBySignature(true) ? "1" : "0");
	}

	private void doNext(VisibleItem vi) throws UWIException {
		String next = vi.getNextTabItemRef();
        if (next != null)
			addSimpleOption(vi.getItem(), "pf_next", next);
	}

	private void doPrevious(VisibleItem vi) throws UWIException {
		String prev = vi.getPrevTabItemRef();
        if (prev != null)
			addSimpleOption(vi.getItem(), "pf_previous", prev);
	}

	private void doBGColor(VisibleItem vi) throws UWIException {
		XFDLColor bgColor = vi.getBackgroundColor();

		if (bgColor != null) {
			addColorOption(vi.getItem(), "pf_bgcolor", bgColor);
		}
	}

	/**
	 * A local bgcolor option wins, parsed with white as its fallback. Without one, the global
	 * color for this item code is looked up once per page list and the result, even null, is
	 * stored with setCache so later calls for the same code can take it from the cache. A missing
	 * color falls back to white, so pf_bgcolor is always written.
	 */
	private void doBGColor(FormNodeP item, int ric, PageMeasurableItemList masterList) throws UWIException {
		FormNodeP localBGColor = item.dereference(null, XFDLCodes.FLO_BGCOLOR, 65536);
		XFDLColor bgColor;
		if (localBGColor == null) {
			if (masterList.isCached(ric)) {
				bgColor = (XFDLColor)masterList.getCache(ric);
			}
			else {
				bgColor = null;
				FormNodeP globalBGColor = null;
				// For a toolbar "global.bgcolor" is tried before "global.global.bgcolor". Other
				// codes use only the latter.
				if (ric == XFDLCodes.FLI_TOOLBAR)
					globalBGColor = item.dereference("global.bgcolor", 0, 65536);

				if (globalBGColor == null)
					globalBGColor = item.dereference("global.global.bgcolor", 0, 65536);

				if (globalBGColor != null)
					bgColor = XFDLColor.parseColor(globalBGColor);

				masterList.setCache(ric, bgColor);
			}

			if (bgColor == null)
				bgColor = XFDLColor.WHITE;
		}
		else {
			bgColor = new XFDLColor(localBGColor, XFDLColor.WHITE);
		}

		addColorOption(item, "pf_bgcolor", bgColor);
	}

	private void doChecked(VisibleItem vi) throws UWIException {
        boolean checked = vi.isRadioChecked();
        addSimpleOption(vi.getItem(), "pf_checked", (checked ? "on" : "off"));
	}

	/**
	 * Acts only on type "signature". The demographics for the page-qualified signature reference
	 * have "','" inserted at each line end and at the end of the text, since MULTILINE "$" matches
	 * before every line terminator; for example "Name\nCity" becomes "Name','\nCity','". Absent or
	 * empty demographics write nothing.
	 */
	private void doSigDemo(FormNodeP item) throws UWIException {
		String type = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_TYPE, null, null);

		if ("signature".equals(type)) {
			String sigRef = item.getLiteralByRefEx(null, null, XFDLCodes.FLO_SIGNATURE, null, null);
			sigRef = prependPageName(sigRef, item.getParent());

			if (sigRef != null) {
				String demo = (String)sigDemographics.get(sigRef);
				if (demo != null && demo.length() != 0) {
					Pattern p = Pattern.compile("$", Pattern.MULTILINE);
					Matcher m = p.matcher(demo);

					demo = m.replaceAll("','");

					addSimpleOption(item, "pf_sigdemo", demo);
				}
			}
		}
	}

	/**
	 * Writes one "ae" child per distinct format name; the order follows HashSet iteration and is
	 * not defined.
	 */
	private void doFormatsUsed(FormNodeP item) throws UWIException {
		Element parent = addSimpleOption(item, "pf_formatsused", null);

		for (Iterator iter = formatsUsed.iterator(); iter.hasNext();) {
			addSimpleOption(parent, "ae", (String)iter.next());
		}
	}

	/**
	 * Estimates visible rows by integer division, (widget height + 2) / font height; for example,
	 * height 58 with font height 20 gives 60 / 20 = 3. A font height of 0 throws
	 * ArithmeticException.
	 */
	private void doVisibleCellCount(VisibleItem vi) throws UWIException {
        XFDLFont font = vi.getFont();
        int height = vi.getWidgetHeight();
        int visible = (height + 2)/font.getHeight();

		addSimpleOption(vi.getItem(), "pf_visiblecellcount", Integer.toString(visible));
	}

	/**
	 * Cell items get the option created in the form model, and the returned element
	 * is translated from that node. All other items get a new element under their output element,
	 * which must exist in refToElementMap or a RuntimeException is thrown.
	 */
	private Element addSimpleOption(FormNodeP parent, String optionName, String value) throws UWIException {
		if (parent.getRefCode() == XFDLCodes.FLI_CELL) {
			FormNodeP child = FOMUtils.xfdl.create(parent, 1, null, value, null, optionName);

			return (Element)TranslateUtils.translate(IFSSingleton.getOMUtils().convertToNode(child), Element.class);
		}

		Element myElement = (Element)refToElementMap.get(refCache.getRef(parent));

		if (myElement == null)
			throw new RuntimeException("Couldn't find: " + refCache.getRef(parent));

		// Copying the item element's prefix and namespace keeps the new option in the same
		// namespace as the item.
		String prefix = myElement.getPrefix();
		if (prefix != null)
			optionName = prefix + ":" + optionName;

		Element newElem = outputDoc.createElementNS(myElement.getNamespaceURI(), optionName);
		Node node = outputDoc.createTextNode(value);
		newElem.appendChild(node);
		myElement.appendChild(newElem);

		return newElem;
	}

	/**
	 * Same prefix and namespace handling as the form-node overload, but appends straight under the
	 * given element with no map lookup, and returns nothing.
	 */
	private void addSimpleOption(Element parent, String optionName, String value) {
		String prefix = parent.getPrefix();
		if (prefix != null)
			optionName = prefix + ":" + optionName;

		Element newElem = outputDoc.createElementNS(parent.getNamespaceURI(), optionName);

		Node node = outputDoc.createTextNode(value);
		newElem.appendChild(node);

		parent.appendChild(newElem);
	}

	/**
	 * Sub-options are plain attributes in no namespace.
	 */
	private void addSubOption(Element parent, String optionName, String value) {
		parent.setAttributeNS(null, optionName, value);
	}

	/**
	 * The rectangle goes out as an option element with x, y, width and height attributes.
	 */
	private void addRectOption(FormNodeP item, String optionName, Rectangle value) throws UWIException {
		Element element = addSimpleOption(item, optionName, null);

		addSubOption(element, "x", Integer.toString(value.x));
		addSubOption(element, "y", Integer.toString(value.y));
		addSubOption(element, "width", Integer.toString(value.width));
		addSubOption(element, "height", Integer.toString(value.height));
	}

	/**
	 * A transparent color writes "transparent" in place of its hex text.
	 */
	private void addColorOption(FormNodeP item, String optionName, XFDLColor value) throws UWIException {
		String colorText;
		if (value.isTransparent())
			colorText = "transparent";
		else
			colorText = value.getHexColor();

		addSimpleOption(item, optionName, colorText);
	}

	/**
	 * Name and size are always set as attributes; weight, effects and form are added only when
	 * bold, underline or italic is on.
	 */
	private void addFontOption(FormNodeP item, String optionName, XFDLFontProperties fprops) throws UWIException {
		Element element = addSimpleOption(item, optionName, null);

		addSubOption(element, "name", fprops.getHTMLName());
		addSubOption(element, "size", Integer.toString(fprops.getSize()));
		if (fprops.isBold())
			addSubOption(element, "weight", "bold");
		if (fprops.isUnderlined())
			addSubOption(element, "effects", "underline");
		if (fprops.isItalic())
			addSubOption(element, "form", "italic");
	}

	/**
	 * Qualifies a reference with the page name found from the given node, resolving through the
	 * shared refCache.
	 */
	private String prependPageName(String ref, FormNodeP parent) throws UWIException {
        return FOMUtils.prependPageName(ref, parent, refCache);
	}

	/**
	 * Builds parentDir, then the image reference with dots turned into separators and each
	 * lowercase ASCII letter written as "~" plus its uppercase form, then a final "IMAGE" file.
	 * For example "Page1.img" becomes P~A~G~E1, then ~I~M~G, then IMAGE, so references differing
	 * only in case still get different paths on a case-insensitive file system.
	 */
	private String createImageFilename(String imageRef) {
		StringBuffer filename = new StringBuffer(parentDir.getAbsolutePath());

		filename.append(File.separator);

		Pattern p = Pattern.compile("[a-z]");
		Matcher m = p.matcher(imageRef.replace('.', File.separatorChar));

		while (m.find()) {
			StringBuffer dest = new StringBuffer("~");
			dest.append(m.group().toUpperCase());
			m.appendReplacement(filename, dest.toString());
		}

		m.appendTail(filename);
		filename.append(File.separator);
		filename.append("IMAGE");

		return filename.toString();
	}
	/**
	 * Keeps only the low 8 bits of each character, e.g. 0xF041 becomes 0x0041; null input returns
	 * null.
	 */
	private String convertFromSymbolCharset(String input) {
		if (input == null)
			return null;

		char[] chars = input.toCharArray();
		for (int a = 0; a < chars.length; a++)
			chars[a] &= 0x00FF;

		return new String(chars);
	}
}
