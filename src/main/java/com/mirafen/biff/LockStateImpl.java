package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.FormatOwner;
import com.mirafen.textlayout.LockState;

/**
 * The protection a cell style state collects from the cells (CellStyle2.locked and hidden) and
 * writes back.
 */
public class LockStateImpl extends LockState
{
	public LockStateImpl(FormatOwner owner)
	{
		super(owner);
	}

	protected LockStateImpl(LockStateImpl source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new LockStateImpl(this, info);
	}
}
