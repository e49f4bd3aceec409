/*
 * Reads the style shared by a cell area into a set of attribute holders, and writes an edited
 * style back into areas, selections or sheet ranges. Reading starts from the attach cell's full
 * state through applyState, applyBorders and applyEdges. walkRow and advanceRow then walk the
 * area, and restoreState undefines each attribute on which a compared cell differs, so only shared
 * values stay defined. Writing goes through the inner Applier, a FillOperation whose finishCell
 * builds each cell's new state and pools fonts and references per pass. refreshState must run
 * before a write pass, and each read or write overwrites the shared cursor and bound fields.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.collation.AttributeException;
import com.mirafen.collation.AttributeHolder;
import com.mirafen.collation.EditException;
import com.mirafen.collation.SharedObject;

/**
 * Holds the style as separate attribute holders (selection, flags, lock, extended, border, line
 * and value), which lookupAttributeKey and lookupStore reach through numeric keys. The cursor and
 * bound fields below are shared by the read and write paths and are overwritten by each pass.
 */
public class CellStyle extends com.mirafen.textlayout.FormatState implements StyleWriter
{
    /**
     * Workbook the state belongs to; attachTable replaces it with the attached sheet's workbook,
     * and font and reference pooling go through it.
     */
    protected Workbook         book;
	/**
	 * Sheet being read or written; only attachTable sets it.
	 */
	Sheet2              table;
    int                 baseRow;                            /* attach cell */
    int                 baseCol;
    int                 topRow;                             /* fill range */
    int                 leftCol;
    int                 bottomRow;
    int                 rightCol;
    int                 rowIndex;                           /* current cell */
    int                 colIndex;
    /**
     * Stored row chosen by selectRow; null when the sheet stores no cells in that row, which makes
     * selectColumn fall back to the sheet default style.
     */
    CellRow             currentRun;
    Cell                currentCell;
    /**
     * Style of the cell at rowIndex and colIndex: the one applyState loads or restoreState
     * compares against.
     */
    CellStyle2             currentState;
    /**
     * Reusable record for internFormat; it is dropped once the pool keeps it, so a record that
     * went into the pool is never written again here.
     */
    com.mirafen.textlayout.CellFormat         scratchValue;
    /**
     * Reusable value for reference pooling in finishCell; it is dropped once the pool keeps it,
     * for the same reason as scratchValue.
     */
    ReferenceValue         scratchPair;
    /**
     * The pooled font and value reference each cell font and reference became in the current
     * write pass; refreshState starts a new pass.
     */
    final java.util.IdentityHashMap<com.mirafen.textlayout.CellFormat, com.mirafen.textlayout.CellFormat> preparedFormats =
        new java.util.IdentityHashMap<com.mirafen.textlayout.CellFormat, com.mirafen.textlayout.CellFormat>();
    final java.util.IdentityHashMap<ReferenceValue, ReferenceValue> preparedReferences =
        new java.util.IdentityHashMap<ReferenceValue, ReferenceValue>();
    /**
     * Computed by refreshState and passed to fillRange for the main fill; the neighbour passes in
     * writeArea always pass false.
     */
    boolean             dirty;
    /**
     * Edge to clear in a neighbour pass, as finishCell reads it: 0x01 top, 0x02 left, 0x04 bottom,
     * 0x08 right. It is zero during the main fill, which finishCell uses to tell the two kinds of
     * pass apart.
     */
    int                 pendingFlags;
    
    /**
     * Fill engine that does every read and write; attachTable keeps its own book and sheet in step
     * with this instance's.
     */
    Applier             writer = new Applier();
    /**
     * Only stored by setTag; nothing in this class reads it.
     */
    String              tag;
    
    private CellFormatImpl         selectionState;
    private BorderFormatImpl          attributes;
    private FlagEditor             styleFlags;
    private LockStateImpl                  lockState;

    private com.mirafen.collation.ExtendedFormatImpl            extraState;
    private ProtectionFormat              lineFlags;
    private ShapeCell              valueState;

    /**
     * Colors kept only for the bound accessors at the end of the class; no other code here reads
     * them.
     */
    private ColorIndex               leftBound;
    private ColorIndex               rightBound;
	
	/**
	 * Runs every pass. The read methods collect the shared state into the holders of the enclosing
	 * CellStyle, and the write methods set bounds and call fillRange. Its overridden adjustCell
	 * and finishCell build each cell's new state from those holders.
	 */
	class Applier extends FillOperation {
		
		/**
		 * Merges the styles of one rectangle into the holders. With first set, the attach cell
		 * seeds the full state, the top-left cell the top and left edges, and the bottom-right
		 * cell the bottom and right edges. Later areas and cells only narrow that state, since
		 * restoreState can undefine attributes but never defines them.
		 */
		void readArea(int startRow, int startCol, int endRow, int endCol,
			 		 int cRow, int cCol, boolean first) throws CellException {
			
			book.suspendAll();
			
			/* set the bounds for the fill operation */
			topRow = startRow;
			// The bounds have to be in place before applyBorders or restoreState runs, because
			// both choose edges by comparing rowIndex and colIndex against them.
			leftCol = startCol;
			bottomRow = endRow;
			rightCol = endCol;       
			baseRow = cRow;
			baseCol = cCol;
			
			if (first) {
				/* cache the attach cell */
				selectRow(cRow);
				selectColumn(cCol);
				applyState();
				
				/* cache the top left corner */
				selectRow(startRow);
				selectColumn(startCol);
				applyBorders();
				
				/* cache the bottom right corner */
				selectRow(endRow);
				selectColumn(endCol);
				applyEdges();
			}
			/* read the top row */
			walkRow(startRow);
			
			/* read the center rows */
			if (++rowIndex < endRow) {
				// Reached only when startRow+1 < endRow, because walkRow left rowIndex at startRow
				// and the test above increments it. For a single-row area (rows 3..3) rowIndex
				// becomes 4, which fails both this test and the bottom-row test, so the row is
				// read once. For rows 3..4 it becomes 4, so the center is skipped and row 4 is
				// walked as the bottom row.
				selectRow(rowIndex);

				if (endCol > startCol) {
					// One pass of this loop handles the row in rowIndex; advanceRow then moves to
					// the next row with work and returns false once the cursor reaches bottomRow
					// (that is, endRow).
					do {
						colIndex = startCol;						
						
						// A row with no stored cells compares nothing here; advanceRow compares it
						// through its row run style instead.
						if (currentRun != null) {
							// lastCol is the last stored column of the row, capped at endCol.
							int lastCol = currentRun.getLength()-1;
							
							if (lastCol > endCol) {
								lastCol = endCol;
							}
							while (true) {
								// Past the stored cells, each step compares one column and then
								// jumps to one past the end of that column's run, capped at
								// endCol, so the last column is always reached.
								if (colIndex > lastCol) {
									/* past the stored cells, jump the empty spans */
									while (true) {
										// Same visited rule and end-column rule as the stored-cell
										// loop below.
										selectColumn(colIndex);
										if (colIndex == endCol) {
											restoreState();
											break;
										}
										if (!currentState.isVisited()) {
											restoreState();
											currentState.markVisited();
										}
										CellRun pair = table.columnRun(colIndex);
										colIndex = pair.getEnd()+1;
										
										if (colIndex > endCol) {
										    colIndex = endCol;
										}
									}
									break;
								}
								/* compare the style in this cell */
								selectColumn(colIndex);
								// The end column is always compared and ends the row, because
								// restoreState checks its right edge against RIGHT instead of
								// VERTICAL. A style object already marked visited is not compared
								// again in the center rows.
								if (colIndex == endCol) {
									restoreState();
									break;
								}
								if (!currentState.isVisited()) {
									restoreState();
									currentState.markVisited();
								}
								colIndex++;
							}
						}
					} while (advanceRow());            
				} else {
					// With a single column each center row has just one cell, so it is compared
					// directly without the visited check.
					do {
						selectColumn(startCol);
						restoreState();
					} while (advanceRow());    
				}     
			}
			/* read the bottom row */
			if (rowIndex == endRow) {
				// Reached when advanceRow stopped at endRow, or when the area has exactly two
				// rows.
				walkRow(endRow);
			}

			// Key 34 resolves to WRAP_TEXT in lookupAttributeKey. WRAP_TEXT stays defined only for
			// a first area that exactly matches the merged range anchored at its top-left cell.
			// For example, area rows 2..4, cols 1..3 keeps it only if that merge spans exactly
			// 2..4 by 1..3, and any later area clears it.
			if (isRecording() && getSelection().isWrapText()) {
				if (first) {
					Range range = table.getMergedRange(startRow, startCol);
					if (range == null ||
						range.getFirstRow() != startRow || range.getFirstCol() != startCol ||
						range.getLastRow() != endRow   || range.getLastCol() != endCol) {
						selectionState.setDefined(lookupAttributeKey((short)34), false);
					}
				} else {                                 
					selectionState.setDefined(lookupAttributeKey((short)34), false);
				}
			}
		}    
		
		/**
		 * Reads the style of everything a selection covers: each range on each sheet the source
		 * yields, plus the default, row and column styles the selection includes. When the active
		 * cell is being edited as text, only the character format over the selected text is read.
		 */
		void readSelection(SelectionWriter source) throws CellException {
			
			source.begin();
			
			book = source.book;
			// All holders are cleared so the first area or style can seed them fresh.
			invalidate();
			book.releaseAll();  
			
			SelectionList selection = source.selection;
			
			/* setup the fill operation */
			baseRow = selection.activeRow();
			// The active cell is the attach cell for every range, so its full state seeds the
			// first read.
			baseCol  = selection.activeCol();
			
			Sheet2 region = selection.view.getRegion(); 
			if (!selection.isEditingText(region)) {
				
				// first stays true only until the first area or sheet style has been read;
				// everything read after that is merged by comparison.
				boolean first = true;
				
				while (source.next()) {

					attachTable(source.sheet);
					for (int i=0; i<selection.getRangeCount(); i++) {
						
						/* get the range */
						RangeBase range = selection.range(i);
						readArea(range.getFirstRow(), range.getFirstCol(),
							 range.getLastRow(), range.getLastCol(), 
							 baseRow, baseCol, first);
						first = false;
					}
					
					// The cursor and bounds are zeroed before the sheet styles are attached, so
					// restoreState treats each style as a one-cell range at 0,0. currentCell is
					// cleared so that no cell format array takes part in the comparison.
					rowIndex = 0;
					topRow = 0;
					bottomRow = 0;
					colIndex = 0;
					leftCol = 0;
					rightCol = 0;
					currentCell = null;
					
					if (selection.hasDefaultStyle()) {
						// attachCell loads the style fully when first is set, and otherwise only
						// compares it.
						attachCell(table.defaultStyle, first);
						first = false;
					}
					if (selection.hasRowStyle()) {
						attachCell(table.rowStyle, first);
						first = false;
					}
					if (selection.hasColumnStyle()) {
						attachCell(table.columnStyle, first);
						first = false;
					}
				}  
				
			} else {
				
				/* text selection inside a single cell */
				attachTable(region);
				// Only the edited cell is read: the bounds collapse to the active cell, and moveTo
				// reads the format of the characters from selStart to selEnd.
				book.suspendAll();
				topRow = bottomRow = baseRow;
				leftCol = rightCol = baseCol;
	
				selectRow(baseRow);
				selectColumn(baseCol);
				moveTo(selection.selStart, selection.selEnd);            
	
			}

		}
		
		/**
		 * Reads one rectangle of one sheet, with its top-left cell as the attach cell. checkArea
		 * validates the bounds before any holder is cleared.
		 */
		void readRange(Sheet2 range, int rowStart, int colStart, int rowEnd, int colEnd) throws CellException {
			
			attachTable(range);

			CellReferenceUtil.checkArea(rowStart, colStart, rowEnd, colEnd);
			
			invalidate();
			book.releaseAll();
			
			a: {
			}
			readArea(rowStart, colStart, rowEnd, colEnd, 
								rowStart, colStart, true);
		}
		
		/* 3-D Range read.  Every worksheet in the given
		 * range of sheets is read with the same cell range
		 */
		void readSheets(Workbook book,
				 			 int level,
							 int rowStart, int colStart,
							 int level2,
							 int rowEnd, int colEnd) throws CellException {   
			
			// Both the cell area and the sheet range are checked before the holders are cleared.
			CellReferenceUtil.checkArea(rowStart, colStart, rowEnd, colEnd);
			book.checkSheetRange(level, level2);
	
			attachTable(book.getSheet(level));         
			invalidate();
			book.releaseAll();
	
			// Only the first sheet (i3 == level) seeds the state; the other sheets narrow it.
			for (int i3=level; i3<=level2; i3++) {
				
				attachTable(book.getSheet(i3));
				readArea(rowStart, colStart, rowEnd, colEnd, 
								   rowStart, colStart, i3 == level);
			}
		}
		
		/**
		 * Writes the held state into a selection. When the edit turns wrapping on (recording with
		 * WRAP_TEXT set), the selection may not include default, row or column styles, full rows
		 * or columns, or ranges that intersect one another. Each pair i<k is tested once, so n
		 * ranges cost n(n-1)/2 intersection tests.
		 */
		void writeSelection(SelectionWriter source) throws CellException {
			/* setup the fill operation */
			
			source.check((short)32);

			/* get the first cell selection */
			source.begin();
			
			SelectionList selection = source.selection;
			Sheet2 region = selection.view.getRegion();

			if (!selection.isEditingText(region)) {

				if (isEditing() && isRecording() && 
						getSelection().isWrapText()) {

					if (selection.hasDefaultStyle() || selection.hasRowStyle() || selection.hasColumnStyle()) {
						throw new CellEditException();
					}

					/* overlapping ranges are rejected */
					RangeBase rangeList1;
					Range rangeList2;
					for (int i=0; i<selection.getRangeCount(); i++) {

						/* get the first range */
						rangeList1 = selection.range(i);
						if (rangeList1.isFullColumn() || rangeList1.isFullRow()) {
							throw new CellEditException();
						}

						/* check the remaining ranges against this one */
						for (int k=i+1; k<selection.getRangeCount(); k++) {
							rangeList2 = new Range();
							rangeList2.set(rangeList1);

							if (rangeList2.intersects(selection.range(k))) {
								throw new CellEditException();
							}
						}
					}
				}

				/* write the state into each selected range */
				source.begin();
				// The source was restarted just above, so next walks its sheets from the first
				// one.
				while (source.next()) {

					attachTable(source.sheet);
					// refreshState runs once per sheet here, so the font and reference pools are
					// cleared for each sheet's pass whenever format or value state changed.
					refreshState();

					for (int i=0; i<selection.getRangeCount(); i++) {

						/* get the range */
						RangeBase range = selection.range(i);
						writeArea(range.getFirstRow(), range.getFirstCol(),
										range.getLastRow(), range.getLastCol());
					}
					rowIndex = 0;
					topRow = 0;
					bottomRow = 0;
					colIndex = 0;
					leftCol = 0;
					rightCol = 0;

					boolean update = false;
					if (selection.hasDefaultStyle()) {
						table.defaultStyle = fillStyle(table, table.defaultStyle, dirty);
						update = true;
					}
					if (selection.hasRowStyle()) {
						table.rowStyle = fillStyle(table, table.rowStyle, dirty);
						update = true;
					}
					if (selection.hasColumnStyle()) {
						table.columnStyle = fillStyle(table, table.columnStyle, dirty);
						update = true;
					}
					// The layout is rebuilt once per sheet, and only when one of the sheet-wide
					// styles was replaced.
					if (update) {
						table.rebuildLayout(false, false);
					}
				}
			} else {  

				/* text selection inside a single cell */
				refreshState();
				
				// Text editing path: the held format is laid over the selected characters of the
				// active cell only.
				int row = selection.activeRow();
				int col  = selection.activeCol();
				
				Cell cell = region.getCell(row, col);        
				
				/* get the text for the style fill */              
				String toks = region.getText(row, col);
				// The text length bounds the span passed to apply.
				int  columns = toks.length();

				com.mirafen.textlayout.CellFormat startBlockValue = currentState.format;
				com.mirafen.textlayout.FormatRecordArray stringBlockValue = cell.getFormats();
				com.mirafen.textlayout.FormatRecordArray stringBlock = new com.mirafen.textlayout.FormatRecordArray();

				/* use the format at the selection start if the cell has a format array */
				if (stringBlockValue != null) {
					
					// With an existing format array, the format at selStart is the base, so the
					// held changes are laid over what those characters already had. Without one,
					// the array starts as a single run of the cell's format.
					stringBlock.copyFrom(stringBlockValue);
					startBlockValue = stringBlock.get(stringBlock.indexAt(selection.selStart));
					
				} else {
					stringBlock.init(startBlockValue);
				}                

				/* apply the format to the selected characters */
				stringBlock.apply(internFormat(startBlockValue), selection.selStart, (selection.selEnd-selection.selStart)+1, columns);

				/* update the text */
				stringBlock.compact();
				// The span given to apply above is (selEnd-selStart)+1 characters because selEnd
				// is inclusive: selStart 2 and selEnd 4 cover 3 characters. The compacted array
				// then replaces the cell's array.
				cell.setFormats(stringBlock);

				// The whole row, columns 0 through 16383, is refreshed after the cell's runs
				// change.
				region.refreshArea(row, 0, row, 16383, false, true);
			}
		}
		
		/**
		 * Same wrap checks and fill as writeSelection, but for an explicit range set applied on
		 * each of its sheets. refreshState runs only before the first sheet, so the pools built
		 * there are reused on the later sheets.
		 */
		void writeRanges(RangeSet ranges) throws CellException {
			
			/* setup the fill operation */
			
			ranges.check((short)32);

			if (isEditing() && isRecording() && 
				getSelection().isWrapText()) {
				
				if (ranges.hasDefaultStyle() || ranges.hasRowStyle() || ranges.hasColumnStyle()) {
					throw new CellEditException();
				}
				
				/* overlapping ranges are rejected */
				RangeBase rangeList1;
				Range rangeList2;
				for (int i=0; i<ranges.getRangeCount(); i++) {
					
					/* get the first range */
					rangeList1 = ranges.getRange(i);
					ranges.getSheetCount();
					if (rangeList1.isFullColumn() || rangeList1.isFullRow()) {
						throw new CellEditException();
					}
					
					/* check the remaining ranges against this one */
					for (int k=i+1; k<ranges.getRangeCount(); k++) {
						rangeList2 = new Range();
						rangeList2.set(rangeList1);
						
						if (rangeList2.intersects(ranges.getRange(k))) {
							throw new CellEditException();
						}
					}
				}
			}
			
			/* write the state into each selected range */
			boolean first = true;

			for (int sheet=0; sheet<ranges.getSheetCount(); sheet++) {
				attachTable(ranges.getSheet(sheet));
				if (first) {
					refreshState();
				}
				
				for (int i=0; i<ranges.getRangeCount(); i++) {
					
					/* get the range */
					RangeBase range = ranges.getRange(i);
					writeArea(range.getFirstRow(), range.getFirstCol(),
										   range.getLastRow(), range.getLastCol());
				}
				rowIndex = 0;
				topRow = 0;
				bottomRow = 0;
				colIndex = 0;
				leftCol = 0;
				rightCol = 0;
				
				boolean update = false;
				if (ranges.hasDefaultStyle()) {
					table.defaultStyle = fillStyle(table, table.defaultStyle, dirty);
					update = true;
				}
				if (ranges.hasRowStyle()) {
					table.rowStyle = fillStyle(table, table.rowStyle, dirty);
					update = true;
				}
				if (ranges.hasColumnStyle()) {
					table.columnStyle = fillStyle(table, table.columnStyle, dirty);
					update = true;
				}
				if (update) {
					table.rebuildLayout(false, false);
				}
				first = false;
			}  
		} 

		/**
		 * Single-area write: the bounds are checked and the pools refreshed before the fill
		 * starts.
		 */
		void writeRange(Sheet2 range, int rowStart, int colStart, int rowEnd, int colEnd) throws CellException {
			
			attachTable(range);
	
			CellReferenceUtil.checkArea(rowStart, colStart, rowEnd, colEnd);
			refreshState();
			
			writeArea(rowStart, colStart, rowEnd, colEnd);
		}
		
		/**
		 * Fills the same area on sheets level through level2 inclusive. Pools are refreshed only
		 * for the first sheet, so later sheets reuse its pooled fonts and references.
		 */
		void writeSheets(Workbook book,
				 			 int level,
				 			 int rowStart, int colStart,
				 			 int level2,
				 			 int rowEnd, int colEnd) throws CellException {
			
			CellReferenceUtil.checkArea(rowStart, colStart, rowEnd, colEnd);
			
			for (int i3=level; i3<=level2; i3++) {
				
				attachTable(book.getSheetAt(i3));
	
				if (i3 == level) {
					refreshState();
				}
				writeArea(rowStart, colStart, rowEnd, colEnd);
			}
		}
		
		/**
		 * Returns the pooled record equal to CurrentValue after prepareFormat. The result is kept
		 * for CurrentValue, so later calls in the same pass return the pooled record directly.
		 */
		com.mirafen.textlayout.CellFormat internFormat(com.mirafen.textlayout.CellFormat CurrentValue) {
			
			/* share the format through the book's font table */
			com.mirafen.textlayout.CellFormat pooled = preparedFormats.get(CurrentValue);
			if (pooled == null) {                
				// The scratch record is reused across misses until the pool keeps it; the next
				// miss then makes a new one.
				if (scratchValue == null) {
					scratchValue = new com.mirafen.textlayout.CellFormat(book.getCollation());
				}
				scratchValue.setFormat(CurrentValue);                	                	
				
				// The pool receives a prepared copy so that CurrentValue itself is not changed.
				prepareFormat(scratchValue);
				pooled = book.internFont(scratchValue);
				
				/* the scratch record was added to the pool */
				if (pooled == scratchValue) {
					scratchValue = null;
				}                    
				// The map is keyed by identity, so two equal but distinct records are each
				// prepared once, and a repeat of the same record costs one map lookup.
				preparedFormats.put(CurrentValue, pooled);
			}
			return pooled;
		}
		
		/**
		 * ORs the categories this state changes into the next cell's flags and never clears a flag
		 * the cell already had. For example, a border-only edit sets borderFlag while an existing
		 * formatFlag stays true.
		 */
		@Override
		public void adjustCell(CellStyle2 nextState) {

			nextState.editFlag  |= isEditing();
			nextState.borderFlag |= attributes.hasChanges();
			nextState.formatFlag  |= hasFormatState();
			nextState.cellFlag |= hasCells();
			nextState.lineFlag |= lineFlags.hasChanges();
			nextState.extraFlag  |= hasExtra();
		}
		
		/**
		 * Builds one cell's new state from the held changes. In a neighbour pass (pendingFlags
		 * nonzero) it clears one edge and returns. Otherwise it applies format, font, alignment,
		 * feature, flag, reference, border and line changes in turn, each guarded by whether that
		 * holder reports changes.
		 */
		@Override
		public void finishCell(CellStyle2 nextState) {
			
			/* clear the shared edges of the neighbouring cells */
			if (pendingFlags != 0) {    

				// Example: filling rows 5..8 with a TOP border runs a pass over row 4 with 0x04,
				// which clears each of those cells' bottomStyle. The shared edge is then held only
				// by the top of the filled cells.
				if ((pendingFlags & 0x01) != 0) {
					nextState.borders.topStyle = 0;
				}
				if ((pendingFlags & 0x02) != 0) {
					nextState.borders.leftStyle = 0;
				}
				if ((pendingFlags & 0x04) != 0) {
					nextState.borders.bottomStyle = 0;
				}
				if ((pendingFlags & 0x08) != 0) {
					nextState.borders.rightStyle = 0;
				}
				return;
			}
	
			/* build the format state */
			if (hasFormatState()) {
	
				// The cell's main format is replaced by its pooled, prepared form.
				nextState.setFormat(internFormat(nextState.format));
				nextState.formatFlag = true;
	
				// current is the cell being filled, when there is one; its rich-text runs are
				// interned one by one.
				if (current != null) {
	
					/* update the individual formats in the format array of the filled cell */
					com.mirafen.textlayout.FormatRecordArray startBlockValue = current.getFormats();
					
					if (startBlockValue != null) {
	
						com.mirafen.textlayout.FormatRecordArray stringBlockValue = null;
	                	
						// Walks the entries from the end. The array is copied only at the first
						// entry that changes, so an array whose entries are all already pooled is
						// left untouched.
						for (int i=startBlockValue.size();i-- > 0;) {
							com.mirafen.textlayout.CellFormat Value = startBlockValue.get(i);                	

							// Null entries are kept as they are.
							com.mirafen.textlayout.CellFormat stringValue = Value == null ? null : internFormat(Value);

							if (stringValue != Value) {                  
								if (stringBlockValue == null) {
									stringBlockValue = new com.mirafen.textlayout.FormatRecordArray();
									stringBlockValue.copyFrom(startBlockValue);
								}
								/* replace the Value in the array */
								stringBlockValue.set(i, stringValue);
							}
						}
						
						if (stringBlockValue != null) {
							stringBlockValue.compact();
							current.setFormats(stringBlockValue);
						}
					}
				}      
			}
			/* update the selection state if in edit mode */
			if (isEditing()) {   
				if (hasAttribute((short)9)) {
					nextState.setFont(getFont());
				}      
				if (hasAttribute((short)40)) {
					nextState.setSelectionFormat(getSelection().getSelectionFormat());
				}
				if (hasAttribute((short)10)) {
					nextState.fontSize = getFontSize();
				}
				if (hasAttribute((short)11)) {
					nextState.fontColor  = getFontColor();
					nextState.colorMode = selectionState.getColorMode();
				}
				if (hasAttribute((short)12)) {
					nextState.fontStyle  = getFontStyle();
				}
				if (hasAttribute((short)12)) {
					nextState.fontScript = getFontScript();
				}
				if (isRecording()) {
					nextState.wrapText = getSelection().isWrapText();
				}
				nextState.editFlag = true;
			}   
			if (hasExtra()) {

				// flagSet is cleared here, but the flag-editor block below runs later and sets it
				// again whenever FLAG is defined and set.
				nextState.flagSet = false;
	
				/* update the rotation state */
				if (hasAttribute((short)13)) {
					nextState.rotation = (byte)getRotation();
				}	
				/* update the vertical alignment state */
				if (hasAttribute((short)14)) {
					nextState.verticalAlignment = getVerticalAlignment();
				}
				/* update the horizontal alignment state */
				if (hasAttribute((short)15)) {
					nextState.horizontalAlignment = getHorizontalAlignment();
				}
				nextState.extraFlag = true;
			}
			if (hasCells()) {            			
				if (hasAttribute((short)16)) {
					nextState.features = getFeatures();
				}
				nextState.cellFlag = true;
			}              
			if (styleFlags.hasKey(EditorOptions.FLAG) && 
					styleFlags.isSet(EditorOptions.FLAG)) {
				nextState.flagSet = styleFlags.isFlagSet();
			}      
			/* update the cached value references */
			if (valueState.hasChanges()) {
				
				// pair may be null, and IdentityHashMap accepts a null key, so every cell without
				// a reference maps to one pooled value.
				ReferenceValue pair = nextState.reference;

				ReferenceValue pooled = preparedReferences.get(pair);
				if (pooled == null) {                
					
					if (scratchPair == null) {
						scratchPair = new ReferenceValue();
					}

					// A part left undefined in the holder keeps the cell's own value, so a
					// text-only change keeps each cell's range.
					scratchPair.reference = valueState.isDefined(ShapeIdSource.REFERENCE) ? 
											 		 valueState.getRange() : 
							(pair == null ? null : pair.reference);                       	
					
					scratchPair.text = valueState.isDefined(ShapeIdSource.TEXT) ? 
											 		 valueState.getLabel() : 
							(pair == null ? null : pair.text);                       	                    	
					
					pooled = book.internReference(scratchPair);
					
					/* the scratch value was added to the pool */
					if (pooled == scratchPair) {                    	
						scratchPair = null;
					}
					preparedReferences.put(pair, pooled);
				}
				nextState.reference  = pooled;
			}
			/* update the cached border style */
			if (attributes.hasChanges() && 
					attributes.isBorderMode()) { 
				// Inner horizontal edges are stored once, as the bottom of the upper cell. So the
				// top edge is set only on the first row, and inner rows have it cleared when
				// HORIZONTAL is defined. FillOperation keeps the row of the cell being filled in
				// firstRow and its column in lastRow.
				if (firstRow == range.getFirstRow()) {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.TOP)) {   
						nextState.borders.topStyle = (byte)attributes.getStyle(BorderFormat.TOP).getCode();
						nextState.borders.topColor = attributes.getColor(BorderFormat.TOP);
					}
				} else {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.HORIZONTAL)) {   
						nextState.borders.topStyle = (byte)BorderFormat.NONE.getCode();
					}
				}
				// Example for a fill of rows 2..4: row 2 took TOP above, and rows 3 and 4 lost
				// their top when HORIZONTAL is defined. Here rows 2 and 3 take HORIZONTAL as their
				// bottom and row 4 takes BOTTOM. Columns below follow the same pattern with LEFT,
				// VERTICAL and RIGHT.
				if (firstRow < range.getLastRow()) {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.HORIZONTAL)) {   
						nextState.borders.bottomStyle = (byte)attributes.getStyle(BorderFormat.HORIZONTAL).getCode();
						nextState.borders.bottomColor = attributes.getColor(BorderFormat.HORIZONTAL);
					}
				} else {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.BOTTOM)) {   
						nextState.borders.bottomStyle = (byte)attributes.getStyle(BorderFormat.BOTTOM).getCode();
						nextState.borders.bottomColor = attributes.getColor(BorderFormat.BOTTOM);
					}
				}
				if (lastRow == range.getFirstCol()) {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.LEFT)) {
						nextState.borders.leftStyle = (byte)attributes.getStyle(BorderFormat.LEFT).getCode();
						nextState.borders.leftColor = attributes.getColor(BorderFormat.LEFT);
					}
				} else {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.VERTICAL)) {
						nextState.borders.leftStyle = (byte)BorderFormat.NONE.getCode();
					}
				}
				if (lastRow < range.getLastCol()) {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.VERTICAL)) {
						nextState.borders.rightStyle = (byte)attributes.getStyle(BorderFormat.VERTICAL).getCode();
						nextState.borders.rightColor = attributes.getColor(BorderFormat.VERTICAL);
					}
				} else {
					if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.RIGHT)) {
						nextState.borders.rightStyle = (byte)attributes.getStyle(BorderFormat.RIGHT).getCode();
						nextState.borders.rightColor = attributes.getColor(BorderFormat.RIGHT);
					}	
				}  	
				// Both diagonals share diagonalStyle and diagonalColor, so when both are set the
				// up diagonal, written second, leaves its style and color.
				if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.DIAGONAL_DOWN)) {  
					nextState.borders.diagonalStyle = (byte)attributes.getStyle(BorderFormat.DIAGONAL_DOWN).getCode();
					nextState.borders.diagonalDown = true;
					nextState.borders.diagonalColor = attributes.getColor(BorderFormat.DIAGONAL_DOWN);
				}
				if (attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.DIAGONAL_UP)) {  
					nextState.borders.diagonalStyle = (byte)attributes.getStyle(BorderFormat.DIAGONAL_UP).getCode();
					nextState.borders.diagonalUp = true;
					nextState.borders.diagonalColor = attributes.getColor(BorderFormat.DIAGONAL_UP);
				}
				nextState.borderFlag = true;
			}
			/* update the line state */
			if (lineFlags.hasChanges()) {  
	
				if (lineFlags.isDefined(Counter.first)) {
					nextState.linesVisible = lineFlags.isPrintable();
				}
				if (lineFlags.isDefined(Counter.second)) {
					nextState.linesEnabled = lineFlags.isPreview();
				}
				nextState.lineFlag = true;
			}
		}
		
		/**
		 * Fills one rectangle with the held state. While an edit is recorded, it first offers the
		 * area to sheet objects; when wrapping, it checks merges. It then runs the main fill and
		 * the edge passes on neighbouring cells, and while recording it replaces the area's header
		 * records.
		 */
		void writeArea(int rowStart, int colStart,
			 		 int rowEnd, int colEnd) throws CellException {
			
			SpatialIndex.Result iterator;
			CellRecord Value;
			
			if (isEditing() && isRecording()) {
				
				table.setFormat(rowStart, colStart, 
										  rowEnd, colEnd, (short)4);
				
				// The first SheetListener2 whose applyStyle returns true takes over the whole
				// fill: the iterator is closed and the method returns with pendingFlags reset.
				iterator = table.cellGrid.spanOf(null, rowStart, colStart, 
							  										   rowEnd, colEnd);

				/* stop at the first object that refuses the fill */
				while (iterator.hasNext()) {
					SpatialIndex.Entry entry = iterator.next();
					if (entry instanceof SheetListener2 && ((SheetListener2)entry).applyStyle(
						rowStart, colStart, rowEnd, colEnd, CellStyle.this)) {
						iterator.close();
						pendingFlags = 0;
						return;
					}
				}
				iterator.close();
			}
			// A wrapped fill rejects every merge that overlaps the area and either extends outside
			// it or is anchored at the area's top-left cell.
			if (selectionState.isWrapText()) {    
				
				/* reject objects that cross the fill bounds or start at its origin */
				RangeIterator rangeIterator =
					new RangeIterator(table, rowStart, colStart, rowEnd, colEnd);
				
				if(rangeIterator.start()) {                
					do {
						Range anchored = rangeIterator.cell.getMergeBounds();
						
						if (anchored != null) {
							int fromRow = anchored.getFirstRow();
							int fromCol = anchored.getFirstCol();
							int toRow = anchored.getLastRow();
							int toCol = anchored.getLastCol();
							
							// Example for a fill of rows 2..5, cols 1..3: a merge at rows 4..7
							// overlaps and extends below, so it is rejected. A merge anchored at
							// 2,1 is rejected even when it lies wholly inside.
							if (toRow >= rowStart && fromRow <= rowEnd && toCol >= colStart && fromCol <= colEnd
									&& (fromRow < rowStart || toRow > rowEnd || fromCol < colStart || toCol > colEnd
										|| fromRow == rowStart && fromCol == colStart)) {
								throw new EditException(EditException.PARTIAL_RANGE);
							}
						}
					} while(rangeIterator.nextCell());
				}
			}
			// Border mode is set only for the main fill and reset before the neighbour passes: the
			// edges a cell gets depend on its place in the range, so every cell is finished on its
			// own (keepStyle) instead of sharing the result of an earlier cell of the same style.
			keepStyle = attributes.hasChanges() && 
				attributes.isBorderMode();
   
			/* cache the bounds of the range */
			topRow    = rowStart;
			leftCol   = colStart;
			bottomRow = rowEnd;
			rightCol  = colEnd;              
						
			fillRange(table, rowStart, colStart, 
										   rowEnd, colEnd, dirty);
			keepStyle = false;
			
			/* update the shared edges of the neighbouring cells */
			if (attributes.hasChanges() && 
					attributes.isBorderMode()) {

				/* row above the range */
				if (rowStart > 0 && 
						attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.TOP)) {
					// Each neighbour pass runs only when its edge was set and a neighbour row or
					// column exists; it covers the line just outside the range with dirty false.
					pendingFlags = 0x04;
					fillRange(table, rowStart-1, colStart, 
										   rowStart-1, colEnd, false);
				}
				/* column left of the range */
				if (colStart > 0 && 
						attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.LEFT)) {
					pendingFlags = 0x08;
					fillRange(table, rowStart, colStart-1, 
										   rowEnd, colStart-1, false);
				}                
				/* row below the range */
				if (rowEnd < 1048575 && 
						attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.BOTTOM)) {
					pendingFlags = 0x01;
					fillRange(table, rowEnd+1, colStart, 
										   rowEnd+1, colEnd, false);
				}
				/* column right of the range */                
				if (colEnd < 16383 && 
						attributes.contains((com.mirafen.collation.AttributeGroup.Key) BorderFormat.RIGHT)) {
					pendingFlags = 0x02;
					fillRange(table, rowStart, colEnd+1, 
										   rowEnd, colEnd+1, false);
				}
			}
			if (isEditing() && isRecording()) {

				// Header records found in the area are collected first, and cleared only after the
				// iterator is closed.
				CellRecord Value2 = null;                 
				
				iterator = table.cellGrid.spanOf(CellRecord.DEFAULT_KIND, rowStart, colStart, 
										  		 rowEnd, colEnd);
				
				/* collect the headers in the range */
				while (iterator.hasNext()) {
					Value = (CellRecord)iterator.next();
					Value.copyFrom(Value2);
					Value2 = Value;
				}
				iterator.close();

				/* drop the collected headers; a wrapped range gets a new one below */
				for (Value=Value2;Value!=null;Value=Value.snapshot()) {    
					Value.clearRange(table, false);
				}
				RegionFactory.release(Value2);

				if (selectionState.isWrapText()) {

					// Together these two calls cover every cell but the origin. For rows 2..4 and
					// cols 3..5, the first marks rows 2..4 cols 4..5 and the second rows 3..4 cols
					// 3..5, leaving only 2,3.
					if (colEnd > colStart) {
						table.setFormat(rowStart, colStart+1, 
									  				   rowEnd, colEnd, (short)6);
					}
					if (rowEnd > rowStart) {
						table.setFormat(rowStart+1, colStart, 
						  rowEnd, colEnd, (short)6);
					}
					// A single header spanning the whole area is then registered.
					CellHeaderObject header = new CellHeaderObject(table, rowStart, colStart, rowEnd, colEnd);
					header.setRange(table, false);
				}
			}
			// Reset on every normal exit so that a later main fill is not treated as a neighbour
			// pass.
			pendingFlags = 0;
		}    
	}

	/**
	 * Used by copyWithInfo; unlike the other constructors it does not call initFields.
	 */
	protected CellStyle(CellStyle state, com.mirafen.collation.CopyInfo info) {
		super(state, info);
	}
	
	/**
	 * Builds the holders, then reads the style shared by the selection.
	 */
	public CellStyle(SelectionWriter source) throws CellException {
		initFields();
		loadSelection(source);  
	}
	
	public CellStyle(Sheet2 table, int rowStart, int colStart, int rowEnd, int colEnd) throws CellException {
		initFields();
		loadRange(table, rowStart, colStart, rowEnd, colEnd);
	}
	
	public CellStyle(Workbook Book,
 			 int level,
 			 int rowStart, int colStart,
 			 int level2,
 			 int rowEnd, int colEnd) throws CellException {
		initFields();
		loadSheets(Book, level, 
									rowStart, colStart, 
									level2,
									rowEnd, colEnd);
		
	}
	
	/**
	 * Empty state bound to a workbook with every holder reset; no cells are read.
	 */
	public CellStyle(Workbook workbook) {
		initFields();
		book = workbook;
		invalidate();
	}
	
	/**
	 * Each holder is created with this instance as owner. Every constructor except the copy
	 * constructor calls this first, before any read.
	 */
	private void initFields() {
		selectionState = new CellFormatImpl(this);
		styleFlags = new FlagEditor(this);
		lockState = new LockStateImpl(this);
		extraState = new com.mirafen.collation.ExtendedFormatImpl(this);
		attributes = new BorderFormatImpl(this);
		lineFlags = new ProtectionFormat(this, false);
		valueState = new ShapeCell(this);
	}
	
	/**
	 * The border accessors map onto holder edges as the code shows: Right reads BOTTOM, Left
	 * HORIZONTAL, Below LEFT, Above RIGHT, Top TOP and Edge VERTICAL. Each Index variant converts
	 * that edge's color code into a palette index.
	 */
	public short getRightAttr() {
		return attributes.getStyle(BorderFormat.BOTTOM).getCode();
	}
	
	public int getRightIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.BOTTOM));
	}
	
	/**
	 * The public load methods delegate to the Applier's read methods, which replace the whole held
	 * state.
	 */
	public void loadRange(Sheet2 range, int rowStart, int colStart,
				  int rowEnd, int colEnd) throws CellException {
		writer.readRange(range, rowStart, colStart, rowEnd, colEnd);
	}
	
	public void loadSheets(Workbook book, int level,
 			int rowStart, int colStart,
				int levelEnd,
				int rowEnd, int colEnd) throws CellException {
		writer.readSheets(book, level, rowStart, colStart, levelEnd, rowEnd, colEnd);
	}
	
	public void loadSelection(SelectionWriter source) throws CellException {
		writer.readSelection(source);
	}

	public com.mirafen.collation.CollationSource getPageLayout() {
		return book.getCollation();
	}

	public short getLeftAttr() {
		return attributes.getStyle(BorderFormat.HORIZONTAL).getCode();
	}
	
	public int getLeftIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.HORIZONTAL));
	}
	
	public short getBelowAttr() {
		return attributes.getStyle(BorderFormat.LEFT).getCode();
	}
	
	public int getBelowIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.LEFT));
	}
	
	public ColorPalette getFontInfo() {
		return book.getPalette();
	}
	
	public short getAboveAttr() {
		return attributes.getStyle(BorderFormat.RIGHT).getCode();
	}
	
	public int getAboveIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.RIGHT));
	}
	
	public short getTopAttr() {
		return attributes.getStyle(BorderFormat.TOP).getCode();
	}
	
	public int getTopIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.TOP));
	}

	public short getEdgeAttr() {
		return attributes.getStyle(BorderFormat.VERTICAL).getCode();
	}
	
	public int getEdgeIndex() {
		return ColorPalette.indexOf(attributes.getColorCode(BorderFormat.VERTICAL));
	}

	/**
	 * Resets every holder before the superclass, so no holder keeps values from an earlier read.
	 */
	@Override
	public void invalidate() {
		selectionState.reset();
		styleFlags.reset();
		lockState.reset();
		extraState.reset();
		attributes.reset();
		lineFlags.reset();
		valueState.reset();
		super.invalidate();
	}
	
	public boolean isLinesVisible() {
		return lineFlags.isPrintable();
	}

	public boolean isLinesEnabled() {
		return lineFlags.isPreview();
	}

	public boolean isSelectionActive() {
		return selectionState.isWrapText();
	}
	
	public boolean hasBorderSet() {
		return styleFlags.isFlagSet();
	}
	
	@Override
	public boolean testFlag(short flag) throws CellException {
		return super.testFlag(flag);
	}
	
	/**
	 * Orders by the superclass result first, then by the border, line and value holders, returning
	 * the first nonzero difference.
	 */
	@Override
	public int compare(com.mirafen.collation.StateObject aThat, com.mirafen.collation.CopyInfo copyinfo) {
		
		int diff = super.compare(aThat, copyinfo);
		if (diff != 0)
			return diff;
		
		final CellStyle that = (CellStyle)aThat;
		diff = attributes.compare(that.attributes, copyinfo);
		if (diff != 0)
			return diff;
		diff = lineFlags.compare(that.lineFlags, copyinfo);
		if (diff != 0)
			return diff;
		return valueState.compare(that.valueState, copyinfo);
	}
	
	@Override
	protected com.mirafen.collation.AbstractArray copyWithInfo(com.mirafen.collation.CopyInfo copyinfo) {
		return new CellStyle(this, copyinfo);
	}
	
	/**
	 * Each holder is copied through CopyInfo before the superclass state. The book goes through
	 * copyShared, so it is shared rather than given a copy of its own.
	 */
	@Override
	protected void copyStateFrom(com.mirafen.collation.StateObject source, com.mirafen.collation.CopyInfo copyinfo) {
		
		final CellStyle that = (CellStyle)source;
		
		this.attributes = CellReferenceUtil.copy(that.attributes, copyinfo);
		this.lineFlags = CellReferenceUtil.copy(that.lineFlags, copyinfo);
		this.valueState = CellReferenceUtil.copy(that.valueState, copyinfo);
		this.extraState = CellReferenceUtil.copy(that.extraState, copyinfo);
		this.lockState = CellReferenceUtil.copy(that.lockState, copyinfo);
		this.styleFlags = CellReferenceUtil.copy(that.styleFlags, copyinfo);
		this.selectionState = CellReferenceUtil.copy(that.selectionState, copyinfo);
		super.copyStateFrom(source, copyinfo);
		this.book = (Workbook)CellReferenceUtil.copyShared((SharedObject)that.book, copyinfo);
	}
	
	/**
	 * Passes the same flag to every holder; applyState calls it with true and moveTo with false.
	 */
	@Override
	public void setDirtyState(boolean dirty) {
		
		/* set the current dirty state */
		super.setDirtyState(dirty);
		selectionState.setDirty(dirty);
		styleFlags.setDirty(dirty);
		lockState.setDirty(dirty);
		extraState.setDirty(dirty);
		attributes.setDirty(dirty);
		lineFlags.setDirty(dirty);
		valueState.setDirty(dirty);
	}
	
	/**
	 * This and most holder setters below wrap any exception in CellException. setLeftIndex and
	 * setBelowIndex call the holder directly.
	 */
	public void setRightAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.BOTTOM, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setRightIndex(int index) throws CellException {
		try {
			attributes.setColor(BorderFormat.BOTTOM, index);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	/**
	 * Writes the held state into the same area on a range of sheets through writeSheets;
	 * clearRange below does the same for one sheet through writeRange.
	 */
	public void clearRows(Workbook book, int level, int rowStart,
							 int colStart, int level2, int rowEnd,
							  int colEnd) throws CellException {
		 writer.writeSheets(book, level, rowStart, colStart, level2, rowEnd, colEnd);
	}
	
	public void clearRange(Sheet2 range, int rowStart, int colStart,
								   int rowEnd, int colEnd) throws CellException {
		writer.writeRange(range, rowStart, colStart, rowEnd, colEnd);
	}
	
	/**
	 * The remaining write entry points delegate to writeSelection and writeRanges.
	 */
	public void writeFormulas(SelectionWriter source) throws CellException {
		writer.writeSelection(source);
	}

	public void applyRanges(RangeSet ranges) throws CellException {
		writer.writeRanges(ranges);
	}

	/**
	 * An AttributeException from the mask is dropped, so this method never throws.
	 */
	@Override
	public void setStyleMask(short mask) {
		try {
			styleFlags.setMask(mask);
		} catch (AttributeException ex) {
		}
	}

	/**
	 * Sets the printing flag of the line holder, as setLinesVisible does; a CellException from the
	 * holder is dropped.
	 */
	public void setLinesFlag(boolean flag) {
		try {
			lineFlags.setPrinting(flag);
		} catch (CellException ex) {
		}
	}
	
	public void setLeftAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.HORIZONTAL, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setLeftIndex(int index) {
		attributes.setColor(BorderFormat.HORIZONTAL, index);
	}
	
	public void setBelowAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.LEFT, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setBelowIndex(int index) {
		attributes.setColor(BorderFormat.LEFT, index);
	}

	public void setLinesVisible(boolean flag) {
		try {
			lineFlags.setPrinting(flag);
		} catch (CellException ex) {
		}
	}

	public void setSelectionActive(boolean flag) {
		selectionState.setWrapText(flag);
	}
	
	public void setBorderSet(boolean flag) {
		styleFlags.setFlag(flag);
	}

	public void setAboveAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.RIGHT, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setAboveIndex(int index) throws CellException {
		try {
			attributes.setColor(BorderFormat.RIGHT, index);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setTopAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.TOP, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setTopIndex(int index) throws CellException {
		try {
			attributes.setColor(BorderFormat.TOP, index);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}

	@Override
	public void setFlagAt(short mask, boolean flag) throws CellException {
		super.setFlagAt(mask, flag);
	}
	
	/**
	 * Any failure from the value holder is rethrown as a CellException.
	 */
	public void setValueAt(Workbook book, String sheet, int row, int col) throws CellException {
		try {
			valueState.setReference(sheet, row, col);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}

	public void setTag(String tag) throws CellException {
		this.tag = tag;
	}
	
	public void setValueText(String text) {
		valueState.setLabel(text);
	}
	
	public void setEdgeAttr(short code) throws CellException {
		try {
			attributes.setStyle(BorderFormat.VERTICAL, code);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}
	
	public void setEdgeIndex(int index) throws CellException {
		try {
			attributes.setColor(BorderFormat.VERTICAL, index);
		} catch (Exception ex) {
			throw new CellException(ex);
		}
	}

	@Override
	public String toString() {
        return super.toString();
	}
	
	/**
	 * Calls clear on every holder where invalidate calls reset; the superclass state is not
	 * touched here.
	 */
	@Override
	public void resetState() {
		selectionState.clear();
		styleFlags.clear();
		lockState.clear();
		extraState.clear();
		attributes.clear();
		lineFlags.clear();
		valueState.clear();
	}
	
	/**
	 * Prepares a write pass. dirty is true when the format or selection holder has changes, or
	 * when the line holder has changes with its first flag defined. Pools are cleared only for the
	 * kinds that changed, and a LINK extended value is resolved against the book.
	 */
	@Override
	public void refreshState() {
		
		super.refreshState();
		
		dirty = hasFormatState() || isEditing() ||
				 lineFlags.hasChanges() && lineFlags.isDefined(Counter.first);
		
		attributes.refresh();
		if (hasFormatState()) {
			/* forget the fonts pooled in the last pass */
			preparedFormats.clear();
		}
		if (valueState.hasChanges()) {
			/* forget the values pooled in the last pass */
			preparedReferences.clear();
		}
		if (extraState.isSet(com.mirafen.collation.ExtendedFormat.LINK)) {
			extraState.setValue(book.resolve(extraState.getValue()));
		}
	}        
	
	public CellFormatImpl getSelection() {
		return selectionState;
	}

	public BorderFormat getAttributes() {
		return attributes;
	}

	public com.mirafen.collation.ExtendedFormat getExtraState() {
		return extraState;
	}

	public Counter getLineState() {
		return lineFlags;
	}

	@Override
	public CellFormat2 getSelectionAsDisplay() {
		return selectionState;
	}
	
	public BorderFormatImpl getAttributeMap() {
		return attributes;
	}
	
	@Override
	protected com.mirafen.textlayout.StyleFlags getStyleFlags() {
		return styleFlags;
	}
	
	@Override
	public com.mirafen.textlayout.LockState getLockState() {
		return lockState;
	}
	
	@Override
	public com.mirafen.collation.ExtendedFormatImpl getExtraStateAsHolder() {
		return extraState;
	}

	/**
	 * With restore set, the whole state is loaded from this style as if it were a first cell;
	 * otherwise the style is only compared, and any mismatch is undefined.
	 */
	void attachCell(CellStyle2 state, boolean restore) {

		currentState = state;  
		if (restore) {
			
			/* apply the attach cell format state */
			applyState();

			/* cache the top left corner */            
			applyBorders();

			/* cache the bottom right corner */
			applyEdges();
			
		} else {
			restoreState();            
		}
	}
	
	/**
	 * Loads every holder from currentState and currentCell. The value range is set relative to
	 * rowIndex and colIndex, so the cursor must already be on the cell. A CellException stops the
	 * load part way and is dropped.
	 */
	void applyState() {
		
		try {
			setDirtyState(true);
			
			setFormat(currentState.format, 
								  (currentCell == null ? null : currentCell.getFormats()));
			
			setFont(currentState.getFont(), 
								   currentState.fontSize, currentState.fontStyle,
								   currentState.fontColor, currentState.fontScript);
			
			selectionState.setWrapText(currentState.wrapText);
			selectionState.setColorMode(currentState.colorMode);
			selectionState.setSelectionFormat(currentState.getSelectionFormat());
			
			styleFlags.setFlag(currentState.flagSet);
			setAlignment((short)currentState.rotation, 
										  currentState.verticalAlignment, 
										  currentState.horizontalAlignment);
			
			setFeatures(currentState.features);
			
			setCell(currentCell);
			
			/* update the cached value references */
			ReferenceValue pair = currentState.reference;
			valueState.setRange(pair == null ? null : pair.reference, 
						   				 rowIndex, colIndex);
			valueState.setLabel(pair == null ? null : pair.text);
			
			/* update the line state */
			lineFlags.setPrinting(currentState.linesVisible);
			lineFlags.setCancelled(currentState.linesEnabled);
		
		} catch (CellException ex) {
		}		
	}
	
	/**
	 * Reads the format at character positions row through col of the current cell; the caller
	 * passes the text selection's start and end.
	 */
	void moveTo(int row, int col) {
		
		setBound(false);
		setDirtyState(false);
		
		selectFormat(currentState.format, 
						  (currentCell == null ? null : currentCell.getFormats()), 
						   row, col); 
	}
	
	/**
	 * Seeds the top and left edges from currentState, falling back to the neighbour's bottom or
	 * right edge when the cell's own edge is NONE and a neighbour exists. HORIZONTAL and VERTICAL
	 * are defined only when the range has more than one row or column. For example, rows 3..3
	 * leave HORIZONTAL undefined.
	 */
	void applyBorders() {
		
		try {
			/* cache the top and left edge */
			attributes.setBorder(BorderFormat.TOP, (short)currentState.borders.topStyle, currentState.borders.topColor);                		
			attributes.setBorder(BorderFormat.LEFT, (short)currentState.borders.leftStyle, currentState.borders.leftColor);
			
			CellStyle2 stateX;
			
			/* take the top edge from the cell above */
			if (attributes.getStyle(BorderFormat.TOP) == BorderFormat.NONE) {
				if (rowIndex > 0) {
					stateX = stateAt(rowIndex-1, colIndex);
					attributes.setBorder(BorderFormat.TOP, (short)stateX.borders.bottomStyle, stateX.borders.bottomColor);           		
				}
			}   
			/* take the left edge from the cell on the left */
			if (attributes.getStyle(BorderFormat.LEFT) == BorderFormat.NONE) {
				if (colIndex > 0) {
					stateX = stateAt(rowIndex, colIndex-1);
					attributes.setBorder(BorderFormat.LEFT, (short)stateX.borders.rightStyle, stateX.borders.rightColor);        		
				}
			} 		
			/* mark the inner edges as not initialized */
			attributes.unset(BorderFormat.HORIZONTAL);
			attributes.unset(BorderFormat.VERTICAL);
			
			/* cache the inner horizontal edge */
			attributes.setDefined(BorderFormat.HORIZONTAL, bottomRow > topRow);
			if (bottomRow > topRow){
				attributes.setBorder(BorderFormat.HORIZONTAL, (short)currentState.borders.bottomStyle, currentState.borders.bottomColor);        		
			}
			
			/* cache the inner vertical edge */
			attributes.setDefined(BorderFormat.VERTICAL, rightCol > leftCol);
			if (rightCol > leftCol){
				attributes.setBorder(BorderFormat.VERTICAL, (short)currentState.borders.rightStyle, currentState.borders.rightColor);
			}                                                           
			attributes.setChanged(false);
		} catch (AttributeException ex) {
		}
	}
	
	/**
	 * Seeds the bottom and right edges the same way, falling back to the top of the cell below or
	 * the left of the cell to the right when the cell's own edge is NONE.
	 */
	void applyEdges() {
		
		try {
			/* cache the bottom and right edge */
			attributes.setBorder(BorderFormat.BOTTOM, (short)currentState.borders.bottomStyle, currentState.borders.bottomColor);        
			attributes.setBorder(BorderFormat.RIGHT, (short)currentState.borders.rightStyle, currentState.borders.rightColor);
			
			CellStyle2 stateX;

			/* take the bottom edge from the cell below */
			if (attributes.getStyle(BorderFormat.BOTTOM) == BorderFormat.NONE) {
				if (rowIndex < 1048575) {
					stateX = stateAt(rowIndex+1, colIndex);
					attributes.setBorder(BorderFormat.BOTTOM, (short)stateX.borders.topStyle, stateX.borders.topColor);        		
				}
			}    
			/* take the right edge from the cell on the right */
			if (attributes.getStyle(BorderFormat.RIGHT) == BorderFormat.NONE) {
				if (colIndex < 16383) {
					stateX = stateAt(rowIndex, colIndex+1);
					attributes.setBorder(BorderFormat.RIGHT, (short)stateX.borders.leftStyle, stateX.borders.leftColor);        		
				}
			} 
			attributes.setChanged(false);
		} catch (AttributeException ex) {
		}
	}
	
	/**
	 * Compares currentState with the held values and undefines each attribute that differs, so
	 * after a walk only values shared by every compared cell stay defined. On the top row, the top
	 * edge is checked against TOP, and inside the range against HORIZONTAL. Bottom, left and right
	 * follow the same pattern with BOTTOM, LEFT, VERTICAL and RIGHT.
	 */
	void restoreState() {
		{
			/* compare the format state */
			checkFormat(currentState.format, 
										 (currentCell == null ? null : currentCell.getFormats()));
			checkFont(currentState.getFont(), 
									currentState.fontSize, currentState.fontStyle,
									currentState.fontColor, currentState.fontScript);
			
			if (selectionState.isWrapText() != currentState.wrapText) {
				selectionState.setDefined(CellFormat.WRAP_TEXT, false);
			}
			if (selectionState.getSelectionFormat() != currentState.getSelectionFormat()) {
				selectionState.setDefined(CellFormat.SELECTION_FORMAT, false);
			}
			
			if (styleFlags.isFlagSet() != currentState.flagSet) {
				styleFlags.setDefined(EditorOptions.FLAG, false);
			}
			checkAlignment((short)currentState.rotation, 
										 currentState.verticalAlignment, 
										 currentState.horizontalAlignment);
			
			checkFeatures(currentState.features);

			/* compare the cached value references */
			ReferenceValue pair2 = currentState.reference != null ? currentState.reference : new ReferenceValue();
			
			// A cell without a reference is compared against a fresh ReferenceValue. For each
			// part, two nulls match, one null does not, and two non-null values are compared with
			// equals.
			if (valueState.isDefined(ShapeIdSource.REFERENCE)) {
				if (!((valueState.getRange() != null) == (pair2.reference != null)) || 
						((valueState.getRange() != null) && !valueState.getRange().equals(pair2.reference))) {
					valueState.setDefined(ShapeIdSource.REFERENCE, false);        	                     
				}  
			}
			if (valueState.isDefined(ShapeIdSource.TEXT)) {
				if (!((valueState.getLabel() != null) == (pair2.text != null)) || 
						((valueState.getLabel() != null) && !valueState.getLabel().equals(pair2.text))) {
					valueState.setDefined(ShapeIdSource.TEXT, false);    	        	                     
				}
			}
			/* compare the line state */
			if (lineFlags.isPrintable() != currentState.linesVisible) {
				lineFlags.setDefined(Counter.first, false);    
			}
			if (lineFlags.isPreview() != currentState.linesEnabled) {
				lineFlags.setDefined(Counter.second, false);    
			}
			
			CellStyle2 state = currentState;
			com.mirafen.textlayout.Borders map = state.borders;
			
			if (rowIndex == topRow) {
				short qua = (short)map.topStyle;
				int color = map.topColor;
				
				/* take the top edge from the cell above */
				if (qua == 0 && rowIndex > 0) {
					// A zero style on an outer edge falls back to the neighbour's facing edge, as
					// applyBorders does when seeding, so seeding and comparison agree.
					state = stateAt(rowIndex-1, colIndex);
					qua = (short)state.borders.bottomStyle;
					color = state.borders.bottomColor;                  			
				}
				if (!attributes.hasStyle(BorderFormat.TOP, qua) || 
						(attributes.getColor(BorderFormat.TOP) != color)) {                
					attributes.setDefined(BorderFormat.TOP, false);
				}
				
			} else if (map.topStyle != 0) {

				if (!attributes.hasStyle(BorderFormat.HORIZONTAL, (short)map.topStyle) || 
						(attributes.getColor(BorderFormat.HORIZONTAL) != map.topColor)) {                
					attributes.setDefined(BorderFormat.HORIZONTAL, false);
				}
			}   
			if (rowIndex < bottomRow) {
				if (!attributes.hasStyle(BorderFormat.HORIZONTAL, (short)map.bottomStyle) || 
						(attributes.getColor(BorderFormat.HORIZONTAL) != map.bottomColor)) {                
					attributes.setDefined(BorderFormat.HORIZONTAL, false);
				}
			} else {
				short qua = (short)map.bottomStyle;
				int color = map.bottomColor;
				
				/* take the bottom edge from the cell below */
				if (qua == 0 && rowIndex < 1048575) {
					state  = stateAt(rowIndex+1, colIndex);
					qua  = (short)state.borders.topStyle;
					color = state.borders.topColor;
				}
				if (!attributes.hasStyle(BorderFormat.BOTTOM, qua) || 
						(attributes.getColor(BorderFormat.BOTTOM) != color)) {                
					attributes.setDefined(BorderFormat.BOTTOM, false);
				} 
			}
			if (colIndex == leftCol) {
				short qua = (short)map.leftStyle;
				int color = map.leftColor;
				
				/* take the left edge from the cell on the left */
				if (qua == 0 && colIndex > 0) {
					state  = stateAt(rowIndex, colIndex-1);
					qua  = (short)state.borders.rightStyle;
					color = state.borders.rightColor;                  			
				}
				if (!attributes.hasStyle(BorderFormat.LEFT, qua) || 
					(attributes.getColor(BorderFormat.LEFT) != color)) {
					attributes.setDefined(BorderFormat.LEFT, false);
				}
				
			} else if (map.leftStyle != 0) {
				
				if (!attributes.hasStyle(BorderFormat.VERTICAL, (short)map.leftStyle) || 
						(attributes.getColor(BorderFormat.VERTICAL) != map.leftColor)) {                
					attributes.setDefined(BorderFormat.VERTICAL, false);
				}
			}   
			 
			if (colIndex < rightCol) {
				if (!attributes.hasStyle(BorderFormat.VERTICAL, (short)map.rightStyle) || 
						(attributes.getColor(BorderFormat.VERTICAL) != map.rightColor)) {                
					attributes.setDefined(BorderFormat.VERTICAL, false);
				}
				
			} else {

				short qua = (short)map.rightStyle;
				int color = map.rightColor;
				
				/* take the right edge from the cell on the right */
				if (qua == 0 && colIndex < 16383) {
					state  = stateAt(rowIndex, colIndex+1);
					qua  = (short)state.borders.leftStyle;
					color = state.borders.leftColor;                  			
				}
				if (!attributes.hasStyle(BorderFormat.RIGHT, qua) || 
						(attributes.getColor(BorderFormat.RIGHT) != color)) {                
					attributes.setDefined(BorderFormat.RIGHT, false);
				}
				
			}  
			
			/* check for a consistent diagonal edge */
			if (!attributes.hasStyle(BorderFormat.DIAGONAL_DOWN, (short)map.diagonalStyle) || 
					!map.diagonalDown || (attributes.getColor(BorderFormat.DIAGONAL_DOWN) != map.diagonalColor)) {                
				// A diagonal stays defined only if the cell has that diagonal with the held style
				// and color.
				attributes.setDefined(BorderFormat.DIAGONAL_DOWN, false);
			}
			
			/* check for a consistent diagonal edge */
			if (!attributes.hasStyle(BorderFormat.DIAGONAL_UP, (short)map.diagonalStyle) || 
					!map.diagonalUp || (attributes.getColor(BorderFormat.DIAGONAL_UP) != map.diagonalColor)) {                
				attributes.setDefined(BorderFormat.DIAGONAL_UP, false);
			}
			
		}
	}
	
	/**
	 * Moves the cursor to a row; currentRun becomes null when the sheet stores no cells there.
	 */
	void selectRow(int row) {
		Sheet2 region = table;
		rowIndex = row;
		currentRun = region.getRow(row);
	}
	
	/**
	 * When the row has a stored cell at col, its style is used. Otherwise currentCell ends up null
	 * and the sheet default for the position is used.
	 */
	void selectColumn(int col) {
		colIndex = col;
		if (currentRun != null) {
			if ((currentCell = currentRun.getCell(col)) != null) {
				currentState = currentCell.getStyle();
				return;            	
			}
		} else {   
			currentCell = null;
		}
		currentState = table.getDefaultStyle(rowIndex, colIndex, 0);
	}
	
	/**
	 * Style of any cell for neighbour lookups, falling back to the sheet default when the cell is
	 * not stored; the cursor is not moved.
	 */
	CellStyle2 stateAt(int row, int col) {
		Cell cell = table.getCell(row, col);
		return (cell == null ? 
						table.getDefaultStyle(row, col, 1) : cell.getStyle());
	}

	/**
	 * Compares every cell of one row between leftCol and rightCol: stored cells one by one, then
	 * one column per empty run. Example with leftCol 2, rightCol 10: a run ending at 5 moves the
	 * next compare to 6. A run ending at 12 is capped so that column 10 is compared last.
	 */
	void walkRow(int row) {

		/* make the selected row active */
		selectRow(row);
		colIndex = leftCol;
		
		if (currentRun != null) {
			int index = currentRun.getLength()-1;

			if (index > rightCol) {
				index = rightCol;
			}
			while (colIndex <= index) {                
				/* compare the style in this cell */
				selectColumn(colIndex);
				restoreState();
				colIndex++;
			}
		}            
		if (colIndex <= rightCol) {
			do {                
				/* compare the style in this cell */
				selectColumn(colIndex);
				restoreState();

				if (colIndex == rightCol) {
					return;
				}

				/* jump empty space */
				CellRun pair = table.columnRun(colIndex);
				// colIndex becomes the end of the column run, and the do-while test then steps one
				// past it.
				colIndex = pair.getEnd();
				
				/* make sure col does not go out of range */
				if (colIndex+1 > rightCol) {
				    colIndex = rightCol-1;
				}
			} while (colIndex++ < rightCol);
		}
	}
	
	/**
	 * Steps to the next row with work before bottomRow, leaving rowIndex on it and returning true.
	 * It returns false once bottomRow is reached, with rowIndex equal to bottomRow. A row just
	 * finished that had no cells in the range is first compared through its row run's style.
	 */
	boolean advanceRow() {
		
		CellRun pair;
		
		// A row with no cells in the range is compared through the style of its row run.
		if (currentRun == null || 
				!currentRun.hasCells(leftCol, rightCol)) {
			pair = table.rowRun(rowIndex);
			attachCell(pair.getStyle(), false);            	
		}
		mainLoop: while (++rowIndex < bottomRow) {

			/* make the selected row active */
			selectRow(rowIndex);
			if (currentRun != null && currentRun.hasCells(leftCol, rightCol)) {
				return true;
			}
			
			/* get the row span for the current row */
			pair = table.rowRun(rowIndex);

			// A row run with a style of its own is compared row by row.
			if (pair.getStyle() != book.getCellsAnchor()) {
				return true;
			}

			/* skip the rows of the span that have no cells in the range */
			int lastRow = pair.getEnd();
			// Otherwise the rows of the run are skipped up to its end, capped at bottomRow-1,
			// stopping at the first row with cells in the range. For a run 5..20 with bottomRow
			// 10, lastRow becomes 9.
			if (lastRow > bottomRow-1) {
				lastRow = bottomRow-1;
			}
			int rows = table.getRowCount();
			do {
				if (rowIndex >= lastRow) {
					continue mainLoop;
				}
				if (++rowIndex >= rows) {
					rowIndex = lastRow;
					continue mainLoop;
				}
				currentRun = table.getRow(rowIndex);                   
			} while (currentRun == null || !currentRun.hasCells(leftCol, rightCol));
			return true;
		}
		
		/* end of the fill range reached */
		return false;
	}
	
	/**
	 * The enclosing instance and its Applier must see the same sheet and book, so both are set
	 * here.
	 */
	public void attachTable(Sheet2 table) {
		this.table = table;
		this.book  = table.workbook;
		// the applier is a fill operation with a book and sheet of its own
		writer.book = table.workbook;
		writer.sheet = table;
	}
	
	/**
	 * Editing means the selection holder has changes; the wrap checks, writeArea and finishCell's
	 * font block depend on it.
	 */
	@Override
	public boolean isEditing() {
		return selectionState.hasChanges();
	}

	/**
	 * Key 34 resolves to WRAP_TEXT in lookupAttributeKey; a key the holder rejects counts as not
	 * recording.
	 */
	private boolean isRecording() {
		try {
			return selectionState.isSet(lookupAttributeKey((short)34));
		} catch (AttributeException ex) {
			return false;
		}
	}

	public Workbook getActiveBook() {
		return book;
	}

	/** the book the value references of the state are parsed in */
	public Workbook getWorkbook() {
		return book;
	}

	public com.mirafen.collation.FormatOptions getOptions() {
		return book.getFormatOptions();
	}

	/**
	 * Maps the numeric keys this class owns to holder keys; pairs such as 20 and 26 both map to
	 * TOP. Unlisted keys go to the superclass.
	 */
	@Override
	protected com.mirafen.collation.AttributeGroup.Key lookupAttributeKey(short key) throws AttributeException {
		
		switch (key) {
		case 18:
			return ShapeIdSource.REFERENCE;
		case 19:
			return ShapeIdSource.TEXT;
			
		case 20:
		case 26:         
			return BorderFormat.TOP;
		case 21:
		case 27:
			return BorderFormat.LEFT;
		case 22:
		case 28:
			return BorderFormat.BOTTOM;   
		case 23:
		case 29:
			return BorderFormat.RIGHT;                      
		case 24:
		case 30:
			return BorderFormat.VERTICAL;   
		case 25:
		case 31:
			return BorderFormat.HORIZONTAL;
			
		case 32:      	
			return Counter.first;
		case 33:
			return Counter.second;
			
		case 34:
			return CellFormat.WRAP_TEXT;
			
		case 35:
		case 37:      	
			return BorderFormat.DIAGONAL_DOWN;
		case 36:
		case 38:
			return BorderFormat.DIAGONAL_UP;
		case 39:
			return EditorOptions.FLAG;
		case 40:
			return CellFormat.SELECTION_FORMAT;
		}   
		return super.lookupAttributeKey(key);
	}
	
	/**
	 * Routes each key handled by lookupAttributeKey to the holder that stores it, so the two
	 * switches have to list the same keys.
	 */
	@Override
	protected AttributeHolder lookupStore(short key) {
		
		switch (key) {
		case 18:
		case 19:
			return valueState;

		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 35:
		case 36:
		case 37:
		case 38:
			return attributes;

		case 32:
		case 33:
			return lineFlags;

		case 34:
		case 40:
			return selectionState;

		case 39:
			return styleFlags;
		}
		
		return super.lookupStore(key);
	}

	/**
	 * Plain accessors; nothing else in this class reads these colors.
	 */
	public void setLeftBound(ColorIndex color) {
		leftBound = color;
	}

	public ColorIndex getLeftBound() {
		return leftBound;
	}
	
	public void setRightBound(ColorIndex color) {
		rightBound = color;
	}

	public ColorIndex getRightBound() {
		return rightBound;
	}
}
