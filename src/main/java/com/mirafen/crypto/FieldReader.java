package com.mirafen.crypto;

import com.mirafen.io.DataReader;

import java.io.IOException;

/**
 * Reads the little-endian fields of an encryption header.
 */
public class FieldReader
{
	private FieldReader()
	{
	}

	/** a 32-bit integer, read through the scratch buffer */
	public static int readInt(DataReader reader, byte[] scratch) throws IOException
	{
		reader.readFully(scratch, 0, 4);
		return (scratch[0] & 0xff) | (scratch[1] & 0xff) << 8 | (scratch[2] & 0xff) << 16 | (scratch[3] & 0xff) << 24;
	}

	/**
	 * Skips the 16-bit half that completes the version before the flags: the header starts with
	 * three 16-bit fields (the encryption type and the major and minor version), so after the
	 * first 32 bits only a 16-bit field is left before the 32-bit fields.
	 */
	public static void skipInt(DataReader reader, byte[] scratch) throws IOException
	{
		reader.readFully(scratch, 0, 2);
	}

	public static void readBytes(DataReader reader, byte[] into) throws IOException
	{
		reader.readFully(into, 0, into.length);
	}

	/** a string of 16-bit characters ending with a zero character */
	public static String readString(DataReader reader) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		byte[] two = new byte[2];
		while (true)
		{
			reader.readFully(two, 0, 2);
			char c = (char) ((two[0] & 0xff) | (two[1] & 0xff) << 8);
			if (c == 0)
				return sb.toString();
			sb.append(c);
		}
	}
}
