/*
 * Keeps the measurable items of one page area or one group, both by SID and in the order they were
 * added, and measures them in that order so that each item starts from the bounding box of the
 * item before it. Anything beyond its own items and flags is passed to the owning
 * PageMeasurableItemList. This covers fonts, radio state, item references and the option cache.
 */
package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.pws.font.FontList;
import com.ZenmeZa.pws.font.XFDLFont;
import com.ZenmeZa.xfdl.FormNodeP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MeasurableItemList {

   private boolean toolbarFlag;
   private boolean radioButtonFlag = false;
   private FontList fontList;
   /**
    * Zero means the version has not been read yet; getFormVersion fills it in from a root node on
    * first use.
    */
   private int formVersion = 0;

   /**
    * itemMap gives lookup by SID and itemList gives insertion order for iteration and measuring.
    * put feeds both, so a repeated SID replaces the map entry but leaves both items in the list.
    */
   private Map itemMap = new HashMap();
   private List itemList = new ArrayList();

   private PageMeasurableItemList parentPage;

   public MeasurableItemList(FontList fontList, boolean toolbarFlag, PageMeasurableItemList parentPage) {
      this.fontList = fontList;
      this.toolbarFlag = toolbarFlag;
      this.parentPage = parentPage;
   }

   /**
    * Builds the list of members of a group item. The toolbar flag is always false here, and the
    * font list is borrowed from the group's own list. If the group item has no literal for code
    * FLO_GROUP, the list stays empty.
    */
   public MeasurableItemList(MeasurableItem measurableGroup, PageMeasurableItemList parentPage) throws UWIException {
      this.toolbarFlag = false;
      this.parentPage = parentPage;
      FormNodeP page = measurableGroup.getPage();
      boolean printMode = true;
      FormNodeP groupItems;
      String groupRef;
      this.fontList = measurableGroup.getItemList().getFontList();
      groupRef = measurableGroup.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
      if (groupRef == null) {
         return;
      }
      // The first member is found from the group item and each later one from the member before
      // it, using the same group reference. The loop stops at the first lookup that returns null.
      groupItems = measurableGroup.getItem().dereferenceEx(null, groupRef, XFDLCodes.FLI_CELL, 196609, null);
      while (groupItems != null) {
         // printMode is fixed to true for group members, and the loop does not keep the object it
         // creates.
         new VisibleItem(printMode, this, groupItems, page);
         groupItems = groupItems.dereferenceEx(null, groupRef, XFDLCodes.FLI_CELL, 196608, null);
      }
   }

   public void calculateMetrics() throws UWIException {
      Iterator iterator = iterator();
      MeasurableItem currItem;

      // The first item is seeded with an all-zero box, and each later item gets the four bounding
      // values the previous one reported. For example, if the first item ends at (10, 20, 100,
      // 15), the second is called with exactly those numbers, so the order of itemList decides
      // every item's input.
      int x = 0;
      int y = 0;
      int width = 0;
      int height = 0;
      while( iterator.hasNext() ) {
         currItem = (MeasurableItem) iterator.next();
         currItem.calculateMetrics(x, y, width, height);
         x = currItem.getBoundingX();
         y = currItem.getBoundingY();
         width = currItem.getBoundingWidth();
         height = currItem.getBoundingHeight();
      }
   }

   public XFDLFont getPageGlobalFont() throws UWIException {
      return parentPage.getPageGlobalFont();
   }

   public XFDLFont getFormGlobalFont() throws UWIException {
      return parentPage.getFormGlobalFont();
   }

   public FontList getFontList() {
      return fontList;
   }

   public boolean getToolbarFlag() {
      return toolbarFlag;
   }

   public boolean containsRadioButtons() {
      return radioButtonFlag;
   }

   public void setContainsRadioButtons(boolean b){
      radioButtonFlag=b;
   }

   /** returns and sets the formVersion field based on the root node
      * @param root the root node to use if the formVersion field is not already set
      * @throws UWIException if it occurs getting the form version from the root node.
      * @return formVersion the form version
      */
   public int getFormVersion(FormNodeP root) throws UWIException {
      // A stored 0 counts as unread, so if the root itself reports 0 the lookup repeats on every
      // call. A null root returns whatever is stored.
      if (this.formVersion == 0 && root != null){
         formVersion= root.getFormVersion();
      }
      return formVersion;
   }


   public void put(String itemSID, MeasurableItem item) {
      this.itemMap.put(itemSID, item);
      this.itemList.add(item);
   }


   public MeasurableItem get(String itemSID) {
      return (MeasurableItem) this.itemMap.get(itemSID);
   }


   public Iterator iterator() {
      return this.itemList.iterator();
   }


   public boolean isEmpty() {
      return this.itemList.isEmpty();
   }


   /**
    * This method and the ones below hold no state of their own; they forward to parentPage, so the
    * toolbar and normal lists of one page share radio groups, references and cached options.
    */
   public boolean isRadioChecked(VisibleItem item) {
      return this.parentPage.isRadioChecked(item);
   }


   public String getItemSID(Item item) throws UWIException {
      return this.parentPage.getItemSID(item);
   }


   public String getItemRef(Item item) throws UWIException {
      return this.parentPage.getItemRef(item);
   }


   public boolean isCached(int optionCode) {
      return this.parentPage.isCached(optionCode);
   }


   public Object getCache(int optionCode) {
      return this.parentPage.getCache(optionCode);
   }


   public void setCache(int optionCode, Object value) {
      this.parentPage.setCache(optionCode, value);
   }


   public static boolean supportedItemType(int itemTypeCode) {
      // Eleven type codes are accepted. FLI_SPACER is among them, but fill tests for it first and
      // builds a plain MeasurableItem for it rather than a VisibleItem.
      return itemTypeCode == XFDLCodes.FLI_LABEL
          || itemTypeCode == XFDLCodes.FLI_FIELD
          || itemTypeCode == XFDLCodes.FLI_SPACER
          || itemTypeCode == XFDLCodes.FLI_POPUP
          || itemTypeCode == XFDLCodes.FLI_COMBOBOX
          || itemTypeCode == XFDLCodes.FLI_LINE
          || itemTypeCode == XFDLCodes.FLI_RADIO
          || itemTypeCode == XFDLCodes.FLI_CHECK
          || itemTypeCode == XFDLCodes.FLI_BUTTON
          || itemTypeCode == XFDLCodes.FLI_BOX
          || itemTypeCode == XFDLCodes.FLI_LIST;
   }
}
