/*
 * Builds the measurable view of one page. fill walks the page's child nodes, sorts each supported
 * item into a toolbar list or a normal list, and links the tabbable items into a circular tab
 * order. Explicit next and previous references, read from the items and from the page's first
 * child for the page as a whole, are then followed by resolveTabRef and replace those default
 * links. Both lists call back here for fonts, radio state, references and the option cache, so
 * fill must run first to set pageNode and pageSID.
 */
package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.PreProcess.ReferenceCache;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.pws.font.XFDLFontProperties;
import com.ZenmeZa.xfdl.FormNodeP;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PageMeasurableItemList {

   private FormNodeP pageNode;
   /**
    * Each font has its own cached flag because null is a valid result; without the flag, a page
    * with no fontinfo would repeat the lookup on every call.
    */
   private boolean pageGlobalFontCached;
   private XFDLFont pageGlobalFont;
   private boolean formGlobalFontCached;
   private XFDLFont formGlobalFont;
   private String pageGlobalNextTabItemRef;
   private String pageGlobalPrevTabItemRef;
   private String firstToolbarSID;
   private String pageSID;
   /**
    * Set once a toolbar lookup finds nothing, so later inToolbar calls return false without
    * reading the item.
    */
   private boolean pageHasNoToolbar;
   private MeasurableItemList normalItemList;
   private MeasurableItemList toolbarItemList;
   private ReferenceCache refCache;
   private RadioGroupList radioGroups;
   /**
    * Maps an option code, boxed as an Integer, to a CacheEntry.
    */
   private Map cachedOptions;
   private boolean isImageInList;

   public PageMeasurableItemList(FontList fontList, ReferenceCache cache) {
      this.refCache = cache;
      this.toolbarItemList = new MeasurableItemList(fontList, true, this);
      this.normalItemList = new MeasurableItemList(fontList, false, this);
      this.firstToolbarSID = null;
      this.pageHasNoToolbar = false;
      this.isImageInList = false;
      this.pageGlobalNextTabItemRef = null;
      this.pageGlobalPrevTabItemRef = null;
      this.radioGroups = new RadioGroupList();
      this.cachedOptions = new HashMap();
   }

/**
 * Sets pageNode, which the font getters and inToolbar need. A null page, or a page with no
 * children, returns early and leaves the page tab references null.
 */
public void fill(FormNodeP pageNode, boolean printMode) throws UWIException {

   short refCode;
   boolean inToolbar;
   FormNodeP currentItem;
   
   VisibleItem item;
   VisibleItem firstTabbableItem = null;
   String firstTabbableNonToolbarRef = null;
   String lastTabbableNonToolbarRef = null;
   VisibleItem lastTabbableItem = null;
   MeasurableItemList itemList;
   String next;
   String previous;

   // Explicit tab references, keyed by VisibleItem, with each value already prefixed by pageSID.
   // They are resolved only after the walk, when every item on the page is in a list, so
   // references to items further down the page can be found.
   Map tabNextRef = new HashMap();
   Map tabPrevRef = new HashMap();

   this.pageSID = this.refCache.getRef(pageNode);
   this.pageNode = pageNode;

   if( pageNode == null )
      return;
   else
      currentItem = pageNode.getChildren();

   // Only the first child is checked for code FLI_GLOBAL. Such a child is not measured, but the
   // page-level tab references are still read from it below.
   if( currentItem == null )
      return;
   else if( currentItem.getRefCode() == XFDLCodes.FLI_GLOBAL )
      currentItem = currentItem.getNext();

   while( currentItem != null ) {
      refCode = currentItem.getRefCode();

      // Items with code FLI_SPACER become plain measurable items. They never join the tab chain, the
      // radio groups or the explicit tab references.
      if( refCode == XFDLCodes.FLI_SPACER ) {
         itemList = this.inToolbar(currentItem) ? this.toolbarItemList : this.normalItemList;
         new MeasurableItem(itemList, currentItem, pageNode);
      }
      else if( MeasurableItemList.supportedItemType(refCode) ) {
         inToolbar = this.inToolbar(currentItem);
         itemList = inToolbar ? this.toolbarItemList : this.normalItemList;
         item = new VisibleItem(printMode, itemList, currentItem, pageNode);
         // An image whose format is anything other than 1000 marks the page as containing images.
         if (item.getImageObject() !=null && item.getImageObject().getFormat() != 1000){
            this.isImageInList = true;
         }
		 // A radio marks its own list as holding radios and joins the page-wide groups, so toolbar
		 // and normal radios with the same group name form one group.
		 if (item.getItemTypeCode() == XFDLCodes.FLI_RADIO){
         itemList.setContainsRadioButtons(true);
            this.radioGroups.addRadio(item);
		 }
         // Tabbable items are chained in child order. With tabbable A, B and C, the links are
         // A.next=B and B.next=C, with C.prev=B and B.prev=A, while A is first given a null
         // previous link.
         if( item.isTabbable() ){
            if( firstTabbableItem == null )
               firstTabbableItem = item;
            // Only normal-list items count for these two references; they later become the
            // page-level defaults for previous and next.
            if ( firstTabbableNonToolbarRef == null && inToolbar == false )
               firstTabbableNonToolbarRef = getItemRef(item);
            if ( inToolbar == false )
               lastTabbableNonToolbarRef = getItemRef(item);
            if( lastTabbableItem != null ){
               lastTabbableItem.setNextTabItem(item);
            }
            item.setPrevTabItem(lastTabbableItem);
            lastTabbableItem = item;
         }
         
         // FLO_NEXT holds the next tab item, FLO_PREVIOUS the previous tab item
         next = currentItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_NEXT, null, null);
         previous = currentItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_PREVIOUS, null, null);
         // References are recorded for every supported item, tabbable or not, so resolveTabRef can
         // pass through a non-tabbable item by following that item's own entry in the same map.
         if (previous != null && previous.length() > 0 ) {
         	tabPrevRef.put(item, FOMUtils.prependPageName(previous, pageSID));
         }
		 if (next != null && next.length() > 0) {
			tabNextRef.put(item, FOMUtils.prependPageName(next, pageSID));
		 }
      }

      currentItem = currentItem.getNext();
   }

   // Closes the ring: A.prev becomes C and C.next becomes A. A page with a single tabbable item
   // ends up linked to itself both ways.
   if ((firstTabbableItem != null) && (firstTabbableItem.getPrevTabItemRef() == null)) {
      firstTabbableItem.setPrevTabItem(lastTabbableItem);
   }

   //link the first and last items to each other
   if( lastTabbableItem != null ) {
      lastTabbableItem.setNextTabItem(firstTabbableItem);
   }
   Set tabPrevSet = tabPrevRef.keySet();
   Iterator tabPrevIterator = tabPrevSet.iterator();
   //Iterate through all the tabbable items and find their tabPrevItems if they have them.
   while( tabPrevIterator.hasNext()){

      // A null result keeps the default chain link; any other result replaces it with the explicit
      // target.
      item = ( VisibleItem ) tabPrevIterator.next();
      String prevItem=(String)tabPrevRef.get(item);
      String actualPrevItem = resolveTabRef(tabPrevRef, pageSID, pageNode, prevItem, false, true, 0);
      if (actualPrevItem != null) {
      	item.setPrevTabItem(actualPrevItem);
      }
   }

   Set tabNextSet = tabNextRef.keySet();
   Iterator tabNextIterator = tabNextSet.iterator();
   // Iterate through all the tabbable items and find their tabNextItems if they have them.
   while( tabNextIterator.hasNext() ){
         item=(VisibleItem)tabNextIterator.next();
         String nextItem=(String)tabNextRef.get(item);
         String actualNextItem = resolveTabRef(tabNextRef, pageSID, pageNode, nextItem, true, true, 0);
         if (actualNextItem != null) {
            item.setNextTabItem(actualNextItem);
         }

	}
   // Reads the first child again, which is the global item when one exists. The early return on an
   // empty page guarantees the child is not null here.
   currentItem = pageNode.getChildren();
   previous = currentItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_PREVIOUS, null, null);
   if (previous != null && previous.length()!=0) {
   	String actualPrevItem = FOMUtils.prependPageName(previous, this.pageSID);
   	// itemlist is false here, but times is 0, so resolveTabRef still searches the toolbar list and
   	// these page-level references can land on toolbar items.
   	actualPrevItem = resolveTabRef(tabPrevRef, pageSID, pageNode, actualPrevItem, false, false, 0);
	if (actualPrevItem != null) {
   		this.pageGlobalPrevTabItemRef = actualPrevItem;
   	}
   }
   // Without a usable explicit reference, previous falls back to the last tabbable normal item
   // and, below, next falls back to the first one.
   if (pageGlobalPrevTabItemRef == null)
   	 this.pageGlobalPrevTabItemRef = lastTabbableNonToolbarRef;

   next = currentItem.getLiteralByRefEx(null, null, XFDLCodes.FLO_NEXT, null, null);
   if (next != null && next.length() !=0){
   	String actualNextItem = FOMUtils.prependPageName(next, this.pageSID);
   	actualNextItem = resolveTabRef(tabNextRef, pageSID, pageNode, actualNextItem, true, false, 0);
	if (actualNextItem != null) {
   		this.pageGlobalNextTabItemRef = actualNextItem;
   	}
   }
   if (this.pageGlobalNextTabItemRef == null)
   this.pageGlobalNextTabItemRef = firstTabbableNonToolbarRef;
}

   /**
    * Follows the tab references starting at itemName until a tabbable item is reached,
    * a reference repeats or a reference cannot be followed, and returns the last reference reached.
    */
   private String resolveTabRef(Map tabRef, String pageSID, FormNodeP pageNode, String itemName, boolean isNext, boolean itemlist, int times) throws UWIException{
   	   Vector itemsSeen = new Vector();
   	   String tabItem = itemName;
   	   String tabbableRef = null;
   	   String linkedRef;
	   FormNodeP node;
	      
   	   while (tabbableRef == null) {
   	      // A reference that starts with this page's SID is looked up in this page's lists after
   	      // skipping pageSID and one separator character. For example, "P1.Field3" with pageSID
   	      // "P1" looks up "Field3"; any other reference is resolved through the form nodes.
   	      int sidIndex = tabItem.indexOf(pageSID);
   	      if (sidIndex == 0) {
   	      	 //we need to do another tabNext or tabPrev since it was a tabItem that was
   	      	 //pointing to another item and now we need to make sure that item is tabbable.
   	      	 MeasurableItem mItem = this.normalItemList.get(tabItem.substring(pageSID.length()+1));
   	      	 if (mItem == null) {
   	      	 	// Every call in this class passes times as 0, so the toolbar list is searched as
   	      	 	// well.
   	      	 	if (itemlist || times == 0)
   	      	    	mItem = this.toolbarItemList.get(tabItem.substring(pageSID.length()+1));
   	      
                if( mItem == null )
                    return tabItem;
   	      	 }
   	      	 // Setting tabbableRef only ends the loop. The method returns tabItem, the
   	      	 // page-prefixed reference that reached this item, not the getItemRef value.
   	      	 if (mItem.isTabbable()){
   	      	 	tabbableRef = getItemRef(mItem);
   	      	 	continue;
   	      	 }
   	      	 //If this item is not tabbable then get the next or previous item.
   	      	 tabItem = (String)tabRef.get(mItem);
   	      	 if (tabItem != null && !itemsSeen.contains(tabItem)) {
   	      	 	itemsSeen.add(tabItem);
   	      	 	continue;
   	      	 }
   	      }
   	      else {
   	      	 //The reference contains another page name so we need to get the item from
   	      	 //those nodes instead.
   	      	 node = pageNode.dereferenceEx(null, tabItem, 0, 0x00020000, null);
   	      	 if (node != null && (itemlist || times == 0 || !FOMUtils.isInToolbar(node))){
   	      	 	if (FOMUtils.isTabbable(node)){
					//The item was tabbable so just return this.
					tabbableRef = tabItem;
					continue;
   	      	 	}
				// For a node outside this page's lists, the link is read from the node's own next
				// or previous option, depending on isNext. It is then made absolute with its page
				// name before the next round.
				linkedRef = node.getLiteralByRefEx(null, null, (isNext) ? XFDLCodes.FLO_NEXT : XFDLCodes.FLO_PREVIOUS, null, null);
				if (linkedRef != null){
		        	tabItem = FOMUtils.prependPageName(linkedRef, pageNode, null);
		        	if (!itemsSeen.contains(tabItem)) {
		        		itemsSeen.add(tabItem);
		        		continue;
		        	}
		        }
   	      	 }
   	      }
   	      // Reached when a lookup fails or a reference repeats; the current tabItem, possibly
   	      // null, is returned as it is.
   	      break;
   	   }
   	return tabItem;
   }


   public boolean inToolbar(FormNodeP currentItem) throws UWIException {

      String optionIndexBuffer;
      FormNodeP toolbar = null;

      if (this.pageHasNoToolbar)
         return false;
      else{
         // An item counts as a toolbar item only when its first itemlocation entry is "within" and
         // the target it names equals the SID of the first toolbar on the page. Items within any
         // other container, including a second toolbar, stay in the normal list.
         optionIndexBuffer = currentItem.getLiteralByRefEx(null, "itemlocation[0][0]", 0, null, null);
         if( optionIndexBuffer != null && optionIndexBuffer.equals("within") ) {
            optionIndexBuffer = currentItem.getLiteralByRefEx(null, "itemlocation[0][1]", 0, null, null);
            if( optionIndexBuffer == null )
               return false;
            else if( this.firstToolbarSID == null ){
               // The toolbar lookup runs at most once per page, because success caches the SID and
               // failure sets pageHasNoToolbar. It uses pageNode, so fill must have set it.
               toolbar = this.pageNode.dereferenceEx(null, null, XFDLCodes.FLI_TOOLBAR, 0x00050001, null);
                        if( toolbar == null ) {
                  this.pageHasNoToolbar = true;
                  return false;
               }
                this.firstToolbarSID = refCache.getSID(toolbar);
            }
            return optionIndexBuffer.equals(this.firstToolbarSID);
         }

         return false;
      }
   }

   public XFDLFont getPageGlobalFont() throws UWIException {

      XFDLFontProperties pageGlobalFontProps;
      FormNodeP fontInfoBuffer;

      if( !this.pageGlobalFontCached ) {
         pageGlobalFontProps = null;
         // The font info is parsed with the form version read through the normal list. A missing
         // or unparsable fontinfo leaves the font null, and that null is cached as well.
         fontInfoBuffer = this.pageNode.dereferenceEx(null, "global.fontinfo", 0, 0x00010000, null);
         if( fontInfoBuffer != null )
            pageGlobalFontProps = MeasurableItem.parseFontinfo(fontInfoBuffer, this.normalItemList.getFormVersion(pageNode));
         if( pageGlobalFontProps != null )
            this.pageGlobalFont = this.normalItemList.getFontList().createFont(pageGlobalFontProps);
         this.pageGlobalFontCached = true;
      }

      return this.pageGlobalFont;
   }

   public XFDLFont getFormGlobalFont() throws UWIException {

      XFDLFontProperties formGlobalFontProps;
      FormNodeP fontInfoBuffer;

      if( !this.formGlobalFontCached ) {
         formGlobalFontProps = null;
         // Follows the same lazy pattern as getPageGlobalFont, using the longer reference from the
         // page node and its own cached flag.
         fontInfoBuffer = this.pageNode.dereferenceEx(null, "global.global.fontinfo", 0, 0x00010000, null);
         if( fontInfoBuffer != null )
            formGlobalFontProps = MeasurableItem.parseFontinfo(fontInfoBuffer, this.normalItemList.getFormVersion(pageNode));
         if( formGlobalFontProps != null )
            this.formGlobalFont = this.normalItemList.getFontList().createFont(formGlobalFontProps);
         this.formGlobalFontCached = true;
      }

      return this.formGlobalFont;
   }

   public MeasurableItemList getNormalItemList() {
      return this.normalItemList;
   }

   public MeasurableItemList getToolbarItemList() {
      return this.toolbarItemList;
   }

   public String getPageGlobalNextTabItemRef() {
      return this.pageGlobalNextTabItemRef;
   }

   public String getPageGlobalPrevTabItemRef() {
      return this.pageGlobalPrevTabItemRef;
   }

   public boolean isRadioChecked(VisibleItem item) {
        return this.radioGroups.isRadioChecked(item);
   }

   public String getPageSID() {
      return pageSID;
   }


   public String getItemSID(Item item) throws UWIException {
   return this.refCache.getSID(item.getItem());
   }


   public String getItemRef(Item item) throws UWIException {
   return this.refCache.getRef(item.getItem());
   }

   public boolean containsImages() {
      return this.isImageInList;
   }

   public boolean isCached(int optionCode) {
      // Any stored CacheEntry, even one holding null, counts as cached; only a missing key returns
      // false.
      return this.cachedOptions.get(new Integer(optionCode)) != null;
   }

   public Object getCache(int optionCode) {
      // Call this only after isCached returns true. For an unset code the lookup yields null, and
      // reading its value throws NullPointerException.
      return ((CacheEntry) this.cachedOptions.get(new Integer(optionCode))).value;
   }

   public void setCache(int optionCode, Object value) {
      this.cachedOptions.put(new Integer(optionCode), new CacheEntry(value));
   }

   private static class CacheEntry {
      Object value;

      CacheEntry(Object value) {
         this.value = value;
      }
   }
}
