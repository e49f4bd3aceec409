package com.mirafen.collation.paint;

import java.util.ArrayList;

/**
 * Collects the colors a renderer would paint with (0xAARRGGBB), for example to find the colors a
 * drawing uses.
 */
public class Paint
{
	private final Object owner;
	private final boolean foreground;
	private final boolean background;
	private final boolean text;
	private final ArrayList<Integer> colors = new ArrayList<Integer>();

	public Paint(Object owner, boolean foreground, boolean background, boolean text)
	{
		this.owner = owner;
		this.foreground = foreground;
		this.background = background;
		this.text = text;
	}

	public void setColor(int color)
	{
		Integer value = Integer.valueOf(color);
		if (!colors.contains(value))
			colors.add(value);
	}

	public void clear()
	{
		colors.clear();
	}
}
