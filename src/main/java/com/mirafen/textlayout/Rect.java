package com.mirafen.textlayout;

import com.mirafen.collation.CopyInfo;

/**
 * A rectangle held as its four edges: left and top are inside, right and bottom are the edges
 * past the last pixel, so the width is right - left. Painting, printing and shape code use it for
 * cell, page and shape bounds; in fill-to rectangles the edges are insets and may cross.
 */
public class Rect
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect()
	{
	}

	public Rect(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public Rect(Rect r)
	{
		set(r);
	}

	public final int width()
	{
		return right - left;
	}

	public final int height()
	{
		return bottom - top;
	}

	public int getWidth()
	{
		return right - left;
	}

	public int getHeight()
	{
		return bottom - top;
	}

	public boolean isEmpty()
	{
		return right <= left || bottom <= top;
	}

	public boolean contains(int x, int y)
	{
		return x >= left && x < right && y >= top && y < bottom;
	}

	/**
	 * True when the given rectangle lies wholly inside this one.
	 */
	public boolean contains(Rect r)
	{
		return r.left >= left && r.top >= top && r.right <= right && r.bottom <= bottom;
	}

	public void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Position and size given in points (as objects are placed): the edges are the rounded left
	 * and top and the rounded left + width and top + height.
	 */
	public void set(double left, double top, double width, double height)
	{
		set((int) Math.round(left), (int) Math.round(top), (int) Math.round(left + width), (int) Math.round(top + height));
	}

	/**
	 * Edges given as longs are narrowed to int.
	 */
	public void set(long left, long top, long right, long bottom)
	{
		set((int) left, (int) top, (int) right, (int) bottom);
	}

	public void set(Rect r)
	{
		set(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * Takes the edges of a rectangle held as origin and size.
	 */
	public void set(ClipRect r)
	{
		set(r.left, r.top, r.left + r.width, r.top + r.height);
	}

	public void setFrom(ClipRect r)
	{
		set(r);
	}

	public void setEdges(int left, int top, int right, int bottom)
	{
		set(left, top, right, bottom);
	}

	public void setBounds(int left, int top, int right, int bottom)
	{
		set(left, top, right, bottom);
	}

	/**
	 * Takes the edges of r when one object is copied into another.
	 */
	public void copy(Rect r, CopyInfo info)
	{
		set(r);
	}

	/**
	 * Keeps the left and top edges and moves the right and bottom ones.
	 */
	public void setSize(int width, int height)
	{
		right = left + width;
		bottom = top + height;
	}

	public void offset(int dx, int dy)
	{
		translate(dx, dy);
	}

	/**
	 * True when this rectangle and the one with the given edges overlap.
	 */
	public boolean intersects(int left, int top, int right, int bottom)
	{
		return this.left < right && left < this.right && this.top < bottom && top < this.bottom;
	}

	public void translate(int dx, int dy)
	{
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	/**
	 * Moves every edge inwards by dx and dy; negative values grow the rectangle.
	 */
	public void inset(int dx, int dy)
	{
		left += dx;
		right -= dx;
		top += dy;
		bottom -= dy;
	}

	/**
	 * Cuts this rectangle to its overlap with the given edges; returns false when nothing is left.
	 */
	public boolean intersect(int left, int top, int right, int bottom)
	{
		if (this.left < left)
			this.left = left;
		if (this.top < top)
			this.top = top;
		if (this.right > right)
			this.right = right;
		if (this.bottom > bottom)
			this.bottom = bottom;
		return this.left < this.right && this.top < this.bottom;
	}

	/**
	 * Grows this rectangle to cover the given one as well. An empty rectangle on either side
	 * contributes nothing.
	 */
	public void union(Rect r)
	{
		if (r.right <= r.left || r.bottom <= r.top)
			return;
		if (right <= left || bottom <= top)
		{
			set(r);
			return;
		}
		if (r.left < left)
			left = r.left;
		if (r.top < top)
			top = r.top;
		if (r.right > right)
			right = r.right;
		if (r.bottom > bottom)
			bottom = r.bottom;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Rect))
			return false;
		Rect r = (Rect) obj;
		return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
	}

	@Override
	public int hashCode()
	{
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}

	@Override
	public String toString()
	{
		return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
	}
}
