package com.mirafen.drawing;

import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.Rect;

/**
 * The placement options of a drawing object that its anchor does not hold: the rectangle of an
 * object inside a group (in the coordinates of the group), the horizontal (enabled) and vertical
 * (locked) flip, and the rotation.
 */
public class DrawingOptions
{
	private final Rect options = new Rect();
	private boolean bordersSet;
	private boolean enabled;
	private boolean locked;
	/** rotation in radians */
	private double angle;

	public DrawingOptions()
	{
	}

	public void copy(DrawingOptions source, CopyInfo info)
	{
		options.set(source.options);
		bordersSet = source.bordersSet;
		enabled = source.enabled;
		locked = source.locked;
		angle = source.angle;
	}

	/**
	 * The rectangle inside the group.
	 */
	public Rect getOptions()
	{
		return options;
	}

	/**
	 * Places the object inside its group at the given rectangle.
	 */
	public void applyFormat(Rect bounds)
	{
		options.set(bounds);
		bordersSet = true;
	}

	public void setMargins(int left, int top, int right, int bottom)
	{
		options.set(left, top, right, bottom);
		bordersSet = true;
	}

	/**
	 * True once the object has a rectangle inside a group.
	 */
	public boolean hasBorders()
	{
		return bordersSet;
	}

	/**
	 * Drops the rectangle inside a group (the object got a sheet anchor).
	 */
	public void reset()
	{
		options.set(0, 0, 0, 0);
		bordersSet = false;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void toggleEnabled()
	{
		enabled = !enabled;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void toggleLocked()
	{
		locked = !locked;
	}

	/** rotation in radians */
	public double getAngle()
	{
		return angle;
	}

	public void setAngle(double radians)
	{
		angle = radians;
	}

	public void setDegrees(double degrees)
	{
		angle = Math.toRadians(degrees);
	}
}
