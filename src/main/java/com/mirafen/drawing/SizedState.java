/*
 * Array value that also carries an int size and a String label; the copy constructor takes size
 * from the source, copyFrom takes label, and createCopy builds the copy through newCopy.
 */
package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyableValue;

public class SizedState extends AbstractArray
{
	private int size;
	private String label;

	public SizedState(int p_size)
	{
		size = p_size;
	}

	protected SizedState(SizedState p_source, CopyInfo p_helper)
	{
		super(p_source, p_helper);
		size = p_source.size;
	}

	protected SizedState newCopy(CopyInfo p_helper)
	{
		return new SizedState(this, p_helper);
	}

	@Override
	protected void copyFrom(CopyableValue p_source, CopyInfo p_helper)
	{
		// The cast is unchecked, so the source must be a SizedState; label is set before the
		// superclass copies the rest.
		SizedState src = (SizedState) p_source;
		label = src.label;
		super.copyFrom(src, p_helper);
	}

	public void setSize(int p_size)
	{
		size = p_size;
	}

	public int getSize()
	{
		return size;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String p_label)
	{
		label = p_label;
	}

	@Override
	protected CellArray createCopy(CopyInfo p_helper)
	{
		return newCopy(p_helper);
	}
}
