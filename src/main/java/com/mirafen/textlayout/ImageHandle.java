package com.mirafen.textlayout;

import java.awt.Image;

/**
 * An image made by the platform side of a component (a cursor image), handed to the platform
 * independent parts that draw it.
 */
public abstract class ImageHandle
{
	public abstract Image getImage();

	public int getHeight()
	{
		Image image = getImage();
		return image != null ? image.getHeight(null) : 0;
	}
}
