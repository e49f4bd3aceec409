package com.mirafen.drawing;

import com.mirafen.textlayout.LayoutState;

/**
 * The layout state of a drawing object while it is drawn: besides the text state, whether the
 * object is filled and the fill color (0xRRGGBB), read from its property table (fill color 385,
 * filled flag 443).
 */
public class DrawLayoutState extends LayoutState
{
	private boolean filled = true;
	private int fillColor = 0xFFFFFF;

	public DrawLayoutState()
	{
	}

	public void copyFrom(DrawLayoutState source)
	{
		super.copyFrom(source);
		filled = source.filled;
		fillColor = source.fillColor;
	}

	/**
	 * Takes the fill of the object, with the colors of the view's workbook.
	 */
	public void load(SheetView view, FormattedCell shape)
	{
		reset();
		filled = shape.getBit(FormatWriter.FILLED);
		com.mirafen.textlayout.ColorPalette palette = view != null && view.getWorkbook() != null
				&& view.getWorkbook().document != null ? view.getWorkbook().document.getPalette() : null;
		fillColor = CellRefUtil.toRgb(palette, shape.getRaw(FormatWriter.FILL_COLOR));
	}

	public boolean isFilled()
	{
		return filled;
	}

	public int getFillColor()
	{
		return fillColor;
	}
}
