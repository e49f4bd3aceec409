package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Layout values that records refer to by index: a workbook takes them from the first view that
 * supplies some, and records stored with an index resolve it here, falling back to a default
 * when the index is not set.
 */
public class LayoutSettings extends AbstractArray
{
	private int[] values = new int[0];
	private boolean[] set = new boolean[0];

	public LayoutSettings()
	{
	}

	protected LayoutSettings(LayoutSettings s, CopyInfo info)
	{
		super(s, info);
		values = s.values.clone();
		set = s.set.clone();
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new LayoutSettings(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		LayoutSettings s = (LayoutSettings) value;
		values = s.values.clone();
		set = s.set.clone();
		super.copy(value, info);
	}

	public void set(int index, int value)
	{
		if (index >= values.length)
		{
			int[] v = new int[index + 1];
			boolean[] b = new boolean[index + 1];
			System.arraycopy(values, 0, v, 0, values.length);
			System.arraycopy(set, 0, b, 0, set.length);
			values = v;
			set = b;
		}
		values[index] = value;
		set[index] = true;
	}

	/**
	 * The value stored for index, or fallback when there is none.
	 */
	public int resolve(int index, int fallback)
	{
		return index >= 0 && index < values.length && set[index] ? values[index] : fallback;
	}

	/**
	 * Forgets every value and keeps the table's room.
	 */
	public void reset()
	{
		for (int i = 0; i < set.length; i++)
		{
			set[i] = false;
			values[i] = 0;
		}
	}

	/**
	 * Forgets every value and frees the table.
	 */
	public void clear()
	{
		values = new int[0];
		set = new boolean[0];
	}
}
