package com.mirafen.textlayout;

import com.mirafen.collation.StringSink;

/**
 * A text with font runs: the characters and, when the text is formatted, the runs.
 */
public class RichString extends StringSink
{
	/** the font runs, or null for a plain text */
	public FormatRuns runs;

	public RichString()
	{
	}

	public RichString(int capacity)
	{
		super(capacity);
	}

	/**
	 * A copy of the text with the runs.
	 */
	public RichString(StringSink text, FormatRuns runs)
	{
		super(text);
		this.runs = runs;
	}
}
