package com.mirafen.codec;

import com.mirafen.image.ImageFormat;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Decodes the pictures the AWT toolkit can't: the device independent bitmaps of a workbook's
 * picture store (BLIP type 7).
 */
public abstract class ImageCodec
{
	/** the BLIP type of a device independent bitmap */
	public static final short DIB = 7;

	private static final ImageCodec dibCodec = new ImageCodec()
	{
		@Override
		public DecodedImage decode(byte[] bytes, int offset)
		{
			byte[] dib = offset == 0 ? bytes : Arrays.copyOfRange(bytes, offset, bytes.length);
			BufferedImage image = ImageFormat.decode(dib);
			if (image == null)
				return null;
			DecodedImage result = new DecodedImage();
			result.type = 0;
			result.width = image.getWidth();
			result.height = image.getHeight();
			result.hasAlpha = image.getColorModel().hasAlpha();
			result.bitsPerPixel = result.hasAlpha ? 32 : 24;
			result.rgbPixels = image.getRGB(0, 0, result.width, result.height, null, 0, result.width);
			return result;
		}
	};

	/** the codec of a BLIP type, null when the toolkit decodes the type itself */
	public static ImageCodec forType(short type)
	{
		return type == DIB ? dibCodec : null;
	}

	/** the picture whose data starts at offset, null when it can't be read */
	public abstract DecodedImage decode(byte[] bytes, int offset);
}
