package com.ZenmeZa.logging;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Map that keeps its entries in the order they were first put, so a log record's elements come out
 * in that order. Putting an existing key replaces its value in place. The entry set is a live
 * VectorSet over the entry Vector, so removing through its iterator removes from the map.
 */
public class VectorMap extends AbstractMap {
	private Vector entries = new Vector();

	public Object put(Object key, Object value) {
		Entry e = null;
		for (int i = 0; i < entries.size(); i++) {
			e = (Entry)entries.elementAt(i);
			if (e.getKey().equals(key)) {
				return e.setValue(value);
			}
		}
		entries.addElement(new Entry(key, value));
		return null;
	}

	public Set entrySet() {
		return new VectorSet(entries);
	}

	private static class Entry implements Map.Entry {
		private Object key;
		private Object value;

		Entry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			return old;
		}
	}
}
