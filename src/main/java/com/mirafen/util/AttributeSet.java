package com.mirafen.util;

/**
 * A set of values keyed by constants (Key); each value is marked when it is set.
 */
public interface AttributeSet
{
	/**
	 * The key of a value; each key takes the next id of its class when it is made.
	 */
	public abstract static class Key
	{
		private final int id;

		protected Key()
		{
			id = nextIndex();
		}

		/** the next id of the keys of this kind */
		public abstract int nextIndex();

		public int getId()
		{
			return id;
		}
	}
}
