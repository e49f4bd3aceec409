package com.mirafen.textlayout;

import com.mirafen.collation.CollationSource;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The line metrics of the platform's default text font (the sans serif font at 13 pixels), which
 * the text layouts of every collation source share.
 */
public class PlatformMetrics
{
	private static PlatformMetrics plain;

	private final int descent;

	private final int lineHeight;

	private PlatformMetrics(Font font)
	{
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scratch.createGraphics();
		try
		{
			FontMetrics metrics = g.getFontMetrics(font);
			descent = metrics.getDescent();
			lineHeight = metrics.getHeight();
		}
		finally
		{
			g.dispose();
		}
	}

	/** the metrics the layouts of source measure lines with (the same for every source) */
	public static synchronized PlatformMetrics forPlatform(CollationSource source)
	{
		if (plain == null)
			plain = new PlatformMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
		return plain;
	}

	public int getDescent()
	{
		return descent;
	}

	public int getLineHeight()
	{
		return lineHeight;
	}
}
