package com.mirafen.biff;

import java.util.ArrayList;

/**
 * The views a sheet has, one per selection model (workbook window) that shows it: a view is
 * registered under the view key of its selection model and found again by that key.
 */
public class WorkbookHost
{
	private final ArrayList<SheetView> views = new ArrayList<SheetView>();

	public WorkbookHost()
	{
	}

	/**
	 * Adds the view, replacing a view registered under the same key, and returns it.
	 */
	public SheetView register(SheetView view)
	{
		int key = keyOf(view);
		for (int i = 0; i < views.size(); i++)
		{
			if (keyOf(views.get(i)) == key)
			{
				views.set(i, view);
				return view;
			}
		}
		views.add(view);
		return view;
	}

	/**
	 * Removes the view; null is ignored.
	 */
	public void unregister(SheetView view)
	{
		if (view != null)
			views.remove(view);
	}

	/**
	 * The view registered under the key, or null.
	 */
	public SheetView lookup(int key)
	{
		for (int i = 0; i < views.size(); i++)
		{
			SheetView view = views.get(i);
			if (keyOf(view) == key)
				return view;
		}
		return null;
	}

	private static int keyOf(SheetView view)
	{
		SelectionModel selection = view.getOwner();
		return selection != null ? selection.getViewKey() : -1;
	}
}
