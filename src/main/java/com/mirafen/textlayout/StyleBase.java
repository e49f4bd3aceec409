package com.mirafen.textlayout;

import com.mirafen.chart.SeriesOptions;

/**
 * The position of a drawing object inside a chart as its format hands it out: its edges (in
 * 1/4000 of the chart's size, or absolute when fixed).
 */
public class StyleBase
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	public boolean fixed;

	public StyleBase()
	{
	}

	/** Takes the position of the anchor. */
	public StyleBase(SeriesOptions options)
	{
		left = options.left;
		top = options.top;
		right = options.right;
		bottom = options.bottom;
		fixed = options.fixed;
	}
}
