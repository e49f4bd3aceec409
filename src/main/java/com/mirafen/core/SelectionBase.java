package com.mirafen.core;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;

/**
 * Base of the selections a sheet's selection holder makes on demand (the selection of the drawing
 * objects, drawing.SelectionSet): a copyable state that is copied with the sheet.
 */
public class SelectionBase extends AbstractArray
{
	public SelectionBase()
	{
	}

	protected SelectionBase(SelectionBase source, CopyInfo info)
	{
		super(source, info);
	}
}
