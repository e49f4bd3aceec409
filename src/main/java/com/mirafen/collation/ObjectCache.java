package com.mirafen.collation;

import java.util.HashMap;

/**
 * Shared immutable objects of a component (colors, strokes, shape geometry), one per distinct
 * value. A caller fills a reusable probe with the value it needs and asks find; on a miss it makes
 * the object and adds it. Objects are matched by their equals and hashCode.
 */
public class ObjectCache {

	private final CollationSource source;

	private final HashMap<Object, Object> entries = new HashMap<Object, Object>();

	public ObjectCache(CollationSource source) {
		this.source = source;
	}

	/**
	 * The cached object equal to probe, or null.
	 */
	public Object find(Object probe) {
		return entries.get(probe);
	}

	public Object get(Object probe) {
		return find(probe);
	}

	/**
	 * Keeps value; it must not change afterwards, since it is its own key.
	 */
	public void add(Object value) {
		entries.put(value, value);
	}

	public void clear() {
		entries.clear();
	}
}
