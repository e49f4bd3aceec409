package com.mirafen.collation;

/**
 * A group of properties keyed by constants (Key); each property is marked when it is set.
 */
public interface PropertyGroup {
	/**
	 * The key of a property; each key takes the next id of its class when it is made.
	 */
	public abstract static class Key {
		private final int id;

		protected Key() {
			id = nextId();
		}

		/** the next id of the keys of this kind */
		public abstract int nextId();

		public int getId() {
			return id;
		}
	}
}
