package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;

/**
 * The defaults a new workbook's layout starts from: the default font slot and the default cell
 * style (XF) slot of its tables.
 */
public class LayoutDefaults
{
	/** Flags of a style rule that sets nothing beyond its tone and fill. */
	public static final int DEFAULT_FLAGS = 0;

	private static final LayoutDefaults STANDARD = new LayoutDefaults(0, 15);

	private final int fontIndex;
	private final int styleIndex;

	private LayoutDefaults(int fontIndex, int styleIndex)
	{
		this.fontIndex = fontIndex;
		this.styleIndex = styleIndex;
	}

	/**
	 * The defaults for a workbook of the given collation. Every locale uses the same table slots:
	 * font 0 and the first cell style after the 15 style records, 15.
	 */
	public static LayoutDefaults forCollation(CollationSource collation)
	{
		return STANDARD;
	}

	public int fontIndex()
	{
		return fontIndex;
	}

	public int styleIndex()
	{
		return styleIndex;
	}
}
