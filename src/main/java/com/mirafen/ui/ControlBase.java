package com.mirafen.ui;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;

/**
 * Base of the state of a form control (the item list and value of a list, drop-down, check box
 * or scroll bar): a copyable value that formats its items with the collation of the workbook the
 * control lies in.
 */
public abstract class ControlBase extends AbstractArray
{
	protected ControlBase()
	{
	}

	protected ControlBase(ControlBase source, CopyInfo info)
	{
		super(source, info);
	}

	/**
	 * The collation the control's texts are formatted and read with.
	 */
	public abstract CollationSource getContext();
}
