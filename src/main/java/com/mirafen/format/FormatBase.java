package com.mirafen.format;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.PropertyGroup;
import com.mirafen.drawing.FillContainer;

import java.util.BitSet;

/**
 * The state of a page of a format dialog: properties keyed by PropertyGroup keys, each marked
 * modified while it holds a value to apply.
 */
public abstract class FormatBase extends AbstractArray implements PropertyGroup
{
	private final FillContainer owner;
	private final BitSet modified = new BitSet();
	private final BitSet everMarked = new BitSet();
	private int keyCount;

	protected FormatBase(FillContainer owner)
	{
		this.owner = owner;
		setDefaults();
	}

	public FillContainer getOwner()
	{
		return owner;
	}

	/** refuses keys of other kinds */
	public abstract void checkKey(PropertyGroup.Key key) throws BadArgumentException;

	/** marks every property unmodified */
	public void setDefaults()
	{
		modified.clear();
	}

	public boolean isModified(PropertyGroup.Key key)
	{
		return modified.get(key.getId());
	}

	public void setModified(PropertyGroup.Key key, boolean value)
	{
		modified.set(key.getId(), value);
		if (value) everMarked.set(key.getId());
		keyCount = Math.max(keyCount, key.getId() + 1);
	}

	/** true if every property that was ever marked is marked now */
	public boolean isAllSet()
	{
		return modified.equals(everMarked);
	}
}
