/*
 * Carries the palette as the EventObject source, readable through getSource, with the two bounds
 * fixed at construction.
 */
package com.mirafen.textlayout;

import java.util.EventObject;

/**
 * Colors of a palette changed: the entries firstIndex..lastIndex.
 */
public class PaletteChangeEvent extends EventObject
{
	private final int firstIndex;
	private final int lastIndex;

	/**
	 * Both bounds are stored as given, unchecked for order or range.
	 */
	public PaletteChangeEvent(ColorPalette source, int firstIndex, int lastIndex)
	{
		super(source);
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}

	public int getFirstIndex()
	{
		return firstIndex;
	}

	public int getLastIndex()
	{
		return lastIndex;
	}
}
