/*
 * Paints a decoded image scaled into a given rectangle, or a light grey box with a frame and both
 * diagonals when there is no image; its size comes from the image, or from the given numbers
 * otherwise.
 */
package com.mirafen.drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The decoded image of a picture. A picture that could not be decoded (a metafile) is drawn as
 * a framed box.
 */
public class PictureGraphic extends Graphic
{
	private final BufferedImage image;
	private final int width;
	private final int height;

	public PictureGraphic(BufferedImage image, int width, int height)
	{
		this.image = image;
		// The passed width and height are used only when the image is null.
		this.width = image != null ? image.getWidth() : width;
		this.height = image != null ? image.getHeight() : height;
	}

	public BufferedImage getImage()
	{
		return image;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public void paint(Graphics2D g, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
			return;
		if (image != null)
		{
			// Bilinear scaling is set for this draw only; the old hint is put back unless it was
			// null.
			Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, x, y, w, h, null);
			if (hint != null)
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
		else
		{
			Color old = g.getColor();
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(x, y, w, h);
			g.setColor(Color.DARK_GRAY);
			// Edges at w - 1 and h - 1 keep the outline inside the area: w = 10 draws x to x + 9.
			g.drawRect(x, y, w - 1, h - 1);
			g.drawLine(x, y, x + w - 1, y + h - 1);
			g.drawLine(x, y + h - 1, x + w - 1, y);
			g.setColor(old);
		}
	}
}
