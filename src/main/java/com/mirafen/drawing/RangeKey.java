package com.mirafen.drawing;

/**
 * The code of a kind of drag of drawing objects (PositionCodes).
 */
public final class RangeKey
{
	private final short code;

	public RangeKey(short code)
	{
		this.code = code;
	}

	public short getCode()
	{
		return code;
	}
}
