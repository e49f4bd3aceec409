package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;


/**
 * A paragraph as the bidirectional layout of CharPropertyTable works on it: the source text, the
 * runs of one direction in visual order (setSource finds them), and the text reordered and shaped
 * from them (target, result). The language, the separators and whether Arabic letters are shaped
 * come from the conventions of the collation source.
 */
public class BidiParagraph
{
	/** a run of characters start..end (inclusive) of one direction */
	public static class Run
	{
		public int start;

		public int end;
	}

	public ActiveCell source = new ActiveCell();

	public ActiveCell target;

	/** the laid out paragraph: the target once it was made, else null (the source stands) */
	public ActiveCell result;

	/** 0 taken from the text, 1 left to right, 2 right to left */
	public short direction;

	/** the Windows language id of the conventions */
	public int language;

	/** whether Arabic letters take their joined forms */
	public boolean shaping;

	public char decimalSeparator = '.';

	public char listSeparator = ',';

	private final TextLayoutBase layout;

	private Run[] runs = new Run[0];

	public BidiParagraph(TextLayoutBase layout, CollationSource source)
	{
		this.layout = layout;
		if (source != null)
		{
			CollationSource.Settings settings = source.getSettings();
			language = settings.languageId;
			decimalSeparator = settings.decimalSeparator;
			listSeparator = settings.listSeparator;
			int primary = language & 0x3ff;
			// Arabic, Persian and Urdu write their letters joined
			shaping = primary == 0x01 || primary == 0x29 || primary == 0x20;
		}
	}

	public int runCount()
	{
		return runs.length;
	}

	public Run getRun(int index)
	{
		return runs[index];
	}
}
