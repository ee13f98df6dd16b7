package com.ZenmeZa.pws.PreProcess;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.error.UWIRuntimeException;
import com.ZenmeZa.pws.PreProcess.test.Timer;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.fom.PageMeasurableItemList;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.xfdl.FormNodeP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A class for managing the pre-processing of XFDL forms.  The
 * pre-processor writes the form out, parses it into a DOM and
 * adds the following extensions to it:
 * <ul>
 * <li>Cell growth
 * <li>Custom options
 * </ul>
 */
public class PreProcessor
{
	/* Data that we are working with.  Most of this is data that
	 * was provided to us and must be kept for the lifetime of
	 * the pre-processor. */
	private FormNodeP	form;
	/**
	 * Used only to find parentDir in process().
	 */
	private String		filename;
	private File		parentDir;
	private FormNodeP	pageToFilter;

	/* Utility class used to time the runs. */
	private Timer		timer;

	/* Flag that indicates whether or not we need to worry about
	 * items on other pages (because pageToFilter was specified
	 * and they have bad data). */
	private boolean		invalidItemsOnOtherPages;

	/* An object that is used to track cell growth.  We need to
	 * collect the cell growth data at an early phase; however,
	 * we need to add the cells to the form at the end.  The
	 * CellGroupTable object is used to remember the cells that
	 * exist so that we can put them in their right group. */
	private CellGroupTable	cellGroupTable;

	/* A map that links each item, specified by its reference,
	 * to its signature demographics string. */
	private Map		sigDemographics;

	/* A map that links each item, specified by its reference,
	 * to its help text. */
	private Map		helpItemTextMap;

	/* A cache of object-to-reference mappings.  This is 
	 * shared by the pre-processor to improve run-time
	 * performance. */
	private ReferenceCache	refCache;

	/* A map that links each page to its PageMeasurableItemList.
	 * This is filled by createFOM(), and used when adding the
	 * custom options. */
	private Map		itemListMap;

	/* The result bytes containing either the written XFDL form
	 * or the serialized result document.  This is what is returned
	 * by the getResultDataStream() method. */
	private byte[]		resultBytes;


	// DEBUG flags
	public static final boolean DEBUG_NO_ATTRIBUTES = false;
	/* false for production */
	private static final boolean DEBUG_WRITE_RESULTS = false;
	/* false for production */
	public static final boolean SPEED_TEST_SKIP_NODE_CREATION = false;


	/**
	 * Written onto items in runFirstPass and read back in buildDOMItemMap.
	 */
	private static final String ITEM_REFERENCE_ATTR_NAME = "pf_id";



	/**
	 * Creates a new PreProcessor instance using the given
	 * FormNodeP as the source form.
	 *
	 * @param form FormNodeP - the form that is served as input
	 * 		to the process.
	 * @param filename String - the filename of the form node.
	 * 		Its parent directory is passed on to the
	 * 		custom option creator.
	 * @param pageToFilter FormNodeP - a page object, or null
	 * 		if all should be processed.  When a page is
	 * 		provided, only that page is processed and all
	 * 		other pages are hidden in the output.
	 */
	public PreProcessor(FormNodeP form, String filename, FormNodeP pageToFilter) {
		this.form = form;
		this.filename = filename;
		this.pageToFilter = pageToFilter;
		this.invalidItemsOnOtherPages = false;

		// Create a cell group table.  This is used to remember
		//  the order that the groups appear in, and also remembers
		//  all of the cells that belong to each group.  The cells
		//  are then added to the form.
		this.cellGroupTable = new CellGroupTable();

		// Initialize the tables used to store commonly accessed
		//  data during the pre-processor pass.
		this.sigDemographics = new HashMap();
		this.helpItemTextMap = new HashMap();
		this.refCache        = new ReferenceCache();
		this.itemListMap     = new HashMap();

		// Create a new Timer to test the speed.
		this.timer = new Timer();
	}


	/**
	 * Performs the pre-processing action.  This method should
	 * only be called once per pre-processor instance.  The
	 * results are available from getResultDataStream().
	 *
	 * @exception UWIException if an error occurs during
	 * 		the processing of the form data.
	 */
	public void process()
	throws UWIException {
		timer.start("set flags, check sigs");
		setFormSpeedFlags();

		// Check the signatures on the form; the resulting string
		//  is passed on when starting the form globals.
		String prePageGlobalsScript = checkSignatures();
		timer.end("set flags, check sigs");

		// Perform the first pass over the form.  This builds the cell
		//  grouping table with all the necessary information for us to
		//  later add in the cells in their correct place.
		timer.start("runFirstPass()");
		// Must run before writeForm. It sets the pf_id attributes that buildDOMItemMap later reads
		// back from the parsed output.
		runFirstPass();
		timer.end("runFirstPass()");

		// Create the measurable item lists for the pages.
		parentDir = (new File(filename)).getParentFile();
		timer.start("createFOM()");
		createFOM();
		timer.end("createFOM()");

		// Ask the form to write itself out to our stream.
		// Note: we set the transmit flags at this point because we
		//  are going to be suppressing the other pages as well,
		//  which is done during the output phase.
		timer.start("writeForm()");
		// Set before markTransmitFlags and writeForm so the write uses this save format.
		form.setLiteralByRef("global.global.saveformat", 0, "application/vnd.xfdl");
		form.markTransmitFlags(null, 0, null, null);

		// If specified, filter only the single page.
		if (pageToFilter != null) {
			// Starts at the second child, so the first child is never flagged.
			FormNodeP page = form.getChildren().getNext();
			String pageToFilterRef = refCache.getRef(pageToFilter);
			while (page != null) {
				// Pages are compared by their cached reference strings, not by object identity.
				if (!refCache.getRef(page).equals(pageToFilterRef)) {
					// Every page other than the filtered one gets this flag bit before writeForm,
					// which is when the other pages are suppressed.
					page.setFlags(page.getFlags() | 1);
				}
				page = page.getNext();
			}
		}

		// Write out the form.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		form.writeForm(bos, null, 1156);
		// Holds the raw form until serialization replaces it; the parse below reads it through
		// getResultDataStream.
		resultBytes = bos.toByteArray();
		timer.end("writeForm()");

		// Now, parse the written form into a DOM document so that
		//  the custom data can be added to it.
		timer.start("create DOM");
		DocumentBuilder docBuilder = null;
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required because the cell and clone code rely on prefixes,
			// namespace URIs and lookupNamespaceURI.
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);
			// External entities are not fetched, so the parse depends only on the bytes written
			// above.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilder = dbf.newDocumentBuilder();
			// Parses the raw written form held in resultBytes. All three failure kinds are
			// rethrown as unchecked UWIRuntimeException.
			doc = docBuilder.parse(getResultDataStream());
		} catch (ParserConfigurationException e) {
			throw new UWIRuntimeException(e);
		} catch (SAXException e) {
			throw new UWIRuntimeException(e);
		} catch (IOException e) {
			throw new UWIRuntimeException(e);
		}

		// Build a map matching each item (using its pf_id
		//  attribute) to its Element node in the DOM for later
		//  retrieval.
		Map domItemMap = buildDOMItemMap(doc);
		timer.end("create DOM");

		// Now add the custom data to the document.  There are
		//  a couple of custom features that we implement:
		//
		//  1. Grid Cell Lists
		//  2. Default Item Help Text
		//  3. Signature Demographic Data
		//  4. Signature Verification Status
		//
		//  The actual merging of the custom options and the
		//  correct element for them is delegated to a separate
		//  class.
		timer.start("add custom options");
		CustomOptionCreator customOptionCreator = new CustomOptionCreator(refCache,
				helpItemTextMap, sigDemographics, cellGroupTable, parentDir, domItemMap, doc);
		// Globals are started before any page and finished after all of them. Pages are visited in
		// HashMap order, not form order.
		customOptionCreator.startFormGlobals(form, prePageGlobalsScript);
		for (Iterator pageIt = itemListMap.keySet().iterator(); pageIt.hasNext(); ) {
			FormNodeP page = (FormNodeP) pageIt.next();
			customOptionCreator.processPage((PageMeasurableItemList) itemListMap.get(page), page);
		}
		customOptionCreator.finishFormGlobals(form);

		// Add cells to cell group last; this alters the XFDL
		//  portion of the tree.
		cellGroupTable.addCellsToForm();
		timer.end("add custom options");

		// Now, serialize out the document.  This turns the DOM into
		//  a byte stream containing the XML.
		timer.start("write DOM");
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		OutputFormat of = new OutputFormat("XML", "ISO-8859-1", true);
		// No indentation and preserved space, so whitespace inside values is not changed on
		// output.
		of.setIndenting(false);
		of.setPreserveSpace(true);
		BaseMarkupSerializer serializer = new XMLSerializer(ba, of);
		try {
			serializer.asDOMSerializer();
			serializer.serialize(doc.getDocumentElement());
			// resultBytes is replaced only when serialization succeeds.
			resultBytes = ba.toByteArray();
		} catch (IOException e) {
			throw new UWIRuntimeException(e);
		}
		timer.end("write DOM");
	}


	/**
	 * Builds and returns a map that links items with their
	 * DOM Elements.  The map uses the value in the
	 * "pf_id" attribute (ITEM_REFERENCE_ATTR_NAME) as
	 * the key to the item.
	 *
	 * @return Map - a map of the items resident in the DOM
	 * 		to their corresponding DOM Elements.
	 */
	private Map buildDOMItemMap(Document doc)
	{
		// Create the map.
		Map domItemMap = new HashMap();

		// Find the "documentElement" (form) that we are using.
		//  We will need to search its children.
		Node domForm = doc.getDocumentElement();
		// Only two levels are scanned: the root's children and their element children. Deeper
		// elements are never mapped.
		Node page = domForm.getFirstChild();
		while (page != null) {
			if (page.getNodeType() == Node.ELEMENT_NODE) {
				Element pageElem = (Element) page;
				for (Node child = pageElem.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Element item = (Element) child;
					String ref = item.getAttribute(ITEM_REFERENCE_ATTR_NAME);
					if (ref.length() > 0) {
						// With duplicate pf_id values, the last element found replaces earlier
						// ones.
						domItemMap.put(ref, item);
					}
				}
			}
			page = page.getNextSibling();
		}

		// Return the newly built Map.
		return domItemMap;
	}


	/**
	 * Returns a stream over the results of the
	 * pre-processor operation.  This method must not be
	 * called before the operation has completed.
	 */
	public InputStream getResultDataStream() {
		// Each call gives a new stream from position 0 over the same array.
		return new ByteArrayInputStream(resultBytes);
	}


	/**
	 * Returns an indication of whether or not the filtered
	 * view of this form has invalid data on items that are
	 * not on the page being filtered.  This is only relevant
	 * if a specific page is specified when creating the
	 * pre-processor.  The value returned is not valid before
	 * the process has completed.
	 */
	public boolean getInvalidOtherPages() {
		// Only runFirstPass sets this, and only when pageToFilter is non-null; otherwise it stays
		// false.
		return invalidItemsOnOtherPages;
	}


	/**
	 * Modifies the form so that it will process as fast as
	 * possible.
	 */
	private void setFormSpeedFlags()
	throws UWIException {
		// Set the form flags used for processing.
		form.setFormFlags(4365320);

		// Disable all callbacks for the form by sending that command to
		//  the Document object.  This means we can do this once instead
		//  of once for every single item and event that we see.
		IFSSingleton.getOMUtils().convertToNode(form).getOwnerDocument().performWork("DisableAllEvents", null);
	}



	/**
	 * Verifies the signatures on the form if their status is
	 * not yet known and returns a localized message for a
	 * failed verification.
	 *
	 * @return String - the localized message, or null if the
	 * 		verification did not fail.
	 */
	private String checkSignatures()
	throws UWIException {
		String failedSigsMessage = null;

		// Verify the signatures, do not display the warning UI.
		int signatureStatus = form.getSignatureVerificationStatus();
		// Verification runs only when the status is nonzero. Results other than -2 and -1 leave
		// the message null.
		if (signatureStatus != 0) {
			int verifyResult = form.verifyAllSignatures(false);
			switch (verifyResult) {
			case -2:
				failedSigsMessage = IFSSingleton.getLocalizationManager().getString(null, 8078);
				break;
			case -1:
				failedSigsMessage = IFSSingleton.getLocalizationManager().getString(null, 8072);
				break;
			default:
				// do nothing;
			}
		}

		return failedSigsMessage;
	}


	/*
	 * Performs the first pass over the form.  This pass collects
	 * the data needed to be able to perform the cell growth
	 * code, the help texts and the signature demographics.
	 */
	private void runFirstPass()
	throws UWIException {
		// Make a list of all the items in the form to which we
		//  will add the IDs.
		List itemList = new ArrayList();

		// Iterate over all pages in the form.
		FormNodeP page = form.getChildren();
		while (page != null) {
			FormNodeP child = page.getChildren();
			String pageSID = refCache.getSID(page);
			while (child != null) {
				// Record the child to the item list if all pages
				//  are processed, or it is on the filtered page
				//  or the globals.
				if (pageToFilter == null || page.equals(pageToFilter) || pageSID.equals("global")) {
					itemList.add(child);
				}

				// Collect the data for the item based on its type.
				short refCode = child.getRefCode();
				switch (refCode) {
				case XFDLCodes.FLI_CELL:
					// Retrieve the cell's grouping if it
					//  is not set to invisible.
					String groupName = child.getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
					String visibility = child.getLiteralByRefEx(null, null, XFDLCodes.FLO_ACTIVE, null, null);
					// A cell is grouped only if it has a group name, its visibility is not "off",
					// and its format result is 0.
					if (groupName != null && (visibility == null || !visibility.equals("off"))
					 && child.getFormatResult() == 0) {
						// Add the name to the group.
						//  Qualify the group name with
						//  the page SID, if necessary.
						if (groupName.indexOf('.') == -1) {
							// For example, group "g1" on a page with SID "PAGE1" becomes
							// "PAGE1.g1". A name that already contains a dot is kept as is.
							groupName = pageSID + "." + groupName;
						}
						cellGroupTable.addCell(groupName, child);
					}
					break;

				case XFDLCodes.FLI_HELP:
					// Retrieve the attached help text.
					//  If it is invisible, ignore it.
					visibility = child.getLiteralByRefEx(null, null, XFDLCodes.FLO_ACTIVE, null, null);
					if (visibility != null && visibility.equals("off")) {
						break;
					}

					// Help text is keyed by the item's reference; with no dereferenced node, no
					// entry is made.
					FormNodeP tipFn = child.dereference(null, XFDLCodes.FLO_VALUE, 65536);
					if (tipFn != null) {
						// Place the value into the map.
						helpItemTextMap.put(refCache.getRef(child), tipFn.getLiteralEx(null));
					}
					break;

				case XFDLCodes.FLI_SIGNATURE:
					// Remember the signature demographics
					//  for the item.
					String ref_str = refCache.getRef(child);
					String demographics = form.getSignatureDemographics(child, false, null);
					sigDemographics.put(ref_str, demographics);
					break;
				}

				// If we are being asked to produce a view of a
				//  single page only, keep an eye out for invalid
				//  items on the other pages.
				if (pageToFilter != null && page != pageToFilter && !invalidItemsOnOtherPages) {
					switch (refCode) {
					case XFDLCodes.FLI_COMBOBOX:
					case XFDLCodes.FLI_FIELD:
					case XFDLCodes.FLI_POPUP:
					case XFDLCodes.FLI_LIST:
					case XFDLCodes.FLI_LABEL:
						// Set the invalid items flag if the
						//  item has an invalid value.
						if (child.getFormatResult() != 0) {
							invalidItemsOnOtherPages = true;
						}
						break;
					}
				}

				// Go to the next item.
				child = child.getNext();
			}
			page = page.getNext();
		}

		// Add IDs to all the items so that we can look
		//  them up later using a map.
		for (int i = 0, max = itemList.size(); i < max; i++) {
			FormNodeP item = (FormNodeP) itemList.get(i);
			// Only recorded items get a pf_id, so items on other filtered-out pages never enter
			// domItemMap.
			item.setAttribute(null, ITEM_REFERENCE_ATTR_NAME, refCache.getRef(item));
		}
	}


	/*
	 * Creates a PageMeasurableItemList for each processed page
	 * and calculates the metrics of its items.  The results are
	 * stored in itemListMap, which is later used when adding
	 * the custom options.
	 */
	private void createFOM()
	throws UWIException {
		// Create a font list shared by the item lists.
		FontList fontList = new FontList();

		// Figure out which page we start with; see
		//  pageToFilter for more info.
		FormNodeP page = (pageToFilter == null) ?
				(form.getChildren().getNext()) : pageToFilter;

		// Create a measurable item list for each page.
		while (page != null) {
			// Create the measurable item list
			PageMeasurableItemList mil = new PageMeasurableItemList(fontList, refCache);
			mil.fill(page, false);

			// Calculate the metrics on the MIL for the toolbar and page.
			mil.getToolbarItemList().calculateMetrics();
			mil.getNormalItemList().calculateMetrics();

			// Save the PageMeasurableItemList to a place
			//  where it can be used by the code adding
			//  the custom options.
			itemListMap.put(page, mil);

			// Go to the next page, if there are more.
			if (pageToFilter == null) {
				page = page.getNext();
			} else {
				// With a filter only that one page is measured, so the loop runs once.
				page = null;
			}
		}
	}

}
