package com.mirafen.textlayout;

/**
 * The orientation of a chart text: how it is rotated (0 none, 1 stacked, 2 up, 3 down, 4 by an
 * angle) and its alignments (TextStyle horizontally, TextMapping vertically). The static methods
 * give the codes of a chart's TEXT record.
 */
public class TextOrientation
{
	private int rotationType;
	private int angle;
	private int horizontalAlignment = TextStyle.CENTER;
	private int verticalAlignment = TextMapping.MIDDLE;
	private int readingOrder;
	private boolean autoRotation = true;

	public int getRotationType()
	{
		return rotationType;
	}

	public void setRotationType(int type)
	{
		this.rotationType = type;
	}

	/** the angle of rotation type 4, -90 to 90 degrees */
	public int getAngle()
	{
		return angle;
	}

	public void setAngle(int angle)
	{
		this.angle = angle;
		this.rotationType = 4;
	}

	/** 0 by the context, 1 left to right, 2 right to left */
	public int getReadingOrder()
	{
		return readingOrder;
	}

	public void setReadingOrder(int order)
	{
		this.readingOrder = order;
	}

	/** the labels of an axis turn as they need to fit */
	public boolean isAutoRotation()
	{
		return autoRotation;
	}

	public void setAutoRotation(boolean auto)
	{
		this.autoRotation = auto;
	}

	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment)
	{
		this.horizontalAlignment = alignment;
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int alignment)
	{
		this.verticalAlignment = alignment;
	}

	/** the TEXT record code of a horizontal alignment (the inverse of TextMapping) */
	public static int toHorizontalCode(int alignment)
	{
		switch (alignment)
		{
			case TextStyle.LEFT:
				return 1;
			case TextStyle.RIGHT:
				return 3;
			case TextMapping.JUSTIFY:
				return 4;
			default:
				return 2;
		}
	}

	/** the TEXT record code of a vertical alignment */
	public static int toVerticalCode(int alignment)
	{
		switch (alignment)
		{
			case TextMapping.TOP:
				return 1;
			case TextMapping.BOTTOM:
				return 3;
			case TextMapping.JUSTIFY:
				return 4;
			default:
				return 2;
		}
	}
}
