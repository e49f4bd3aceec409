/*
 * Contract for objects that report whether they can print or preview and accept printing and
 * cancel flags, plus three id generators.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.Keyed;

public interface Counter extends Keyed
{
	public boolean isPrintable();
	public boolean isPreview();
	public void setPrinting(boolean printing)
			throws BadArgumentException, CellException;
	public void setCancelled(boolean cancelled);
	/** whether any value is defined */
	public boolean hasChanges();
	
	/**
	 * All three generators share Generator's one static counter, so their ids come from a single
	 * sequence starting at 0.
	 */
	public final static Generator first = new Generator();
	public final static Generator second = new Generator();
	public final static Generator third = new Generator();
	
	public final static class Generator extends Keyed.IdSource
	{
		private static int next = 0;

		@Override
		public int nextId ()
		{
			return next++;
		}
	}
}
