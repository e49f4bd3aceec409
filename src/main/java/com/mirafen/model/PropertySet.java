package com.mirafen.model;

/**
 * A set of values keyed by constants (Key); each value is marked when it is set.
 */
public interface PropertySet
{
	/**
	 * The key of a value; each key takes the next id of its class when it is made.
	 */
	public abstract static class Key
	{
		private final int id;

		protected Key()
		{
			id = nextKey();
		}

		/** the next id of the keys of this kind */
		public abstract int nextKey();

		public int getId()
		{
			return id;
		}
	}
}
