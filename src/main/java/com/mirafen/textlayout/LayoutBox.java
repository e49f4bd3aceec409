package com.mirafen.textlayout;

/**
 * The box an editor is laid out in: the bounds of the cells it covers, grown to what the editor
 * needs (edges left, top, right, bottom, right and bottom exclusive).
 */
public class LayoutBox extends Rect
{
	public LayoutBox()
	{
	}
}
