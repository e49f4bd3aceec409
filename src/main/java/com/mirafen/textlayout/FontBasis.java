package com.mirafen.textlayout;

/**
 * The basis a chart scales a font with (the FBI record): the size of the chart the font size was
 * chosen for (width and height in twips), the font height at that size and the scale.
 */
public class FontBasis
{
	public short widthBasis;
	public short heightBasis;
	public short fontHeight;
	/** 0 the chart area, 1 the plot area */
	public short scale;
}
