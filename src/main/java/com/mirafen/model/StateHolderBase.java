package com.mirafen.model;

import java.util.BitSet;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.UncheckedCellException;
import com.mirafen.drawing.FillContainer;

/**
 * Base of the state holders of a sheet's drawing: keeps which values are defined, one bit per key.
 */
public abstract class StateHolderBase extends AbstractArray implements StateHolder
{
	protected final FillContainer owner;
	private final BitSet defined = new BitSet();

	protected StateHolderBase(FillContainer owner)
	{
		this.owner = owner;
	}

	public boolean isDefined(Key key)
	{
		return defined.get(key.getIndex());
	}

	/**
	 * Marks the value of key defined or undefined; a key this holder does not know is refused.
	 */
	public void setDefined(Key key, boolean value)
	{
		try
		{
			validateKey(key);
		}
		catch (BadArgumentException e)
		{
			throw new UncheckedCellException(e);
		}
		defined.set(key.getIndex(), value);
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info)
	{
		defined.clear();
		defined.or(((StateHolderBase) source).defined);
		super.copyState(source, info);
	}

	@Override
	public void clear()
	{
		defined.clear();
		super.clear();
	}
}
