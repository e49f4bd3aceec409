package com.mirafen.textlayout;

/**
 * How a chart font follows the size of its chart: scaled automatically by percent of the
 * reference size it was set at (refWidth, refHeight), or kept at that reference size; baseFont
 * is the font the scaling starts from.
 */
public class FontScaling
{
	public short percent = 100;
	public short refWidth;
	public short refHeight;
	public short baseFont = -1;
	private boolean autoScaled = true;

	public FontScaling()
	{
	}

	public FontScaling(FontScaling other)
	{
		percent = other.percent;
		refWidth = other.refWidth;
		refHeight = other.refHeight;
		baseFont = other.baseFont;
		autoScaled = other.autoScaled;
	}

	public boolean isAutoScaled()
	{
		return autoScaled;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FontScaling))
			return false;
		FontScaling s = (FontScaling) o;
		return percent == s.percent && refWidth == s.refWidth && refHeight == s.refHeight
			&& baseFont == s.baseFont && autoScaled == s.autoScaled;
	}

	@Override
	public int hashCode()
	{
		return ((percent * 31 + refWidth) * 31 + refHeight) * 31 + baseFont;
	}
}
