package com.mirafen.render;

import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

/**
 * A document laid out on pages: it counts its pages for a device and paints one; the painter,
 * the rectangle of the page body and the rectangle of the view on the page are those of the page
 * painted last.
 */
public interface PageSource
{
	int getPageCount(SizeProvider context);

	void paintPage(SizeProvider context, int pageIndex);

	/** the painter of the page body */
	Object getPainter();

	Rect getBodyRect();

	Rect getViewRect();
}
