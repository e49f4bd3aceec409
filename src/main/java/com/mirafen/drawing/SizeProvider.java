package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * The rectangles the views of selected drawing objects keep while a view is rebuilt (the
 * selection frame of an object under its key): save stores one, hasEntry finds one and restore
 * copies the one found.
 */
public class SizeProvider
{
	private final Map<Object, Rect> entries = new HashMap<Object, Rect>();
	private Rect found;

	public void save(Object key, Rect rect)
	{
		entries.put(key, new Rect(rect));
	}

	public boolean hasEntry(Object key)
	{
		found = entries.get(key);
		return found != null;
	}

	/** copies the entry the last hasEntry found */
	public void restore(Rect rect)
	{
		if (found != null)
			rect.set(found);
	}

	public void remove(Object key)
	{
		entries.remove(key);
	}
}
