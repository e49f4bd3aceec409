package com.mirafen.biff;

/**
 * The breaks along one axis of a sheet (rows for the header section, columns for the footer
 * section of its HeaderFooter): with a scale of n a break follows every n-th line. The axis
 * layout asks for the next break to end a group of lines there.
 */
public class Section
{
	/**
	 * Returned by nextBreak when no break follows; the largest 21-bit index.
	 */
	public static final int NO_BREAK = 0x1FFFFF;

	private final HeaderFooter owner;
	private int scale;

	public Section(HeaderFooter owner)
	{
		this.owner = owner;
	}

	/**
	 * Sets the number of lines between two breaks; 0 or less removes the breaks.
	 */
	public void setScale(int scale)
	{
		if (this.scale != scale)
		{
			this.scale = scale;
			if (owner != null)
				owner.touch();
		}
	}

	/**
	 * The first break at or after the given line, or NO_BREAK.
	 */
	public int nextBreak(int index)
	{
		if (scale <= 0)
			return NO_BREAK;
		if (index < 0)
			index = 0;
		long next = ((long) index + scale - 1) / scale * scale;
		return next >= NO_BREAK ? NO_BREAK : (int) next;
	}

	public void clear()
	{
		scale = 0;
	}

	public void copyFrom(Section other)
	{
		this.scale = other.scale;
	}
}
