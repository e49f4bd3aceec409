package com.mirafen.drawing;

import com.mirafen.collation.Uid;

/**
 * Picture data kept apart from the drawing records (the data of a picture stored in a stream of
 * its own, named name): where it lies in the stream, its bytes once read, its id (token) and the
 * index it has in the picture store of the file.
 */
public class BinaryResource
{
	public final String name;
	public final int offset;
	public final int length;
	public int index;
	public byte[] data;
	public Uid token = new Uid();

	public BinaryResource(String name, int offset, int length, int index)
	{
		this.name = name;
		this.offset = offset;
		this.length = length;
		this.index = index;
		this.data = new byte[0];
	}

	public Uid getToken()
	{
		return token;
	}

	/** drops the bytes */
	public void clear()
	{
		data = new byte[0];
		token.clear();
	}
}
