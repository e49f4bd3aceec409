package com.mirafen.collation;

/**
 * Base of the tables of named slots (fill pattern names): a resource table whose slot names are
 * looked up by slot id through {@link NameLookup}. Each table class takes its cache id from
 * slotNames_init when it loads.
 */
public class CollationIndex extends Record {

	/**
	 * A table that hands out the name of a slot by its id.
	 */
	public interface NameLookup {
		String nameAt(int slotIndex);
	}

	public CollationIndex(int cacheId) {
		super(cacheId);
	}

	/**
	 * A new cache id for a slot table class.
	 */
	public static int slotNames_init() {
		return nextId();
	}

	public String getString(short type, int id) {
		if (this instanceof NameLookup)
			return ((NameLookup) this).nameAt(id);
		return super.getString(type, id);
	}
}
