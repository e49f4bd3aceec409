package com.mirafen.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte buffers of the drawing records: little-endian, as the records are stored.
 */
public final class Buffers
{
	private Buffers()
	{
	}

	/** a little-endian buffer over the bytes */
	public static ByteBuffer wrap(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** a new little-endian buffer of the given size */
	public static ByteBuffer allocate(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** moves the position of the buffer by count bytes */
	public static void skip(ByteBuffer buffer, int count)
	{
		buffer.position(buffer.position() + count);
	}
}
