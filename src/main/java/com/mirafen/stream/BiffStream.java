package com.mirafen.stream;

/**
 * A stream of records held in memory, read in order. Readers share it by count: acquire takes
 * a reference and release gives it back.
 */
public class BiffStream
{
	private final byte[] data;
	private int position;
	private int references;

	public BiffStream(byte[] data)
	{
		this.data = data;
	}

	public void acquire()
	{
		references++;
	}

	public void release()
	{
		if (references > 0)
			references--;
	}

	public long getPosition()
	{
		return position;
	}

	/** the next byte, or -1 at the end */
	public int read()
	{
		return position < data.length ? data[position++] & 0xff : -1;
	}

	/** reads up to length bytes; returns the number read, -1 at the end */
	public int read(byte[] buffer, int offset, int length)
	{
		if (position >= data.length)
			return length == 0 ? 0 : -1;
		int n = Math.min(length, data.length - position);
		System.arraycopy(data, position, buffer, offset, n);
		position += n;
		return n;
	}
}
