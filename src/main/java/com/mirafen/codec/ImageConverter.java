package com.mirafen.codec;

import com.mirafen.image.ImageFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Converts pictures of formats the file can not hold into PNG data.
 */
public class ImageConverter
{
	public ImageConverter()
	{
	}

	/**
	 * The PNG data of the picture starting at offset, or null when it can not be read. The kind
	 * tells what the data is (7 a bitmap, -1 any picture the platform reads).
	 */
	public byte[] convert(byte[] data, int offset, short kind)
	{
		try
		{
			byte[] bytes = data;
			if (offset > 0)
			{
				bytes = new byte[data.length - offset];
				System.arraycopy(data, offset, bytes, 0, bytes.length);
			}
			BufferedImage image = ImageFormat.decode(bytes);
			if (image == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, "png", out))
				return null;
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
