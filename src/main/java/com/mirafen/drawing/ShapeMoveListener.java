package com.mirafen.drawing;

/**
 * Told when a drawing object moved (its anchor or its place in a group changed).
 */
public interface ShapeMoveListener
{
	public void shapeMoved(FormattedCell cell);
}
