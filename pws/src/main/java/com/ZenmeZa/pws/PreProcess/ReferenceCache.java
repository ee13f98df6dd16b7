package com.ZenmeZa.pws.PreProcess;

import com.ZenmeZa.StringHolder;
import com.ZenmeZa.error.UWIException;
import com.ZenmeZa.xfdl.FormNodeP;

import java.util.HashMap;
import java.util.Map;

/*
 * Utility "class" that is used to prevent multiple recalculation of
 * item reference and SID data.  There is no modification of form
 * state in this "class" in the normal course of events.  The maps
 * that we use here are unbounded, so the utility should not be used
 * for processing forms without garbage collecting after their usage.
 */
public class ReferenceCache
{
	/* Map of item objects to their references. */
	private Map refMap;

	/* Map of item objects to their SIDs. */
	private Map sidMap;

	/**
	 * Entries are never updated or removed. A later change to an item's reference or SID is not
	 * seen here.
	 */
	public ReferenceCache() {
		refMap = new HashMap();
		sidMap = new HashMap();
	}


	/*
	 * Retrieves an item's reference, adding it to the map as
	 * necessary.
	 */
	public String getRef(FormNodeP item)
	throws UWIException {
		// Check the map for a recorded value for this item.
		String result = (String) refMap.get(item);
		// A null reference is never cached, so getReference is called again on each lookup of that
		// item.
		if (result == null) {
			result = item.getReference();
			refMap.put(item, result);
		}
		return result;
	}


	/*
	 * Retrieves an item's SID, adding it to the map as necessary.
	 */
	public String getSID(FormNodeP item)
	throws UWIException {
		// Check the map for a recorded value for this item.
		String result = (String) sidMap.get(item);
		// A null SID is likewise never cached and is recomputed on each call.
		if (result == null) {
			StringHolder sidHolder = new StringHolder();
			item.getInfoEx(null, null, null, sidHolder, null);
			result = sidHolder.value;
			sidMap.put(item, result);
		}
		return result;
	}

}
