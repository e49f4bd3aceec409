package com.mirafen.grid;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base of the objects of a grid that belong to one collation source: the workbook holders of the
 * drawing layer and the pointer tools of a sheet view. The source gives the locale, the string
 * tables and the lock the object works under.
 */
public class GridObject extends AbstractArray
{
	private CollationSource source;

	public GridObject()
	{
	}

	/**
	 * Copy constructor: the copy works under the same source as the original.
	 */
	protected GridObject(GridObject source, CopyInfo info)
	{
		super(source, info);
		this.source = source.source;
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		source = ((GridObject) value).source;
	}

	public CollationSource getSource()
	{
		return source;
	}

	public void setSource(CollationSource source)
	{
		this.source = source;
	}
}
