/*
 * Holds one buffered image as clipboard data; getKind always reports the image kind, and getImage
 * returns null until setImage stores an image.
 */
package com.mirafen.grid;

import java.awt.image.BufferedImage;

/**
 * An image on the clipboard.
 */
public class ImageData extends ClipData
{
	private BufferedImage image;

	public ImageData()
	{
	}

	@Override
	public DataKind getKind()
	{
		return DataKind.IMAGE;
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public void setImage(BufferedImage image)
	{
		this.image = image;
	}
}
