package com.mirafen.drawing;

import com.mirafen.view.PrintFilter;

/**
 * The print filter of a sheet view: it gives the geometry of the printed page the drawing objects
 * are placed by.
 */
public class SheetPrintFilter implements PrintFilter
{
	private final DrawingView container;

	public SheetPrintFilter(DrawingView container)
	{
		this.container = container;
	}

	public DrawingView getContainer()
	{
		return container;
	}
}
