package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;

/**
 * The defaults a new workbook's layout starts from: the screen resolution its sheets are laid
 * out for, horizontal (fontIndex) and vertical (styleIndex), in pixels per inch. The first-commit
 * users read them so: LayoutMetrics.init(.., twips = x resolution, dpi = y resolution, ..) turns
 * row heights and column widths from twips into pixels (size * dpi / 1440), Grid its split
 * positions, TextMetrics.renderRun(font, null, dpiY, dpiX) its text.
 */
public class LayoutDefaults
{

	private static final LayoutDefaults STANDARD = new LayoutDefaults(96, 96);

	private final int fontIndex;
	private final int styleIndex;

	private LayoutDefaults(int fontIndex, int styleIndex)
	{
		this.fontIndex = fontIndex;
		this.styleIndex = styleIndex;
	}

	/**
	 * The defaults for a workbook of the given collation: every locale lays out for 96 pixels per
	 * inch both ways.
	 */
	public static LayoutDefaults forCollation(CollationSource collation)
	{
		return STANDARD;
	}

	/** the horizontal resolution, pixels per inch */
	public int fontIndex()
	{
		return fontIndex;
	}

	/** the vertical resolution, pixels per inch */
	public int styleIndex()
	{
		return styleIndex;
	}
}
