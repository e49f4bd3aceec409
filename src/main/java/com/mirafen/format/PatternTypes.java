package com.mirafen.format;

/**
 * The fill patterns of a cell format (BIFF codes: 0 none, 1 solid, 2 to 18 the hatched and
 * dotted patterns).
 */
public class PatternTypes
{
	public static final int SOLID = 1;

	private PatternTypes()
	{
	}

	/**
	 * Whether the file keeps the two colors of the pattern the other way round: a solid fill is
	 * stored with the cell color as the pattern (foreground) color, which the format keeps as
	 * its background.
	 */
	public static boolean swapsColors(int pattern)
	{
		return pattern == SOLID;
	}
}
