package com.mirafen.biff;

import com.mirafen.collation.NestedArray;

/**
 * The defined names of a workbook, up to a limit.
 */
public class NameTable extends NestedArray
{
	private final int limit;

	public NameTable(int limit)
	{
		super(DefinedName.class);
		this.limit = limit;
	}

	/** appends the name; a table at its limit takes no more */
	public int add(DefinedName name)
	{
		if (size() >= limit)
			return -1;
		return super.add(name);
	}

	public void set(int index, DefinedName name)
	{
		super.set(index, name);
	}

	/** takes count names out from the index on */
	public void remove(int index, int count)
	{
		removeAt(index, count);
	}

	/** drops the empty slots */
	public void compact()
	{
		for (int i = size(); --i >= 0;)
			if (get(i) == null)
				removeAt(i, 1);
	}

	/** drops, from the index on, the names that are neither defined nor used */
	public void releaseFrom(int index)
	{
		for (int i = size(); --i >= index;)
		{
			DefinedName name = (DefinedName) get(i);
			if (name != null && name.value == null && !name.builtin)
				set(i, null);
		}
	}

	/**
	 * Copies the names of one sheet to another: every name of the source sheet gets a copy on
	 * the target sheet that refers to the same value.
	 */
	public void copyNames(Sheet2 from, Sheet2 to, com.mirafen.collation.CopyInfo info)
	{
		for (int i = 0, n = size(); i < n; i++)
		{
			DefinedName name = (DefinedName) get(i);
			if (name != null && name.sheet == from)
			{
				DefinedName copy = name.clone(info);
				copy.sheet = to;
				add(copy);
			}
		}
	}
}
