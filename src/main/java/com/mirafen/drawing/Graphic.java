package com.mirafen.drawing;

import java.awt.Graphics2D;

/**
 * Something a draw handler draws into a rectangle (a picture).
 */
public abstract class Graphic
{
	/**
	 * Draws into the rectangle (device pixels) of the graphics.
	 */
	public abstract void paint(Graphics2D g, int x, int y, int width, int height);

	/** width of the graphic at its own size, in pixels */
	public abstract int getWidth();

	/** height of the graphic at its own size, in pixels */
	public abstract int getHeight();
}
