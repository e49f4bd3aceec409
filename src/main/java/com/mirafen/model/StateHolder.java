package com.mirafen.model;

import com.mirafen.collation.BadArgumentException;

/**
 * An object whose values can each be defined or undefined (a property shared by a group of
 * shapes is undefined when the shapes disagree). Each value is named by a Key.
 */
public interface StateHolder
{
	/**
	 * The name of one value. A key takes its number from next when it is made; the keys of one
	 * kind number their values 0, 1, 2, ...
	 */
	abstract class Key
	{
		private final int index;

		protected Key()
		{
			index = next();
		}

		/**
		 * The number of the next key of this kind.
		 */
		public abstract int next();

		public final int getIndex()
		{
			return index;
		}
	}

	/**
	 * Throws when key does not name a value of this holder.
	 */
	void validateKey(Key key) throws BadArgumentException;
}
