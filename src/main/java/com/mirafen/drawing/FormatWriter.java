package com.mirafen.drawing;

import com.mirafen.util.BufferWriter;

import java.nio.ByteBuffer;

/**
 * Encodes the fill properties of a chart area (a gradient or picture fill) as the drawing
 * property record (OPT) that the GELFRAME records of a chart carry; DrawingParser reads it back.
 */
public class FormatWriter
{
	private static final int OPT = 0xF00B;

	private final ObjectWriter owner;

	public FormatWriter(ObjectWriter owner)
	{
		this.owner = owner;
	}

	/**
	 * The OPT record of the properties: header (version 3, the number of properties, the record
	 * type and the length) and the property entries with their complex data.
	 */
	public ByteBuffer encode(PropertyTable properties, Object document) throws Exception
	{
		BufferWriter target = new BufferWriter(8 + properties.computeSize());
		target.writeShort((short) ((properties.size() << 4) | 3));
		target.writeShort((short) OPT);
		target.writeInt(properties.computeSize());
		properties.write(target);
		ByteBuffer result = target.getBuffer();
		result.flip();
		return result;
	}

	/**
	 * The OPT record of a plain chart area fill: whether it is filled and its colour (an RGB
	 * value, written as the drawing colour 0x00BBGGRR).
	 */
	public ByteBuffer encode(com.mirafen.textlayout.FillFormat fill, Object document) throws Exception
	{
		PropertyTable properties = new PropertyTable();
		int rgb = fill.getFillStyle();
		properties.setValue(FILL_COLOR, (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb >> 16) & 0xff);
		properties.setFlag(FILLED, fill.hasFill());
		return encode(properties, document);
	}

	/** the fill colour and the "filled" switch of the drawing properties */
	static final short FILL_COLOR = 0x181;
	static final short FILLED = 0x1BB;
}
