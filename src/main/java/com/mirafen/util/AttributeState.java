package com.mirafen.util;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.drawing.FillContainer;

import java.util.BitSet;

/**
 * The state of a page of a format dialog: attributes keyed by AttributeSet keys, each marked set
 * while it holds the value of all edited objects.
 */
public abstract class AttributeState extends AbstractArray implements AttributeSet
{
	private final FillContainer holder;
	private final BitSet set = new BitSet();

	protected AttributeState(FillContainer holder)
	{
		this.holder = holder;
	}

	/** refuses keys of other kinds */
	public abstract void checkKey(AttributeSet.Key key) throws BadArgumentException;

	public boolean isSet(AttributeSet.Key key)
	{
		return set.get(key.getId());
	}

	public void setState(AttributeSet.Key key, boolean value)
	{
		set.set(key.getId(), value);
	}
}
