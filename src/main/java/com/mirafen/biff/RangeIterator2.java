/*
 * Steps a cursor over a sheet's styled items in three phases: each styled cell row by row, then,
 * unless skipExtra is set, both parts of every entry in each entry group, then the children of
 * every drawing shape. start resets all counters and returns the first hit; advance moves to the
 * next one, and both return false once everything is visited. getStyle gives the current item,
 * while getAggregate is non-null only during the cell phase. Every index starts at -1 so its first
 * pre-increment lands on 0.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;

public final class RangeIterator2 {
	private Sheet2 sheet;
	private boolean skipExtra;
	// Row properties
	private int lastRow = -1;
	private int lastCol = -1;
	private int row;
	private int col;
	private CellRow currentRow;

	private int arrayCount = -1;
	private int arrayEntries = -1;
	private int arrayIndex;
	private int entryIndex;
	private int slot;

	private EntryGroup currentArray;
	private Entry currentEntry;

	private int shapeCount = -1;
	private int shapeListSize = -1;
	private int shapeIndex;
	private int shapeEntry;

	private ShapeList currentShapes;
	private CellSource currentStyle;
	private Cell aggregate;

	//
	// External Hooks for step through each cell in the sheet and associated
	// shapes
	//
	public CellSource getStyle() {
		return currentStyle;
	}

	public Cell getAggregate() {
		return aggregate;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return col;
	}

	public boolean start(Sheet2 sheet, boolean skipExtra) {
		this.sheet = sheet;
		this.skipExtra = skipExtra;

		col = -1;
		lastCol = -1;
		row = -1;
		lastRow = this.sheet.getLastRow();

		arrayIndex = -1;
		arrayCount = this.sheet.getEntryGroupCount();
		entryIndex = -1;
		arrayEntries = -1;
		// slot starts at 2 so the part loop exits at once until an entry is loaded and slot is
		// reset to 0.
		slot = 2;

		shapeIndex = -1;
		shapeCount = this.sheet.hasDrawing() ? this.sheet.getDrawing().getShapeCount() : 0;
		shapeEntry = -1;
		shapeListSize = -1;

		return advance();
	}

	public boolean advance() {

		// Styled cells of each row
		while (row <= lastRow) {
			if (++col <= lastCol) {
				Cell cell = currentRow.getCell(col);
				if (cell != null && cell.hasStyle()) {
					aggregate = cell;
					currentStyle = (CellSource)cell;
					return true;
				}
			} else if (++row <= lastRow) {
				currentRow = sheet.getRow(row);
				// A null row leaves col past lastCol, so the next pass moves on to the following
				// row.
				if (currentRow != null) {
					lastCol = currentRow.count() - 1;
					col = -1;
				}
			} else
				break;
		}

		aggregate = null;

		if (!skipExtra)  {
			// Both parts of every entry in each entry group
			while (arrayIndex < arrayCount) {
				while (entryIndex < arrayEntries) {					
					// From slot 0 the pre-increment visits slot 1 (first) and then slot 2
					// (second); null parts are skipped.
					while (++slot <= 2) {
						Entry.Part part = (slot != 1 ? currentEntry.second : currentEntry.first);

						if (part != null) {
							currentStyle = part;
							return true;
						}
					}

					if (++entryIndex >= arrayEntries)
						break;
					currentEntry = currentArray.getEntry(entryIndex);
					// A null entry leaves slot past 2, so it is skipped.
					if (currentEntry != null)
						slot = 0;
				}

				if (++arrayIndex >= arrayCount)
					break;

				currentArray = sheet.getEntryGroup(arrayIndex);
				if (currentArray != null)	{		
					arrayEntries = currentArray.size();
					entryIndex = -1;
					slot = 2;
				}
			}

			// Child shapes of every drawing shape
			while (shapeIndex < shapeCount) {				
				while (++shapeEntry < shapeListSize) {

					CellSource shape = currentShapes.get(shapeEntry);

					if (shape != null) {
						currentStyle = shape;
						return true;
					}
				}

				// Running out of shapes ends the whole walk, since this is the last phase.
				if (++shapeIndex >= shapeCount)
					return false;

				FormattedCell s = sheet.getDrawing().getShape(shapeIndex);
				if (s != null) {
					currentShapes = s.children;
					if (currentShapes != null) {
						shapeListSize = currentShapes.size();
						shapeEntry = -1;
					}
				}

			}
		}

		return false;
	}
}
