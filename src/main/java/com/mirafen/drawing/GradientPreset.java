package com.mirafen.drawing;

import java.awt.Color;

/**
 * A preset gradient: a named set of colors the gradient runs through.
 */
public class GradientPreset
{
	private final String name;
	private final Color[] colors;

	public GradientPreset(String name, Color[] colors)
	{
		this.name = name;
		this.colors = colors.clone();
	}

	public String getName()
	{
		return name;
	}
}
