package com.mirafen.codec;

/**
 * The pixels of a decoded picture: type 0 holds rgbPixels (0xRRGGBB, or 0xAARRGGBB with
 * hasAlpha), types 1 and 2 hold indexPixels into the palette reds/greens/blues (and alphas with
 * hasAlpha; type 2 is a palette of more than 256 entries' worth of bits, bitsPerPixel).
 */
public class DecodedImage
{
	public int type;

	public int width;

	public int height;

	public boolean hasAlpha;

	public int[] rgbPixels;

	public byte[] indexPixels;

	public int bitsPerPixel;

	public byte[] reds;

	public byte[] greens;

	public byte[] blues;

	public byte[] alphas;

	public DecodedImage()
	{
	}

	/**
	 * The image as direct ARGB pixels (type 0): an indexed image is expanded through its palette.
	 */
	public DecodedImage normalize()
	{
		if (type == 0)
			return this;
		DecodedImage result = new DecodedImage();
		result.type = 0;
		result.width = width;
		result.height = height;
		result.hasAlpha = hasAlpha;
		result.bitsPerPixel = 32;
		result.rgbPixels = new int[width * height];
		for (int i = 0; i < result.rgbPixels.length && i < indexPixels.length; i++)
		{
			int index = indexPixels[i] & 0xff;
			int alpha = hasAlpha && alphas != null ? alphas[index] & 0xff : 0xff;
			result.rgbPixels[i] = alpha << 24 | (reds[index] & 0xff) << 16 | (greens[index] & 0xff) << 8
				| blues[index] & 0xff;
		}
		return result;
	}
}
