/*
 * Hit-tests the pointer against the top row of each drawing on the active sheet and, on release,
 * selects the drawing that was hit. hitTest walks drawings from the last index down, keeps the
 * current one in hitCell, and picks cursor kind 27 or 26 from the pointer offset. mouseReleased
 * then passes hitCell to the selection editor, so it depends on a preceding hitTest.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.biff.Sheet2;

class DragHitTool extends CellAction {
	private Worksheet hitCell;
	/**
	 * Cursor reported by getCursorType; each successful hitTest sets it to 27 or 26.
	 */
	private short hitKind = 27;
	
	DragHitTool(SheetContext sheet) {
		super(sheet, (short)27, CursorKind.STANDARD);
	}
	
	@Override
	public short getCursorType() {
		return hitKind;
	}
	
	@Override
	public boolean hitTest() {
		if(isArmed()) {
			Sheet2 sheetRef = context.getBookView().getActiveSheet();
			
			int remaining = sheetRef.getDrawingCount();
			while (remaining-- > 0) {
				hitCell = sheetRef.getDrawing(remaining);
				
				// Rows below the top, one fewer when the drawing has primary rows; a drawing left
				// with no such rows is skipped.
				int rowCount = hitCell.getLastRow() 
					- hitCell.getBounds().getTop2();
				
				if(hitCell.primaryRows().getCount() != 0) {
					--rowCount;
				}
				
				if(rowCount > 0) {
					// Both tests need the pointer on the top row, between the drawing's left and
					// the left of position 2; a small Y offset gives kind 27, otherwise a small X
					// offset gives kind 26.
					if(getRow() == hitCell.getBounds().getTop2()
						&& getColumn() >= hitCell.getBounds().getLeft()
						&& getColumn() < hitCell.positionAt((short)2).getRange().getLeft()
						&& cellOffsets.getOffsetY() <= hitCell.getBounds().getTop2() + 0.4) {
						
						hitKind = 27;
						
						return true;
					}
	
					if(getRow() == hitCell.getBounds().getTop2()
						&& getColumn() >= hitCell.getBounds().getLeft()
						&& getColumn() < hitCell.positionAt((short)2).getRange().getLeft()
						&& !(cellOffsets.getOffsetX() > hitCell.getBounds().getLeft() + 0.25)) {
						
						hitKind = 26;
						
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased() {
		context.getPainter().getSelectionPanel();
		
		if(getClickCount() == 1 
				|| !getCurrentSheet().getActiveStyles().containsCell(getRow(), getColumn())) {
		
			context.getPainter().getSelectionPanel().assignSimple(hitCell);
		}
		
		super.mouseReleased();
		
		return true;
	}
	
}
