package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Uid;
import com.mirafen.image.ImageFormat;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * A picture of the picture store of a workbook: the entry (RecordSlot) with the type of its data
 * (the index of its format in FORMATS), its size in pixels (width, height) and in EMU (offsetX,
 * offsetY), and its decoded image.
 */
public class PictureData extends RecordSlot
{
	/** picture types accepted for picture objects */
	public static final int FORMAT_R = 5;
	public static final int FORMAT_P = 6;
	public static final int FORMAT_S = 7;

	/** index of the format in FORMATS */
	public int type;
	/** size in pixels */
	public long width;
	public long height;
	/** size in EMU */
	public long offsetX;
	public long offsetY;

	private PictureGraphic graphic;

	/**
	 * A picture of the given file bytes; product converts bitmaps to PNG.
	 */
	public PictureData(byte[] data, boolean product)
	{
		super(data, product);
		measure();
	}

	/**
	 * A picture read from the picture store of a file.
	 */
	public PictureData(byte[] data, ImageFormat format, String label, short flags, int useCount, Uid primary, Uid secondary,
			boolean flagged, CollationSource source, int level)
	{
		super(data, format, label, flags, useCount, primary, secondary, flagged, source, level);
		measure();
	}

	private PictureData()
	{
		super((byte[]) null, false);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new PictureData();
	}

	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		super.copy(source, info);
		measure();
	}

	/**
	 * Reads the type and the size from the data.
	 */
	private void measure()
	{
		type = getBytes() == null ? 0 : indexOfFormat();
		graphic = null;
		if (hasImageFormat())
		{
			width = widthPixels;
			height = heightPixels;
			offsetX = rawWidth;
			offsetY = rawHeight;
			return;
		}
		BufferedImage image = type > 0 ? ImageFormat.decode(getBytes()) : null;
		if (image != null)
		{
			width = image.getWidth();
			height = image.getHeight();
			offsetX = width * 9525;
			offsetY = height * 9525;
			graphic = new PictureGraphic(image, (int) width, (int) height);
		}
		else
		{
			width = height = 0;
			offsetX = offsetY = 0;
		}
	}

	/**
	 * The image to draw; the factory of the view may give a graphic of its own.
	 */
	public PictureGraphic graphicFor(GeometryFactory factory)
	{
		if (graphic == null)
		{
			BufferedImage image = hasImageFormat() ? null : ImageFormat.decode(getBytes() != null ? getBytes() : new byte[0]);
			graphic = new PictureGraphic(image, (int) width, (int) height);
		}
		return graphic;
	}

	/**
	 * The picture as a file: a bitmap gets its file header back.
	 */
	public byte[] toBytes()
	{
		byte[] bytes = getBytes();
		if (bytes == null)
			return null;
		if (getFormat() == BITMAP_FORMAT && !(bytes.length > 1 && bytes[0] == 'B' && bytes[1] == 'M'))
			return ImageFormat.withBitmapHeader(bytes);
		return bytes;
	}

	/** the data as a buffer */
	public ByteBuffer toBuffer()
	{
		return getData();
	}
}
