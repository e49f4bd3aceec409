package com.mirafen.textlayout;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A line format: line style code (0 is no line), width, color and whether the line is automatic
 * (drawn in the default way of its owner).
 */
public class LineBorder2 extends Border2
{
	public static final int STYLE_NONE = 0;

	private int lineStyle = 1;
	private int width = 1;
	private int color;
	private boolean automatic = true;

	public LineBorder2()
	{
	}

	protected LineBorder2(LineBorder2 other, CopyInfo info)
	{
		super(other, info);
		assign(other);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new LineBorder2(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		assign((LineBorder2) value);
		super.copy(value, info);
	}

	public void assign(LineBorder2 other)
	{
		lineStyle = other.lineStyle;
		width = other.width;
		color = other.color;
		automatic = other.automatic;
	}

	public int getStyle()
	{
		return lineStyle;
	}

	/**
	 * Sets the line style code; the line is no longer automatic.
	 */
	public void setLineStyle(int style)
	{
		lineStyle = style;
		automatic = false;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
		automatic = false;
	}

	@Override
	public int getColor()
	{
		return color;
	}

	public void setColor(int rgb)
	{
		color = rgb;
		automatic = false;
	}

	public boolean isAutomatic()
	{
		return automatic;
	}

	/**
	 * An automatic line goes back to the default solid thin line.
	 */
	public void setAutomatic(boolean automatic)
	{
		this.automatic = automatic;
		if (automatic)
		{
			lineStyle = 1;
			width = 1;
			color = 0;
		}
	}

	/**
	 * True when the line has been given a format of its own.
	 */
	public boolean isSpecified()
	{
		return !automatic;
	}

	@Override
	public boolean isVisible()
	{
		return lineStyle != STYLE_NONE;
	}

	public boolean equals(CopyableValue value)
	{
		if (!(value instanceof LineBorder2))
			return false;
		LineBorder2 b = (LineBorder2) value;
		return lineStyle == b.lineStyle && width == b.width && color == b.color && automatic == b.automatic;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof LineBorder2 && equals((CopyableValue) obj);
	}

	@Override
	public int hashCode()
	{
		return ((lineStyle * 31 + width) * 31 + color) * 2 + (automatic ? 1 : 0);
	}
}
