package com.mirafen.ui;

import com.mirafen.grid.GridObject;
import com.mirafen.textlayout.Rect;

/**
 * What a pointer action carries while it drags: the object it was made by, the mode of the drag
 * and the kind of thing dragged (a range, whole rows, whole columns, a bound range, a point of an
 * object), with the position and bounds it refers to. Pointer tools make one with createHandle
 * when a drag starts (the sheet selection tool makes a CursorKind holding the dragged ranges);
 * events that move an object post one to the event queue.
 */
public class Handle
{
	/**
	 * The kind of thing a handle drags; kinds are compared by identity.
	 */
	public static class Kind
	{
		public Kind()
		{
		}
	}

	/**
	 * The mode of a drag (how the handle is used); modes are compared by identity.
	 */
	public static class Mode
	{
		public Mode()
		{
		}
	}

	/** the mode of a handle that is not made for a particular drag */
	public static final Mode DEFAULT_EXTREMA = new Mode();

	protected final Object owner;
	protected final Mode mode;
	protected Kind kind;
	protected int x;
	protected int y;
	protected Rect bounds;

	/**
	 * A handle made by a grid object (a pointer tool) for a drag in the given mode.
	 */
	public Handle(GridObject owner, Mode mode)
	{
		this.owner = owner;
		this.mode = mode;
	}

	/**
	 * A handle of a given kind at the position x, y with the bounds it refers to (copied).
	 */
	public Handle(Object owner, Mode mode, Kind kind, int x, int y, Rect bounds)
	{
		this.owner = owner;
		this.mode = mode;
		this.kind = kind;
		this.x = x;
		this.y = y;
		if (bounds != null)
			this.bounds = new Rect(bounds);
	}

	public Object getOwner()
	{
		return owner;
	}

	public Mode getMode()
	{
		return mode;
	}

	public Kind getKind()
	{
		return kind;
	}

	public void setKind(Kind kind)
	{
		this.kind = kind;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	/** the bounds the handle refers to, null when it has none */
	public Rect getBounds()
	{
		return bounds;
	}
}
