package com.mirafen.drawing;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

import java.util.ArrayList;

/**
 * The picture store of the drawing layers of a workbook: every picture once, with the number of
 * objects that use it. Objects refer to a picture by its index plus one. Before the workbook is
 * written, beginCalculation and endCalculation around the binding of the sheets count the uses
 * again.
 */
public class Calculator extends AbstractArray
{
	private final ArrayList<PictureData> pages = new ArrayList<PictureData>();
	private boolean counting;

	public Calculator()
	{
	}

	public int size()
	{
		return pages.size();
	}

	/** the entry at index (0 based) */
	public RecordSlot get(int index)
	{
		return pages.get(index);
	}

	/** the picture at index (0 based) */
	public PictureData pageAt(int index)
	{
		return index >= 0 && index < pages.size() ? pages.get(index) : null;
	}

	/**
	 * Adds a picture, or counts one more use of an equal picture already stored; returns its
	 * index.
	 */
	public int addPage(PictureData page)
	{
		for (int i = 0; i < pages.size(); i++)
		{
			PictureData existing = pages.get(i);
			if (existing.compare(page, (CopyInfo) null) == 0)
			{
				existing.incrementUseCount();
				return i;
			}
		}
		page.resetUseCount();
		page.incrementUseCount();
		pages.add(page);
		return pages.size() - 1;
	}

	/**
	 * Starts counting the uses of the pictures again.
	 */
	public void beginCalculation()
	{
		counting = true;
		for (PictureData page : pages)
			page.resetUseCount();
	}

	/**
	 * Ends the count; pictures no object uses keep use count 0.
	 */
	public void endCalculation()
	{
		counting = false;
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info)
	{
		copyState((Calculator) source, info);
		super.copyState(source, info);
	}

	/**
	 * Takes the pictures of another store.
	 */
	public void copyState(Calculator other, CopyInfo info)
	{
		pages.clear();
		for (PictureData page : other.pages)
			pages.add((PictureData) page.clone(info));
	}
}
