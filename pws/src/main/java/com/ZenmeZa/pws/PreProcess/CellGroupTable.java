package com.ZenmeZa.pws.PreProcess;

import com.ZenmeZa.IFSSingleton;
import com.ZenmeZa.StringListHolder;
import com.ZenmeZa.dom.Node;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.pws.XFDLCodes;
import com.ZenmeZa.xfdl.FormNodeP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Table that contains the growable cells for each group.  Cells are
 * added to the table as they are encountered in the form.  At the end
 * of the form these cells can then be merged into the cell groups.
 * It is also necessary to remember the order that the groups had in
 * the original form, in order to be able to maintain the relationship
 * between the groups and their items.  This information is remembered
 * in the "group association list", which must maintain insertion order.
 */
public class CellGroupTable
{
	/**
	 * Keys are group names as given to addCell; each list keeps its cells in the order they were
	 * added.
	 */
	private Map	groupCellListMap; //[String:List]
	private List	groupItemEntries; //[GroupItemEntry] (NOTE: Uses insertion order!)

	public CellGroupTable() {
		groupCellListMap = new HashMap();
		groupItemEntries = new ArrayList();
	}

	public void addCell(String groupName, FormNodeP cellNode) {
		List cellList;

		// Get the cell list for the group from the table.  If it
		// does not exist yet, create it and add it to the table.
		cellList = (List) groupCellListMap.get(groupName);
		if (cellList == null) {
			cellList = new ArrayList();
			groupCellListMap.put(groupName, cellList);
		}

		// Add the cell to the group's cell list.
		cellList.add(cellNode);
	}


	public int getCellCount(String groupName) {
		int cellCount = 0;
		List cellList = (List) groupCellListMap.get(groupName);
		if (cellList != null) {
			cellCount = cellList.size();
		}
		return cellCount;
	}


	/**
	 * Entries keep call order. If one group is associated with several items, each item gets its
	 * own copy of the group's cells.
	 */
	public void addCellGroupAssociation(String groupName, Element item) {
		GroupItemEntry groupItemEntry = new GroupItemEntry(groupName, item);
		groupItemEntries.add(groupItemEntry);
	}

	/**
	 * Run only after every addCell and addCellGroupAssociation call. A group with cells but no
	 * entry is never written, and an entry whose group has no cells creates no element.
	 */
	public void addCellsToForm() throws UWIException {
		for (Iterator it = groupItemEntries.iterator(); it.hasNext(); ) {
			GroupItemEntry groupItemEntry = (GroupItemEntry) it.next();

			// Only add a cell list if there are cells for the group.
			List cellList = (List) groupCellListMap.get(groupItemEntry.group);
			if (cellList != null && cellList.size() > 0) {
				Document doc = groupItemEntry.item.getOwnerDocument();

				// Determine the qualified name of the cell list
				//  based on the prefix of the group's item.
				String prefix = groupItemEntry.item.getPrefix();
				// For example, an item with prefix "xfdl" gives "xfdl:pf_celllist"; an item
				// without a prefix gives "pf_celllist" in the item's namespace.
				String cellListName = prefix == null ? "pf_celllist" : prefix + ":pf_celllist";

				// Create the cell list element and append it
				//  to the group's item.
				Element cellList_el = doc.createElementNS(
						groupItemEntry.item.getNamespaceURI(), cellListName);
				groupItemEntry.item.appendChild(cellList_el);

				// Assume that all cells in the list have the same
				//  namespace information.
				FormNodeP cell = (FormNodeP) cellList.get(0);
				Node cellNode = IFSSingleton.getOMUtils().convertToNode(cell);
				StringListHolder prefixList = new StringListHolder();
				StringListHolder uriList = new StringListHolder();
				cellNode.getActiveNamespaces(uriList, prefixList);
				NodeImpl domCellList = (NodeImpl) cellList_el;
				// prefixList and uriList are read at the same index, so each index holds one
				// prefix and URI pair.
				for (int i = 0; i < prefixList.value.length; i++) {
					String npre = prefixList.value[i], nuri = uriList.value[i], nval;

					// Find the node's URI for the given
					//  prefix.  If it is the default
					//  namespace, this should be the URI
					//  of the cell list element.  If it is
					//  not the same as the namespace URI
					//  of the given pair, then we will add
					//  the attribute to the cell list
					//  element to ensure correct binding.
					if (npre == null || npre.equals("xmlns")) {
						// A null prefix and "xmlns" both mean the default namespace. Setting it to
						// null selects the plain "xmlns" attribute name below.
						npre = null;
						nval = cellList_el.getNamespaceURI();
					} else {
						nval = domCellList.lookupNamespaceURI(npre);
					}

					// Add the attribute if necessary.
					if (nval == null || !nval.equals(nuri)) {
						// An unbound prefix (nval null) and a prefix bound to another URI both get
						// an explicit declaration on the cell list element.
						cellList_el.setAttributeNS(
								"http://www.w3.org/2000/xmlns/",
								npre == null ? "xmlns" : ("xmlns:" + npre),
								nuri);
					}
				}

				// Add the cells to the cell list.
				for (Iterator it2 = cellList.iterator(); it2.hasNext(); ) {
					FormNodeP cellItem = (FormNodeP) it2.next();
					// This writes the table key into the source cell before cloning, so the
					// original form node is changed as well as the copy.
					cellItem.setLiteralByRef(null, XFDLCodes.FLO_GROUP, groupItemEntry.group);
					DOMUtils.cloneItem(cellItem, cellList_el, doc);
				}
			}
		}
	}

}
