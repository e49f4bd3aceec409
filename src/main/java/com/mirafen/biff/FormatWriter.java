/*
 * Builds the eight-number anchor text for a shape and defines the hook a subclass uses to write
 * one shape, after an optional header.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.Rect;

import java.io.StringWriter;

public abstract class FormatWriter {
	public static String formatSize(FormattedCell obj) {
		SizedState sc = (SizedState)obj.getAnchor();
		// x1 and x2 hold the top and bottom rows, y1 and y2 the left and right columns.
		int x1 = sc.getTopRow();
		int x2 = sc.getBottomRow();
		int y1 = sc.getLeftColumn();
		int y2 = sc.getRightColumn();
		Rect xx = new Rect();
		SheetLayout aw = (SheetLayout) obj.sheet;
		aw.computeSizes(sc, xx);
		// Offsets converted from twips to pixels at 96 dpi
		int dx1 = (int)(((double)sc.leftOffset / 1024) * ((int) ((double) (xx.leftWidth) / 1440 * 96)));
		int dx2 = (int)(((double)sc.rightOffset / 1024) * ((int) ((double) (xx.rightWidth) / 1440 * 96)));
		int dy1 = (int)(((double)sc.topOffset / 256) * ((int) ((double) (xx.topHeight) / 1440 * 96)));
		int dy2 = (int)(((double)sc.bottomOffset / 256) * ((int) ((double) (xx.bottomHeight) / 1440 * 96)));
		// Output order is left column, dx1, top row, dy1, right column, dx2, bottom row, dy2;
		// horizontal offsets are 1/1024 and vertical ones 1/256 fractions of the truncated pixel
		// size, so leftOffset 512 with leftWidth 1440 gives 96 pixels and dx1 48.
		return  ( y1 + ", " +
			  dx1 + ", " +
			  x1 + ", " +
			  dy1 + ", " +
			  y2 + ", " + 
			  dx2 + ", " +
			  x2 + ", " +
			  dy2);
	}

	public void writeHeader(StringWriter out) { }
	public abstract void write(StringWriter out, FormattedCell obj, DrawingPartWriter w);
}
