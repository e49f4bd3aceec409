/*
 * Draws a label over a sheet range as a picture, shrinking the text until it fits the range's
 * bounds and turning it when the range is wide. writePicture is the entry point: it sets the
 * layout parameters, and renderIfWide measures the range through fillRange and runs the fitting
 * loop in writeRows. The label is then laid out again into the measured bounds. The params,
 * format, scratchBounds and rect fields are scratch state shared by these calls, and format is
 * reused between calls while its style still matches.
 */
package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.biff.SheetPainter;
import com.mirafen.biff.SheetView;
import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextParams;
import com.mirafen.textlayout.Rect;

public class PivotPictureWriter {
	private SheetContext sheetData;
	private int sheetIndex;
	private Rect scratchBounds, rect;
	private TextParams params;
	private CellFormat format;
	private int style;

	private SheetView getWorkbook() {
		return sheetData.getSheetView();
	}

	private SheetPainter getSheetCells() {
		return getWorkbook().getPainter(sheetIndex);
	}

	private void fillRange(Range dataFrame, Rect rect) {
		getSheetCells().computeBounds(dataFrame.getTop2(), (short)0, dataFrame.getLeft(), (short)0, dataFrame.getBottom() + 1, (short)0, dataFrame.getRight() + 1, (short)0, rect);
	}

	private void writeRows(SizeProvider baseSize, StringSink page) {
		boolean multiRows = false;
		// The starting size is the range's width; each later pass takes 5 off it, picks the style
		// again and builds a new format, repeating until the laid-out rect is no wider and no
		// taller than scratchBounds.
		int twips = scratchBounds.getWidth();

		style = baseSize.styleFor(twips);
		if (format == null || format.getStyle() != style)
			format = CellFormat.create(baseSize.getFontInfo(), style, true, false);

		do {
			if (!multiRows)
				multiRows = true;
			else {
				// Scale down until the text fits.
				twips -= 5;
				style = baseSize.styleFor(twips);
				format = CellFormat.create(baseSize.getFontInfo(), style, true, false);
			}
			params.setFormat(format);
			baseSize.layoutText(page, rect, params, 32768L);
		} while (rect.getWidth() > scratchBounds.getWidth() ||
			rect.getHeight() > scratchBounds.getHeight());
	}
	private boolean renderIfWide(SizeProvider baseSize, Range dataFrame, StringSink page) {
		scratchBounds.set(0, 0, 0, 0);
		fillRange(dataFrame, scratchBounds);
		// Wide means a width above 5/4 of the height, in integer math: width 500 and height 300
		// give 5*300/4 = 375, so that range is wide.
		boolean isWide = scratchBounds.getWidth() > 5 * scratchBounds.getHeight() / 4;

		if (isWide)
			resetRect(scratchBounds);
		writeRows(baseSize, page);
		fillRange(dataFrame, scratchBounds);
		return isWide;
	}

	protected void writePicture(SizeProvider baseSize, int row, int col, int width, int height, Range dataFrame, StringSink label) {
		// Nothing is drawn unless option flag 8192 is set on the view.
		if (!getWorkbook().getOptions().isSet(8192))
			return;
		// The caller's shrink mode is saved here and put back before returning.
		short oldShrinkMode = baseSize.getShrinkMode();
		baseSize.setShrinkMode((short) 1);
		params.setRotation(0);
		params.setHorizontalAlignment(2);
		params.setVerticalAlignment(1);
		boolean rotate = renderIfWide(baseSize, dataFrame, label);
		if (scratchBounds.intersect(row, col, row + width, col + height)) {
			if (rotate)
				params.setRotation(3);
			baseSize.setTextColor(66);
			format.setColor(new ColorIndex(66));
			baseSize.layoutText(label, scratchBounds, params, 34L);
		}
		baseSize.setShrinkMode(oldShrinkMode);
	}

	private static void resetRect(Rect bounds) {
		bounds.set(bounds.top, bounds.left, bounds.bottom, bounds.right);
	}
}
