package com.mirafen.drawing;

/**
 * Something of a view whose parts are found by a point (a pane of drawing objects).
 */
public interface HitTestable
{
	public boolean containsPoint(int x, int y);
}
