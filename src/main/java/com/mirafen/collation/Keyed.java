package com.mirafen.collation;

/**
 * An object identified by ids handed out by an id source.
 */
public interface Keyed
{
	/**
	 * Hands out ids.
	 */
	public abstract static class IdSource
	{
		/** a new id */
		public abstract int nextId();
	}
}
