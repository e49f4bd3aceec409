package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.SharedObject;

/**
 * A font of a chart element: face, height in twips, style, colour, and for fonts that follow
 * the size of the chart their scaling. Fonts are shared by the elements that use them, so an
 * element changes a copy and interns it.
 */
public class ChartFont implements SharedObject
{
	public String name = "Arial";
	public short height = 200;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	private ColorIndex color = new ColorIndex(0);
	private FontScaling scaling;
	private int references;
	private final CollationSource source;

	public ChartFont()
	{
		this(null);
	}

	public ChartFont(CollationSource source)
	{
		this.source = source;
	}

	public void assign(ChartFont other)
	{
		name = other.name;
		height = other.height;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		color = other.color;
		scaling = other.scaling != null ? new FontScaling(other.scaling) : null;
	}

	public ColorIndex getColor()
	{
		return color;
	}

	public void setColor(ColorIndex color)
	{
		this.color = color;
	}

	public void setHeight(short height)
	{
		this.height = height;
	}

	/** The height in points. */
	public float getPoints()
	{
		return height / 20f;
	}

	public boolean isScaled()
	{
		return scaling != null;
	}

	/** The scaling of a scaled font; a font that was not scaled starts scaling at 100%. */
	public FontScaling getScaling()
	{
		if (scaling == null)
			scaling = new FontScaling();
		return scaling;
	}

	public void resetScaling()
	{
		scaling = null;
	}

	/**
	 * Brings the font into its canonical form: heights within 1 to 409 points, a scaling of
	 * 100% dropped.
	 */
	public void normalize()
	{
		height = (short) Math.max(20, Math.min(height, 409 * 20));
		if (scaling != null && scaling.percent == 100 && scaling.isAutoScaled() && scaling.refWidth == 0 && scaling.refHeight == 0)
			scaling = null;
	}

	/** One more element uses this shared font. */
	public void addReference()
	{
		references++;
	}

	/** An element no longer uses this shared font. */
	public void release()
	{
		if (references > 0)
			references--;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ChartFont))
			return false;
		ChartFont f = (ChartFont) o;
		return height == f.height && bold == f.bold && italic == f.italic && underline == f.underline
			&& name.equals(f.name) && color.getIndex() == f.color.getIndex()
			&& (scaling == null ? f.scaling == null : scaling.equals(f.scaling));
	}

	@Override
	public int hashCode()
	{
		return (name.hashCode() * 31 + height) * 31 + (bold ? 1 : 0) + (italic ? 2 : 0);
	}
}
