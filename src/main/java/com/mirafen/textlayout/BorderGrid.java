package com.mirafen.textlayout;

/**
 * The edges of the cells of a pane, collected while the cells are painted and drawn afterwards in
 * one pass, so that a border shared by two cells is drawn once and on top of both fills.
 * <p>
 * Both tables are indexed [line][edge]: vertStyles[y][x] is the edge left of cell x on line y and
 * horzStyles[y][x] the edge above cell x on line y. A style is a cell border line style (1 thin,
 * 2 medium, 3 dashed, 4 dotted, 5 thick, 6 double, 7 hair, 8 to 13 the medium and dash-dot kinds),
 * 0 for no line, and a negative style is a grid line. The colors are palette indexes.
 */
public class BorderGrid
{
	public byte[][] vertStyles = new byte[0][];
	public byte[][] vertColors = new byte[0][];
	public byte[][] horzStyles = new byte[0][];
	public byte[][] horzColors = new byte[0][];
	/** the pixel position of each vertical edge (x) and of each horizontal edge (y) */
	private int[] xEdges = new int[0];
	private int[] yEdges = new int[0];
	private int columns;
	private int lines;

	public BorderGrid()
	{
	}

	/**
	 * Clears the tables for a pane of columns - 1 cells across and lines - 1 lines (n cells have
	 * n + 1 edges).
	 */
	public void reset(int columns, int lines)
	{
		this.columns = columns;
		this.lines = lines;
		if (vertStyles.length < lines || (lines > 0 && vertStyles[0].length < columns))
		{
			int w = Math.max(columns, vertStyles.length > 0 ? vertStyles[0].length : 0);
			int h = Math.max(lines, vertStyles.length);
			vertStyles = new byte[h][w];
			vertColors = new byte[h][w];
			horzStyles = new byte[h][w];
			horzColors = new byte[h][w];
		}
		else
		{
			for (int y = 0; y < lines; y++)
			{
				java.util.Arrays.fill(vertStyles[y], 0, columns, (byte) 0);
				java.util.Arrays.fill(vertColors[y], 0, columns, (byte) 0);
				java.util.Arrays.fill(horzStyles[y], 0, columns, (byte) 0);
				java.util.Arrays.fill(horzColors[y], 0, columns, (byte) 0);
			}
		}
		if (xEdges.length < columns)
			xEdges = new int[columns];
		if (yEdges.length < lines)
			yEdges = new int[lines];
	}

	/** The edge left of cell x on line y. */
	public void setLeft(int x, int y, int style, int color)
	{
		vertStyles[y][x] = (byte) style;
		vertColors[y][x] = (byte) color;
	}

	/** The edge above cell x on line y. */
	public void setTop(int x, int y, int style, int color)
	{
		horzStyles[y][x] = (byte) style;
		horzColors[y][x] = (byte) color;
	}

	/**
	 * A filled cell covers the grid line on its left edge: a grid line there is dropped, a border
	 * stays.
	 */
	public void setDefaultLeft(int x, int y)
	{
		if (vertStyles[y][x] < 0)
			vertStyles[y][x] = 0;
	}

	/** The same as setDefaultLeft for the top edge. */
	public void setDefaultTop(int x, int y)
	{
		if (horzStyles[y][x] < 0)
			horzStyles[y][x] = 0;
	}

	/**
	 * Takes the four sides of a cell's borders; a side without a line leaves what the
	 * neighbouring cell or the grid put on that edge.
	 */
	public void setBorders(int x, int y, Borders b)
	{
		if (b == null)
			return;
		if (b.leftStyle != 0)
			setLeft(x, y, b.leftStyle, b.leftColor);
		if (b.rightStyle != 0)
			setLeft(x + 1, y, b.rightStyle, b.rightColor);
		if (b.topStyle != 0)
			setTop(x, y, b.topStyle, b.topColor);
		if (b.bottomStyle != 0)
			setTop(x, y + 1, b.bottomStyle, b.bottomColor);
	}

	/**
	 * Sets vertical edge x, at pixel position pos, on the lines first to last.
	 */
	public void setColumnGridLine(int x, int first, int last, int pos, short style, int color)
	{
		xEdges[x] = pos;
		for (int y = first; y <= last; y++)
		{
			vertStyles[y][x] = (byte) style;
			vertColors[y][x] = (byte) color;
		}
	}

	/**
	 * Sets horizontal edge y, at pixel position pos, over the cells first to last.
	 */
	public void setRowGridLine(int y, int first, int last, int pos, short style, int color)
	{
		yEdges[y] = pos;
		for (int x = first; x <= last; x++)
		{
			horzStyles[y][x] = (byte) style;
			horzColors[y][x] = (byte) color;
		}
	}

	/**
	 * Draws the edges of the cells startX..endX - 1 on the lines startY..endY - 1, with the
	 * closing edges endX and endY.
	 */
	public void paint(SizeProvider g, ColorPalette palette, int startX, int startY, int endX, int endY)
	{
		if (g.getPalette() == null && palette != null)
			g.setPalette(palette);
		endX = Math.min(endX, columns - 1);
		endY = Math.min(endY, lines - 1);
		for (int y = startY; y < endY; y++)
		{
			int top = yEdges[y];
			int bottom = yEdges[y + 1];
			for (int x = startX; x <= endX; x++)
			{
				int style = vertStyles[y][x];
				if (style != 0)
					drawEdge(g, style, vertColors[y][x] & 0xFF, xEdges[x], top, xEdges[x], bottom, true);
			}
		}
		for (int y = startY; y <= endY; y++)
		{
			int pos = yEdges[y];
			for (int x = startX; x < endX; x++)
			{
				int style = horzStyles[y][x];
				if (style != 0)
					drawEdge(g, style, horzColors[y][x] & 0xFF, xEdges[x], pos, xEdges[x + 1], pos, false);
			}
		}
	}

	/**
	 * Draws the four sides of one box with the lines of a cell format (the headings draw their
	 * cells this way).
	 */
	public static void paintBox(SizeProvider g, Borders b, int left, int top, int right, int bottom)
	{
		if (b == null)
			return;
		if (b.leftStyle != 0)
			drawEdge(g, b.leftStyle, b.leftColor, left, top, left, bottom, true);
		if (b.rightStyle != 0)
			drawEdge(g, b.rightStyle, b.rightColor, right, top, right, bottom, true);
		if (b.topStyle != 0)
			drawEdge(g, b.topStyle, b.topColor, left, top, right, top, false);
		if (b.bottomStyle != 0)
			drawEdge(g, b.bottomStyle, b.bottomColor, left, bottom, right, bottom, false);
	}

	private static void drawEdge(SizeProvider g, int style, int color, int x1, int y1, int x2, int y2, boolean vertical)
	{
		int width;
		int dash;
		switch (style)
		{
		case 2: width = 2; dash = 0; break;
		case 3: width = 1; dash = 3; break;
		case 4: case 7: width = 1; dash = 1; break;
		case 5: width = 3; dash = 0; break;
		case 8: width = 2; dash = 3; break;
		case 9: case 11: width = 1; dash = 2; break;
		case 10: case 12: case 13: width = 2; dash = 2; break;
		default: width = 1; dash = 0; break;
		}
		if (style == 6)
		{
			// a double line: two thin lines one pixel either side of the edge
			if (vertical)
			{
				g.drawLine(x1 - 1, y1, x2 - 1, y2, color, 0);
				g.drawLine(x1 + 1, y1, x2 + 1, y2, color, 0);
			}
			else
			{
				g.drawLine(x1, y1 - 1, x2, y2 - 1, color, 0);
				g.drawLine(x1, y1 + 1, x2, y2 + 1, color, 0);
			}
			return;
		}
		// wide lines are centred on the edge
		for (int i = 0; i < width; i++)
		{
			int d = i - (width - 1) / 2;
			if (vertical)
				g.drawLine(x1 + d, y1, x2 + d, y2, color, dash);
			else
				g.drawLine(x1, y1 + d, x2, y2 + d, color, dash);
		}
	}
}
