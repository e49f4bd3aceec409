package com.mirafen.graphics;

/**
 * A path of straight segments through points; kind 0 leaves it open, any other kind closes it.
 */
public class PolyPath
{
	public int kind;
	public int[] xPoints = new int[0];
	public int[] yPoints = new int[0];

	public PolyPath()
	{
	}

	public PolyPath(int[] xPoints, int[] yPoints, int kind)
	{
		this.xPoints = xPoints;
		this.yPoints = yPoints;
		this.kind = kind;
	}

	public int size()
	{
		return Math.min(xPoints.length, yPoints.length);
	}
}
