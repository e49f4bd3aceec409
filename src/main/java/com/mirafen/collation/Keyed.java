package com.mirafen.collation;

/**
 * An object identified by ids handed out by an id source.
 */
public interface Keyed {
	/**
	 * Hands out ids. An id source is also the key of the attribute it names.
	 */
	public abstract static class IdSource extends AttributeGroup.Key {
		private final int id = nextId();

		/** a new id */
		public abstract int nextId();

		/** the id this source took when it was made */
		public final int getId() {
			return id;
		}
	}
}
