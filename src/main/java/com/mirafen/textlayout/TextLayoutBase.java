/*
 * Abstract base for text layout: subclasses supply character widths, range measurement, run
 * rendering and the complexity test. The base holds the layout size, the DPI defaults and the
 * platform. Line metrics come from PlatformMetrics for that platform, and the constructor builds
 * the BidiParagraph of runs bound to this layout.
 */
package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

public abstract class TextLayoutBase extends AbstractArray
{
	public int width;
	public int height;
	public int ascent;

	private LayoutState state = new LayoutState();
	private BidiParagraph runs;

	public final int getDescent()
	{
		// The metrics are looked up again on each call rather than stored.
		return PlatformMetrics.forPlatform(platform).getDescent();
	}

	/**
	 * Return the line height reported by the platform metrics.
	 */
	public final int getLineHeight()
	{
		return PlatformMetrics.forPlatform(platform).getLineHeight();
	}

	public TextLayoutBase(CollationSource p)
	{

		runs = new BidiParagraph(this, p);
		platform = p;
	}

	/**
	 * Clear measurement state. Does nothing by default.
	 */
	public void reset()
	{
	}

	public void renderLine(CellFormat context, CollationSource tva, int alignment)
	{
		renderRun(context, null, alignment, getLineHeight());
	}


	public abstract void renderRun(CellFormat context, SizeProvider color, int start, int length);

	public abstract int charWidth(char c);

	/**
	* Return advance width for a character run.
	*/
	public int measureRange(StringSink text, int start, final int length)
	{
		// start and length index text.chars, the backing array, as measureChars expects.
		return measureChars(text.chars, start, length);
	}

	/**
	 * Return advance width for a character run.
	 */
	public abstract int measureChars(final char[] text, int start, int length);

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return ascent;
	}

	protected transient CellFormat fontMetrics;

	public CellFormat getGraphics()
	{
		return fontMetrics;
	}

	/**
	 * Defaults that apply until a subclass sets them; the two axes differ.
	 */
	protected int dotsPerInchX = 96;
	protected int dotsPerInchY = 100;

	public abstract boolean isComplex();

	public int getDpiX()
	{
		return dotsPerInchX;
	}

	public int getDpiY()
	{
		return dotsPerInchY;
	}

	private CollationSource platform;

}
