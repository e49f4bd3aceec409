package com.mirafen.textlayout;

import java.awt.Color;

/**
 * The paint of a chart area: a colour, drawn lighter while the area is highlighted.
 */
public class Paint
{
	private final Color color;
	private boolean highlighted;

	public Paint(Color color)
	{
		this.color = color;
	}

	public Paint(int rgb)
	{
		this(new Color(rgb & 0xffffff));
	}

	/** The colour to paint with: lighter while highlighted. */
	public Color getColor()
	{
		return highlighted ? color.brighter() : color;
	}

	public void highlight()
	{
		highlighted = true;
	}
}
