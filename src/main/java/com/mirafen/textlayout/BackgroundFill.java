package com.mirafen.textlayout;

import java.awt.Image;

/**
 * What the background of a sheet is filled with: a picture tiled over it, or a color where there
 * is no picture.
 */
public class BackgroundFill
{
	private final Image pattern;
	private final int color;

	public BackgroundFill(Image pattern, int color)
	{
		this.pattern = pattern;
		this.color = color;
	}

	/** the picture tiled over the background, null for none */
	public Image getPattern()
	{
		return pattern;
	}

	/** the color where there is no picture (a palette index or 0xAARRGGBB) */
	public int getColor()
	{
		return color;
	}
}
