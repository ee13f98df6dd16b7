package com.ZenmeZa.pws.PreProcess;

import org.w3c.dom.Element;

/*
 * An entry in the Group Item List, which is used to remember the
 * group name and the item element of the group.  This permits us
 * to maintain the relationship between the group and its
 * containing item.
 *
 * @see CellGroupTable
 */
class GroupItemEntry {
	/**
	 * group is the CellGroupTable lookup key; item receives the generated cell list.
	 */
	String	group;
	Element	item; //item containing group

	public GroupItemEntry(String group, Element item) {
		this.group  = group;
		this.item   = item;
	}
}
