package com.mirafen.image;

/**
 * An object that holds the data of a picture in one of the image formats.
 */
public interface ImageHolder
{
	public ImageFormat getFormat();
}
