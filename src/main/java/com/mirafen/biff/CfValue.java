package com.mirafen.biff;

/**
 * One threshold of a conditional format (color scale, data bar, icon set): how the value is
 * given (its type, e.g. 1 number, 2 lowest value, 3 percent) and the value text.
 */
public class CfValue
{
	private int type;
	private String value;

	public CfValue()
	{
	}

	public CfValue(int type, String value)
	{
		this.type = type;
		this.value = value;
	}
}
