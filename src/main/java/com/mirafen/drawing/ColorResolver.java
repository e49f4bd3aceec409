package com.mirafen.drawing;

/**
 * Turns the colors of the property tables of drawing objects into 0xRRGGBB colors with the
 * palette of their workbook.
 */
public final class ColorResolver
{
	private ColorResolver()
	{
	}

	/**
	 * The 0xRRGGBB color of a color value of a property table (a palette index or a 0x00BBGGRR
	 * color); fallback when there is no value (negative).
	 */
	public static int resolveColor(Drawable document, int value, int fallback)
	{
		if (value < 0)
			return fallback;
		return CellRefUtil.toRgb(document != null ? document.getPalette() : null, value) & 0xFFFFFF;
	}
}
