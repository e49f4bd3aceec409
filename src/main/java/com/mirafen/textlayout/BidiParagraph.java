package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

import java.text.Bidi;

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

		public int level;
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

	/** the layout the paragraph is measured with */
	public TextLayoutBase getLayout()
	{
		return layout;
	}

	/**
	 * Takes text as the source and finds its runs in visual order; direction as ActiveCell has it.
	 */
	public void setSource(StringSink text, short direction)
	{
		source.setText(text);
		source.setDirection(direction);
		this.direction = direction;
		target = null;
		result = null;
		int flags = direction == 1 ? Bidi.DIRECTION_LEFT_TO_RIGHT
			: direction == 2 ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
		Bidi bidi = new Bidi(new String(text.chars, 0, text.length), flags);
		int count = bidi.getRunCount();
		Run[] logical = new Run[count];
		byte[] levels = new byte[count];
		for (int i = 0; i < count; i++)
		{
			Run run = new Run();
			run.start = bidi.getRunStart(i);
			run.end = bidi.getRunLimit(i) - 1;
			run.level = bidi.getRunLevel(i);
			logical[i] = run;
			levels[i] = (byte) run.level;
		}
		Bidi.reorderVisually(levels, 0, logical, 0, count);
		runs = logical;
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
