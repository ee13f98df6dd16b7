package com.ZenmeZa.pws.fom;

import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to collect and query radio group members using the API for this class.
 * It also determines which radio is checked since there can be several with the "on" state
 * set in the data tag for a certain group.  In this case only the last radio button that was
 * processed with the "on" state is checked.
 */
public class RadioGroupList {
	/**
	 * itemGroupMap maps each item to its group; namedGroupMap maps each group name to its group.
	 */
	private Map itemGroupMap = new HashMap();
	private Map namedGroupMap = new HashMap();
	
	public RadioGroupList(){
	}
	
	/**
	 * Adds a visible item to this radio group list so it can be added to a certain group.
	 * The group will be found by the name provided in the group attribute.
	 * @param item The visible item to add which is assumed to be a radio button.
	 * @throws UWIException
	 */
	public void addRadio(VisibleItem item) throws UWIException{
		String groupName = item.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_GROUP, null, null);
		// Items without a group name are not tracked, so isRadioChecked reports them as checked.
		if (groupName != null){
			RadioGroup radioGroup = (RadioGroup) namedGroupMap.get(groupName);
			if (radioGroup == null) {
				radioGroup = new RadioGroup();
				namedGroupMap.put(groupName, radioGroup);
			}
			itemGroupMap.put(item, radioGroup);
			radioGroup.addItem(item);
		}
	}

	/**
	 * Queries this radioGroup to determine whether the provided item is the checked radio button
	 * of the group it belongs to.  If it does not belong to a group then it is automatically checked
	 * since there are no other radios it is sharing the group with.
	 * @param item Item to query whether it is checked or not
	 * @return true if the item is checked; false is the item is not checked
	 */
	public boolean isRadioChecked(VisibleItem item) {
		RadioGroup group = (RadioGroup) itemGroupMap.get(item);
		boolean checked = true;
		if (group != null){
			checked = group.isChecked(item);
		}
		return checked;
	}
	
	/**
	 * This class represents a radio button group.  It has a field for a checked item and also keeps
	 * up to date with last item added in case no "on" states were given in the data of the radios.
	 */
	private class RadioGroup {
		/**
		 * The item that is checked at the current time or is the last checked item.
		 */
		private VisibleItem checkedItem;
		/**
		 * The last added item to this group incase no items in this group were checked using the state attribute.
		 */
		private VisibleItem lastAddedItem;
	
		
		/**
		 * Sets the provided item to the last item added to this group and updates the checked item if this
		 * item was in the "on" state.
		 * @param item Item to add to this group
		 * @throws UWIException  if a problem occurs getting the state attribute from the item.
		 */
		void addItem(VisibleItem item) throws UWIException {
			// A later "on" item replaces an earlier one. Other items only update lastAddedItem.
			if ("on".equals( item.getItem().getLiteralByRefEx(null, null, XFDLCodes.FLO_VALUE, null, null))){
				checkedItem = item;
			}
			else
				lastAddedItem = item;
		}
	
		/**
		 * Gets whether the provided item is checked or not.
		 * @param item The item being checked for checked state
		 * @return true if this item is checked and false if it isn't
		 */
		boolean isChecked(VisibleItem item) {
			//If nothing is in the checked state then make sure the last added item is the checked item
			if (checkedItem == null && lastAddedItem != null)
				checkedItem = lastAddedItem;
			// Uses identity, not equals.
			return item == checkedItem;
		}
	
	}
}
