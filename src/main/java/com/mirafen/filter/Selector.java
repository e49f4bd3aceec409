package com.mirafen.filter;

import com.mirafen.biff.SelectionState;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyRef;
import com.mirafen.collation.CopyableValue;

/**
 * The drop-down button of an auto filter column: the column it stands on, the item of the
 * column's value list picked last (-1 for none, "all"), the group of rows the column belongs to
 * and the state of the button's editor.
 */
public class Selector extends AbstractArray implements CopyRef
{
	private AutoFilter filter;

	private int column;

	private int selectedIndex = -1;

	private int group;

	private SelectionState state;

	public Selector(AutoFilter filter)
	{
		this.filter = filter;
	}

	protected Selector(Selector source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		Selector source = (Selector) value;
		column = source.column;
		selectedIndex = source.selectedIndex;
		group = source.group;
	}

	/** the filter the button opens the list of */
	public void bind(AutoFilter filter)
	{
		this.filter = filter;
	}

	public AutoFilter getFilter()
	{
		return filter;
	}

	/** the column of the sheet the button stands on */
	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	/** true while no single item is picked: the column shows all its values */
	public boolean isAllSelected()
	{
		return selectedIndex < 0;
	}

	/** the group of rows of the filter's view */
	public void setGroup(int group)
	{
		this.group = group;
	}

	public int getGroup()
	{
		return group;
	}

	public void setState(SelectionState state)
	{
		this.state = state;
	}

	public SelectionState getState()
	{
		return state;
	}
}
