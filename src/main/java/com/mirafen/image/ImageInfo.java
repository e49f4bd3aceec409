package com.mirafen.image;

/**
 * The size of a picture as its data gives it.
 */
public interface ImageInfo
{
	/** width in EMU (914400 a inch) */
	public int getRawWidth();

	/** height in EMU */
	public int getRawHeight();

	/** width in pixels at 96 dpi */
	public int getWidthPixels();

	/** height in pixels at 96 dpi */
	public int getHeightPixels();
}
