package com.mirafen.core;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.FormatRuns;

/**
 * Text typed for a cell together with the fonts of its characters (rich text): a copy of the text
 * that carries its runs to the cell write.
 */
public class ArgumentSink extends StringSink
{
	private final FormatRuns runs;

	public ArgumentSink(StringSink text, FormatRuns runs)
	{
		super(text);
		this.runs = runs;
	}
}
