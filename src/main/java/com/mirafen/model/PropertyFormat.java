package com.mirafen.model;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.drawing.FillContainer;

import java.util.BitSet;

/**
 * The state of a page of a format dialog: values keyed by PropertySet keys, each marked set
 * (isSet) while it holds the value of all edited objects. The holder applies it to the objects.
 */
public abstract class PropertyFormat extends AbstractArray implements PropertySet
{
	private final FillContainer holder;
	private final BitSet set = new BitSet();

	protected PropertyFormat(FillContainer holder)
	{
		this.holder = holder;
	}

	/** refuses keys of other kinds */
	public abstract void validateKey(PropertySet.Key key) throws BadArgumentException;

	public boolean isSet(PropertySet.Key key)
	{
		return set.get(key.getId());
	}

	public void setFlag(PropertySet.Key key, boolean value)
	{
		set.set(key.getId(), value);
	}

	/** marks every value unset */
	public void resetDefaults()
	{
		set.clear();
	}
}
