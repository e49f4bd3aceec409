package com.mirafen.chart;

/**
 * The 3-D view of a chart (the CHART3D record): rotation, elevation and perspective distance in
 * degrees and percent, the height and depth of the plot in percent of its width, the gap between
 * series, and whether the series are clustered, the axes scaled automatically and the walls flat.
 */
public class View3D
{
	public int rotation = 20;
	public int elevation = 15;
	public int distance = 30;
	public int height = 100;
	public int depth = 100;
	public int gap = 150;
	public boolean perspective;
	public boolean cluster;
	/** the height follows the width of the plot */
	public boolean scaling = true;
	public boolean walls2D;

	public boolean isPerspective()
	{
		return perspective;
	}

	public boolean isClustered()
	{
		return cluster;
	}
}
