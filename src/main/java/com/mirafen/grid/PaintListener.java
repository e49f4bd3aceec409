package com.mirafen.grid;

import com.mirafen.textlayout.SizeProvider;

/**
 * Paints over a pane of a view after its drawing objects (the feedback of a tool).
 */
public interface PaintListener
{
	public void paint(SizeProvider canvas);
}
