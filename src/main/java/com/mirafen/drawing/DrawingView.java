package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

/**
 * A view the drawing layer lays its objects out on (a pane of a sheet window): it turns pixel
 * bounds into anchors and anchors into pixel bounds, tells what part of the sheet it shows and
 * draws the marks of a selected range.
 */
public interface DrawingView
{
	/**
	 * A view that lies in a sheet window and knows the window.
	 */
	interface OffsetView
	{
		com.mirafen.biff.Grid getGrid();
	}

	/** the graphics of the paint in progress, null outside a paint */
	SizeProvider getGraphics();

	/** the rectangle the view takes in its component */
	Rect getViewRect();

	/** true when the point lies in the view's content */
	boolean containsPoint(int x, int y);

	/**
	 * An anchor for the pixel bounds; hint, when not null, is an anchor to start from (copied).
	 */
	DrawingAnchor createAnchor(DrawingAnchor hint, long startY, long startX, long endY, long endX);

	/** true when an object at the anchor, grown by margin and turned by angle, is in view */
	boolean isAnchorVisible(DrawingAnchor anchor, int margin, double angle);

	/** the pixel bounds of the anchor */
	void getAnchorBounds(DrawingAnchor anchor, Rect bounds);

	/** the bounds of the active cell */
	void getSelectionBounds(Rect bounds);

	/** the area the content is shown in */
	void getContentRect(Rect out);

	void getClientRect(Rect out);

	void getScrollRect(Rect out);

	/** the pixel bounds of all that is laid out (may reach out of the view) */
	void getVisibleBounds(Rect bounds);

	void getVisibleRect(Rect out);

	/** fills out with the background of the source */
	void drawBackground(SizeProvider graphics, com.mirafen.biff.BackgroundSource source, Rect out);

	/** draws the handles of a range being dragged */
	void drawRangeHandles(com.mirafen.biff.Range range);
}
