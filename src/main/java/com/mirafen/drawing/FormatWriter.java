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
		target.writeShort((short) ((properties.getPropertyCount() << 4) | 3));
		target.writeShort((short) OPT);
		target.writeInt(properties.computeSize());
		properties.write(target);
		ByteBuffer result = target.getBuffer();
		result.flip();
		return result;
	}
}
