package com.mirafen.textlayout;

/**
 * The text alignments of a chart's TEXT record (horizontal 1 left, 2 centre, 3 right, 4
 * justify; vertical 1 top, 2 centre, 3 bottom, 4 justify) as a TextStyle's alignments.
 */
public class TextMapping
{
	public static final int TOP = 1;
	public static final int MIDDLE = 2;
	public static final int BOTTOM = 3;
	public static final int JUSTIFY = 4;

	private TextMapping()
	{
	}

	public static int toHorizontalAlignment(int code)
	{
		switch (code)
		{
			case 1:
				return TextStyle.LEFT;
			case 3:
				return TextStyle.RIGHT;
			case 4:
				return JUSTIFY;
			default:
				return TextStyle.CENTER;
		}
	}

	public static int toVerticalAlignment(int code)
	{
		switch (code)
		{
			case 1:
				return TOP;
			case 3:
				return BOTTOM;
			case 4:
				return JUSTIFY;
			default:
				return MIDDLE;
		}
	}
}
