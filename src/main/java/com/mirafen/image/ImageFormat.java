package com.mirafen.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * A format of picture data; detect tells which of the constants some bytes are in.
 */
public class ImageFormat
{
	public static final ImageFormat JPEG = new ImageFormat();
	public static final ImageFormat PNG = new ImageFormat();
	/** a device independent bitmap (a bitmap file without its file header) */
	public static final ImageFormat BITMAP = new ImageFormat();
	/** any other picture the platform reads; it is converted to PNG to be stored */
	public static final ImageFormat RAW = new ImageFormat();
	public static final ImageFormat EMF = new Metafile();
	public static final ImageFormat WMF = new Metafile();
	public static final ImageFormat PICT = new Metafile();

	public ImageFormat()
	{
	}

	/**
	 * A metafile format: the data starts with the 34 byte metafile header of a drawing record,
	 * whose size field (offset 20) gives the size in EMU.
	 */
	public static class Metafile extends ImageFormat
	{
		@Override
		public ImageInfo createInfo(ByteBuffer buffer)
		{
			ByteBuffer b = buffer.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
			final int width = b.getInt(b.position() + 20);
			final int height = b.getInt(b.position() + 24);
			return new ImageInfo()
			{
				public int getRawWidth()
				{
					return width;
				}

				public int getRawHeight()
				{
					return height;
				}

				public int getWidthPixels()
				{
					return (int) (width * 96L / 914400);
				}

				public int getHeightPixels()
				{
					return (int) (height * 96L / 914400);
				}
			};
		}
	}

	/**
	 * The size of a picture of this format; the base reads a bitmap.
	 *
	 * @throws Exception if the data can not be read
	 */
	public ImageInfo createInfo(ByteBuffer buffer) throws Exception
	{
		BufferedImage image = decode(buffer);
		if (image == null)
			throw new IllegalArgumentException();
		final int width = image.getWidth();
		final int height = image.getHeight();
		return new ImageInfo()
		{
			public int getRawWidth()
			{
				return width * 9525;
			}

			public int getRawHeight()
			{
				return height * 9525;
			}

			public int getWidthPixels()
			{
				return width;
			}

			public int getHeightPixels()
			{
				return height;
			}
		};
	}

	/**
	 * Decodes bitmap data (a device independent bitmap without its file header too).
	 */
	public static BufferedImage decode(ByteBuffer buffer)
	{
		if (buffer == null)
			return null;
		byte[] bytes = new byte[buffer.remaining()];
		ByteBuffer source = buffer.duplicate();
		source.get(bytes);
		return decode(bytes);
	}

	public static BufferedImage decode(byte[] bytes)
	{
		try
		{
			if (bytes.length > 4 && bytes[0] == 40 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0)
				bytes = withBitmapHeader(bytes);
			return ImageIO.read(new ByteArrayInputStream(bytes));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A bitmap file of a device independent bitmap: the 14 byte file header in front of it.
	 */
	public static byte[] withBitmapHeader(byte[] dib)
	{
		int headerSize = dib[0] & 0xFF | (dib[1] & 0xFF) << 8 | (dib[2] & 0xFF) << 16 | (dib[3] & 0xFF) << 24;
		int bitCount = dib.length > 15 ? (dib[14] & 0xFF | (dib[15] & 0xFF) << 8) : 24;
		int colors = dib.length > 35 ? (dib[32] & 0xFF | (dib[33] & 0xFF) << 8 | (dib[34] & 0xFF) << 16 | (dib[35] & 0xFF) << 24) : 0;
		if (colors == 0 && bitCount <= 8)
			colors = 1 << bitCount;
		int offset = 14 + headerSize + colors * 4;
		int size = dib.length + 14;
		byte[] file = new byte[size];
		file[0] = 'B';
		file[1] = 'M';
		putInt(file, 2, size);
		putInt(file, 10, offset);
		System.arraycopy(dib, 0, file, 14, dib.length);
		return file;
	}

	private static void putInt(byte[] bytes, int offset, int value)
	{
		bytes[offset] = (byte) value;
		bytes[offset + 1] = (byte) (value >> 8);
		bytes[offset + 2] = (byte) (value >> 16);
		bytes[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * The format of the data from its position: one of the constants of CollationEntry, or null
	 * when the data is no picture the drawing layer knows.
	 */
	public static ImageFormat detect(ByteBuffer buffer)
	{
		if (buffer == null)
			return null;
		ByteBuffer b = buffer.duplicate();
		int start = b.position();
		int length = b.limit() - start;
		if (length < 4)
			return null;
		int b0 = b.get(start) & 0xFF, b1 = b.get(start + 1) & 0xFF, b2 = b.get(start + 2) & 0xFF, b3 = b.get(start + 3) & 0xFF;
		if (b0 == 0xFF && b1 == 0xD8)
			return JPEG;
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
			return PNG;
		if (b0 == 'B' && b1 == 'M')
			return BITMAP;
		if (b0 == 40 && b1 == 0 && b2 == 0 && b3 == 0)
			return BITMAP;
		if (length > 44 && b0 == 1 && b1 == 0 && b2 == 0 && b3 == 0 && b.get(start + 40) == ' ' && b.get(start + 41) == 'E'
				&& b.get(start + 42) == 'M' && b.get(start + 43) == 'F')
			return EMF;
		if ((b0 == 0xD7 && b1 == 0xCD && b2 == 0xC6 && b3 == 0x9A) || (b0 == 1 && b1 == 0 && b2 == 9 && b3 == 0))
			return WMF;
		byte[] bytes = new byte[length];
		b.position(start);
		b.get(bytes);
		if (decode(bytes) != null)
			return RAW;
		return null;
	}
}
