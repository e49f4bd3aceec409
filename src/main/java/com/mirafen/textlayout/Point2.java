package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A point in pixels or sheet units; it copies like the other copyable values, and clone() gives
 * an independent point.
 */
public class Point2 extends AbstractArray implements Cloneable
{
	public int x;
	public int y;

	public Point2()
	{
	}

	public Point2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	protected Point2(Point2 other, CopyInfo info)
	{
		super(other, info);
		x = other.x;
		y = other.y;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new Point2(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		copyFrom((Point2) value);
		super.copy(value, info);
	}

	/**
	 * Orders points by x, then y; 0 when both are equal (equals reads it).
	 */
	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		Point2 p = (Point2) value;
		return x != p.x ? Integer.compare(x, p.x) : Integer.compare(y, p.y);
	}

	public void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setLocation(int x, int y)
	{
		set(x, y);
	}

	public void assign(Point2 p)
	{
		set(p.x, p.y);
	}

	public void copyFrom(Point2 p)
	{
		set(p.x, p.y);
	}

	public void add(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	@Override
	public String toString()
	{
		return "Point2(" + x + ", " + y + ")";
	}
}
