package com.mirafen.textlayout;

/**
 * The border lines of a cell format: a line style and a palette color index for each side and
 * each diagonal, and the flags that say which diagonals are drawn.
 */
public class Borders
{
	public int leftStyle;
	public int rightStyle;
	public int topStyle;
	public int bottomStyle;
	public int diagonalStyle;
	public int downDiagonalStyle;
	public int upDiagonalStyle;
	public int leftColor;
	public int rightColor;
	public int topColor;
	public int bottomColor;
	public int diagonalColor;
	public int downDiagonalColor;
	public int upDiagonalColor;
	/** The diagonal from top left to bottom right is drawn. */
	public boolean diagonalDown;
	/** The diagonal from bottom left to top right is drawn. */
	public boolean diagonalUp;
	/** The borders outline the whole range rather than each cell. */
	public boolean outline;

	public Borders()
	{
	}

	/**
	 * Sets the four sides and the diagonal, with the flags for the two diagonal directions.
	 */
	public void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int diagonalStyle,
			ColorIndex leftColor, ColorIndex rightColor, ColorIndex topColor, ColorIndex bottomColor,
			ColorIndex diagonalColor, boolean diagonalDown, boolean diagonalUp)
	{
		this.leftStyle = leftStyle;
		this.rightStyle = rightStyle;
		this.topStyle = topStyle;
		this.bottomStyle = bottomStyle;
		this.diagonalStyle = diagonalStyle;
		this.leftColor = leftColor.getIndex();
		this.rightColor = rightColor.getIndex();
		this.topColor = topColor.getIndex();
		this.bottomColor = bottomColor.getIndex();
		this.diagonalColor = diagonalColor.getIndex();
		this.diagonalDown = diagonalDown;
		this.diagonalUp = diagonalUp;
	}

	/**
	 * Sets the lines a conditional format can carry: colors first, then styles, each in the order
	 * diagonal, left, right, down diagonal, up diagonal, then the up-diagonal and outline flags.
	 */
	public void setAll(int diagonalColor, int leftColor, int rightColor, int downDiagonalColor, int upDiagonalColor,
			int diagonalStyle, int leftStyle, int rightStyle, int downDiagonalStyle, int upDiagonalStyle,
			boolean diagonalUp, boolean outline)
	{
		this.diagonalColor = diagonalColor;
		this.leftColor = leftColor;
		this.rightColor = rightColor;
		this.downDiagonalColor = downDiagonalColor;
		this.upDiagonalColor = upDiagonalColor;
		this.diagonalStyle = diagonalStyle;
		this.leftStyle = leftStyle;
		this.rightStyle = rightStyle;
		this.downDiagonalStyle = downDiagonalStyle;
		this.upDiagonalStyle = upDiagonalStyle;
		this.diagonalUp = diagonalUp;
		this.outline = outline;
	}

	public void copyFrom(Borders b)
	{
		leftStyle = b.leftStyle;
		rightStyle = b.rightStyle;
		topStyle = b.topStyle;
		bottomStyle = b.bottomStyle;
		diagonalStyle = b.diagonalStyle;
		downDiagonalStyle = b.downDiagonalStyle;
		upDiagonalStyle = b.upDiagonalStyle;
		leftColor = b.leftColor;
		rightColor = b.rightColor;
		topColor = b.topColor;
		bottomColor = b.bottomColor;
		diagonalColor = b.diagonalColor;
		downDiagonalColor = b.downDiagonalColor;
		upDiagonalColor = b.upDiagonalColor;
		diagonalDown = b.diagonalDown;
		diagonalUp = b.diagonalUp;
		outline = b.outline;
	}

	public boolean equalTo(Borders b)
	{
		return leftStyle == b.leftStyle && rightStyle == b.rightStyle && topStyle == b.topStyle
				&& bottomStyle == b.bottomStyle && diagonalStyle == b.diagonalStyle
				&& downDiagonalStyle == b.downDiagonalStyle && upDiagonalStyle == b.upDiagonalStyle
				&& leftColor == b.leftColor && rightColor == b.rightColor && topColor == b.topColor
				&& bottomColor == b.bottomColor && diagonalColor == b.diagonalColor
				&& downDiagonalColor == b.downDiagonalColor && upDiagonalColor == b.upDiagonalColor
				&& diagonalDown == b.diagonalDown && diagonalUp == b.diagonalUp && outline == b.outline;
	}
}
