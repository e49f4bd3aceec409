package com.mirafen.util;

import java.nio.ByteBuffer;

/**
 * A growing little-endian buffer that drawing records are written into.
 */
public class BufferWriter
{
	private ByteBuffer buffer;
	private int mark = -1;

	public BufferWriter(int capacity)
	{
		buffer = Buffers.allocate(Math.max(16, capacity));
	}

	/**
	 * The buffer written into; valid until the next call that may grow it.
	 */
	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	/**
	 * Makes room for count more bytes after the position.
	 */
	public void ensureCapacity(int count)
	{
		int required = buffer.position() + count;
		if (required > buffer.capacity())
		{
			ByteBuffer grown = Buffers.allocate(Math.max(required, buffer.capacity() * 2));
			int position = buffer.position();
			buffer.flip();
			grown.put(buffer);
			grown.position(position);
			buffer = grown;
		}
		if (buffer.limit() < required)
			buffer.limit(buffer.capacity());
	}

	public int position()
	{
		return buffer.position();
	}

	public int capacity()
	{
		return buffer.capacity();
	}

	public void seek(int position)
	{
		if (position > buffer.capacity())
			ensureCapacity(position - buffer.position());
		buffer.position(position);
	}

	public void mark()
	{
		mark = buffer.position();
	}

	public void reset()
	{
		if (mark >= 0)
			buffer.position(mark);
	}

	public void writeShort(short value)
	{
		ensureCapacity(2);
		buffer.putShort(value);
	}

	public void writeInt(int value)
	{
		ensureCapacity(4);
		buffer.putInt(value);
	}

	public void writeByte(int value)
	{
		ensureCapacity(1);
		buffer.put((byte) value);
	}

	public void write(byte[] bytes)
	{
		ensureCapacity(bytes.length);
		buffer.put(bytes);
	}

	/** writes the remaining bytes of source */
	public void write(ByteBuffer source)
	{
		ensureCapacity(source.remaining());
		buffer.put(source);
	}
}
