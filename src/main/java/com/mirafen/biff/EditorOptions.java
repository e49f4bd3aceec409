package com.mirafen.biff;

import com.mirafen.collation.Keyed;

/**
 * The options of a style state's flag holder (StyleFlags). FLAG names the style flag a state
 * collects from the cells (CellStyle2.flagSet) and writes back.
 */
public final class EditorOptions
{
	/**
	 * Names one option.
	 */
	public static final class Option extends Keyed.IdSource
	{
		private static int next = 0;

		Option()
		{
		}

		@Override
		public int nextId()
		{
			return next++;
		}
	}

	public static final Option FLAG = new Option();

	private EditorOptions()
	{
	}
}
