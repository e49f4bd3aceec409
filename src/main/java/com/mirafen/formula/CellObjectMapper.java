/*
 * Finds the formula cells that a formula depends on, directly or through other formulas, and
 * records each reference that leads back to a cell already being walked. walkSheet pushes a frame
 * for a cell and visits each token of its formula. Each visit turns relative references into
 * absolute ones using the walked cell's row and column, then passes every formula cell found to
 * recordObject. recordObject either logs a cycle in resultMap or recurses into walkSheet. The
 * frame stack, currentObject and the two offsets are shared state that each walkSheet call saves
 * on entry and restores on return.
 */
package com.mirafen.formula;

import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;

import java.util.HashMap;

public class CellObjectMapper {
	Workbook target;

	Sheet2 sheet;
	
	/**
	 * The formula cell whose tokens are being visited; matchSheet uses it as the key of each cycle
	 * it records.
	 */
	FormulaCell2 currentObject;

	/**
	 * One frame of the walk stack; originX and originY keep the offsets so they can be restored
	 * once a nested walk returns.
	 */
	class SheetEntry {
		int sheetIndex;
		int row;
		int col;
		FormulaCell2 cell;		
		
		int originX;
		int originY;

		SheetEntry previous;
		SheetEntry next;

		public SheetEntry(int sheet, int row, int col) {
			sheetIndex = sheet;
			this.row = row;
			this.col = col;
		}

		public boolean matches(int sheet, int row, int col) {			
			return sheetIndex == sheet && this.row == row && this.col == col;
		}

		@Override
		public String toString() {			
			return "Sheet:" + sheetIndex + " "
					+ CellReferenceUtil.formatRange(row, col, false);
		}		
	}

	/**
	 * Top of the walk stack, linked downward through previous; it is null when no walk is in
	 * progress.
	 */
	SheetEntry sheetStack;

	/**
	 * Maps the cell whose formula was being visited to the formula cell on the stack that it
	 * reached.
	 */
	HashMap<FormulaCell2, FormulaCell2> resultMap = new HashMap<>();

	/**
	 * Cells whose walk has finished; they are skipped on later visits, so each cell is expanded at
	 * most once.
	 */
	HashMap<FormulaCell2, FormulaCell2> visitedMap = new HashMap<>();

	/**
	 * Row of the cell being walked, added to relative row references; offsetY does the same for
	 * columns.
	 */
	int offsetX;

	int offsetY;

	public CellObjectMapper(Sheet2 sheet) {
		this.target = sheet.getBook();
		this.sheet = sheet;
	}

	public HashMap getResultMap() {
		return resultMap;
	}

	/**
	 * Both maps are set to null, so this mapper cannot be used for another walk afterwards.
	 */
	public void release() {
		resultMap.clear();
		resultMap = null;
		visitedMap.clear();
		visitedMap = null;
		currentObject = null;
		sheetStack = null;
	}

	/**
	 * Follows the references of a formula cell. A cell that is already on
	 * the stack closes a cycle and is recorded in the result map.
	 */
	public void walkSheet(FormulaCell2 object, int row, int col) {
		if (visitedMap.containsKey(object))
			return;

		SheetEntry entry = new SheetEntry(object.book.getSheetIndex(), row, col);
		entry.previous = sheetStack;

		if (sheetStack != null)
			sheetStack.next = entry;

		sheetStack = entry;
		sheetStack.cell = object;		
		currentObject = object;
		

		sheetStack.originX = row;
		offsetX = row;
				
		sheetStack.originY = col;
		offsetY = col;		

		// A token may recurse into walkSheet, which pops its own frame and restores currentObject
		// and the offsets before returning here.
		for (Token token = currentObject.formula.head; token != null; token = token.next)
			visitObject(token);

		if (sheetStack != null) {
			// The cell is marked visited only after all its tokens, so a cell still on the stack
			// is caught by matchSheet as a cycle instead of being skipped.
			visitedMap.put(object, object);
			sheetStack = sheetStack.previous;
			if (sheetStack != null) {							
				currentObject = sheetStack.cell;
				
				offsetX = sheetStack.originX;
				offsetY = sheetStack.originY;
			}
		}
	}

	public void visitObject(com.mirafen.formula.Token token) {		
		// Relative rows wrap at 0xfffff, relative columns at 0x3fff.
		if (token instanceof CellRangeRecord) {
			CellRangeRecord r = (CellRangeRecord) token;			
			// With this bit set, only the single cell of the range aligned with the walked cell is
			// followed; otherwise every cell of the range is followed.
			if ((r.flags & 1) != 0) {				
				mapSelection(r.rowRelative ? (r.firstRow + offsetX) & 0xfffff
						: r.firstRow,
						r.columnRelative ? (r.firstColumn + offsetY) & 0x3fff
								: r.firstColumn,
						r.lastRowRelative ? (r.lastRow + offsetX) & 0xfffff
								: r.lastRow,
						r.lastColumnRelative ? (r.lastColumn + offsetY) & 0x3fff
								: r.lastColumn);

			} else {
				mapCells(r.rowRelative ? (r.firstRow + offsetX) & 0xfffff
						: r.firstRow,
						r.columnRelative ? (r.firstColumn + offsetY) & 0x3fff
								: r.firstColumn,
						r.lastRowRelative ? (r.lastRow + offsetX) & 0xfffff
								: r.lastRow,
						r.lastColumnRelative ? (r.lastColumn + offsetY) & 0x3fff
								: r.lastColumn);
			}
		} else if (token instanceof CellFormulaRangeRecord) {

			CellFormulaRangeRecord s = (CellFormulaRangeRecord) token;
			short sheetStart = s.ref.startCol;
			short sheetEnd = s.ref.endCol;

			Workbook book = s.ref.store.sheet;
			// A negative start or end sheet index leaves the reference unresolved.
			if (book != null && sheetStart >= 0 && sheetEnd >= 0) {
				int firstRow = s.rowRelative ? (s.firstRow + offsetX) & 0xfffff
						: s.firstRow;
				int firstCol = s.columnRelative ? (s.firstColumn + offsetY) & 0x3fff
						: s.firstColumn;

				int lastRow = s.lastRowRelative ? (s.lastRow + offsetX) & 0xfffff
						: s.lastRow;
				int lastCol = s.lastColumnRelative ? (s.lastColumn + offsetY) & 0x3fff
						: s.lastColumn;

				if (sheetStart == sheetEnd) {
					Sheet2 sheet = book.getSheetForce(sheetStart);

					if (s.shared)
						fillRangeClipped(sheet, firstRow, firstCol, lastRow,
								lastCol);
					else
						fillRange(sheet, firstRow, firstCol, lastRow, lastCol);
				} else
					scanRange(book, sheetStart, firstRow, firstCol, sheetEnd,
							lastRow, lastCol);
			}
		}

		else if (token instanceof CellRef2)
			mapRowColumn(((CellRef2) token).row, ((CellRef2) token).rowRelative,
					((CellRef2) token).column, ((CellRef2) token).colRelative);
		
		else if (token instanceof SheetCellRef) {
			SheetCellRef ref = (SheetCellRef) token;
			Workbook book = ref.ref.store.sheet;
			if (book != null) {
				int row = ref.rowRelative ? ref.row + offsetX & 0xfffff : ref.row;
				int col = ref.colRelative ? ref.column + offsetY & 0x3fff : ref.column;
				
				short sheetStart = ref.ref.startCol;
				short sheetEnd = ref.ref.endCol;

				if (sheetStart >= 0 && sheetEnd >= 0) {
					if (sheetStart == sheetEnd)
						mapCell(book.getSheetForce(sheetStart), row, col);
					else
						scanRange(book, sheetStart, row, col, sheetEnd, row,col);
				}
			}
		}
	}

	private void scanRange(Workbook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol)
    {
        // Sheets are scanned inclusively from firstSheet to lastSheet; a false result from
        // mapCellObjects ends the scan.
        for (int index=firstSheet; index <= lastSheet; index++)
			if (! mapCellObjects(book.getSheetForce (index), firstRow, firstCol, lastRow, lastCol))
				return;
	}

	private void fillRange(Sheet2 s, int firstRow, int firstCol, int lastRow, int lastCol) {
		mapCellObjects(s, firstRow, firstCol, lastRow, lastCol);
	}

	// Picks the single cell of the range that lines up with the current formula cell.
	private void fillRangeClipped(Sheet2 s, int firstRow, int firstCol,
			int lastRow, int lastCol) {
		int curX = offsetX;
		int curY = offsetY;
		
		if (isAnchored()) {
			curX = firstRow != lastRow ? firstRow + (currentObject.row - curX) : firstRow;
			curY = firstCol != lastCol ? firstCol + (currentObject.column - curY) : firstCol;
		} else if (firstCol == lastCol && curX >= firstRow && curX <= lastRow)
			curY = firstCol;
		else if (firstRow == lastRow && curY >= firstCol && curY <= lastCol)
			curX = firstRow;
		else if (firstRow == lastRow && firstCol == lastCol) {
			curX = firstRow;
			curY = firstCol;
		}

		if (curX >= firstRow && curX <= lastRow && curY >= firstCol && curY <= lastCol)
			mapCell(s, curX, curY);
	}

    private boolean isAnchored()
	{
		// Only a current cell whose formula is an array formula uses the anchored alignment.
		return currentObject != null && currentObject.formula.isArrayFormula();		
	}    

    private void mapSelection(int firstRow, int firstCol, int lastRow, int lastCol) {
        int curX = offsetX;
		int curY = offsetY;
		
		// Same alignment rules as fillRangeClipped, but always applied to the mapper's own sheet.
		if (isAnchored()) {
			curX = firstRow != lastRow ? firstRow + (currentObject.row - curX) : firstRow;
			curY = firstCol != lastCol ? firstCol + (currentObject.column - curY) : firstCol;
		} else if (firstCol == lastCol && curX >= firstRow && curX <= lastRow)
			curY = firstCol;
		else if (firstRow == lastRow && curY >= firstCol && curY <= lastCol)
			curX = firstRow;
		else if (firstRow == lastRow && firstCol == lastCol) {
			curX = firstRow;
			curY = firstCol;
		}

		if (curX >= firstRow && curX <= lastRow && curY >= firstCol && curY <= lastCol)
			mapCell(sheet, curX, curY);
	}

    private void mapRowColumn(int row, boolean rowRel, int col, boolean colRel)
	{
		mapCell (sheet, 
			rowRel ? row + offsetX & 0xfffff : row,
			colRel ? col + offsetY & 0x3fff : col);		
	}    

    private void mapCells(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		mapCellObjects (sheet, firstRow, firstCol, lastRow, lastCol);		
	}    

    private boolean mapCellObjects(Sheet2 s, int firstRow, int firstCol, int lastRow, int lastCol) {
		// The last row is clamped to the sheet's row count, and the last column to each row's cell
		// count, so indexing never passes the stored data.
		if (lastRow >= s.getRowStoreCount())
			lastRow = s.getRowStoreCount() - 1;

		for (; firstRow <= lastRow; firstRow++) {
			CellRow row = s.cellFormats.getRow(firstRow);
			if (row == null)
				continue;

			int endCol = lastCol;
			
			final com.mirafen.biff.Cell [] cells = row.cells;
			
			if (endCol >= row.count())
				endCol = row.count() - 1;
				
				for (int col = firstCol; col <= endCol; col++)
				{
					com.mirafen.biff.Cell cell = cells [col];
					
					if (cell != null && cell.isFormula())
					    	recordObject ((FormulaCell2)cell, firstRow, col);					
				}			
		}
		return true;
	}


    private void mapCell(Sheet2 s, int row, int col) {
		com.mirafen.biff.Cell cell = s.getCell(row, col);
		if (cell != null && cell.isFormula())
			recordObject ((FormulaCell2)cell, row, col);
	}

    private void recordObject(FormulaCell2 cell, int row, int col) {
		// A cell already on the stack closes a cycle; any other cell is walked in turn.
		if (!matchSheet(cell, row, col))
		    walkSheet(cell, row, col);
	}

    private boolean matchSheet(FormulaCell2 cell, int row, int col) {
		int sheet = 0;
		
		sheet = cell.book.getSheetIndex();
		
		// The stack is searched from the top down, matching on sheet index, row and column.
		for (SheetEntry entry = sheetStack; entry != null; entry = entry.previous)
			if (entry.matches(sheet, row, col)) {
				resultMap.put(currentObject, cell);
				return true;
			}
		return false;
	}
}
