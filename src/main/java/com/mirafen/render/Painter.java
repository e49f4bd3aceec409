package com.mirafen.render;

/**
 * Paints the body of a page (the cells of a sheet, biff.SheetPainter) into the rectangle x, y,
 * width, height of the graphics its page source bound to it.
 */
public interface Painter
{
	void paint(int x, int y, int width, int height);
}
