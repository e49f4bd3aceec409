package com.mirafen.collation;

/**
 * The pixels of a small image, such as a cursor: width by height ARGB values, row by row, and the
 * hot spot of a cursor made from it.
 */
public class ImageBits {

	public final int width;

	public final int height;

	/** ARGB, width * height values from the top left, row by row */
	public final int[] pixels;

	public final int hotX;

	public final int hotY;

	public ImageBits(int width, int height, int[] pixels, int hotX, int hotY) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.hotX = hotX;
		this.hotY = hotY;
	}
}
