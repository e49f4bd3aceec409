package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;

public class Sheet2 extends com.mirafen.collation.CollationBase
{
	public com.mirafen.collation.TextBuffer textBuffer;
	public com.mirafen.collation.StringParser dataSet;

	CellStyle2 [] columnModels;
	CellStyle2 [] auxFormats;
	CellStyle2 [] defaultFormats;

	boolean recalcPending2;

	int [] keyCache;
	int [] colWidths;

	private Cell activeCell;

	short [] columnFlags;

	private CellRange cellIndex;
	private CellRange rangeB;

	int columnCount;
	int colCount;

	/** Workbook that owns this sheet. */
	public final Workbook workbook;

	int lastRow;
	int lastCol;

	EditorCellState evalState;
	int activeRow;

	public boolean locked;
	boolean calculating;
	boolean updating;

	short defaultAlign;
	private int cursorState;

	public short alignment;

	String comment;
	TextCellList rowHeights;
	TextCellList colLabels;

	public RunList columnInfo;
	public RunList colModel;
	public CellRow.CellRowList cellFormats;
	public final ConditionalRuleSet.ConditionalRuleSetArray dependencies;

	CellStyle2 boxA;

	/** Index of the records placed over cell regions of this sheet. */
	public final RegionFactory cellGrid;

	public GRObject activeObject;
	
	
	/**
	 * Change set that wraps the sheet's dependencies after finishing,
	 * when changes were pending before it ran.
	 */
	private class RecalcTask extends CellRecord.ChangeSet {
		@Override
		protected void finishAll() {
			// The pending count is read before finishing, so wrapping depends on the state before
			// the call.
			boolean hadPending = pendingCount() > 0;
			
			super.finishAll();
			
			if (hadPending) Sheet2.this.dependencies.wrapDependencies();
		}
	}
	
	public static class CellValidator {
		/**
		 * Drops the change from a record that does not overlap the change's rectangle. Always
		 * returns true.
		 */
		protected boolean handleChange(CellRecord s, CellRecord.Change j) throws com.mirafen.collation.CollationException {
			if (!s.overlapsRange(j.getX1(), j.getY1(), j.getX2(), j.getY2())) {
				s.removeChange(j);
			}
			return true;
		}
	}


	public class BranchCopier extends com.mirafen.collation.CollationBranch {

		
		public final Sheet2 getOwner() {
			return Sheet2.this;
		}		
		
		@Override
		public com.mirafen.collation.CellArray duplicate(com.mirafen.collation.CopyInfo info) {
			// The copy is bound to a new sheet created from the copy info.
			Sheet2 rv = (Sheet2) getOwner().newInstance(info);

			return rv.new BranchCopier(this, info);
		}

		@Override
		public void copyValue(com.mirafen.collation.CopyableValue s1, com.mirafen.collation.CopyInfo info) {
			
			CopyContext src = (CopyContext)info;
			BranchCopier other = (BranchCopier)s1;
			
			CopyContext copy = new CopyContext(getOwner(), other.getOwner());
			// The finished state of the incoming context carries over to the new one.
			if (src.isFinished()) copy.markFinished();
			
			getOwner().copy(((BranchCopier)s1).getOwner(), copy);
		}

		@Override
		public int compare(com.mirafen.collation.CopyableValue other) {
			// only this same instance compares as equal
			return other != this ? 1 : 0;
		}
		
		BranchCopier() {}
		protected BranchCopier(BranchCopier src, com.mirafen.collation.CopyInfo info) {
			super(src, info);
		}
	}

	/**
	 * Applies a style or clear operation to a cell range and updates the records placed over it.
	 */
	private class RangeStyler
	{
		int startRow, startCol, endRow, endCol;
		boolean clearFlag;
		short flags;
		short mode;
		boolean adjust;
		boolean track;
		boolean derivedStyle;
		private final CellRecord.ChangeSet changes = new Sheet2.RecalcTask();
		CellRecord chain;
		CellRecord.Change change;

		private void applyEntry(CellRecord rec) throws com.mirafen.collation.CollationException {
			rec.removeChange(this.change);

			if (track && rec.isValid()) {
				changes.track(rec);
			}
		}

		void apply()
		{
			// Rows past the sheet's last index hold no cells, so the per-row pass stops there. The
			// run passes below still use the full endRow.
			int lastStyledRow = this.endRow;

			if (lastStyledRow > Sheet2.this.getLastIndex()) {
				lastStyledRow = Sheet2.this.getLastIndex();
			}

			boolean styleRowRuns = false;
			boolean styleColRuns = false;
			boolean setStyle = (this.mode & 1) != 0;
			CellStyle2 style = this.derivedStyle && Sheet2.this.calculating ? Sheet2.this.workbook.formatTable.derive(Sheet2.this.workbook.getCellsAnchor()) : Sheet2.this.workbook.getCellsAnchor();
			if (setStyle) {
				// A range covering rows 0 through 1048575 styles the column runs directly.
				// Otherwise the columns are styled run by run below, and the same holds for full
				// column spans 0 through 16383 and row runs.
				if (this.startRow == 0 && this.endRow == 1048575) {
					Sheet2.this.colModel.setStyleRange(this.startCol, this.endCol, style);
				} else {
					styleColRuns = true;
				}
				if (this.startCol == 0 && this.endCol == 16383) {
					Sheet2.this.columnInfo.setStyleRange(this.startRow, this.endRow, style);
				} else {
					styleRowRuns = true;
				}
			}
			int stamp = Sheet2.this.workbook.changeTracker.mark();
			for (int rowIndex = this.startRow; rowIndex <= lastStyledRow; rowIndex++) {
				if (this.clearFlag) {
					Sheet2.this.clearRow(rowIndex);
				} else {
					CellRow row = Sheet2.this.cellFormats.getRow(rowIndex);
					if (row != null) {
						// When both mode bits are set and the style is the anchor, or no adjusting
						// is asked for, the whole span is filled at once. Example: columns 2–5
						// give a count of 4.
						if ((this.mode & 3) == 3 && (style == Sheet2.this.workbook.getCellsAnchor() || !this.adjust)) {
							row.fillRange(this.startCol, this.endCol - this.startCol + 1);
						} else {
							int lastCell = row.lastIndex();
							if (lastCell > this.endCol) {
								lastCell = this.endCol;
							}
							for (int col = this.startCol; col <= lastCell; col++) {
								Cell cell = row.cells[col];
								if (cell != null) {
									cell.stamp(stamp);
									if ((this.mode & 1) != 0) {
										cell.setStyle(style);
									} else {
										CellStyle2 cellStyle = cell.getStyle();
										// When clearing, a cell already holding the target style
										// is removed. A shared cell is replaced by a fresh cell
										// with its style, so the shared instance is not altered.
										if (cellStyle == style) {
											row.clearCell(col);
										} else if (cell.isShared()) {
											row.clearCell(col);
											row.setCell(col, cell = new Cell(Sheet2.this, cellStyle));
										} else {
											cell.clearFormat();
										}
									}
									cell.setMarked(false);
								}
							}
						}
						Sheet2.this.cellFormats.removeRow(rowIndex);
					}
				}
			}
			if (this.adjust) {
				if (styleRowRuns) {
					CellRun run;
					for (int rowIndex = this.startRow; rowIndex <= this.endRow; rowIndex = run.getEnd() + 1) {
						run = Sheet2.this.rowRun(rowIndex);
						if (run.getStyle() != style) {
							int runEnd = run.getEnd();
							if (runEnd > this.endRow) {
								runEnd = this.endRow;
							}
							Sheet2.this.applyStyleRange(rowIndex, this.startCol, runEnd, this.endCol, style);
						}
					}
				}
				if (styleColRuns) {
					CellRun run;
					for (int col = this.startCol; col <= this.endCol; col = run.getEnd() + 1) {
						run = Sheet2.this.colRun(col);
						if (run.getStyle() != style) {
							int runEnd = run.getEnd();
							if (runEnd > this.endCol) {
								runEnd = this.endCol;
							}
							Sheet2.this.applyStyleRange(this.startRow, col, this.endRow, runEnd, style);
						}
					}
				}
			}
			// Records are cleared before finishAll, and the tracker is cleared before endUpdate
			// and the notifications.
			for (CellRecord rec = this.chain; rec != null; rec = rec.snapshot()) {
				rec.clearRange(Sheet2.this, false);
			}
			this.changes.finishAll();
			Sheet2.this.shrink();
			Sheet2.this.workbook.changeTracker.clear();
			Sheet2.this.endUpdate();
			Sheet2.this.workbook.notifyChanged();
			Sheet2.this.refreshRange(this.startRow, this.endRow, false, true);
		}

		void release()
		{
			RegionFactory.release(this.chain);
			this.change = null;
		}

		RangeStyler(int startRow, int startCol, int endRow, int endCol, boolean clearFlag, short flags, short mode, boolean adjust, boolean track, boolean derivedStyle, boolean emptyOnly) throws CellException, com.mirafen.collation.CollationException {
			this.startRow = startRow;
			this.startCol = startCol;
			this.endRow = endRow;
			this.endCol = endCol;
			this.clearFlag = clearFlag;
			this.flags = flags;
			this.mode = mode;
			this.adjust = adjust;
			this.track = track;
			this.derivedStyle = derivedStyle;
			if (this.mode == 1) {
				this.flags = (short)(this.flags | 0x4000);
			}
			if (track) {
				this.change = CellRecord.Change.createSubtyped(mode, Sheet2.this, startRow, startCol, endRow, endCol);
				// The scan repeats while applyPending reports more work. The chain is flushed at
				// the start of each pass so records are not linked twice.
				do {
					if (this.chain != null) {
						this.chain.flush();
						this.chain = null;
					}
					com.mirafen.textlayout.RegionIndex.ItemIterator iterator = Sheet2.this.cellGrid.createSpanSwapped(null, startRow, startCol, endRow, endCol);
					while (iterator.hasNext()) {
						CellRecord s3 = (CellRecord)iterator.next();
						// With derived styles, records whose style is FLAG_H are left out.
						if (this.derivedStyle && s3.getStyle() == CellRecord.FLAG_H) continue;
						if (s3.overlapsRange(startRow, startCol, endRow, endCol)) {
							// With emptyOnly, membership depends on isEmpty2 instead of removing
							// the property, and no change is attached.
							if (emptyOnly ? s3.isEmpty2() : s3.removeProperty(mode)) {
								if (!emptyOnly) {
									s3.addChange(this.change);
								}
								s3.copyFrom(this.chain);
								this.chain = s3;
							}
							continue;
						}
						this.applyEntry(s3);
					}
					iterator.close();
				} while (this.changes.applyPending(startRow, startCol, endRow, endCol));
			}
			Sheet2.this.notifyRange(startRow, startCol, endRow, endCol, flags);
			if (1 == 0) {
				release();
			}
		}
	}

	/**
	 * Copies or moves the cells, styles and records of a source range into a destination range.
	 * Records covering the source are linked into the copy chain, records covering both ranges
	 * into the move chain, and records covering only the destination into the clear chain.
	 */
	private class RangeCopier
	{
		CellRange destRange;
		Sheet2 srcSheet;
		RangeRef2 srcRange;
		Sheet2 destSheet;
		short flags;
		boolean tileFlag;
		short mode;
		boolean adjust;
		boolean noRemove;
		private final boolean deriveStyles;
		private final boolean calcDerive;
		private final CellRecord.ChangeSet changes = new Sheet2.RecalcTask();
		CellRecord clearChain;
		CellRecord copyChain;
		CellRecord moveChain;
		CellRecord.Change change;

		private void clearChains() {
			if (clearChain != null) {
				clearChain.flush();
				clearChain = null;
			}
			if (copyChain != null) {
				copyChain.flush();
				copyChain = null;
			}
			if (moveChain != null) {
				moveChain.flush();
				moveChain = null;
			}
		}

		private void applyEntry(CellRecord rec) throws com.mirafen.collation.CollationException {
			rec.removeChange(change);
			if (rec.isValid()) changes.track(rec);
		}

		private void validateSource() throws com.mirafen.collation.CollationException, RangeCopyException {
			if (srcSheet == Sheet2.this && srcRange.overlaps(destRange)) {
				// On one sheet, overlapping ranges of different size are allowed only when the
				// destination offset is a whole multiple of the source size in both directions.
				// Example: a 2-row source at row 10 may fill from row 14 (offset 4), but not from
				// row 13 (offset 3).
				if ((srcRange.colCount() != destRange.colCount() || srcRange.rowCount() != destRange.rowCount())
						&& ((destRange.firstRow() - srcRange.firstRow()) % srcRange.rowCount() != 0 || (destRange.firstCol() - srcRange.firstCol()) % srcRange.colCount() != 0)) {
					throw new RangeCopyException(RangeCopyException.INVALID_FILL);
				}
				if (anyLocked(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol())) {
					throw new com.mirafen.collation.CollationException(com.mirafen.collation.CollationException.CIRCULAR_REF);
				}
			}
		}

		private void applyCopy() throws com.mirafen.collation.EvalException, com.mirafen.collation.CollationException, ReferenceException {
			Sheet2 source = this.srcSheet;
			Sheet2 target = this.destSheet;
			boolean rowLinksMoved = false;
			// A move implies a content copy. Bit 2 is content and bit 4 is style.
			boolean move = (this.mode & 1) != 0;
			if (move) {
				this.mode = (short)(this.mode | 2);
			}
			boolean copyContent = (this.mode & 2) != 0;
			boolean copyStyle = (this.mode & 4) != 0;
			CopyContext context = new CopyContext(Sheet2.this, source);
			int stamp = Sheet2.this.workbook.changeTracker.mark();
			if (move && context.isChanged()) {
				source.workbook.getRecalcEngine().endEvents();
			}
			// A single-cell destination with tiling grows to the source's size, clamped to row
			// 1048575 and column 16383. Example: a 3-row source pasted at row 1048574 computes
			// bottom 1048576, which is clamped to 1048575.
			if (this.destRange.rowCount() == 1 && this.destRange.colCount() == 1 && this.tileFlag) {
				int bottom = this.destRange.firstRow() + this.srcRange.rowCount() - 1;
				if (bottom > 1048575) {
					bottom = 1048575;
				}
				this.destRange.setBottom(bottom);
				int right = this.destRange.firstCol() + this.srcRange.colCount() - 1;
				if (right > 16383) {
					right = 16383;
				}
				this.destRange.setRight(right);
			}
			int destRows = this.destRange.rowCount();
			int destCols = this.destRange.colCount();
			int srcRows = this.srcRange.rowCount();
			int srcCols = this.srcRange.colCount();
			Sheet2.this.rangeB.setFrom(this.srcRange);
			Sheet2.this.cellIndex.assignFrom(this.destRange);
			// Each tile of the destination is one round of record copies, shifted by that tile's
			// offset from the source's top-left corner.
			for (int row = this.destRange.firstRow(); row <= this.destRange.lastRow(); row += this.srcRange.rowCount()) {
				for (int col = this.destRange.firstCol(); col <= this.destRange.lastCol(); col += this.srcRange.colCount()) {
					context.beginRound();
					for (CellRecord s = this.copyChain; s != null; s = s.snapshot()) {
						s.copyAt(context, row - this.srcRange.firstRow(), col - this.srcRange.firstCol()).setRange(Sheet2.this, false);
					}
					context.endRound();
				}
			}
			for (CellRecord s = this.moveChain; s != null; s = s.snapshot()) {
				s.copyAt(context, this.destRange.firstRow() - this.srcRange.firstRow(), this.destRange.firstCol() - this.srcRange.firstCol()).setRange(Sheet2.this, false);
				s.clearRange(source, false);
			}
			for (CellRecord s = this.clearChain; s != null; s = s.snapshot()) {
				s.clearRange(Sheet2.this, false);
			}
			Sheet2.this.trimCache();
			Sheet2.this.endUpdate();
			Sheet2.this.refreshRange(this.destRange.firstRow(), this.destRange.lastRow(), false, true);
			// When the destination has as many rows as the source, rows beyond the last used row
			// of both sheets are not copied. Example: source rows 0–9 with last used row 5 and
			// destination rows 20–29 with last used row 25 give min 4, so 6 rows are copied. If
			// both ranges lie wholly past the used rows, min exceeds the count and nothing is
			// copied.
			int rowsToCopy = destRows;
			if (rowsToCopy == srcRows) {
				int min = Math.min(this.srcRange.lastRow() - source.getLastIndex(), this.destRange.lastRow() - Sheet2.this.getLastIndex());
				if (min > rowsToCopy) {
					rowsToCopy = 0;
				} else if (min > 0) {
					rowsToCopy -= min;
				}
			}
			if (rowsToCopy > 0) {
				Sheet2.this.setRowFlag(this.destRange.firstRow() + rowsToCopy - 1, true);
			}
			SheetEvents events = Sheet2.this.workbook.getRecalcEngine();
			// copy backwards when the ranges overlap on the same sheet, so no source row is overwritten before it is read
			boolean rowsBackward = source == Sheet2.this && this.destRange.firstRow() <= this.srcRange.lastRow() && this.destRange.lastRow() >= this.srcRange.lastRow();
			int rowStart = rowsBackward ? rowsToCopy - 1 : 0;
			int rowEnd = rowsBackward ? -1 : rowsToCopy;
			byte rowStep = (byte)(rowsBackward ? -1 : 1);
			for (int n = rowStart; n != rowEnd; n += rowStep) {
				// The modulo wraps the source when the destination is larger. Example: with 3
				// source rows, destination offset 5 reads source row first+2.
				CellRow srcRow = source.getRowObject(this.srcRange.firstRow() + n % srcRows);
				int destRowIndex = this.destRange.firstRow() + n;
				CellRow destRow = Sheet2.this.getOrCreateColumn(destRowIndex);
				int colsToCopy = destCols;
				if (colsToCopy == srcCols) {
					// Same trimming per row, measured by each row's cell count. A missing source
					// row counts as width 0, so its term becomes lastCol+1.
					int min = Math.min(this.srcRange.lastCol() - ((srcRow == null ? 0 : srcRow.count()) - 1), this.destRange.lastCol() - (destRow.count() - 1));
					if (min > colsToCopy) {
						colsToCopy = 0;
					} else if (min > 0) {
						colsToCopy -= min;
					}
				}
				if (colsToCopy > 0) {
					destRow.ensureSize(this.destRange.firstCol() + colsToCopy - 1, true);
				}
				// Columns follow the same backward rule as rows when the ranges overlap on one
				// sheet.
				boolean colsBackward = source == Sheet2.this && this.destRange.firstCol() <= this.srcRange.lastCol() && this.destRange.lastCol() >= this.srcRange.lastCol();
				int colStart = colsBackward ? colsToCopy - 1 : 0;
				int colEnd = colsBackward ? -1 : colsToCopy;
				byte colStep = (byte)(colsBackward ? -1 : 1);
				for (int n8 = colStart; n8 != colEnd; n8 += colStep) {
					int srcCol = this.srcRange.firstCol() + n8 % srcCols;
					Cell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
					int destCol = this.destRange.firstCol() + n8;
					Cell destCell = destRow.cells[destCol];
					// Without a destination cell, the base style is the anchor when styles are
					// copied, and otherwise the style resolved for that position.
					CellStyle2 oldStyle = destCell == null ? (copyStyle ? Sheet2.this.workbook.getCellsAnchor() : Sheet2.this.resolveStyle(destRowIndex, destCol, 0)) : destCell.getStyle();
					CellStyle2 newStyle = oldStyle;
					com.mirafen.textlayout.TextRuns runs = null;
					boolean derive = this.deriveStyles;
					if (copyStyle) {
						newStyle = source.workbook.getCellsAnchor();
						if (srcCell != null) {
							newStyle = srcCell.getStyle();
							if (copyContent) {
								runs = srcCell.getRuns();
							}
						}
						if (context.needsCopy()) {
							// Order matters: copy into the destination context first, then derive,
							// then derive again while calculating.
							newStyle = (CellStyle2)newStyle.copyFor(context);
						}
						if (derive) {
							newStyle = Sheet2.this.workbook.formatTable.derive(newStyle, false);
						}
						if (Sheet2.this.calculating && this.calcDerive) {
							newStyle = Sheet2.this.workbook.formatTable.derive(newStyle);
						}
					}
					boolean srcRowLinked = srcCell != null && srcCell.isRowLinked();
					boolean destRowLinked = destCell != null && destCell.isRowLinked();
					boolean srcColLinked = srcCell != null && srcCell.isColLinked();
					boolean destColLinked = destCell != null && destCell.isColLinked();
					rowLinksMoved |= destRowLinked & move;
					// Target link state: a move keeps the source's row link and drops the column
					// link, a content copy drops both, and a style-only copy keeps the
					// destination's own.
					boolean wantRowLinked = move ? srcRowLinked : (copyContent ? false : destRowLinked);
					boolean wantColLinked = move ? false : (copyContent ? false : destColLinked);
					// The cell is rebuilt or updated only when a link state, the style or a blank
					// source requires it. Otherwise only the existing destination cell is tidied.
					if (move && srcRowLinked || move && srcColLinked || destRowLinked != wantRowLinked || destColLinked != wantColLinked || copyStyle && oldStyle != newStyle
							|| copyContent && srcCell != null && srcCell.isBlank()) {
						// The existing cell is reused only when its link state already matches the
						// target. Otherwise a new cell replaces it, and a row-linked cell is
						// placed through the recalc engine.
						if (destCell != null && destRowLinked == wantRowLinked && destColLinked == wantColLinked) {
							if (move && srcRowLinked) {
								destCell.setOverride(Sheet2.this.computeOverride(destRowIndex, destCol, srcCell, context));
							} else if (move && srcColLinked && destColLinked) {
								Cell linkedSource = srcCell;
								Cell linkedTarget = destCell;
							}
							if (copyStyle) {
								destCell.setStyle(newStyle);
							}
							if (copyContent) {
								if (srcCell != null) {
									destCell.copyFrom(srcCell);
									if (runs != null) {
										destCell.copyRuns(runs, context);
									}
								} else {
									destCell.clearFormat();
								}
							}
						} else {
							Cell created;
							if (wantRowLinked) {
								created = events.placeCell(Sheet2.this, copyStyle ? newStyle : oldStyle, destRowIndex, destCol, Sheet2.this.computeOverride(destRowIndex, destCol, srcCell, context));
							} else {
								created = new Cell(Sheet2.this, copyStyle ? newStyle : oldStyle);
							}
							if (copyContent) {
								if (srcCell != null) {
									created.copyFrom(srcCell);
									if (runs != null) {
										created.copyRuns(runs, context);
									}
								}
							} else if (destCell != null) {
								created.copyFrom(destCell);
							}
							destCell = created;
							destRow.cells[destCol] = created;
						}
						if (destCell != null) {
							destCell.stamp(stamp);
							// A non-blank, non-shared cell left with the anchor style is dropped
							// from the row, and the change tracker is cleared.
							if (!destCell.isBlank() && !destCell.isShared() && destCell.getStyle() == Sheet2.this.workbook.getCellsAnchor()) {
								destRow.cells[destCol] = null;
								Sheet2.this.workbook.changeTracker.clear();
							}
						}
					} else if (destCell != null) {
						if (srcCell == null) {
							// Mode 7 (move, content and style) with no source cell removes the
							// destination cell outright.
							if (this.mode == 7) {
								destRow.cells[destCol] = null;
								Sheet2.this.workbook.changeTracker.clear();
								continue;
							}
							if (copyStyle) {
								destCell.setStyle(Sheet2.this.workbook.getCellsAnchor());
							}
						}
						if (copyContent && destCell.isBlank()) {
							destCell.clearFormat();
							destCell.stamp(stamp);
						}
						boolean removable = !destCell.isBlank() && destCell.getStyle() == Sheet2.this.workbook.getCellsAnchor();
						// When moving, a linked destination cell is replaced by a plain copy with
						// the same style, which drops the link. A removable one is dropped
						// entirely.
						if (destCell.isRowLinked()) {
							if (move) {
								if (removable) {
									destRow.cells[destCol] = null;
									Sheet2.this.workbook.changeTracker.clear();
									continue;
								}
								Cell replacement = new Cell(Sheet2.this, destCell.getStyle());
								replacement.copyFrom(destCell);
								destRow.cells[destCol] = replacement;
								replacement.stamp(stamp);
							} else {
								destCell.stamp(stamp);
							}
						} else if (destCell.isColLinked()) {
							if (move) {
								if (removable) {
									destRow.cells[destCol] = null;
									Sheet2.this.workbook.changeTracker.clear();
									continue;
								}
								Cell replacement = new Cell(Sheet2.this, destCell.getStyle());
								replacement.copyFrom(destCell);
								destRow.cells[destCol] = replacement;
								replacement.stamp(stamp);
							} else {
								destCell.stamp(stamp);
							}
						} else if (removable) {
							destRow.cells[destCol] = null;
							Sheet2.this.workbook.changeTracker.clear();
						}
					}
					// A flagged source cell carries its flag to the destination only on a full
					// move of content and style.
					if (move && copyContent && copyStyle && srcCell != null && srcCell.isFlagged() && destCell != null) {
						destCell.setMarked(true);
					}
				}
				Sheet2.this.cellFormats.removeRow(destRowIndex);
			}
			Sheet2.this.shrink();
			int wholeCopies = 0;
			// Row and column run data are copied only for ranges spanning all columns, or all
			// rows. The comment is copied only when both apply, i.e. the whole sheet.
			if (this.srcRange.isAllColumns() && this.destRange.isAllColumns()) {
				if (copyStyle) {
					Sheet2.this.columnInfo.copyRange(this.destRange.firstRow(), this.destRange.rowCount(), this.srcRange.firstRow(), this.srcRange.rowCount(), source.columnInfo, this.deriveStyles, context);
				}
				if (copyContent) {
					Sheet2.this.rowHeights.copyRange(this.destRange.firstRow(), this.destRange.lastRow(), source.rowHeights, this.srcRange.firstRow(), this.srcRange.rowCount());
				}
				++wholeCopies;
			}
			if (this.srcRange.isAllRows() && this.destRange.isAllRows()) {
				if (copyStyle) {
					Sheet2.this.colModel.copyRange(this.destRange.firstCol(), this.destRange.colCount(), this.srcRange.firstCol(), this.srcRange.colCount(), source.colModel, this.deriveStyles, context);
				}
				if (copyContent) {
					Sheet2.this.colLabels.copyRange(this.destRange.firstCol(), this.destRange.lastCol(), source.colLabels, this.srcRange.firstCol(), this.srcRange.colCount());
				}
				++wholeCopies;
			}
			if (wholeCopies != 0) {
				Sheet2.this.refreshFlags(false, true);
				if (copyContent && wholeCopies == 2) {
					Sheet2.this.setComment(source.getComment());
				}
			}
			if (copyContent || move) {
				boolean rangesTouched = target != null || this.adjust || this.deriveStyles;
				Sheet2 ownerSheet = target == null ? source : target;
			}
			boolean rangesKept = true;
			this.changes.finishAll();
			if (!rangesKept) {
				Sheet2.this.workbook.resetRanges();
			}
			Sheet2.this.endUpdate();
			if (rowLinksMoved) {
				Sheet2.this.workbook.notifyChanged();
			}
		}

		void release()
		{
			RegionFactory.release(this.clearChain);
			RegionFactory.release(this.copyChain);
			RegionFactory.release(this.moveChain);
			this.change = null;
		}

		RangeCopier(RangeRef2 rangeRef2, Sheet2 srcSheet, RangeRef2 srcRange,
				Sheet2 destSheet, short n, boolean bl, short s, boolean bl2, boolean bl3, boolean bl4) throws CellException, com.mirafen.collation.CollationException, RangeCopyException {
			this.destRange = new CellRange(rangeRef2);
			this.srcSheet = srcSheet;
			this.srcRange = srcRange;
			this.destSheet = destSheet;
			this.flags = n;
			this.tileFlag = bl;
			this.mode = s;
			this.adjust = bl2;
			this.deriveStyles = bl3;
			this.calcDerive = bl4;
			if (this.mode == 4) {
				this.flags = (short)(this.flags | 0x4000);
			}
			this.validateSource();
			Sheet2.this.notifyRange(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol(), n);
			Sheet2 xL2 = srcSheet;
			short recordFlags = 0;
			// Bit 1 of the record flags follows style copying, and bits 2 and 4 follow move or
			// content.
			if ((this.mode & 4) != 0) {
				recordFlags = (short)(recordFlags | 1);
				if (srcRange.isSingleCell()) {
					Cell a2 = Sheet2.this.getCell(rangeRef2.firstRow(), rangeRef2.firstCol());
					Cell a3 = Sheet2.this.getCell(rangeRef2.lastRow(), rangeRef2.lastCol());
					// A single-cell source over a destination whose corner cells are locked and
					// whose first item matches it drops style copying from both the mode and the
					// record flags.
					if (a2 != null && a3 != null && a2.info.locked && a3.info.locked) {
						com.mirafen.textlayout.RegionIndex.ItemIterator iterator = Sheet2.this.iterateItemsIn(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol());
						TopicStart n1 = (TopicStart)iterator.current();
						if (n1 != null && n1.matches(rangeRef2)) {
							this.mode = (short)(this.mode & 0xFFFB);
							recordFlags = (short)(recordFlags & 0xFFFE);
						}
						iterator.close();
					}
				}
			}
			if ((this.mode & 3) != 0) {
				recordFlags = (short)(recordFlags | 6);
			}
			if (!this.deriveStyles) {
				this.change = CellRecord.Change.createChanged(this.mode, xL2, srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol(), Sheet2.this, rangeRef2.firstRow(), rangeRef2.firstCol(), this.adjust);
				// Chains are rebuilt from scratch on every pass, for as long as applyPendingPair
				// reports more pending work.
				do {
					this.clearChains();
					com.mirafen.textlayout.RegionIndex.ItemIterator charIter = Sheet2.this.cellGrid.createSpanBetween(null, srcRange, rangeRef2);
					if (xL2 == Sheet2.this) {
						while (charIter.hasNext()) {
							CellRecord rec = (CellRecord)charIter.next();
							// Records touching a range without passing overlapsRange lose the
							// change and are tracked. Frozen records are then skipped.
							boolean bl6 = rec.overlapsRange(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol());
							boolean bl7 = rec.overlapsRange(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol());
							if (!bl6 && rec.overlaps(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol()) || !bl7 && rec.overlaps(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol())) {
								this.applyEntry(rec);
							}
							if (rec.isFrozen()) continue;
							// Records covering the source go to the copy chain, or to the move
							// chain if they also lose properties over the destination. Records
							// that only lose properties go to the clear chain.
							boolean bl8 = bl6 && rec.hasProperty(this.mode);
							boolean bl9 = rec.removeProperty(recordFlags) && bl7;
							if (bl8) {
								rec.redoChange(this.change);
								if (bl9) {
									rec.addChange(this.change);
									rec.copyFrom(this.moveChain);
									this.moveChain = rec;
									continue;
								}
								rec.copyFrom(this.copyChain);
								this.copyChain = rec;
								continue;
							}
							if (!bl9) continue;
							rec.addChange(this.change);
							rec.copyFrom(this.clearChain);
							this.clearChain = rec;
						}
						charIter.close();
					} else {
						com.mirafen.textlayout.RegionIndex.ItemIterator charIter2 = xL2.cellGrid.createSpan(null, srcRange);
						while (charIter2.hasNext()) {
							CellRecord rec = (CellRecord)charIter2.next();
							if (rec.overlapsRange(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol())) {
								// Across sheets, a source record is copied only if it is not
								// frozen, has the mode's property and, when adjusting, is empty.
								// Adjusting also applies the change to it.
								if (rec.isFrozen() || !rec.hasProperty(this.mode) || this.adjust && !rec.isEmpty2()) continue;
								rec.redoChange(this.change);
								if (this.adjust) {
									rec.applyChange(this.change);
								}
								rec.copyFrom(this.copyChain);
								this.copyChain = rec;
								continue;
							}
							this.applyEntry(rec);
						}
						charIter2.close();
						com.mirafen.textlayout.RegionIndex.ItemIterator charIter3 = Sheet2.this.cellGrid.createSpan(null, rangeRef2);
						while (charIter3.hasNext()) {
							CellRecord rec = (CellRecord)charIter3.next();
							if (!rec.isFrozen() && rec.overlapsRange(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol())) {
								if (rec.removeProperty(recordFlags)) {
									rec.addChange(this.change);
									rec.copyFrom(this.clearChain);
									this.clearChain = rec;
								}
								continue;
							}
							if (!this.noRemove) {
								this.applyEntry(rec);
							}
						}
						charIter3.close();
					}
				} while (this.changes.applyPendingPair(srcRange, rangeRef2));
			}
			if (1 == 0) {
				release();
			}
		}
		
	}
}
