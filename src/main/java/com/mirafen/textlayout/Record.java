package com.mirafen.textlayout;

/**
 * A record of the drawing of a chart group: its type, the numbers that name the group and the
 * outlines of what it drew, for those who collect the shapes of a drawing.
 */
public class Record
{
	private final int type;
	private final java.util.ArrayList values = new java.util.ArrayList();
	private final java.util.ArrayList outlines = new java.util.ArrayList();

	public Record(int type)
	{
		this.type = type;
	}

	public void add(int value)
	{
		values.add(Integer.valueOf(value));
	}

	public void add(short value)
	{
		values.add(Integer.valueOf(value));
	}

	public void add(PointList outline)
	{
		outlines.add(outline);
	}
}
