package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A list of screen points, an open line or a closed outline: the outline of a chart item, a
 * leader line, the bounds of a group.
 */
public class PointList extends AbstractArray
{
	public int[] xPoints = new int[8];
	public int[] yPoints = new int[8];
	public int pointCount;

	public PointList()
	{
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		PointList other = (PointList) value;
		reset();
		append(other);
		super.copy(value, info);
	}

	public void reset()
	{
		pointCount = 0;
	}

	public void addPoint(int x, int y)
	{
		if (pointCount == xPoints.length)
		{
			xPoints = java.util.Arrays.copyOf(xPoints, pointCount * 2);
			yPoints = java.util.Arrays.copyOf(yPoints, pointCount * 2);
		}
		xPoints[pointCount] = x;
		yPoints[pointCount] = y;
		pointCount++;
	}

	public void append(PointList other)
	{
		for (int i = 0; i < other.pointCount; i++)
			addPoint(other.xPoints[i], other.yPoints[i]);
	}

	/** Makes the list the line from x1, y1 to x2, y2. */
	public void setLine(int x1, int y1, int x2, int y2)
	{
		reset();
		addPoint(x1, y1);
		addPoint(x2, y2);
	}

	public void translate(int dx, int dy)
	{
		for (int i = 0; i < pointCount; i++)
		{
			xPoints[i] += dx;
			yPoints[i] += dy;
		}
	}

	/** The smallest rectangle that holds the points. */
	public ClipRect computeBounds()
	{
		if (pointCount == 0)
			return new ClipRect();
		int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE;
		for (int i = 0; i < pointCount; i++)
		{
			lx = Math.min(lx, xPoints[i]);
			hx = Math.max(hx, xPoints[i]);
			ly = Math.min(ly, yPoints[i]);
			hy = Math.max(hy, yPoints[i]);
		}
		return new ClipRect(lx, ly, hx - lx, hy - ly);
	}

	/** The points as a closed AWT polygon. */
	public java.awt.Polygon toPolygon()
	{
		return new java.awt.Polygon(xPoints, yPoints, pointCount);
	}
}
