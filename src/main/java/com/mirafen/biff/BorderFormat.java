package com.mirafen.biff;

import com.mirafen.collation.Keyed;

/**
 * The borders of a format state: a line style and a palette color for each edge. The outer edges
 * of a range are TOP, LEFT, BOTTOM and RIGHT; HORIZONTAL and VERTICAL are the edges between its
 * cells; the two diagonals, the plain diagonal of a conditional format and the outline flag have
 * their own keys.
 */
public interface BorderFormat
{
	/**
	 * Names one edge; the edges are the keys of the border attributes.
	 */
	public final static class Edge extends Keyed.IdSource
	{
		private static int next = 0;

		Edge()
		{
		}

		@Override
		public int nextId()
		{
			return next++;
		}
	}

	/**
	 * A line style by its BIFF code: 0 none, 1 thin, 2 medium, 3 dashed, 4 dotted, 5 thick, 6
	 * double, 7 hair, 8 medium dashed, 9 dash dot, 10 medium dash dot, 11 dash dot dot, 12 medium
	 * dash dot dot, 13 slanted dash dot.
	 */
	public final static class LineStyle
	{
		private static final LineStyle[] STYLES = new LineStyle[14];

		static
		{
			for (int i = 0; i < STYLES.length; i++)
				STYLES[i] = new LineStyle((short) i);
		}

		private final short code;

		private LineStyle(short code)
		{
			this.code = code;
		}

		public short getCode()
		{
			return code;
		}

		/** the style with the code, null for a code that names no style */
		public static LineStyle of(int code)
		{
			return code >= 0 && code < STYLES.length ? STYLES[code] : null;
		}

		@Override
		public String toString()
		{
			return Integer.toString(code);
		}
	}

	Edge TOP = new Edge();
	Edge LEFT = new Edge();
	Edge BOTTOM = new Edge();
	Edge RIGHT = new Edge();
	Edge HORIZONTAL = new Edge();
	Edge VERTICAL = new Edge();
	Edge DIAGONAL = new Edge();
	Edge DIAGONAL_DOWN = new Edge();
	Edge DIAGONAL_UP = new Edge();
	Edge OUTLINE = new Edge();

	LineStyle NONE = LineStyle.of(0);

	/** the line style of the edge */
	LineStyle getStyle(Edge edge);

	/** the palette index of the edge's color */
	int getColor(Edge edge);
}
