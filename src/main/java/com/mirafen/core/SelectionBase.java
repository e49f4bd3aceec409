package com.mirafen.core;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;

/**
 * Base of the selections a sheet keeps besides its cell selection (the selected drawing objects).
 */
public abstract class SelectionBase extends AbstractArray
{
	protected SelectionBase()
	{
	}

	protected SelectionBase(SelectionBase source, CopyInfo info)
	{
		super(source, info);
	}
}
