package com.mirafen.drawing;

import com.mirafen.biff.ObjectAnchor;

/**
 * The cell anchor of an object the view places itself over a cell of one of its panes.
 */
public class IndexedViewport extends ObjectAnchor implements ShapeDomain
{
	public IndexedViewport()
	{
	}

	@Override
	public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo info)
	{
		return new IndexedViewport();
	}
}
