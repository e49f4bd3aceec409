package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A rectangle held as origin and size: left and top are the first pixel, width and height the
 * extent, so right() and bottom() are the edges just past it. Used for clip areas, component
 * bounds and layout boxes; it copies like the other copyable values.
 */
public class ClipRect extends AbstractArray
{
	public int left;
	public int top;
	public int width;
	public int height;

	public ClipRect()
	{
	}

	public ClipRect(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	protected ClipRect(ClipRect other, CopyInfo info)
	{
		super(other, info);
		set(other);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new ClipRect(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		set((ClipRect) value);
		super.copy(value, info);
	}

	public final int right()
	{
		return left + width;
	}

	public final int bottom()
	{
		return top + height;
	}

	public final int rightEdge()
	{
		return left + width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getRight()
	{
		return left + width;
	}

	public int getBottom()
	{
		return top + height;
	}

	public int getCenterX()
	{
		return left + width / 2;
	}

	public int getCenterY()
	{
		return top + height / 2;
	}

	/**
	 * Half the shorter side: the radius of the largest circle centred in the rectangle.
	 */
	public int getRadius()
	{
		return Math.min(width, height) / 2;
	}

	public boolean isEmpty()
	{
		return width <= 0 || height <= 0;
	}

	public void clear()
	{
		left = top = width = height = 0;
	}

	public boolean contains(int x, int y)
	{
		return x >= left && y >= top && x < left + width && y < top + height;
	}

	public void set(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void set(ClipRect r)
	{
		set(r.left, r.top, r.width, r.height);
	}

	/**
	 * Takes the bounds of a rectangle held as edges.
	 */
	public void set(Rect r)
	{
		set(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	public void fromRect(ClipRect r)
	{
		set(r);
	}

	public void copyFrom(ClipRect r)
	{
		set(r);
	}

	public void assign(ClipRect r)
	{
		set(r);
	}

	public void setRect(int left, int top, int width, int height)
	{
		set(left, top, width, height);
	}

	public void setBounds(int left, int top, int width, int height)
	{
		set(left, top, width, height);
	}

	public void setBounds(ClipRect r)
	{
		set(r);
	}

	public void setLocation(int left, int top)
	{
		this.left = left;
		this.top = top;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves the top edge and keeps the bottom edge where it is.
	 */
	public void setTopEdge(int top)
	{
		height += this.top - top;
		this.top = top;
	}

	/**
	 * Moves the left edge and keeps the right edge where it is.
	 */
	public void setLeftEdge(int left)
	{
		width += this.left - left;
		this.left = left;
	}

	/**
	 * Moves the right edge and keeps the left edge where it is.
	 */
	public void setRightEdge(int right)
	{
		width = right - left;
	}

	/**
	 * Moves the bottom edge and keeps the top edge where it is.
	 */
	public void setBottomEdge(int bottom)
	{
		height = bottom - top;
	}

	/**
	 * The zoom in percent (10 to 400) at which an object of width by height pixels fits the view
	 * size held in view (x wide, y high).
	 */
	public static int fitZoom(Point2 view, int width, int height)
	{
		int zx = width > 0 ? view.x * 100 / width : 400;
		int zy = height > 0 ? view.y * 100 / height : 400;
		return Math.max(10, Math.min(400, Math.min(zx, zy)));
	}

	public void translate(int dx, int dy)
	{
		left += dx;
		top += dy;
	}

	/**
	 * Grows every side outwards by dx and dy; negative values shrink it.
	 */
	public void grow(int dx, int dy)
	{
		left -= dx;
		top -= dy;
		width += 2 * dx;
		height += 2 * dy;
	}

	public void inflate(int dx, int dy)
	{
		grow(dx, dy);
	}

	/**
	 * Moves every side inwards by dx and dy; negative values grow it.
	 */
	public void inset(int dx, int dy)
	{
		grow(-dx, -dy);
	}

	public boolean sameAs(ClipRect r)
	{
		return r != null && left == r.left && top == r.top && width == r.width && height == r.height;
	}

	public boolean intersects(ClipRect r)
	{
		return left < r.left + r.width && r.left < left + width && top < r.top + r.height && r.top < top + height;
	}

	/**
	 * True when the rectangles overlap or share an edge.
	 */
	public boolean touches(ClipRect r)
	{
		return left <= r.left + r.width && r.left <= left + width && top <= r.top + r.height && r.top <= top + height;
	}

	/**
	 * Cuts this rectangle to its overlap with r; an empty overlap leaves a zero size. Returns
	 * whether anything is left.
	 */
	public boolean intersect(ClipRect r)
	{
		int l = Math.max(left, r.left);
		int t = Math.max(top, r.top);
		int rt = Math.min(left + width, r.left + r.width);
		int b = Math.min(top + height, r.top + r.height);
		set(l, t, Math.max(0, rt - l), Math.max(0, b - t));
		return width > 0 && height > 0;
	}

	/**
	 * Grows this rectangle to cover r as well; an empty rectangle contributes nothing.
	 */
	public void union(ClipRect r)
	{
		if (r.width <= 0 || r.height <= 0)
			return;
		if (width <= 0 || height <= 0)
		{
			set(r);
			return;
		}
		int l = Math.min(left, r.left);
		int t = Math.min(top, r.top);
		int rt = Math.max(left + width, r.left + r.width);
		int b = Math.max(top + height, r.top + r.height);
		set(l, t, rt - l, b - t);
	}

	public void add(ClipRect r)
	{
		union(r);
	}

	@Override
	public String toString()
	{
		return "ClipRect(" + left + ", " + top + ", " + width + ", " + height + ")";
	}
}
