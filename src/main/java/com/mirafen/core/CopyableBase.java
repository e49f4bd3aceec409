package com.mirafen.core;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A copyable object whose copy is made by createInstance and filled by copyContents.
 */
public abstract class CopyableBase extends AbstractArray
{
	protected CopyableBase()
	{
	}

	/** an empty object for the copy described by info */
	protected abstract CellArray createInstance(CopyInfo info);

	/** fills this object from the source */
	protected abstract void copyContents(CopyableValue source, CopyInfo info);

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return createInstance(info);
	}

	@Override
	protected void copyFrom(CopyableValue source, CopyInfo info)
	{
		copyContents(source, info);
		super.copyFrom(source, info);
	}
}
