package com.mirafen.textlayout;

/**
 * An index into the workbook palette, optionally with the RGB value it stood for when it was
 * made. A negative index means no color is set.
 */
public class ColorIndex
{
	private final int index;
	private final int rgb;
	private final boolean hasRgb;

	public ColorIndex(int index)
	{
		this.index = index;
		this.rgb = 0;
		this.hasRgb = false;
	}

	/**
	 * A palette index read from a byte field is unsigned.
	 */
	public ColorIndex(byte index)
	{
		this(index & 0xFF);
	}

	public ColorIndex(int index, int rgb)
	{
		this.index = index;
		this.rgb = rgb;
		this.hasRgb = true;
	}

	public ColorIndex(ColorIndex c)
	{
		this.index = c.index;
		this.rgb = c.rgb;
		this.hasRgb = c.hasRgb;
	}

	public int getIndex()
	{
		return index;
	}

	public int getValue()
	{
		return index;
	}

	public boolean isEmpty()
	{
		return index < 0;
	}

	public int getRgb()
	{
		return rgb;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		ColorIndex c = (ColorIndex) obj;
		return index == c.index && hasRgb == c.hasRgb && rgb == c.rgb;
	}

	@Override
	public int hashCode()
	{
		return index * 31 + (hasRgb ? rgb : 0);
	}

	@Override
	public String toString()
	{
		return "ColorIndex(m_nIndex=" + index + (hasRgb ? ",m_nRgb=0x" + Integer.toHexString(rgb) : "") + ")";
	}
}
