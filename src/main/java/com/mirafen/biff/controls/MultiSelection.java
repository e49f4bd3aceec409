package com.mirafen.biff.controls;

import com.mirafen.biff.ControlShape;

/**
 * The selection of a list that allows several entries to be selected.
 */
public class MultiSelection
{
	private final ControlShape.ListModel list;

	public MultiSelection(ControlShape.ListModel list)
	{
		this.list = list;
	}

	public ControlShape.ListModel getList()
	{
		return list;
	}

	/** whether the entry (0-based) is selected */
	public boolean isSelected(int index)
	{
		return list.isSelected(index);
	}
}
