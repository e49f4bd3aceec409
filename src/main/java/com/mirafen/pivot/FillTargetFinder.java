/*
 * Selection tool that reports a hit when the pointer lies in one column position of a drawing on
 * the active sheet, and only while that sheet has flag 0x2000 set. Drawings are tested from the
 * last index down. For each one, the position's region ranges are checked first, then the position
 * range. The first drawing whose range holds the pointer decides, and a disabled drawing gives no
 * hit.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CellSelectTool;
import com.mirafen.biff.CursorKind;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;

class FillTargetFinder extends CellSelectTool {
	private SheetContext sheet;
	private Worksheet match;
	private short column;
	private int rowIndex;

	FillTargetFinder(SheetContext sheet, short column) {
		super(sheet.getBookView(), (short)22, false);
		
		this.sheet = sheet;
		this.column = column;
	}
	
	@Override
	public boolean hitTest() {
		if(!sheet.getBookView().getActiveSheet().isFlagSet(0x2000)) {
			return false;
		}
		
		Sheet2 sheetRef = sheet.getBookView().getActiveSheet();
		
		int remaining = sheetRef.getDrawingCount();
		while (remaining-- > 0) {
			match = sheetRef.getDrawing(remaining);
			
			CursorPosition pos = match.positionAt(column);
			Region region = pos.getRegion();
			// rowIndex starts at the region's size and counts down, so region ranges are tested
			// from the last index before the position range is.
			rowIndex = region.size();
			
			// A hit inside any of the excluded ranges cancels the search
			while(rowIndex-- > 0) {
				if(region.rangeAt(rowIndex).contains(getRow(), getColumn())) {
					return false;
				}
			}
			
			if(pos.getRange().contains(getRow(), getColumn())) {
				if(!match.isEnabled()) {
					return false;
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean mousePressed() {
		// The drag kind is reset to STANDARD before the base tool handles each press.
		dragKind = CursorKind.STANDARD;
		
		return super.mousePressed();
	}
}
