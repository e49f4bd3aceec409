package com.mirafen.biff.pivot;

import java.util.ArrayList;

import com.mirafen.biff.Workbook;
import com.mirafen.pivot.SheetModel;

/**
 * The pivot caches of a workbook, with the default cache new pivot tables start from.
 */
public class ChartSet
{
	private final Workbook workbook;
	private final ArrayList<SheetModel> caches = new ArrayList<SheetModel>();
	private SheetModel defaults;
	private boolean suspended;
	private boolean stale;

	public ChartSet(Workbook workbook)
	{
		this.workbook = workbook;
	}

	public void add(SheetModel cache)
	{
		caches.add(cache);
	}

	public void remove(SheetModel cache)
	{
		caches.remove(cache);
	}

	/**
	 * After a load: each cache gives the formulas of its calculated items their fields again, as
	 * the fields now stand in the loaded workbook.
	 */
	public void resolveAll()
	{
		for (SheetModel cache : caches)
			cache.relink();
	}

	/** each cache reads the records of its source again */
	public void rebuildAll() throws com.mirafen.CellException
	{
		for (SheetModel cache : new ArrayList<SheetModel>(caches))
			cache.rebuildCache();
	}

	public int count()
	{
		return caches.size();
	}

	public SheetModel get(int index)
	{
		return caches.get(index);
	}

	/** the cache new pivot tables start from; made on first use */
	public SheetModel getDefaults()
	{
		if (defaults == null)
			defaults = new SheetModel(workbook);
		return defaults;
	}

	/**
	 * Marks the caches to be read again from their sources when refresh is set.
	 */
	public void refresh(boolean refresh, boolean flag, boolean plugins, boolean deep, short part)
	{
		if (refresh)
			stale = true;
	}

	/** whether the caches wait to be read again */
	public boolean isStale()
	{
		return stale;
	}

	/** releases what the caches keep while the workbook is idle */
	public void suspend()
	{
		suspended = true;
	}

	public void resume()
	{
		suspended = false;
	}

	public boolean isSuspended()
	{
		return suspended;
	}
}
