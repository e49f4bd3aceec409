package com.mirafen.biff;

import com.mirafen.collation.Keyed;

/**
 * Names the attributes of a font that a format state collects (textlayout.FontInfo): each is
 * defined once set or while every cell read agrees on it.
 */
public final class FontProperty extends Keyed.IdSource
{
	private static int next = 0;

	public static final FontProperty NAME = new FontProperty();
	public static final FontProperty BOLD = new FontProperty();
	public static final FontProperty ITALIC = new FontProperty();
	public static final FontProperty STRIKEOUT = new FontProperty();
	public static final FontProperty UNDERLINE = new FontProperty();
	public static final FontProperty COLOR = new FontProperty();
	public static final FontProperty HEIGHT = new FontProperty();

	private FontProperty()
	{
	}

	@Override
	public int nextId()
	{
		return next++;
	}
}
