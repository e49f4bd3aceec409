package com.mirafen.biff;

/**
 * The visible run of lines of one axis of a sheet view, as an axis layout reports it: the first
 * and last visible line and the pixel positions where the run starts and ends. AxisLayout fills
 * it for the lines around its cursor (startX/startY the first and last line index, maxX/maxY the
 * first and last span, minX/minY the start and end pixel); getVisibleRange fills first, last,
 * startPos and endPos.
 */
public class CellRange
{
	/** first and last visible line */
	public int first;
	public int last;
	/** pixel position of the start of the first line and of the end of the last */
	public int startPos;
	public int endPos;

	/** first and last line index of the spans */
	public int startX;
	public int startY;
	/** start pixel of the first span and end pixel of the last */
	public int minX;
	public int minY;
	/** index of the first and the last span */
	public int maxX;
	public int maxY;

	public CellRange()
	{
	}
}
