package com.mirafen.format;

/**
 * The text alignments of a text box record (TXO) as the alignments of a cell format: horizontal
 * 1 left, 2 centre, 3 right, 4 justify, 7 distributed; vertical 1 top, 2 middle, 3 bottom, 4
 * justify, 7 distributed.
 */
public class TextAlignments
{
	private TextAlignments()
	{
	}

	/** the horizontal alignment of a cell format (its justify is 5) */
	public static int horizontalOf(short value)
	{
		return value == 4 ? 5 : value;
	}

	/** the vertical alignment of a cell format (0 top, 1 centre, 2 bottom, 3 justify, 4 distributed) */
	public static int verticalOf(short value)
	{
		if (value == 7)
			return 4;
		return value > 0 ? value - 1 : 0;
	}
}
