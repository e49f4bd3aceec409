package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The screen resolution the documents of a collation source are measured at, in dots per inch
 * on each axis (96 until a component sets it from its screen).
 */
public class DpiInfo
{
	private static final Map<CollationSource, DpiInfo> instances = new WeakHashMap<CollationSource, DpiInfo>();

	private int dpiX = 96;

	private int dpiY = 96;

	public DpiInfo()
	{
	}

	/**
	 * The resolution kept for source (one per source, made on first use).
	 */
	public static synchronized DpiInfo forContext(CollationSource source)
	{
		DpiInfo info = instances.get(source);
		if (info == null)
		{
			info = new DpiInfo();
			instances.put(source, info);
		}
		return info;
	}

	public void setDpi(int dpiX, int dpiY)
	{
		if (dpiX > 0)
			this.dpiX = dpiX;
		if (dpiY > 0)
			this.dpiY = dpiY;
	}
}
