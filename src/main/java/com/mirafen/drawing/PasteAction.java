/*
 * Keeps drawing cells in a private sheet so they can be taken out of a sheet view and later placed
 * back. The constructor fills the private sheet with a copy of the view's sheet, and execute and
 * undo clone the current selection into it, with execute also removing the originals. pasteCells
 * clones every private cell back into the view's sheet, shifted by computeOffset, and selects the
 * results, while pasteBytes adds one cell built from raw bytes.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

/**
   PasteAction moves drawing cells between the sheet and a private copy of them
   and pastes that copy back into a sheet view.
*/

public class PasteAction extends com.mirafen.collation.AbstractArray implements com.mirafen.grid.UndoableAction {
	/**
	 * One key shared by every instance and returned by getTypeKey.
	 */
	public static final com.mirafen.grid.TypeKey typeKey = new com.mirafen.grid.TypeKey(PasteAction.class);

	private Sheet sourceSheet;

	public PasteAction(SheetView sheetView) {
		Workbook2 workbook = sheetView.workbook;
		Sheet sheet = sheetView.model.getSheet();

		com.mirafen.collation.CopyInfo copyInfo = new com.mirafen.collation.CopyInfo();
		// The workbook prepares the copy info before the sheet is copied with it.
		workbook.prepareCopy(sheet, copyInfo);
		this.sourceSheet = (Sheet)sheet.copy(copyInfo);
	}


	public com.mirafen.grid.TypeKey getTypeKey() {
	  return PasteAction.typeKey;
	}

	/**
	   Copies the selected cells and removes them from the sheet.
	*/
	public void execute(SheetView sheetView) throws CellException {
	    insertCells(sheetView, true);
	}

	/**
	   Copies the selected cells without removing them from the sheet.
	*/
	public void undo(SheetView sheetView) throws CellException {
	    insertCells(sheetView, false);
	}

	public void pasteCells(SheetView sheetView)  throws com.mirafen.collation.EditException {
	    com.mirafen.textlayout.LongPoint offset = computeOffset(sheetView);
	    DrawingView layout = sheetView.getPaneLayout(3);
	    SheetModel model = sheetView.model;
	    SelectionSet selection = sheetView.getSelection();
	    Sheet sheet = model.getSheet();

		for (int i = 0; i < sourceSheet.getRecordCount(); i++) {
			FormattedCell sourceCell = sourceSheet.getRecord(i);
			// Each clone uses copy info that maps references from the private sheet to the target
			// sheet.
			FormattedCell targetCell = (FormattedCell)sourceCell.clone( CellRefUtil.createCopyInfo(sourceSheet, sheet) );

	    	com.mirafen.textlayout.Rect bounds = sourceCell.rect;
	    	// The stored rect is shifted by the paste offset, and its corners define the new
	    	// anchor in the layer 3 layout.
	    	bounds.offset((int) offset.x, (int) offset.y);
		    targetCell.setAnchor( (Anchor) layout.createAnchor( targetCell.resolveAnchor(false), bounds.left, bounds.top, bounds.right, bounds.bottom));
		    targetCell.setSelected(false);

			sheet.addRecord(targetCell);

			// The first pasted cell replaces the old selection and the others are added, so the
			// pasted cells end up as the selection.
			if (i == 0)
			  selection.selectOnly(targetCell, (short)0);
			else selection.select(targetCell, (short)0);
		}

		// Change notification is sent once, after every cell has been added.
		sheet.notifyChanged();
	 }

	 public static void pasteBytes(SheetView sheetView, byte[] data)  throws com.mirafen.collation.EditException, com.mirafen.collation.FormatException, com.mirafen.collation.BadArgumentException {
	    DrawingView layout = sheetView.getPaneLayout(sheetView.model.getActivePane());
		Anchor anchor = (Anchor) layout.createAnchor(null, 0L, 0L, 0L, 0L);
		FormattedCell cell = sheetView.model.getSheet().addRecordFromBytes(data, anchor);
		sheetView.getSelection().selectOnly(cell, (short)0);
	 }

	 private com.mirafen.textlayout.LongPoint computeOffset(SheetView sheetView) {
		// Starting at Long.MAX_VALUE lets the first min() take the first selected cell's corner.
		com.mirafen.textlayout.LongPoint offset = new com.mirafen.textlayout.LongPoint(Long.MAX_VALUE, Long.MAX_VALUE);
		DrawingView layout = sheetView.getPaneLayout(3);
		com.mirafen.textlayout.Rect bounds = new com.mirafen.textlayout.Rect();

		if (sheetView.getSelection().size() > 0) {
	      SelectionSet selection = sheetView.getSelection();

		  for (int i = 0; i < selection.size(); i++) {
				FormattedCell object = selection.getAt(i);
				layout.getAnchorBounds(object.getAnchor(), bounds);

				offset.x = Math.min(offset.x, bounds.left);
				offset.y = Math.min(offset.y, bounds.top);
			}

			Sheet sheet = sheetView.model.getSheet();

			// shift the pasted cells until no existing cell starts at the same position
			boolean overlaps = true;

			// The loop runs at least once, so the target always moves 16 along both axes from the
			// selection's corner, and it moves again while any existing cell starts exactly there.
			while (overlaps) {
			   overlaps = false;
			   offset.translate(16L, 16L);

			   for (int i = sheet.getRecordCount(); --i>=0 && !overlaps;) {
				  FormattedCell object = sheet.getRecord(i);
				  layout.getAnchorBounds(object.getAnchor(), bounds);
				  overlaps = (bounds.left == offset.x && bounds.top == offset.y);
			   }
			}
  		} else {
			// With nothing selected, the target is the top-left of the content rectangle.
			layout.getContentRect(bounds);
			offset.set(bounds.left, bounds.top);
		}

		long minOffsetX = Long.MAX_VALUE;
		long minOffsetY = Long.MAX_VALUE;

	    for (int i = 0; i < sourceSheet.getRecordCount(); i++) {
		    FormattedCell object = sourceSheet.getRecord(i);
			minOffsetX = Math.min(minOffsetX, object.rect.left);
			minOffsetY = Math.min(minOffsetY, object.rect.top);
		}

	    // Subtracting the private cells' top-left turns the target into an offset: with a
	    // selection corner of (100, 50), a cell already at (116, 66) and private cells starting at
	    // (100, 50), the target goes to (116, 66), then (132, 82), and the offset is (32, 32).
	    offset.translate(-minOffsetX,-minOffsetY);
	    return offset;
	}

    /**
	    Copies the selected cells into the private sheet and, when execute is
	    true, removes them from the sheet.
	*/
	private void insertCells(SheetView sheetView, boolean execute) throws CellException {
	    Sheet sheet = sheetView.model.getSheet();
		SelectionSet selection = sheetView.getSelection();
		int count = selection.size();

		// An empty selection fails before anything is copied.
		if (count==0)
			throw new com.mirafen.collation.NoSelectionException();

 	    // Cells are visited from last to first; each clone gets a fresh rect filled with its
 	    // source's layer 3 bounds, which pasteCells later shifts.
 	    for (int i = count; --i >= 0; ) {
			FormattedCell source = selection.getAt(i);
			FormattedCell target = (FormattedCell)source.clone( CellRefUtil.createCopyInfo(sheet, sourceSheet) );
			target.rect = new com.mirafen.textlayout.Rect();
			sheetView.getPaneLayout(3).getAnchorBounds(source.getAnchor(), target.rect);

			sourceSheet.addRecord(target);

			if (execute)
				sheet.removeRecord(source);
  		}
	}
}
