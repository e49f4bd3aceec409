/*
 * Models one worksheet: cells stored row by row in cellFormats, row settings in the run list
 * columnInfo, column settings in colModel, and records over cell areas in the spatial index
 * cellGrid, with edit listeners in colListeners. Block edits use three inner editors in two steps:
 * the constructor sorts the affected records into linked chains, repeating while its RecalcTask
 * asks for another round, and a later call moves the cells and replays the chains. Single-cell
 * entry runs setFormat, offers the value to listeners, then stores it. Protection, sorting, text
 * import and export, validations, links and drawing objects build on these.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.collation.BranchBase;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EditState;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.ProtectedException;
import com.mirafen.collation.SheetBase;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.UnsupportedObjectException;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PictureObject;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.SheetAccess;
import java.util.ArrayList;
import com.mirafen.biff.filter.PrintState;
import com.mirafen.biff.region.RegionCollection;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.Copyable;
import com.mirafen.core.RangeException;
import com.mirafen.collation.EditException;
import com.mirafen.collation.FormatOptions;
import com.mirafen.collation.TextBuffer;
import com.mirafen.formula.FormulaCell2;
import com.mirafen.textlayout.FormatRuns;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import com.mirafen.CellModifyEvent;
import com.mirafen.drawing.CellRefUtil;
import com.mirafen.drawing.TextShape;
import com.mirafen.biff.region.MergedRegion;
import com.mirafen.collation.ChangeException;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaException;
import com.mirafen.collation.NestedArray;
import com.mirafen.drawing.Sheet;
import com.mirafen.pivot.ErrorKeys;
import com.mirafen.pivot.Worksheet;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.io.CharReader;
import com.mirafen.util.IteratorFilter;
import java.util.Iterator;
import com.mirafen.collation.CopyableBase;
import com.mirafen.collation.ShiftException;
import com.mirafen.collation.WrappedException;
import com.mirafen.collation.AccessException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.FillContainer;
import com.mirafen.drawing.Workbook2;
import com.mirafen.textlayout.Rect;


/**
 * The pending block editors live in blockEdit, rangeEdit and eventHandler, one field each, so only
 * one editor of each kind can be pending at a time; pair each begin call (startBlock, applyRange,
 * beginShift) with its finish or end call before starting another of the same kind.
 */
public class Sheet2 extends SheetBase
{

    /**
     * Adapter that lets the collation copy machinery treat a whole sheet as one branch value;
     * getOwner always returns the enclosing sheet, so each copier is tied to exactly one Sheet2.
     */
    public class BranchCopier extends BranchBase
    {
        public final Sheet2 getOwner() {
            return Sheet2.this;
        }

        @Override
        public CellArray createBranch(final CopyInfo cntxt) {
            // newInstance builds an empty sheet of the same class from the copy info; the
            // qualified new binds the returned copier to that new sheet, so the result's getOwner
            // is the copy, not this sheet.
            return ((Sheet2)this.getOwner().newInstance(cntxt)).new BranchCopier(this, cntxt);
        }

        @Override
        public void copyBranch(final CopyableValue src, final CopyInfo cntxt) {
            CopyContext context = (CopyContext)cntxt;
            BranchCopier copier = (BranchCopier)src;
            // The sheet copy gets a fresh CopyContext pairing this owner with the source copier's
            // owner; of the caller's context only its finished mark is carried over, so nothing
            // else it holds reaches the copy.
            CopyContext context2 = new CopyContext(this.getOwner(), copier.getOwner());
            if (context.isFinished()) {
                context2.markFinished();
            }
            this.getOwner().copy(((BranchCopier)src).getOwner(), context2);
        }

        @Override
        public int compare(final CopyableValue const1)
        {
            // Equality only: 0 for the very same copier and 1 for any other object, so copiers are
            // never ordered against each other, only told equal or different.
            return (const1 != this)? 1 : 0;
        }

        BranchCopier() {}

        protected BranchCopier(final BranchCopier r, CopyInfo cntxt) {
            super(r, cntxt);
        }
    }


  /**
   * Base visitor for runValidator: for each record the spatial query returns, it drops the change
   * when the record does not pass overlapsRange for the change's area, then returns true so the
   * walk goes on; a subclass can return false to stop early.
   */
  public static class CellValidator {
    protected boolean handleChange(CellRecord record, CellRecord.Change change) throws CellException {
      if (!record.overlapsRange(change.getX1(), change.getY1(), change.getX2(), change.getY2())) {
        record.removeChange(change);
      }

      return true;
    }
  }

  private class RecalcTask extends CellRecord.ChangeSet {

    @Override
    protected void finishAll() throws CellException {
      // Whether changes were pending is read before super.finishAll runs, so the duplicate merge
      // of the conditional rule sets happens only when this call had work to finish.
      boolean pending = pendingCount() > 0;

      super.finishAll();

      if (pending)
        dependencies.mergeDuplicates();
    }
  }
  
  // A set bit in protectionFlags switches the matching option off.
  public class FlagAccessor {
    /**
     * Instances come only from flagAccessor, which makes a new one on every call; accessors keep
     * no state of their own and all act on the enclosing sheet's fields.
     */
    private FlagAccessor() {
    }

    /**
     * The value goes to colModel.updateDefault and then to the head run's configure, which keeps
     * the head's explicit flag and visibility, so the first column run follows the new default at
     * once.
     */
    public void setColumnModelDefault(int row) {
      colModel.updateDefault(row, false);

      CellRun cell = colModel.getHead();

      cell.configure(row, cell.explicit, cell.isVisible());
    }
    
    /**
     * Writes columnInfo.defaultSize directly, without updateDefault, then reconfigures the head
     * run of columnInfo with the size while keeping its explicit flag and visibility.
     */
    public void setColumnDefaultSize(int size) {
      columnInfo.defaultSize = size;

      CellRun cell = columnInfo.getHead();

      cell.configure(size, cell.explicit, cell.isVisible());
    }

    /**
     * Only the stored default changes; no run is reconfigured and no layout rebuild is asked for.
     */
    public void setColumnDefaultVisible(boolean visible) {
      columnInfo.defaultVisible = visible;
    }

    /**
     * Each isFlagN reads the bit 0xN of protectionFlags inverted: the option is on while its bit
     * is clear. With protectionFlags 0x4400, the value setProtection(true) stores, isFlag400 and
     * isFlag4000 return false and every other isFlag returns true.
     */
    public boolean isFlag1() {
      return (protectionFlags & 0x0001) == 0;
    }

    /**
     * Turning an option on clears its bit and turning it off sets it, leaving the other bits
     * alone; setFlag1(false) on 0x4400 gives 0x4401. No notification is sent and the workbook is
     * not marked modified.
     */
    public void setFlag1(boolean on) {
      if (on)
        protectionFlags &= ~0x0001;
      else
        protectionFlags |= 0x0001;
    }

    public boolean isFlag2() {
      return (protectionFlags & 0x0002) == 0;
    }

    public void setFlag2(boolean on) {
      if (on)
        protectionFlags &= ~0x0002;
      else
        protectionFlags |= 0x0002;
    }

    public boolean isFlag1000() {
      return (protectionFlags & 0x1000) == 0;
    }

    public void setFlag1000(boolean on) {
      if (on)
        protectionFlags &= ~0x1000;
      else
        protectionFlags |= 0x1000;
    }

    public boolean isFlag100() {
      return (protectionFlags & 0x0100) == 0;
    }

    public void setFlag100(boolean on) {
      if (on)
        protectionFlags &= ~0x0100;
      else
        protectionFlags |= 0x0100;
    }

    public boolean isFlag200() {
      return (protectionFlags & 0x0200) == 0;
    }

    public void setFlag200(boolean on) {
      if (on)
        protectionFlags &= ~0x0200;
      else
        protectionFlags |= 0x0200;
    }

    public boolean isFlag4() {
      return (protectionFlags & 0x0004) == 0;
    }

    public void setFlag4(boolean on) {
      if (on)
        protectionFlags &= ~0x0004;
      else
        protectionFlags |= 0x0004;
    }

    public boolean isFlag8() {
      return (protectionFlags & 0x0008) == 0;
    }

    public void setFlag8(boolean on) {
      if (on)
        protectionFlags &= ~0x0008;
      else
        protectionFlags |= 0x0008;
    }

    public boolean isFlag10() {
      return (protectionFlags & 0x0010) == 0;
    }

    public void setFlag10(boolean on) {
      if (on)
        protectionFlags &= ~0x0010;
      else
        protectionFlags |= 0x0010;
    }

    public boolean isFlag20() {
      return (protectionFlags & 0x0020) == 0;
    }

    public void setFlag20(boolean on) {
      if (on)
        protectionFlags &= ~0x0020;
      else
        protectionFlags |= 0x0020;
    }

    public boolean isFlag80() {
      return (protectionFlags & 0x0080) == 0;
    }

    public void setFlag80(boolean on) {
      if (on)
        protectionFlags &= ~0x0080;
      else
        protectionFlags |= 0x0080;
    }

    public boolean isFlag40() {
      return (protectionFlags & 0x0040) == 0;
    }

    public void setFlag40(boolean on) {
      if (on)
        protectionFlags &= ~0x0040;
      else
        protectionFlags |= 0x0040;
    }

    public boolean isFlag2000() {
      return (protectionFlags & 0x2000) == 0;
    }

    public void setFlag2000(boolean on) {
      if (on)
        protectionFlags &= ~0x2000;
      else
        protectionFlags |= 0x2000;
    }

    public boolean isFlag400() {
      return (protectionFlags & 0x0400) == 0;
    }

    public void setFlag400(boolean on) {
      if (on)
        protectionFlags &= ~0x0400;
      else
        protectionFlags |= 0x0400;
    }

    public boolean isFlag4000() {
      return (protectionFlags & 0x4000) == 0;
    }

    public void setFlag4000(boolean on) {
      if (on)
        protectionFlags &= ~0x4000;
      else
        protectionFlags |= 0x4000;
    }

    /**
     * Not a protection bit: reads the sheet's calculating field, which RangeStyler and RangeCopier
     * consult before deriving styles through formatTable.derive.
     */
    public boolean isCalculating() {
      return calculating;
    }

    public void setCalculating(boolean value) {
      calculating = value;
    }

    public boolean isFlag800() {
      return (protectionFlags & 0x0800) == 0;
    }

    public void setFlag800(boolean on) {
      if (on)
        protectionFlags &= ~0x0800;
      else
        protectionFlags |= 0x0800;
    }

    public short getDefaultAlign() {
      return defaultAlign;
    }

    public void setDefaultAlign(short align) {
      defaultAlign = align;
    }

    /**
     * True only for visibility 1; a sheet with visibility 2 or 3 reports false here.
     */
    public boolean isHiddenSheet() {
      return isHidden();
    }
  }

	/**
	 * Applies a style or clear operation to a cell range and updates the records placed over it.
	 */
	private class RangeStyler
	{
		/**
		 * Inclusive block bounds; apply clamps its cell loop to the stored rows but walks the row
		 * and column runs over the full bounds.
		 */
		int startRow, startCol, endRow, endCol;
		/**
		 * When set, apply drops each stored row of the block through clearRowIfEmpty instead of
		 * editing its cells.
		 */
		boolean clearFlag;
		/**
		 * Passed to setFormat by the constructor; a mode of exactly 1 adds bit 0x4000 first.
		 */
		short flags;
		/**
		 * Bit 1 sets the chosen style on the cells and runs; without it the cells' formats are
		 * taken away. Bits 1 and 2 together allow a row's whole span to be cleared in one call.
		 */
		short mode;
		/**
		 * When set, apply creates cells in row or column runs whose style differs, so the block
		 * ends up with explicit cells carrying the style.
		 */
		boolean adjust;
		/**
		 * When set, the constructor walks the records of the block and builds the chain; otherwise
		 * only setFormat runs.
		 */
		boolean track;
		/**
		 * Use a derived copy of the cells anchor while the sheet is calculating, and leave records
		 * of style FLAG_H untouched.
		 */
		boolean derivedStyle;
		/**
		 * Collects the records tracked while the block is gathered; apply finishes them after the
		 * cells change.
		 */
		private final CellRecord.ChangeSet changes = new Sheet2.RecalcTask();
		/**
		 * Head of the records to clear, linked through copyFrom and walked with snapshot; each new
		 * record is pushed at the head, so the chain runs in reverse order of discovery.
		 */
		CellRecord chain;
		/**
		 * Change describing the block, built only when track is set; release drops it.
		 */
		CellRecord.Change change;

		/**
		 * For a record the query returned that fails overlapsRange: the block's change is removed
		 * from it, and a still valid record is tracked when track is set.
		 */
		private void applyEntry(CellRecord rec) throws CellException {
			rec.removeChange(this.change);

			if (track && rec.isValid()) {
				changes.track(rec);
			}
		}

		/**
		 * Second step of a block edit: restyles or clears the stored cells, fills runs when adjust
		 * is set, clears the chained records, then finishes changes and asks for a refresh of the
		 * block's rows. Call it once, after the constructor, and release afterwards.
		 */
		void apply() throws CellException
		{
			// Rows past the last stored row hold no cells, so the cell loop stops at getLastIndex;
			// the run fills below still reach endRow.
			int lastStyledRow = this.endRow;

			if (lastStyledRow > Sheet2.this.getLastIndex()) {
				lastStyledRow = Sheet2.this.getLastIndex();
			}

			boolean styleRowRuns = false;
			boolean styleColRuns = false;
			boolean setStyle = (this.mode & 1) != 0;
			// The style to apply: a derived copy of the cells anchor while the sheet calculates
			// and derivedStyle is set, otherwise the anchor itself.
			CellStyle2 style = this.derivedStyle && Sheet2.this.calculating ? Sheet2.this.workbook.formatTable.derive(Sheet2.this.workbook.getCellsAnchor()) : Sheet2.this.workbook.getCellsAnchor();
			if (setStyle) {
				// A block over every row (0 to 1048575) sets the style on the column runs in one
				// call; a narrower block instead marks the column runs for a cell-by-cell fill.
				// The next test does the same for a block over every column (0 to 16383) and the
				// row runs.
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
			// One change id shared by every cell stamped in this call.
			int stamp = Sheet2.this.workbook.changeStamp.nextChangeId();
			for (int rowIndex = this.startRow; rowIndex <= lastStyledRow; rowIndex++) {
				// With clearFlag the stored row is dropped outright, whatever cells it holds.
				if (this.clearFlag) {
					Sheet2.this.clearRowIfEmpty(rowIndex);
				} else {
					CellRow row = Sheet2.this.cellFormats.getRow(rowIndex);
					if (row != null) {
						// Both mode bits 1 and 2 with the plain anchor style, or without adjust,
						// clear the row's span of the block in one call instead of visiting each
						// cell. Example: startCol 2 and endCol 5 clear 4 slots starting at column
						// 2.
						if ((this.mode & 3) == 3 && (style == Sheet2.this.workbook.getCellsAnchor() || !this.adjust)) {
							row.clearSpan(this.startCol, this.endCol - this.startCol + 1);
						} else {
							// Only columns up to the row's last stored cell can hold cells, so the
							// loop stops there or at endCol, whichever is smaller.
							int lastCell = row.lastIndex();
							if (lastCell > this.endCol) {
								lastCell = this.endCol;
							}
							for (int col = this.startCol; col <= lastCell; col++) {
								Cell cell = row.cells[col];
								if (cell != null) {
									cell.stamp(stamp);
									// With the style bit every cell takes the style. Without it
									// the format is taken away: a cell already on the style is
									// removed, a shared cell is swapped for a new Cell keeping its
									// style, and any other cell has its format cleared in place.
									if ((this.mode & 1) != 0) {
										cell.setStyle(style);
									} else {
										CellStyle2 cellStyle = cell.getStyle();
										if (cellStyle == style) {
											row.clearCell(col);
										} else if (cell.isShared()) {
											row.clearCell(col);
											row.setCell(col, cell = new Cell(Sheet2.this, cellStyle));
										} else {
											cell.clearFormat();
										}
									}
									// The mark is cleared on whatever cell now refers to, which is
									// the replacement when a shared cell was swapped above.
									cell.setMarked(false);
								}
							}
						}
						// updateRow runs once per stored row, after all its cells changed.
						Sheet2.this.cellFormats.updateRow(rowIndex);
					}
				}
			}
			if (this.adjust) {
				if (styleRowRuns) {
					CellRun run;
					// Steps one run at a time: each pass fills the part of the run inside the
					// block and jumps to the run's end plus one. Example: rows 10 to 20, with a
					// run over rows 0 to 15 in another style, fills rows 10 to 15 and continues at
					// row 16.
					for (int rowIndex = this.startRow; rowIndex <= this.endRow; rowIndex = run.getEnd() + 1) {
						run = Sheet2.this.rowRun(rowIndex);
						if (run.getStyle() != style) {
							int runEnd = run.getEnd();
							if (runEnd > this.endRow) {
								runEnd = this.endRow;
							}
							// fillCells only creates cells in empty slots; cells that already
							// existed were handled by the cell loop above.
							Sheet2.this.fillCells(rowIndex, this.startCol, runEnd, this.endCol, style);
						}
					}
				}
				if (styleColRuns) {
					CellRun run;
					for (int col = this.startCol; col <= this.endCol; col = run.getEnd() + 1) {
						run = Sheet2.this.columnRun(col);
						if (run.getStyle() != style) {
							int runEnd = run.getEnd();
							if (runEnd > this.endCol) {
								runEnd = this.endCol;
							}
							Sheet2.this.fillCells(this.startRow, col, this.endRow, runEnd, style);
						}
					}
				}
			}
			// Each chained record has its range cleared from this sheet; snapshot returns the next
			// record of the chain.
			for (CellRecord rec = this.chain; rec != null; rec = rec.snapshot()) {
				rec.clearRange(Sheet2.this, false);
			}
			// Closing steps in order: changes tracked during gathering are finished, storage
			// trimmed, the change stamp invalidated, the update closed and the workbook notified,
			// and only then are the block's rows refreshed.
			this.changes.finishAll();
			Sheet2.this.shrink();
			Sheet2.this.workbook.changeStamp.invalidate();
			Sheet2.this.endUpdate();
			Sheet2.this.workbook.notifyChanged();
			Sheet2.this.refreshRange(this.startRow, this.endRow, false, true);
		}

		/**
		 * Returns the chained records to RegionFactory and forgets the change; endBlock calls it
		 * after apply, or in place of apply when a pending block is dropped.
		 */
		void release()
		{
			RegionFactory.release(this.chain);
			this.change = null;
		}

		/**
		 * First step of a block edit. Gathers the records to clear into chain and then runs
		 * setFormat, which can refuse the edit for locked cells or partial array formulas before
		 * any cell changes.
		 */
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
			// A mode of exactly 1 adds bit 0x4000 to the setFormat flags, which setFormat passes
			// as useOpt to each listener's notifyChanged when bit 0x08 is also set.
			if (this.mode == 1) {
				this.flags = (short)(this.flags | 0x4000);
			}
			if (track) {
				this.change = CellRecord.Change.createSubtyped(mode, Sheet2.this, startRow, startCol, endRow, endCol);
				// Gathering repeats from scratch while changes.applyPending reports more work, so
				// the chain from an earlier round is flushed before each pass.
				do {
					if (this.chain != null) {
						this.chain.flush();
						this.chain = null;
					}
					SpatialIndex.Result iterator = Sheet2.this.cellGrid.spanOf(null, startRow, startCol, endRow, endCol);
					while (iterator.hasNext()) {
						CellRecord s3 = (CellRecord)iterator.next();
						// With derivedStyle, records of style FLAG_H are skipped entirely: neither
						// chained nor passed to applyEntry.
						if (this.derivedStyle && s3.getStyle() == CellRecord.FLAG_H) continue;
						if (s3.overlapsRange(startRow, startCol, endRow, endCol)) {
							// emptyOnly chains records that report isEmpty2; otherwise
							// removeProperty(mode) decides, and only in that case is the block's
							// change added to the record.
							if (emptyOnly ? s3.isEmpty2() : s3.removeProperty(mode)) {
								if (!emptyOnly) {
									s3.addChange(this.change);
								}
								// Push at the head: the record links to the current chain before
								// becoming its head.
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
			// setFormat runs after the records are gathered, with the possibly widened flags.
			Sheet2.this.setFormat(startRow, startCol, endRow, endCol, flags);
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
		/**
		 * A private copy of the destination, so tiling can widen it without touching the caller's
		 * range.
		 */
		Range destRange;
		Sheet2 srcSheet;
		RangeBase srcRange;
		Sheet2 destSheet;
		/**
		 * Passed to setFormat for the destination; a mode of exactly 4 adds bit 0x4000.
		 */
		short flags;
		/**
		 * When set and the destination is a single cell, applyCopy widens the destination to the
		 * source's size.
		 */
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

		private void applyEntry(CellRecord rec) throws CellException {
			rec.removeChange(change);
			if (rec.isValid()) changes.track(rec);
		}

		private void validateSource() throws com.mirafen.collation.CollationException, RangeCopyException {
			if (srcSheet == Sheet2.this && srcRange.overlaps(destRange)) {
				if ((srcRange.colCount() != destRange.colCount() || srcRange.rowCount() != destRange.rowCount())
						&& ((destRange.firstRow() - srcRange.firstRow()) % srcRange.rowCount() != 0 || (destRange.firstCol() - srcRange.firstCol()) % srcRange.colCount() != 0)) {
					throw new RangeCopyException(RangeCopyException.INVALID_FILL);
				}
				if (hasLockedCell(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol())) {
					throw new com.mirafen.collation.CollationException(com.mirafen.collation.CollationException.CIRCULAR_REF);
				}
			}
		}

		private void applyCopy() throws CellException, com.mirafen.collation.CollationException, ReferenceException {
			Sheet2 source = this.srcSheet;
			Sheet2 target = this.destSheet;
			boolean rowLinksMoved = false;
			boolean move = (this.mode & 1) != 0;
			if (move) {
				this.mode = (short)(this.mode | 2);
			}
			boolean copyContent = (this.mode & 2) != 0;
			boolean copyStyle = (this.mode & 4) != 0;
			CopyContext context = new CopyContext(Sheet2.this, source);
			int stamp = Sheet2.this.workbook.changeStamp.nextChangeId();
			if (move && context.isChanged()) {
				source.workbook.getRecalcEngine().endEvents();
			}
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
			Sheet2.this.rangeB.set(this.srcRange);
			Sheet2.this.cellIndex.assignFrom(this.destRange);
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
				Sheet2.this.ensureRows(this.destRange.firstRow() + rowsToCopy - 1, true);
			}
			SheetEvents events = Sheet2.this.workbook.getRecalcEngine();
			// copy backwards when the ranges overlap on the same sheet, so no source row is overwritten before it is read
			boolean rowsBackward = source == Sheet2.this && this.destRange.firstRow() <= this.srcRange.lastRow() && this.destRange.lastRow() >= this.srcRange.lastRow();
			int rowStart = rowsBackward ? rowsToCopy - 1 : 0;
			int rowEnd = rowsBackward ? -1 : rowsToCopy;
			byte rowStep = (byte)(rowsBackward ? -1 : 1);
			for (int n = rowStart; n != rowEnd; n += rowStep) {
				CellRow srcRow = source.getRowObject(this.srcRange.firstRow() + n % srcRows);
				int destRowIndex = this.destRange.firstRow() + n;
				CellRow destRow = Sheet2.this.getOrCreateRow(destRowIndex);
				int colsToCopy = destCols;
				if (colsToCopy == srcCols) {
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
				boolean colsBackward = source == Sheet2.this && this.destRange.firstCol() <= this.srcRange.lastCol() && this.destRange.lastCol() >= this.srcRange.lastCol();
				int colStart = colsBackward ? colsToCopy - 1 : 0;
				int colEnd = colsBackward ? -1 : colsToCopy;
				byte colStep = (byte)(colsBackward ? -1 : 1);
				for (int n8 = colStart; n8 != colEnd; n8 += colStep) {
					int srcCol = this.srcRange.firstCol() + n8 % srcCols;
					Cell srcCell = srcRow == null ? null : srcRow.getCell(srcCol);
					int destCol = this.destRange.firstCol() + n8;
					Cell destCell = destRow.cells[destCol];
					CellStyle2 oldStyle = destCell == null ? (copyStyle ? Sheet2.this.workbook.getCellsAnchor() : Sheet2.this.resolveStyle(destRowIndex, destCol, 0)) : destCell.getStyle();
					CellStyle2 newStyle = oldStyle;
					com.mirafen.textlayout.FormatRecordArray runs = null;
					boolean derive = this.deriveStyles;
					if (copyStyle) {
						newStyle = source.workbook.getCellsAnchor();
						if (srcCell != null) {
							newStyle = srcCell.getStyle();
							if (copyContent) {
								runs = srcCell.getFormats();
							}
						}
						if (context.needsCopy()) {
							newStyle = (CellStyle2)newStyle.copyFor(context);
						}
						if (derive) {
							newStyle = Sheet2.this.workbook.formatTable.derive(newStyle, false);
						}
						if (Sheet2.this.calculating && this.calcDerive) {
							newStyle = Sheet2.this.workbook.formatTable.derive(newStyle);
						}
					}
					boolean srcRowLinked = srcCell != null && srcCell.isArrayFormula();
					boolean destRowLinked = destCell != null && destCell.isArrayFormula();
					boolean srcColLinked = srcCell != null && srcCell.isShared();
					boolean destColLinked = destCell != null && destCell.isShared();
					rowLinksMoved |= destRowLinked & move;
					boolean wantRowLinked = move ? srcRowLinked : (copyContent ? false : destRowLinked);
					boolean wantColLinked = move ? false : (copyContent ? false : destColLinked);
					if (move && srcRowLinked || move && srcColLinked || destRowLinked != wantRowLinked || destColLinked != wantColLinked || copyStyle && oldStyle != newStyle
							|| copyContent && srcCell != null && (srcCell.isBlank() || srcCell.hasFormula())) {
						// A formula cell is copied as a formula cell (see below), so a destination of
						// the other kind is replaced.
						boolean formulaKind = !(copyContent && srcCell != null && destCell != null
								&& srcCell.hasFormula() != destCell.hasFormula());
						if (destCell != null && destRowLinked == wantRowLinked && destColLinked == wantColLinked && formulaKind) {
							if (move && srcRowLinked) {
								destCell.setFormula(Sheet2.this.resolveView(destRowIndex, destCol, srcCell, context).formula);
							} else if (move && srcColLinked && destColLinked) {
								Cell linkedSource = srcCell;
								Cell linkedTarget = destCell;
							}
							if (copyStyle) {
								destCell.setStyle(newStyle);
							}
							if (copyContent) {
								if (srcCell != null) {
									destCell.copy(srcCell, context);
									// the contents only: the style stays the one chosen above
									destCell.setStyle(copyStyle ? newStyle : oldStyle);
									if (runs != null) {
										destCell.setFormats(runs);
									}
								} else {
									destCell.clearFormat();
								}
							}
						} else {
							Cell created;
							if (wantRowLinked) {
								created = events.createFormulaCell(Sheet2.this, copyStyle ? newStyle : oldStyle, destRowIndex, destCol, (FormulaSource) Sheet2.this.resolveView(destRowIndex, destCol, srcCell, context).formula);
							} else if (copyContent && srcCell != null && srcCell.hasFormula()) {
								// The formula keeps its relative references as offsets from its cell,
								// so the copy refers to the cells around its new place.
								created = events.createFormulaCell(Sheet2.this, copyStyle ? newStyle : oldStyle, destRowIndex, destCol, (FormulaSource) srcCell.getFormula().copyFor(context));
							} else {
								created = new Cell(Sheet2.this, copyStyle ? newStyle : oldStyle);
							}
							if (copyContent) {
								if (srcCell != null) {
									created.copy(srcCell, context);
									created.setStyle(copyStyle ? newStyle : oldStyle);
									if (runs != null) {
										created.setFormats(runs);
									}
								}
							} else if (destCell != null) {
								created.copy(destCell, context);
							}
							destCell = created;
							destRow.cells[destCol] = created;
						}
						if (destCell != null) {
							destCell.stamp(stamp);
							// a formula cell copied from another place keeps its new position
							destCell.setPosition(destRowIndex, destCol);
							if (!destCell.isBlank() && !destCell.isShared() && destCell.getStyle() == Sheet2.this.workbook.getCellsAnchor()) {
								destRow.cells[destCol] = null;
								Sheet2.this.workbook.changeStamp.invalidate();
							}
						}
					} else if (destCell != null) {
						if (srcCell == null) {
							if (this.mode == 7) {
								destRow.cells[destCol] = null;
								Sheet2.this.workbook.changeStamp.invalidate();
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
						if (destCell.isArrayFormula()) {
							if (move) {
								if (removable) {
									destRow.cells[destCol] = null;
									Sheet2.this.workbook.changeStamp.invalidate();
									continue;
								}
								Cell replacement = new Cell(Sheet2.this, destCell.getStyle());
								replacement.copy(destCell, context);
								destRow.cells[destCol] = replacement;
								replacement.stamp(stamp);
							} else {
								destCell.stamp(stamp);
							}
						} else if (destCell.isShared()) {
							if (move) {
								if (removable) {
									destRow.cells[destCol] = null;
									Sheet2.this.workbook.changeStamp.invalidate();
									continue;
								}
								Cell replacement = new Cell(Sheet2.this, destCell.getStyle());
								replacement.copy(destCell, context);
								destRow.cells[destCol] = replacement;
								replacement.stamp(stamp);
							} else {
								destCell.stamp(stamp);
							}
						} else if (removable) {
							destRow.cells[destCol] = null;
							Sheet2.this.workbook.changeStamp.invalidate();
						}
					}
					if (move && copyContent && copyStyle && srcCell != null && srcCell.isMarked() && destCell != null) {
						destCell.setMarked(true);
					}
				}
				Sheet2.this.cellFormats.updateRow(destRowIndex);
			}
			Sheet2.this.shrink();
			int wholeCopies = 0;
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
				Sheet2.this.rebuildLayout(false, true);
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

		RangeCopier(RangeBase rangeRef2, Sheet2 srcSheet, RangeBase srcRange,
				Sheet2 destSheet, short n, boolean bl, short s, boolean bl2, boolean bl3, boolean bl4) throws CellException, com.mirafen.collation.CollationException, RangeCopyException {
			this.destRange = new Range(rangeRef2);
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
			Sheet2.this.setFormat(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol(), n);
			Sheet2 xL2 = srcSheet;
			short recordFlags = 0;
			if ((this.mode & 4) != 0) {
				recordFlags = (short)(recordFlags | 1);
				if (srcRange.isSingleCell()) {
					Cell a2 = Sheet2.this.getCell(rangeRef2.firstRow(), rangeRef2.firstCol());
					Cell a3 = Sheet2.this.getCell(rangeRef2.lastRow(), rangeRef2.lastCol());
					if (a2 != null && a3 != null && a2.isMerged() && a3.isMerged()) {
						SpatialIndex.Result iterator = Sheet2.this.iterateItemsIn(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol());
						CellRecord n1 = (CellRecord)iterator.current();
						if (n1 != null && n1.getTop2() == rangeRef2.firstRow() && n1.getLeft() == rangeRef2.firstCol()
								&& n1.getBottom() == rangeRef2.lastRow() && n1.getRight() == rangeRef2.lastCol()) {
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
				do {
					this.clearChains();
					SpatialIndex.Result charIter = Sheet2.this.cellGrid.spanOf(null, srcRange, rangeRef2);
					if (xL2 == Sheet2.this) {
						while (charIter.hasNext()) {
							CellRecord rec = (CellRecord)charIter.next();
							boolean bl6 = rec.overlapsRange(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol());
							boolean bl7 = rec.overlapsRange(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol());
							if (!bl6 && rec.overlaps(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol()) || !bl7 && rec.overlaps(rangeRef2.firstRow(), rangeRef2.firstCol(), rangeRef2.lastRow(), rangeRef2.lastCol())) {
								this.applyEntry(rec);
							}
							if (rec.isFrozen()) continue;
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
						SpatialIndex.Result charIter2 = xL2.cellGrid.spanOf(null, srcRange);
						while (charIter2.hasNext()) {
							CellRecord rec = (CellRecord)charIter2.next();
							if (rec.overlapsRange(srcRange.firstRow(), srcRange.firstCol(), srcRange.lastRow(), srcRange.lastCol())) {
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
						SpatialIndex.Result charIter3 = Sheet2.this.cellGrid.spanOf(null, rangeRef2);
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

    /** Moves a block of cells by a row or column offset and updates the cell records affected by the move. */
    private class RangeShifter {

        private boolean keepLinks;
        private int shiftFlags;
        private CellRecord.Change cursor;

        private void clearChains() {

            RegionFactory.release(insertList);
            RegionFactory.release(moveList);
            RegionFactory.release(shiftInList);
            RegionFactory.release(shiftOutList);
            RegionFactory.release(removeList);
            RegionFactory.release(mergeList);
            RegionFactory.release(splitList);
            RegionFactory.release(spanList);
            RegionFactory.release(edgeList);
            cursor = null;
        }

        private CellRecord insertList;
        private CellRecord moveList;
        private CellRecord shiftInList;
        private CellRecord shiftOutList;
        private CellRecord removeList;
        private CellRecord mergeList;
        private CellRecord splitList;
        private CellRecord spanList;
        private CellRecord edgeList;

        private boolean deleteMode;
        private boolean insertMode;
        private boolean fixedEdge;
        private int endCol;
        private int startCol;
        private int startRow;
        private int endRow;
        private int rowShift;
        private int colShift;
        private boolean noShift;
        private final CellRecord.ChangeSet listener;

        RangeShifter(int startRow, int startCol, int endRow, int endCol, int rowShift, int colShift, boolean insertMode, boolean deleteMode, boolean keepLinks, boolean fixedEdge, int shiftFlags) throws CellException {

            listener = new RecalcTask();

            this.noShift = rowShift == 0 && colShift == 0;
            if(this.noShift) {
                return;
            }

            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.rowShift = rowShift;
            this.colShift = colShift;
            this.insertMode = insertMode;
            this.deleteMode = deleteMode;
            this.keepLinks = keepLinks;
            this.fixedEdge = fixedEdge;
            this.shiftFlags = shiftFlags;

            final boolean rightShift = (shiftFlags & 0x10) != 0;
            final boolean branchCount = (shiftFlags & 0x20) != 0;
            final boolean axis = colShift != 0;

            if(startRow < 0) {
                startRow = 0;
            }
            if(endRow > 1048575) {
                endRow = 1048575;
            }
            if(startCol < 0) {
                startCol = 0;
            }
            if(endCol > 16383) {
                endCol = 16383;
            }

            if(startRow <= endRow && startCol <= endCol) {

                final int dstRow = startRow + rowShift;
                final int dstLastRow = endRow + rowShift;
                final int dstCol = startCol + colShift;
                final int dstLastCol = endCol + colShift;

                final Range shiftedRange = new Range(startRow, startCol, endRow, endCol);
                final Range destinationRange = new Range(dstRow, dstCol, dstLastRow, dstLastCol);
                cursor = CellRecord.Change.createFlagged(Sheet2.this, startRow, startCol, endRow, endCol, Sheet2.this, dstRow, dstCol, insertMode, deleteMode);

                do {

                    releaseLinks();

                    SpatialIndex.Result it = cellGrid.spanOf(null, shiftedRange, destinationRange);

                    while(it.hasNext()) {

                        final CellRecord rec = (CellRecord) it.next();

                        final boolean oldSpan = rec.overlapsRange(startRow, startCol, endRow, endCol);
                        final boolean newSpan = rec.overlapsRange(dstRow, dstCol, dstLastRow, dstLastCol);

                        if(insertMode) {

                            if(!oldSpan && !newSpan) {

                                if(axis ? rec.getLeft() >= startCol : rec.getTop2() >= startRow) {

                                    queueForward(rec);

                                } else if(
                                        axis
                                        ? (rec.getLeft() < startCol && rec.getTop2() >= startRow && rec.getBottom() <= endRow)
                                        : (rec.getTop2() < startRow && rec.getLeft() >= startCol && rec.getRight() <= endCol)

                                ) {

                                    if(rec.setVisible(axis)) {

                                        if(rec.isValid()) {

                                            listener.track(rec);
                                        } else {

                                            rec.undoChange(cursor);
                                            rec.copyFrom(moveList);
                                            moveList = rec;
                                        }

                                    } else {

                                        queueBackward(rec);
                                        if(rec.isDirty()) {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }
                                    }

                                } else {

                                    queueBackward(rec);
                                }

                            } else {

                                final int x3 = axis ? dstLastRow : 1048575;
                                final int y3 = axis ? 16383 : dstLastCol;

                                if(rec.overlapsRange(startRow, startCol, x3, y3)) {

                                    final boolean visibilityChanged = !branchCount && rec.setEnabled(axis);
                                    final boolean focusChanged = rightShift || visibilityChanged;
                                    final boolean leftEdge = (axis ? rec.getLeft() == startCol : rec.getTop2() == startRow);

                                    if(leftEdge && focusChanged && rec.matches(pickMode())) {

                                        rec.dropChange(cursor);
                                        rec.copyFrom(shiftOutList);
                                        shiftOutList = rec;

                                    } else if(leftEdge && focusChanged && rec.setLocked(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;

                                    } else if(rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;

                                    } else if(rec.isDirty()) {

                                        rec.copyFrom(edgeList);
                                        edgeList = rec;

                                    }
                                }
                            }

                            // a record that moves with the insertion must still fit inside the sheet
                            if(insertList == rec || moveList == rec) {

                                if(axis ? (16383 - colShift < rec.getRight()) : (1048575 - rowShift < rec.getBottom())) {
                                    throw new ShiftException(ShiftException.TOO_LARGE);
                                }
                            }

                        } else if(deleteMode) {

                            if(oldSpan || newSpan) {

                                if(oldSpan) {

                                    if(rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;

                                    } else if(rec.isDirty()) {

                                        rec.copyFrom(edgeList);
                                        edgeList = rec;

                                    }

                                } else {

                                    if(axis ? rec.getRight() >= startCol : rec.getBottom() >= startRow) {

                                        if(rec.setVisible(axis)) {

                                            rec.undoChange(cursor);
                                            rec.applyChange(cursor);
                                            rec.copyFrom(spanList);
                                            spanList = rec;

                                        } else if(!rec.isDirty()) {

                                            queueBackward(rec);
                                        } else if(rec.isEmpty2()) {

                                            rec.applyChange(cursor);
                                            rec.copyFrom(splitList);
                                            splitList = rec;
                                        } else {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }

                                    } else {

                                        if(rec.matches(pickMode())) {

                                            rec.addChange(cursor);
                                            rec.copyFrom(removeList);
                                            removeList = rec;

                                        } else if(rec.removeProperty((short) 7)) {

                                            rec.addChange(cursor);
                                            rec.copyFrom(removeList);
                                            removeList = rec;

                                        } else if(rec.setVisible(axis)) {

                                            rec.applyChange(cursor);
                                            rec.undoChange(cursor);
                                            rec.copyFrom(mergeList);
                                            mergeList = rec;

                                        } else {

                                            if(rec.isEmpty2()) {

                                                rec.applyChange(cursor);
                                                rec.copyFrom(splitList);
                                                splitList = rec;

                                            } else if(rec.isDirty()) {

                                                rec.copyFrom(edgeList);
                                                edgeList = rec;
                                            }
                                        }
                                    }
                                }

                            } else {

                                if(axis ? rec.getLeft() >= dstCol : rec.getTop2() >= dstRow) {

                                    queueForward(rec);

                                } else if(
                                        axis
                                        ? rec.getLeft() < dstCol && rec.getTop2() >= dstRow && rec.getBottom() <= dstLastRow
                                        : rec.getTop2() < dstRow && rec.getLeft() >= dstCol && rec.getRight() <= dstLastCol

                                ) {

                                    if(rec.setVisible(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;

                                    } else {

                                        queueBackward(rec);
                                        if(rec.isDirty()) {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }
                                    }

                                } else {

                                    queueBackward(rec);
                                }
                            }

                        } else {

                            if(oldSpan || newSpan) {

                                if(oldSpan) {

                                    if(!rec.isFrozen() && rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;
                                    }

                                } else {

                                    if(!rec.isFrozen() && rec.removeProperty((short) 7)) {

                                        rec.addChange(cursor);
                                        rec.copyFrom(removeList);
                                        removeList = rec;
                                    }
                                }

                            } else {

                                queueBackward(rec);
                            }
                        }
                    }

                    it.close();

                    if(insertMode) {

                        it = axis

                                ? cellGrid.spanOf(null, startRow, startCol - 1, endRow, startCol - 1)

                                : cellGrid.spanOf(null, startRow - 1, startCol, startRow - 1, endCol);

                        while(it.hasNext()) {

                            final CellRecord rec = (CellRecord) it.next();

                            if(axis

                                    ? rec.overlapsRange(startRow, 0, endRow, startCol - 1)
                                    : rec.overlapsRange(0, startCol, startRow - 1, endCol)

                                    ) {

                                if(!rightShift && rec.setSelected(axis) || branchCount) {

                                    if(rec.matches(pickMode())) {

                                        rec.dropChange(cursor);
                                        rec.copyFrom(shiftInList);
                                        shiftInList = rec;

                                    } else if(rec.setHidden(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;
                                    }
                                }
                            }
                        }

                        it.close();
                    }

                } while(listener.applyPendingPair(shiftedRange, destinationRange));
                return;
            }

            clearChains();
        }

        private void releaseLinks() {

            if(insertList != null) {

                insertList.flush();
                insertList = null;
            }

            if(moveList != null) {

                moveList.flush();
                moveList = null;
            }

            if(shiftInList != null) {

                shiftInList.flush();
                shiftInList = null;
            }

            if(shiftOutList != null) {

                shiftOutList.flush();
                shiftOutList = null;
            }

            if(removeList != null) {

                removeList.flush();
                removeList = null;
            }

            if(mergeList != null) {

                mergeList.flush();
                mergeList = null;
            }

            if(splitList != null) {

                splitList.flush();
                splitList = null;
            }

            if(spanList != null) {

                spanList.flush();
                spanList = null;
            }

            if(edgeList != null) {

                edgeList.flush();
                edgeList = null;
            }
        }

        private Selection2 pickMode() {

            if(!insertMode && !deleteMode) {
                throw new AssertionError();
            }
            if((rowShift != 0) == (colShift != 0)) {
                throw new AssertionError();
            }

            return rowShift == 0 ? Selection2.COLUMNS : Selection2.ROWS;
        }

        private void queueForward(final CellRecord rec) throws CellException {

            rec.mergeChange(cursor);
            if(rec.isValid()) {
                listener.track(rec);
            }
        }

        private void queueBackward(final CellRecord rec) throws CellException {

            rec.removeChange(cursor);
            if(rec.isValid()) {
                listener.track(rec);
            }
        }

        void applyShift() throws CellException, ShiftException, ReferenceException {

            if(noShift) {
                return;
            }

            if(startRow <= endRow && startCol <= endCol) {
                final boolean rowShift2 = rowShift != 0;
                final boolean colShift2 = colShift != 0;
                final int oldStartRow = startRow;
                final int oldEndRow = endRow;
                final int oldStartCol = startCol;
                final int oldEndCol = endCol;
                final int newStartRow = startRow + rowShift;
                final int newEndRow = endRow + rowShift;
                final int newStartCol = startCol + colShift;
                final int newEndCol = endCol + colShift;

                if(startRow < 0) {
                    startRow = 0;
                }
                if(endRow > 1048575) {
                    endRow = 1048575;
                }
                if(startCol < 0) {
                    startCol = 0;
                }
                if(endCol > 16383) {
                    endCol = 16383;
                }

                final Range oldRange = new Range(startRow, startCol, endRow, endCol);
                final Range newRange = new Range(newStartRow, newStartCol, newEndRow, newEndCol);
                final int rowStoreCount = getRowStoreCount();

                final boolean shiftRows = startRow == 0 && endRow == 1048575 && colShift != 0;
                final boolean shiftColumns = startCol == 0 && endCol == 16383 && rowShift != 0;

                try {
                    for(CellRecord rec = edgeList; rec != null; rec = rec.snapshot()) {

                        rec.matchesFlags(rowShift2, colShift2, (rowShift < 0) ? startRow + rowShift : startRow, (colShift < 0) ? startCol + colShift : startCol);
                    }

                    for(CellRecord rec = splitList; rec != null; rec = rec.snapshot()) {

                        if(rec.isDirty()) {

                            rec.matchesFlags(rowShift2, colShift2, this.startRow + rowShift, startCol + colShift);
                        }
                    }

                    for(CellRecord rec = insertList; rec != null; rec = rec.snapshot()) {

                        if(rec.isDirty()) {

                            if(rowShift2 && !rec.setVisible(false) || colShift2 && !rec.setVisible(true)) {
                                rec.matchesFlags(rowShift2, colShift2, this.startRow, startCol);
                            }
                        }
                    }

                    final Range[] destinationSpans = newRange.subtract(oldRange);

                    for(int i = 0; i < destinationSpans.length; i++) {

                        final Range rect = destinationSpans[i];

                        runBlock(rect.getTop2(), rect.getLeft(), rect.getBottom(), rect.getRight(), rect.isAllColumns(), (short) 6, (short) 7, false, false, true, false);
                    }

                    if(oldRange.getBottom() >= rowStoreCount) {
                        oldRange.setBottom(rowStoreCount - 1);
                    }

                    if(oldRange.getBottom() >= oldRange.getTop2()) {

                        ensureRows(oldRange.getBottom() + rowShift);

                        // walk rows and columns against the shift direction so cells are not overwritten
                        int dy = 1;
                        int dx = 1;
                        if(colShift > 0) {

                            oldRange.swapLeftRight();
                            dx = -1;
                        }

                        if(rowShift > 0) {

                            oldRange.swapTopBottom();
                            dy = -1;
                        }

                        int dstRow = oldRange.getTop2();
                        while(true) {

                            final CellRow rowObject = getRowObject(dstRow);
                            if(shiftColumns) {

                                setRow(dstRow, (CellRow) null);
                                setRow(dstRow + rowShift, rowObject);

                            } else {

                                if(rowShift == 0) {

                                    if(rowObject != null) {

                                        rowObject.moveSpan(startCol, startCol + colShift, endCol - startCol + 1);
                                        rowObject.shrink();
                                    }

                                } else {

                                    int factor = -1;
                                    if(rowObject != null) {

                                        factor = endCol;
                                        if(factor > rowObject.lastIndex()) {

                                            factor = rowObject.lastIndex();
                                        }
                                    }

                                    if(factor >= startCol) {

                                        final CellRow newRowObject = getOrCreateRow(dstRow + rowShift);
                                        newRowObject.growTo(factor + colShift);

                                        int col = oldRange.getLeft();
                                        final int lastCol = oldRange.getRight();

                                        while(true) {

                                            final Cell cell = rowObject.getCell(col);

                                            if(cell != null) {

                                                rowObject.setCell(col, null);
                                                newRowObject.setCell(col + colShift, cell);

                                            } else {

                                                newRowObject.clearCell(col + colShift);
                                            }

                                            if(col == lastCol) {
                                                break;
                                            }
                                            col += dx;
                                        }

                                    } else {

                                        final CellRow rowObject2 = getRowObject(dstRow + rowShift);
                                        if(rowObject2 != null) {

                                            rowObject2.clearSpan(startCol + colShift, endCol - startCol + 1);
                                        }
                                    }

                                    cellFormats.updateRow(dstRow);
                                    cellFormats.updateRow(dstRow + rowShift);
                                }
                            }

                            if(dstRow == oldRange.getBottom()) {

                                shrink();
                                break;
                            }
                            dstRow += dy;
                        }
                    }

                    if(shiftColumns) {

                        rowHeights.moveRange(startRow, startRow + rowShift, endRow - startRow + 1);
                        rowHeights.shrink();
                        columnInfo.splitAt(startRow + rowShift, startRow, endRow - startRow + 1);
                    }

                    if(shiftRows) {

                        colLabels.moveRange(startCol, startCol + colShift, endCol - startCol + 1);
                        colLabels.shrink();
                        colModel.splitAt(startCol + colShift, startCol, endCol - startCol + 1);
                    }

                    oldRange.setBounds2(startRow, startCol, endRow, endCol);
                    if(insertMode) {

                        // extend the row or column before the insertion into the inserted cells
                        boolean flag = false;
                        final Range insertedRange = new Range(startRow, startCol, endRow, endCol);
                        final Range edgeRange = new Range(insertedRange);

                        if(rowShift != 0) {

                            if(startRow != 0) {

                                edgeRange.setRows(startRow - 1, startRow - 1);
                                insertedRange.setBottom(startRow + rowShift - 1);
                                flag = true;
                            }

                        } else if(startCol != 0) {

                            edgeRange.setColumns(startCol - 1, startCol - 1);
                            insertedRange.setRight(startCol + colShift - 1);
                            flag = true;
                        }

                        if(flag) {

                            try {

                                applyRangeAndFinish(insertedRange, Sheet2.this, edgeRange, null, (short) 0, false, (short) 4, false, true);
                            } catch (CellEditException ex) {

                                throw new WrappedException(ex);
                            }

                            new ShiftNotifier(Sheet2.this, insertedRange, rowShift != 0).execute(false);
                        }

                    } else if(!deleteMode && calculating && fixedEdge) {

                        final Range[] destinationSpans2 = oldRange.subtract(newRange);
                        for(int i1 = 0; i1 < destinationSpans2.length; i1++) {

                            final Range rect = destinationSpans2[i1];

                            runBlock(rect.getTop2(), rect.getLeft(), rect.getBottom(), rect.getRight(), rect.isAllColumns(), (short) 0, (short) 7, true, false, true, false);
                        }
                    }

                    for(CellRecord n = insertList; n != null; n = n.snapshot()) {

                        n.clearRange(Sheet2.this, true);
                        n.setPosition(rowShift, colShift);
                        if(n.isDirty()) {

                            if(rowShift2 && !n.setVisible(false) || colShift2 && !n.setVisible(true)) {

                                n.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                            }
                        }
                        n.setRange(Sheet2.this, true);
                    }

                    for(CellRecord o = moveList; o != null; o = o.snapshot()) {

                        if(o.matches(pickMode())) {

                            throw new AssertionError();
                        }
                        o.clearRange(Sheet2.this, true);
                        if(deleteMode && colShift2 ? o.getRight() < startCol : o.getBottom() < startRow) {

                            if(colShift2) {

                                o.setTop(newStartCol - 1);
                            } else {

                                o.setLeft(newStartRow - 1);
                            }
                        } else {

                            o.setSize(rowShift, colShift);
                        }
                        o.setRange(Sheet2.this, true);
                    }

                    if(shiftInList != null && !insertMode) {

                        throw new AssertionError();
                    }

                    for(CellRecord rec = shiftInList; rec != null; rec = rec.snapshot()) {

                        if(colShift2 ? rec.getRight() != rec.getLeft() : rec.getBottom() != rec.getTop2()) {

                            throw new AssertionError();
                        }
                        for(int i = colShift2 ? colShift : rowShift; i > 0; i--) {

                            final CellRecord copy = rec.withFormat(pickMode(), false);
                            copy.setPosition(colShift2 ? 0 : i, colShift2 ? i : 0);
                            copy.setRange(Sheet2.this, false);
                        }
                    }

                    if(shiftOutList != null && !insertMode) {

                        throw new AssertionError();
                    }

                    for(CellRecord rec = shiftOutList; rec != null; rec = rec.snapshot()) {

                        if(colShift2 ? rec.getRight() != rec.getLeft() : rec.getBottom() != rec.getTop2()) {

                            throw new AssertionError();
                        }

                        if(rec.isDirty()) {

                            throw new AssertionError();
                        }

                        rec.setPosition(rowShift, colShift);
                        for(int i = colShift2 ? (-colShift) : (-rowShift); i < 0; i++) {

                            final CellRecord copy = rec.withFormat(pickMode(), true);
                            copy.setPosition(colShift2 ? 0 : i, colShift2 ? i : 0);
                            copy.setRange(Sheet2.this, false);
                        }
                    }

                    for(CellRecord rec = mergeList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Sheet2.this, true);
                        if(colShift2) {

                            rec.setHeight(newStartCol);
                            rec.setTop(newStartCol - 1);
                        } else {

                            rec.setWidth(newStartRow);
                            rec.setLeft(newStartRow - 1);
                        }
                        rec.setRange(Sheet2.this, true);
                    }

                    for(CellRecord t = splitList; t != null; t = t.snapshot()) {

                        t.clearRange(Sheet2.this, true);
                        if(colShift2) {

                            t.setHeight(newStartCol);
                        } else {

                            t.setWidth(newStartRow);
                        }

                        if(t.isDirty()) {

                            t.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                        }

                        t.setRange(Sheet2.this, true);
                    }

                    for(CellRecord rec = spanList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Sheet2.this, true);

                        rec.setPosition(rowShift, colShift);

                        if(colShift2) {

                            rec.setHeight(newStartCol);
                        } else {

                            rec.setWidth(newStartRow);
                        }

                        rec.setRange(Sheet2.this, true);
                    }

                    for(CellRecord rec = edgeList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Sheet2.this, true);
                        rec.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                        rec.setRange(Sheet2.this, true);
                    }

                    for(CellRecord r = removeList; r != null; r = r.snapshot()) {

                        r.clearRange(Sheet2.this, false);
                    }

                    if(keepLinks && (rowShift | colShift) != 0) {

                        notifyEdit(workbook, sheetIndex, oldStartRow, oldStartCol, sheetIndex, oldEndRow, oldEndCol,
                                workbook, sheetIndex, oldStartRow + rowShift, oldStartCol + colShift, sheetIndex,
                                oldEndRow + rowShift, oldEndCol + colShift,
                                (insertMode ? 128 : 0) | (deleteMode ? 1 : 0) | shiftFlags, true);
                    }

                } finally {

                    listener.finishAll();

                    clearChains();

                    workbook.resetRanges();

                }

                if(shiftColumns || shiftRows) {

                    rebuildLayout(false, true);

                } else {

                    refreshRange(oldRange.getTop2(), oldRange.getBottom(), false, true);
                    oldRange.shift(rowShift, colShift);
                    oldRange.clampToSheet();
                    refreshRange(oldRange.getTop2(), oldRange.getBottom(), false, true);
                }

                endUpdate();

                workbook.refresh();

                workbook.notifyChanged();
            }
        }
    }
 
    private class SheetAccessor 
      extends AbstractArray
      implements SheetAccess
    {
      Sheet2 region() {
        return Sheet2.this;
      }
      
      public boolean hasCopy(CopyInfo info) {
        return info.hasCopy(Sheet2.this);
      }

      public Copyable copyFor(CopyInfo info) {
        return info.hasCopy(Sheet2.this) ? 
                      ((Sheet2)info.getCopy(Sheet2.this)).changeTracker :
                      (SheetAccessor)clone(info);
      }
      
      public void addCopy(Copyable access, CopyInfo info) {
        info.register(Sheet2.this, ((SheetAccessor)access).region());
      }

      @Override
      public CellArray newInstance(CopyInfo infoo) {
        CopyInfo newInfo = SheetCopyInfo.forSheet(
          infoo, 
          Sheet2.this.getCurrentState()
        );
        return ((Sheet2)Sheet2.this.newInstance(newInfo)).changeTracker;
      }

      @Override
      public void copy(CopyableValue const1, CopyInfo info) {
        super.copy(const1, info);
        
        Sheet2 addressR = ((SheetAccessor)const1).region();        
        Sheet2.this.cellGrid.copy(addressR.cellGrid, info);

        Sheet2.this.colListeners.copy(addressR.colListeners, info);
        Sheet2.this.mergeRanges.assignCopy(addressR.mergeRanges, info);
        
        Sheet2.this.flags = 
          addressR.flags;
      }
      
      public void flush() throws AccessException {
        if (!Sheet2.this.isSheetLocked(1)) {
          throw new AccessException(
            AccessException.READ_ONLY
          );
        }
      }
      
      public void addCell(FormattedCell cx) throws AccessException {
      }
      
      public void applyCell(FormattedCell cx, short type) throws AccessException {
        boolean vetok = false;
        switch (type) {          
          case 0: {
            DrawableObject graphic = cx.drawable;
            if (!graphic.readOnly) {
              vetok = Sheet2.this.isSheetLocked(1) || !graphic.locked;
            }
            break;
          }
        
          case 5:
            if (cx.drawable != null) {
              DrawableObject sheetData = cx.drawable;
              vetok = Sheet2.this.isSheetLocked(1) || !sheetData.locked;
            }
            break;
        }
        if (!vetok) {
          throw new AccessException(
            AccessException.READ_ONLY
          );
        }
      }

      public Anchor merge(Anchor cORe, com.mirafen.drawing.ShapeMarker pc) {
        if (cORe == null) {
          cORe = new ObjectAnchor((ResizableBounds) pc, Sheet2.this);
        } else {
          ((ObjectAnchor) cORe).loadFrom((ResizableBounds) pc, Sheet2.this);
        }
        return cORe;
      }

      public com.mirafen.drawing.ShapeMarker getFormat(Anchor cORe) {
        return new ResizableBounds(
          (ObjectAnchor) cORe, Sheet2.this);
      }
      
      public void setBounds(Anchor base, Rect area) {
        ObjectAnchor adaptor = (ObjectAnchor) base;

        area.top = (int) Sheet2.this.columnInfo.lengthUpTo(
          adaptor.getTop2(), adaptor.startRow);
      
        area.bottom = (int) Sheet2.this.columnInfo.lengthUpTo(
          adaptor.getBottom(), adaptor.endRow);
      
        area.left = (int) Sheet2.this.colModel.lengthUpTo(
          adaptor.getLeft(), adaptor.startCol);
      
        area.right = (int) Sheet2.this.colModel.lengthUpTo(
          adaptor.getRight(), adaptor.endCol);
      }
      
      // twips scaled by 635 give EMUs
      public void clipBounds(Anchor base, Rect area) {
        ObjectAnchor adaptor = (ObjectAnchor) base;

        area.top = (int) (Sheet2.this.columnInfo.pixelsUpTo(
          adaptor.getTop2(), adaptor.startRow) * 635L);
      
        area.bottom = (int) (Sheet2.this.columnInfo.pixelsUpTo(
          adaptor.getBottom(), adaptor.endRow) * 635L);
      
        area.left = (int) (Sheet2.this.colModel.pixelsUpTo(
          adaptor.getLeft(), adaptor.startCol) * 635L);
      
        area.right = (int) (Sheet2.this.colModel.pixelsUpTo(
          adaptor.getRight(), adaptor.endCol) * 635L);
      }
      
      public void setSpan(Anchor cORe, com.mirafen.textlayout.Span r) {
        setBounds(cORe, Sheet2.this.formatTable);
        r.width = Sheet2.this.formatTable.width();
        r.height = Sheet2.this.formatTable.height();
      }
      
      public void clipSpan(Anchor cORe, com.mirafen.textlayout.Span r) {
        clipBounds(cORe, Sheet2.this.formatTable);
        r.width = Sheet2.this.formatTable.width();
        r.height = Sheet2.this.formatTable.height();
      }

      public void applyBounds(
        Anchor cORe, Rect area)
      {
        ObjectAnchor adaptor = (ObjectAnchor) cORe;

        Sheet2.this.readAnchor(
          adaptor, area.top, area.left, area.bottom, area.right);
      }
      
      public void offsetBounds(
        Anchor cORe, Rect area)
      {
        ObjectAnchor adaptor = (ObjectAnchor) cORe;

        Sheet2.this.writeAnchor(
          adaptor, area.top, area.left, area.bottom, area.right);      	
      }

      public void setSize(
        Anchor cORe, long width, long height)
      {
        setBounds(cORe, Sheet2.this.formatTable);
      
        Sheet2.this.formatTable.right = 
          (int) (Sheet2.this.formatTable.left + width);
      
        Sheet2.this.formatTable.bottom = 
          (int) (Sheet2.this.formatTable.top + height);
      
        applyBounds(cORe, Sheet2.this.formatTable);
      }

      public void setOrigin(
        Anchor cORe, long startX, long startY)
      {
        clipBounds(cORe, Sheet2.this.formatTable);
      
        Sheet2.this.formatTable.right = 
          (int) (Sheet2.this.formatTable.left + startX);
      
        Sheet2.this.formatTable.bottom = 
          (int) (Sheet2.this.formatTable.top + startY);
      
        offsetBounds(cORe, Sheet2.this.formatTable);
      }
      
      public void removeCell(FormattedCell cx) {
        DrawableObject graphic = cx.drawable;
      
        if (graphic == null) {
          cx.drawable = graphic = new DrawableObject(cx);
        }
        // The pre-increment makes flags hold the last id handed out, so after a fresh sheet with
        // flags 0 the first id is 1. A DrawableObject is created on demand when the cell has none.
        graphic.id = ++ Sheet2.this.flags;
      }
      
      public void moveCell(FormattedCell cx) {

        if (cx.sheet == Sheet2.this.getCurrentState()) {      
          DrawableObject graphic = cx.drawable;
          
          Sheet2.this.mergeRanges.ensureSize(graphic.id + 1);
          
          Sheet2.this.mergeRanges.setAt(graphic.id, cx);
        
          if (graphic.id > Sheet2.this.flags) {
            Sheet2.this.flags = graphic.id;
          }    
          if (cx.isIndexed()) {
            Sheet2.this.cellGrid.add(graphic.entry());
          }
        }
      }
      
      public void updateCell(FormattedCell cx) {

        if (cx.sheet == Sheet2.this.getCurrentState()) {      
          DrawableObject graphic = cx.drawable;

          Sheet2.this.mergeRanges.setAt(
            graphic.id, null);
    
          if (cx.isIndexed()) {
            Sheet2.this.cellGrid.remove(graphic.entry());
          }
        }
      }

      public void commitCell(FormattedCell cx) {
        if (cx.sheet == Sheet2.this.getCurrentState()) {
          DrawableObject graphic = cx.drawable;
          Sheet2.this.cellGrid.remove(
            graphic.entry());
        }
      }

      public void discardCell(FormattedCell cx) {
        if (cx.isIndexed() 
         && cx.sheet == Sheet2.this.getCurrentState()) {

          DrawableObject graphic = cx.drawable;
          if (graphic != null) {
            Sheet2.this.cellGrid.remove(graphic.entry());
          }
        }
      }
      
      public void validateCell(FormattedCell cx) {
        if (cx.isIndexed()
        && cx.sheet == Sheet2.this.getCurrentState()) {
        
          DrawableObject graphic = cx.drawable;
          if (graphic != null) {
            Sheet2.this.cellGrid.add(graphic.entry());
          }
        }
      }
      
      public void lockCell(FormattedCell cx) {
        if (cx.sheet == Sheet2.this.getCurrentState()) {        
          DrawableObject graphic = cx.drawable;          
          Sheet2.this.cellGrid.add(
            graphic.entry()
          );
        }
      }
        
      public void reindex() {
        Sheet2.this.reindexObjects();
      }

      public DrawingDocument getDocument() {
        return new SheetNote(Sheet2.this.workbook);
      }
 
      public FillContainer findBlock(Workbook2 wb) {
        return new DocumentView (Sheet2.this, wb);
      }

      public com.mirafen.drawing.Sheet createStyle(
        Workbook2 wb, int id, com.mirafen.collation.ReadContext antiLock)
      {
        return new com.mirafen.drawing.Sheet(
          this, wb, id, antiLock);
      }
    }
    
    public static class SheetArray
        extends com.mirafen.collation.ObjectArray
    {
      private Sheet2 [] slots;

      public static class SheetArrayCopier
        extends com.mirafen.collation.ObjectArray.DefaultArrayStrategy
      {
        @Override
        public void copyElements (
          Object[] src, Object[] des, int s, com.mirafen.collation.ObjectArray c, int primary, CopyInfo info)
        {
          Sheet2[] sheets = (Sheet2[])src;
          Sheet2[] sheets2 = (Sheet2[])des;
          
          if (info != null && !info.isShallow()) {
            for (int i=0; i<s; i++) {
              des[i] = 
                sheets[i].clone(info);
            }
          } else {
            int i=0;

            for (; i<s; i++) {
              final Sheet2 sheet1 = sheets[i];
              if (sheet1 == null) {               
                sheets2[i] = null;
              } else {
                Sheet2 sheet2 = sheets2[i];
                if (sheet2 != info.getCopy(sheet1)) 
                {
                  if (sheet2 != null && sheet2.getClass() == sheet1.getClass()) {
                    info.register(sheet1, sheet2);
                    sheet2.copyFrom(sheet1, info);
                  } else {
                    sheet2 = (Sheet2)sheet1.newInstance(info);
                    sheets2[i] = sheet2;
                  }
                  sheet2.sheetIndex = i;
                }
              }
            }
          }
        }
      }

      @Override
      public CellArray newInstance(CopyInfo info) {
        return new SheetArray();
      }

      // the high bit of each map entry is ignored
      void reorder(int[] map) {
        Sheet2[] sheets = 
          new Sheet2 [slots.length];

        for (int i=0; i<map.length; i++) {
          sheets[map[i] & 0x7FFFFFFF] = slots[i];
        }
        System.arraycopy(sheets, 0, slots, 0, slots.length);
      }

      @Override
      protected void setElements(Object[] args) {
        super.setElements(args);
        slots = (Sheet2[])args;
      }

      public Sheet2 sheet(int offset) {
        return slots[offset];
      }

      public SheetArray() {
        super(
          Sheet2.class,
          new SheetArrayCopier ()
        );
      }
    }

private final class SheetItems
  extends AbstractArray
{
  private final com.mirafen.collation.NestedArray items = 
    new com.mirafen.collation.NestedArray(SheetView.class);
  
  private Sheet2 region() {
    return Sheet2.this;
  }

  @Override
  public CellArray newInstance(CopyInfo info) {
    return ((Sheet2)info.getCopy(Sheet2.this)).new SheetItems();
  }

  @Override
  public void copy(CopyableValue const1, CopyInfo info) {
    SheetItems destination = (SheetItems)const1;

    if (!info.isShallow()) {
      items.copy(
        destination.items, info);
    } else {
      item(0).copy(destination.item(0), info);    
      
      if (destination.region().workbook == Sheet2.this.workbook) {
        for (int i=1; i<destination.count(); i++) {
          SheetView sheet = destination.item(i);
          items.put(
            i, sheet != null ? 
             sheet.clone(info) : null
          );
        }
        int max = destination.count();
        for (int i=max; i<count(); i++) {
          items.put(i, null);
        }
      } else {
        for (int i=1; i<Sheet2.this.workbook.namedStyleCount(); i++) {
          SelectionModel srcSheet = Sheet2.this.workbook.namedStyle(i);

          if (srcSheet == null) {
            items.put(i, null);
          } else {
            add(new SheetView(Sheet2.this, srcSheet));
          }
        }
      }
    }
  }
 
  SheetView add(SheetView sheet) {
    items.put(
      sheet.getOwner().getIndex(), sheet);
    return sheet;
  }

  void remove(SheetView sheet) {
    items.put(sheet.getOwner().getIndex(), null);
  }
  
  SheetView item(int index) {
    return (SheetView) items.get(index);
  }
  
  SheetView first() {
    return item(0);
  }

  int count() {
    return items.size();
  }
  
  SheetItems() {
    add(new SheetView (
      Sheet2.this, Sheet2.this.workbook.selection));
  }
}


    private SheetListener sheetListener;
    public StringParser dataSet;
    CellStyle2[] defaultFormats;
    CellStyle2[] columnModels;
    CellStyle2[] rowFormats;
    Range cellIndex2;
    boolean modified;
    int[] keyCache;
    int[] colWidths;
    private Cell activeCell;
    private int mutationCount;
    public final Workbook workbook;
    int topRow;
    int leftCol;
    EditorCellState cellState;
    int rowDimWidth;
    int colDimHeight;
    int dimFlags;
    int sheetIndex;
    public boolean lockedFlag;
    boolean locked;
    int protectionFlags;
    boolean protectionChanged;
    short passwordHash;
    private int stateFlags;
    short calcMode;
    public short visibility;
    String comment;
    String tag;
    public RunList colModel;
    int updateCount;
    public final ConditionalRuleSet.ConditionalRuleSetArray dependencies = new ConditionalRuleSet.ConditionalRuleSetArray();
    private EditState editState = new EditState();
    private EditState layoutTask = new EditState();
    private com.mirafen.collation.StateHolder clipboard;
    private NestedArray commentStore;
    private NestedArray linkStore;
    private EditState tempStates = new EditState();
    private final WorkbookHost formatter;
    CellStyle2 boxA;
    CellStyle2 boxB;
    CellStyle2 boxC;
    public com.mirafen.collation.StateHolder drawObjects;
    boolean loaded;
    public GRObject activeObject;
    boolean addressColumns = false;
    private byte[] imageBytes;
    private int imageSize;
    private ArrayList objectList;
    private boolean recalcAlways;
    private TableList previewCache;
    public String codeName;
    CellStyle2[] auxFormats;
    boolean active;
    short[] outlineLevels;
    EditorCellState evalState;
    boolean dirty;
    boolean visible;
    short viewScale;
    short gridColor;
    public short tabColor;
    String description;
    int version;
    CellStyle2 defaultStyle;
    /** the default styles of whole rows and whole columns, as a style fill leaves them */
    CellStyle2 rowStyle;
    CellStyle2 columnStyle;
    boolean selected;
    boolean printPending = false;



	/***
	 * The currently selected range.
	 */
	public Range selection = new Range();

	public com.mirafen.textlayout.Rect formatTable = new com.mirafen.textlayout.Rect();

	boolean recalcPending2;

	short[] columnFlags = new short[1];

	private Range cellIndex = new Range();

	private Range rangeB = new Range();

	// Handles for moving selection and row/column
	private RangeShifter eventHandler;

	int colCount;

	// Top of the row span that needs a layout scan.
	int lastRow;

	// Bottom of the row span that needs a layout scan.
	int lastCol;

	int rowUnitSize = 7;

	int verticalDpi = 96;

	int horizontalDpi = 96;

	private final SheetAccessor changeTracker = new SheetAccessor();

	boolean calculating;

	boolean updating;

	short defaultAlign;

	private int cursorState = 255;

	TextCellList rowHeights = new TextCellList();

	TextCellList colLabels = new TextCellList();


	// Alternate sheet name.
	String sheetName2;

	public RunList columnInfo;

	// Cell rows of this sheet.
	public CellRow.CellRowList cellFormats = new CellRow.CellRowList();

	private final Cell.CellFactory cellFactory = new Cell.CellFactory();

	private com.mirafen.collation.StateHolder formatProvider;

	private boolean recalcPending;

	public final com.mirafen.collation.NestedArray mergeRanges = new com.mirafen.collation.NestedArray(
			com.mirafen.drawing.FormattedCell.class);

	public final RegionFactory cellGrid = new RegionFactory();

	public final RegionFactory colListeners = new RegionFactory();

	static final boolean ASSERTIONS_DISABLED = !Sheet2.class.desiredAssertionStatus();

	public final DataValidation.ValidationArray lockTracker = new DataValidation.ValidationArray();

	public String sheetTitle;
  public Range selectedRange = new Range();
  boolean changed;
  int[] rowMap;
  short[] styleMap;
  int firstRow;
  int firstColumn;
  int lastRowIndex;
  int lastColumnIndex;
  int sheetKind;
  public short sheetState;
  int flags;
  private boolean frozen;
  private ImageRegistry infoCache;

	int columnCount;

	public short alignment;

    private RangeStyler blockEdit;
    private RangeCopier rangeEdit;


    CellStyle2[] boxF;
    CellStyle2[] boxG;
    CellStyle2[] boxH;

    // sort state
    Range activeRange;
    boolean sortByRows;
    int[] sortKeys;
    int[] sortBuffer;
    int sortKeyCount;
    short[] sortTypes;
    int sortFirst;
    int sortLast;

    public final CellRow.CellRowList rows = cellFormats;


    private com.mirafen.collation.NestedArray attachedObjects;
    private com.mirafen.collation.NestedArray drawingObjects;
    private com.mirafen.collation.NestedArray chartObjects;

    HeaderFooter headerFooter;


    private boolean calcPending;

    CellStyle matrix;

    public final com.mirafen.collation.NestedArray sharedObjects = new com.mirafen.collation.NestedArray(Object.class);




   public com.mirafen.collation.TextBuffer textBuffer = new com.mirafen.collation.TextBuffer();


   /** Number of order entries used by the last reorder. */
   int rowCountHint;

   private com.mirafen.collation.NestedArray functionRegistry = new MergedRegion.RegionArray();

   private com.mirafen.collation.NestedArray chartRegistry = new com.mirafen.collation.NestedArray(Worksheet.class);

   public GRObject selectedObject;
	private NestedArray pendingObjects;

	CellStyle2 rowGridStyle;
	CellStyle2 columnGridStyle;
	CellStyle2 cellGridStyle;


    int colW;
    String name;
    public GRObject grObject;
  private com.mirafen.collation.NestedArray rowCache;
  private com.mirafen.collation.NestedArray colCache;
  private SheetItems sheetItems;


	protected Sheet2(Sheet2 source, com.mirafen.collation.CopyInfo copy) {

		super(source, copy);

		this.functionRegistry = new MergedRegion.RegionArray();
		this.chartRegistry = new com.mirafen.collation.NestedArray(
				Worksheet.class);
		this.workbook = (Workbook) source.workbook.copyFor(copy);
		this.formatter = new WorkbookHost();
		initFields();
		initSheetObjects();

		if (!copy.isShallow()) {
			dirty = workbook.embedded;
			name = source.name;
			sheetName2 = source.sheetName2;
		}
	}


   protected Sheet2(Workbook workbook, int index, boolean dirty)
   {
      this.workbook = workbook;
      formatter = new WorkbookHost();
      initFields();

      this.dirty = dirty;
      sheetIndex = index;
      sheetName2 = "";
      name = "";

      columnInfo = new RunList(this, false);
      colModel = new RunList(this, true);
      linkRunLists();

      resetDefaults();

      headerFooter = new HeaderFooter(this);

      initSheetObjects();
      endUpdate();
   }

    public static Sheet2 cast(Sheet2 s)
    {
        return s != null ? s : null;
    }

    public final SheetAccess handle()
    {
        return changeTracker;
    }

    public static Sheet2 fromHandle(SheetAccess s)
    {
        return ((SheetAccessor)s).region();
    }

    public static byte formatVersion() { return 7; }

    public void setScale(int scale)
    {
        this.headerFooter.getFooterSection().setScale(scale);
    }

    public GRObject addObject(short objectType, double left, double top,
            double width, double height) throws CellException
    {
        if (!GRObject.isValidObjectType(objectType))
            throw new CellException((short) 37);

        Rect rect = new Rect();
        rect.set(left, top, width, height);
        FormattedCell obj;

        switch (objectType)
        {
            case 0:
                obj = this.getCurrentState().addControl((short) 2, rect);
                break;
            case 1:
                obj = this.getCurrentState().addControl((short) 0, rect);
                break;
            case 2:
                obj = this.getCurrentState().addControl((short) 1, rect);
                break;
            case 4:
                obj = this.getCurrentState().addShape((short) 5, rect);
                break;
            case 5:
                obj = this.getCurrentState().addControl((short) 3, rect);
                break;
            case 6:
                obj = this.getCurrentState().addShape((short) 6, rect);
                break;
            case 7:
            case 8: // a picture as getType reports it (copies of an object pass its getType)
                obj = this.getCurrentState().addPicture(rect);
                break;
            case 10:
                obj = this.getCurrentState().addShape((short) 10, rect);
                break;
            case 20:
                obj = this.getCurrentState().addShape((short) 20, rect);
                break;
            default:
                throw new UnsupportedObjectException();
        }
        // a control answers the kind it was added as (GRObject.getType reads it back)
        if (obj instanceof ObjectContext && obj.style == 2)
            ((ObjectContext) obj).objectKind = objectType;

        return obj.drawable.getObject();
    }

    public void setRowScale(int scale)
    {
        headerFooter.getHeaderSection().setScale(scale);
    }

    public void applyStyle(int firstRow, int firstCol, int lastRow, int lastCol,
            int format, int color, int styleMask) throws CellException
    {
        // The cell features, the font color and the style flags of the range are written
        // through a style state.
        CellStyle state = new CellStyle(workbook);
        state.setFeatures(format);
        state.getFont().setColor(new ColorIndex(color));
        state.setStyleMask((short) styleMask);
        state.clearRange(this, firstRow, firstCol, lastRow, lastCol);
    }

    public void setValues(int left, int top, int right, int bottom, double[][] value) throws CellException
    {
        ensureRows(right);
        for (int r = left; r <= right; r++)
        {
            this.getOrCreateRow(r).growTo(bottom);
            for (int c = top; c <= bottom; c++)
            {
                this.setNumber(r, c, value[r-left][c-top]);
            }
        }
    }

    public void getValues(int left, int top, int right, int bottom, double[][] value) throws CellException
    {
        for (int r = left; r <= right; r++)
        {
            for (int c = top; c <= bottom; c++)
            {
                value[r-left][c-top] = this.getCellNumber(r, c, true);
            }
        }
    }

    public void copyRange(int destLeft, int destTop, int destRight,
                          int destBottom, Sheet2 source, int sourceLeft,
                          int sourceTop, int sourceRight, int sourceBottom, boolean paste, short options, boolean clip, boolean rename) throws CellException
    {
        rangeB.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
        this.cellIndex.set(destLeft, destTop, destRight, destBottom);
        replayRange(cellIndex, source, rangeB, null, (short) 7, paste, options, clip, false, rename);
    }

    public RangeRef getRange()
    {
        // the used area of the sheet
        this.selection.setBounds2(getFirstRow(), 0, Math.max(getLastRow(), 0), Math.max(getLastColumn(), 0));
        return new RangeRef(this.selection, this);
    }

    public Workbook getBook()
    {
        return this.workbook;
    }

    public int getRowLevel(int row)
    {
        return this.columnInfo.levelAt(row);
    }

    public String getColumnLabel(int column)
    {
        return this.colLabels.getText(column);
    }

    public int getRowSize(int row)
    {
        return this.columnInfo.sizeAt(row);
    }

    public ConditionalRule[] collectViews(RangeBase[] ranges)
    {
        RangeBase r;
        int n = -1;
        for (int i = 0; i < ranges.length; i++)
        {
            r = ranges[i];
            int ret = this.findOwner(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
            if (ret == -2 || ret != -1 && n != -1 && ret != n)
            {
                n = -2;
                break;
            }
            if (ret != -1)
                n = ret;
        }
        if (n >= 0)
            return this.getRangeList(n).copyRules(getBook().getCopyContext());
        else if (n == -1)
            return new ConditionalRule[0];
        // The ranges belong to different rule sets: return a single empty rule.
        ConditionalRule r3 = new ConditionalRule(this);
        r3.setRuleType((short)0);
        r3.setOperator((short)0);
        return new ConditionalRule[] { r3 };
    }

    // Returns the index of the single rule set whose range fully holds the area, -1 if none, -2 if ambiguous.
    public int findOwner(int top2, int left2, int bottom2, int right2)
    {
        int ret = -1;
        ConditionalRuleSet r;
        for (int i = this.getRangeListCount() - 1; i >= 0; i--) {
            r = this.getRangeList(i);
            if (r.covers(top2, left2, bottom2, right2)) {
                for (int j = r.countRanges() - 1; j >= 0; j--) {
                    final Range r2 = r.getRect(j);
                    if (r2.intersects(top2, left2, bottom2, right2)) {
                        if (ret != -1 || !r2.contains(top2, left2) || !r2.contains(bottom2, right2)) {
                            return -2;
                        } else {
                            ret = i;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public void applyViews(ConditionalRule[] r, RangeBase[] ranges)
    {
        this.clearRanges(ranges);
        this.mergeRuleSet(r, ranges);
    }

    public void addRuleSet(ConditionalRuleSet r)
    {
        this.dependencies.add(r);
    }

    public void clearRanges(RangeBase[] ranges)
    {
        for (int i = 0; i < ranges.length; i++)
            this.clearRange(ranges[i]);
    }

    public void clearRange(final RangeBase r)
    {
        this.clearCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
    }

    public void clearCells(int top, int left, int bottom, int right)
    {
        this.refreshRange(top, bottom, false, true);
        ConditionalRuleSet r2;
        for (int k = this.getRangeListCount()-1; k >= 0; k--)
        {
            r2 = this.getRangeList(k);
            if (r2.covers(top, left, bottom, right)) {
                r2.removeRange(new Range(top, left, bottom, right));
            }
        }
    }

    /**
     * Clears what mode says of the cells of the area (the value bits of applyBlock: 15 everything,
     * 7 values and formats).
     */
    public void clearCells(int top, int left, int bottom, int right, short mode) throws CellException
    {
        applyBlock(top, left, bottom, right, false, (short) 0, mode, false);
    }

    public void fireRange(int row, int col, int mouseX, int mouseY, boolean b) throws CellException
    {
        int k = this.workbook.getHandlerCount();
        for (int j = 0; j < k; j++) {
            if (this.workbook.getHandler(j).handle(this, row, col, mouseX, mouseY, b)) break;
        }
    }

    public void fireRangeBefore(int row, int col, int mouseX, int mouseY, boolean b) throws CellException
    {
        int k = this.workbook.getHandlerCount();
        for (int j = 0; j < k; j++) {
            if (this.workbook.getHandler(j).handleBefore(this, row, col, mouseX, mouseY, b)) break;
        }
    }

    public int getRowCount2()
    {
        return this.columnInfo.getCount();
    }

    public int getColumnCount2()
    {
        return this.colModel.getCount();
    }

    public ShapeContainer getShapeGroup()
    {
        return this.getCurrentState().getGroup();
    }

    public final Sheet getCurrentState()
    {
        return (Sheet) this.drawObjects.peek();
    }

    public final Sheet getRedoState()
    {
        return (Sheet) this.layoutTask.peek();
    }

    public boolean hasUndo()
    {
        return this.drawObjects.isSet();
    }

    public boolean hasRedo()
    {
        return this.layoutTask.hasItems();
    }

    public void setState(Sheet input, CopyContext cntxt)
    {
        this.editState.push(input);
    }

    public final void clearStates()
    {
        this.editState.clear();
        this.layoutTask.clear();
    }

    public final void pushState(Sheet input, CopyContext cntxt, boolean r)
    {
        this.layoutTask.push(input);

        ShapeContainer p = input.getShapes();
        if (r && p != null)
        {
            for (int i = 0; i < p.size(); i++)
            {
                FormattedCell sp = p.get(i);
                if (sp instanceof PictureObject)
                {
                    PictureObject p2 = (PictureObject) sp;
                    String id = p2.getName();
                    this.getInfoCache().addExisting(id, p2);
                }
            }
        }
    }

    public String getText(int row, int column)
    {
        this.getCellRawText(row, column, true, (StringSink) textBuffer);
        return this.textBuffer.toString();
    }

    public GRObject getFirstObject()
    {
        for (int i = 0; i < mergeRanges.size(); i++)
        {
            FormattedCell o = getObject(i);
            if(o == null || o.isRemoved())
                continue;
            return o.drawable.getObject();
        }
        return null;
    }

    public GRObject getNextObject(int index)
    {
        for (int i = index + 1; i < this.mergeRanges.size(); i++)
        {
            FormattedCell o = getObject(i);
            if(o == null || o.isRemoved())
                continue;
            return o.drawable.getObject();
        }
        return null;
    }

    public String getFormulaText(int row, int column) throws CellException
    {
        this.getCellEditText(row, column, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    public GRObject getObjectAt(int k)
    {
        if(k < mergeRanges.size())
        {
            FormattedCell o = getObject(k);
            if(o != null)
                return o.drawable.getObject();
        }
        return null;
    }

    public GRObject findObject(String name)
    {
        for (int i = 0; i < this.mergeRanges.size(); i++)
        {
            FormattedCell o = getObject(i);
            if(o == null)
                continue;
            if(name.equals(o.getName())) {
                return o.drawable.getObject();
            }
        }
        return null;
    }

    public short getCalcMode()
    {
        return calcMode;
    }

    /**
     * The last row that holds a cell, -1 for a sheet without cells. Together with getFirstRow and
     * getLastColumn this is the used area of the sheet, which range walks (RangeIterator) read.
     */
    public int getLastRow()
    {
        for (int r = cellFormats.size() - 1; r >= 0; r--)
            if (rowHoldsCells(r))
                return r;
        return -1;
    }

    /** the first row that holds a cell, 0 for a sheet without cells */
    public int getFirstRow()
    {
        for (int r = 0, n = cellFormats.size(); r < n; r++)
            if (rowHoldsCells(r))
                return r;
        return 0;
    }

    private boolean rowHoldsCells(int r)
    {
        CellRow row = cellFormats.getRow(r);
        if (row == null)
            return false;
        for (int c = row.lastIndex(); c >= 0; c--)
            if (row.cells[c] != null)
                return true;
        return false;
    }

    public int getRowId(int row)
    {
        CellRow r = this.getRowObject(row);
        return r != null? r.getId() : -1;
    }

    /** the last column that holds a cell in any row, -1 for a sheet without cells */
    public int getLastColumn()
    {
        int last = -1;
        for (int r = cellFormats.size() - 1; r >= 0; r--)
        {
            CellRow row = cellFormats.getRow(r);
            if (row == null)
                continue;
            for (int c = row.lastIndex(); c > last; c--)
                if (row.cells[c] != null)
                {
                    last = c;
                    break;
                }
        }
        return last;
    }

    public boolean isCellFlagged(int row, int column) throws CellException
    {
        return hasCellFlag(row, column);
    }

    public String getTag()
    {
        return tag;
    }

    public String getTitle()
    {
        return this.name;
    }

    public String newSheetName(boolean fromOne, boolean checkAll)
    {
        int number = fromOne ? 1 : sheetIndex + 1;
        String pattern = "Sheet%1";
        while (true)
        {
            String name = pattern.replace("%1", Integer.toString(number));
            if (checkAll ? workbook.lookupSheet(name) == null : workbook.findSheet(name) == null)
                return name;
            // Numbering wraps around after 32768.
            if (++number > 32768)
                number = 1;
        }
    }

    public double getNumber(int row, int column)
    {
        return this.getCellNumber(row, column, true);
    }

    public int getProtectionFlags()
    {
        return protectionFlags;
    }

    public int getColumnSize(int col)
    {
        return this.colModel.sizeAt(col);
    }

    public int getColumnLevel(int col)
    {
        return this.colModel.levelAt(col);
    }

    public String getRowName(int row)
    {
        return this.rowHeights.getText(row);
    }

    public int getSheetIndex()
    {
        return this.sheetIndex;
    }

    public void setCalcMode(short mode, CopyContext cntxt)
    {
        this.calcMode = mode;
    }

    public void setRecalcMode(short mode) throws CellException
    {
        if(this.workbook.isProtected())
            throw new ProtectedException(ProtectedException.PROTECTED_SHEET);

        if (this.calcMode != mode)
        {
            if (mode != 0)
            {
                if (mode != 1 && mode != 2)
                {
                    throw new CellException((short) 2);
                } else
                {
                    // At least one other sheet has to stay on automatic calculation.
                    int k = this.workbook.getSheetCount();
                    Sheet2 s2;
                    do
                    {
                        if (k-- == 0)
                        {
                            throw new CellException((short) 56);
                        }
                        s2 = this.workbook.getSheet(k);
                    }
                    while (s2 == this || s2.getCalcMode() != 0);
                }
            }
            this.calcMode = mode;
            this.workbook.updateCalcMode();
            this.rebuildLayout(false, false);
        }
    }

    public String getCellNote(int top, int left)
    {
        this.writeNote(top, left, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    public String getComment()
    {
        return this.comment;
    }

    // 1 to 4 give the kind of value; the result is negative for formula cells.
    public short getCellType(int row, int column)
    {
        Cell ce = this.getCell(row, column);
        short ret = 0;
        if(ce != null)
        {
            if(ce.needsRecalc())
                this.workbook.setNeedsRecalc(true);
            if (ce.isNumber()) {
                ret = 1;
            }
            else if (ce.isText()) {
                ret = 2;
            }
            else if (ce.isBoolean()) {
                ret = 3;
            }
            else if (ce.isError()) {
                ret = 4;
            }
            if(ce.isFormula())
                ret = (short) -ret;
        }
        return ret;
    }

    public boolean isSheetLocked(int flags)
    {
        int i = flags;
        // On a protected sheet only the allowed operations remain.
        if (this.locked)
            i &= getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        return i == flags;
    }

    public boolean isLocked(int row, int col)
    {
        Cell cell = this.getCell(row, col);
        return cell == null? false : cell.isLocked();
    }

    private boolean hasLockedCell(int top, int left, int bottom, int right)
    {
        for (int r = top; r <= bottom; r++)
        {
            for (int c = left; c <= right; c++)
            {
                Cell cell = this.getCell(r, c);
                if (cell != null && cell.isLocked())
                    return true;
            }
        }
        return false;
    }

    public boolean isHidden()
    {
        return visibility == 1;
    }

    public boolean isProtectedSheet()
    {
        return this.hasProtection();
    }

    public boolean hasProtection()
    {
        return locked;
    }

    public boolean isSheetLockedFlag()
    {
        return lockedFlag;
    }

    public void setObjectShape(GRObject object) throws CellException
    {
        if (this.isHidden() && object.getType() == 4)
            throwGeneral();
        getCurrentState().applyShape(object.getShapeImpl());
    }

    public void setRowVisible(boolean visible)
    {
        columnInfo.setVisible(visible);
        this.rebuildLayout(false, true);
    }

    public void setRowAttributes(int rowIndex, int sizeChange, int flags,
                                 boolean update) throws CellException
    {
        this.lockRange(true, false, rowIndex, 0);

        this.columnInfo.setAttributes(rowIndex, sizeChange, flags, update);

        this.rebuildLayout(false, true);

        this.unlockRange(true, false, rowIndex, 0);
    }

    public void setColumnLabel(int col, String str) throws CellException
    {
        this.colLabels.setText(col, str);

        if (str == null)
            this.colLabels.shrink();

        this.rebuildLayout(false, false);
    }

    public void setProtection(boolean flag)
    {
        if (this.locked && this.passwordHash != 0)
        {
            throw new RuntimeException("Invalid password.");
        }
        this.locked = flag;
        if (flag)
        {
            protectionFlags = 0x4400;
            protectionChanged = true;
        }

        passwordHash = 0;
        workbook.setModified(true);
        workbook.notifyChange(0x00020000);
    }

    public void protect(boolean enabled, String password, int flags) throws ProtectedException, ReferenceException
    {
        short s = 0;
        if (password != null && password.length() > 0)
        {
            com.mirafen.collation.TextEncoder codec = com.mirafen.collation.TextEncoder.of(workbook.getCollation());
            StringSink buf = new StringSink(password);
            byte[] b = new byte[password.length() * 2];
            int n = codec.encode(b, buf, 0, buf.length);
            s = EditorChecksum.computeChecksum(b, n, false);
        }

        if (this.locked && this.passwordHash != 0 && this.passwordHash != s)
        {
            throw new RuntimeException("Invalid password.");
        }
        this.locked = enabled;
        if (this.locked)
        {
            this.protectionFlags = flags;
            protectionChanged = true;
        }
        this.passwordHash = locked? s : (short) 0;
        workbook.setModified(true);
        workbook.notifyChange(0x00020000);
    }

    // Returns the password hash in the low bits and the protection state in the top bit, then clears both.
    public int takePasswordBits()
    {
        int flags = this.passwordHash & 0xFFFF;
        if (this.locked) flags |= 0x80000000;
        this.locked = false;
        this.passwordHash = 0;
        return flags;
    }

    public void setPasswordFlags(long flags)
    {
        this.passwordHash = (short) (flags & 0xFFFF);
        this.locked = (flags & ~0x7fffffffL) != 0;
    }

    public void setBoolValue(int row, int col, boolean value) throws CellException
    {
        this.setFormat(row, col, row, col, (short) 8);
        if (this.hasListeners())
        {
            EditorCellState state = this.getEvalState();
            state.formatState.setBoolean(value);
            if (this.setCellValue(row, col, state, true)) {
                return;
            }
        }
        this.getOrCreateCell(row, col, false, true, true).setBoolean(value);
    }

    public void setLocked(boolean r)
    {
        if (lockedFlag != r)
        {
            lockedFlag = r;
            this.workbook.setModified(true);
            this.beginUpdate();
        }
    }

    public void storeNumber(int top, int left, double value)
    {
        Cell cell = this.getOrCreateCell(top, left, false, true, true);
        cell.setNumber(value);
        cellChanged(cell, top, left);
    }

    /**
     * The value or formula of a cell changed. The workbook's change stamp moves on, so the next
     * recalculation takes the change; under automatic calculation a formula cell is recalculated
     * at once and a recalculation of the dependents is asked for (the application's listener runs
     * it, else the engine at once).
     */
    void cellChanged(Cell cell, int row, int col)
    {
        workbook.changeStamp.touch();
        if (!workbook.isAutoCalc())
            return;
        workbook.getRecalcEngine().recalcRange(this, row, col);
        workbook.sheetHost.refreshCalc();
    }

    public void setNumber(int top, int left, double value)
            throws ProtectedException, CollationException, CellException
    {
        this.setFormat(top, left, top, left, (short) 8);
        if (this.hasListeners())
        {
            EditorCellState state = this.getEvalState();
            state.formatState.setNumber(value);
            if (this.setCellValue(top, left, state, true)) {
                return;
            }
        }
        storeNumber(top, left, value);
    }

    public void setDisplayFlag(boolean r)
    {
        colModel.setVisible(r);
        this.rebuildLayout(false, true);
    }

    public void setColumnAttributes(int index, int sizeChange, int flags, boolean update) throws CellException
    {
        workbook.beginBatch();
        try
        {
            this.lockRange(false, true, 0, index);
            colModel.setAttributes(index, sizeChange, flags, update);
            this.rebuildLayout(false, true);
            this.unlockRange(false, true, 0, index);
        }
        finally
        {
            workbook.endBatch();
        }
    }

    public void setRowLabel(int row, String str) throws CellException
    {
        this.rowHeights.setText(row, str);
        if (str == null)
            this.rowHeights.shrink();

        this.refreshRow(row, true, false);
    }

    public static void checkSheetName(String sheet) throws EditorValidationErrorCodes
    {
        if (sheet != null &&
            (sheet.length() < 1 || sheet.length() > 31
            || sheet.indexOf(':') >= 0 || sheet.indexOf('\\') >= 0
            || sheet.indexOf('/') >= 0 || sheet.indexOf('?') >= 0
            || sheet.indexOf('*') >= 0 || sheet.indexOf('[') >= 0
            || sheet.indexOf(']') >= 0 || sheet.startsWith("'")
            || sheet.endsWith("'")))
        {
            throw new EditorValidationErrorCodes(EditorValidationErrorCodes.ERR_EMPTY_VALUE);
        }
    }

    private void checkNameTaken(String name) throws EditorFormulaErrorCodes
    {
        int i = this.workbook.getSheetCount();
        Sheet2 s2;
        while(true)
        {
            if(i-- <= 0)
                return;
            s2 = this.workbook.getSheet(i);
            // This sheet and sheets without a name are not compared.
            if(s2 == this)
                continue;
            String tag = s2.getName();
            if(tag != null && s2.matchesSheetName(name))
            {
                throw new EditorFormulaErrorCodes(EditorFormulaErrorCodes.ERR_FORMULA_SYNTAX);
            }
        }
    }

    private void validateName(String name) throws EditorValidationErrorCodes, EditorFormulaErrorCodes
    {
        checkSheetName(name);
        checkNameTaken(name);
    }

    public void renameSheet(String name) throws CellException
    {
        validateName(name);
        applySheetName(name, true, true);
    }

    public void setTitle(String theTitle) throws CellException
    {
        this.name = theTitle;
    }

    public void setVisibility(short visibility)
    {
        this.visibility = visibility;
    }

    public void setCellText(int top, int left, String text) throws ProtectedException, CollationException, CellException
    {
        this.setFormat(top, left, top, left, (short) 8);
        if (text != null && text.length() > 32767)
            throw new CellException((short) 25);

        if (this.hasListeners())
        {
            EditorCellState state = this.getEvalState();
            state.formatState.setText(text);
            if (this.setCellValue(top, left, state, true)) {
                return;
            }
        }
        Cell cell = getOrCreateCell(top, left, false, true, true);
        cell.clear();
        cell.setText(text);
    }

    public void setComment(String comment)
    {
        this.comment = comment;
        this.rebuildLayout(false, false);
    }

    public void applyFormat(SheetView view)
    {
        this.getView().copyFrom(view);
        this.workbook.setModified(false);
    }

    public boolean isCellFlaggedAt(int i, int j)
    {
        Cell rec = this.getCell(i, j);
        CellStyle2 cs;
        if(rec == null)
        {
            // Without a cell the row style applies, else the column style.
            cs = this.rowRun(i).getStyle();
            if(!cs.isDefined())
                cs = this.columnRun(j).getStyle();
        }
        else
        {
            cs = rec.getStyle();
        }
        return cs.isFlagged();
    }

    public int evaluateCell(SheetListener listener, FormatOptions ctx, int nRow, int nCol, StringSink rFormula)
            throws CellException {
        setFormat(nRow, nCol, nRow, nCol, (short) 8);
        int result = 0;
        Workbook book = workbook;
        int state2 = getCellType2(nRow, nCol);
        boolean arrayFormula = state2 == 8;
        EditorCellState state = this.evalState = parseCell(rFormula, nRow, nCol, 0xc0003000 | (arrayFormula ? 268435456 : 0), this.evalState, ctx);
        if (setCellValue(nRow, nCol, state, false))
            return 0;
        if (result == 0) {
            // The input rule of the cell is the value reference of its style.
            ReferenceValue r = findStyleOverride(getCell(nRow, nCol), nRow, nCol, 0).reference;
            if (r == null)
                r = new ReferenceValue();
            if (state.hasRangeRef()) {
                if (r.reference != null) {
                    if (r.text != null && r.text.length() != 0)
                        throw new ShapeErrors(ShapeErrors.ERR_SHAPE_ANCHOR);
                    throw new ShapeErrors(ShapeErrors.ERR_SHAPE_TYPE);
                }
                int applied = result | applyResult(nRow, nCol, state.getRangeRef(), state.getIndex());
                // Circular references are reported only to a SheetView listener, and not while
                // they are calculated by iteration. Each entry adds one cell, or a range when the
                // key and value cells differ.
                HashMap ht = readCellProps(nRow, nCol);
                if (ht != null && ht.size() > 0 && listener != null && (listener instanceof Grid) && !book.isIterative()) {
                    String msg = "Circular reference found at:";
                    Grid view = (Grid) listener;
                    ht.keySet().iterator();
                    for (Map.Entry entry : (Set<Map.Entry>) ht.entrySet()) {
                        FormulaCell2 k2 = (FormulaCell2) entry.getKey();
                        FormulaCell2 v = (FormulaCell2) entry.getValue();
                        msg = msg + " " + CellReferenceUtil.formatRange(k2.row, k2.column, false);
                        if (k2 != v) {
                            msg = msg + "-" + CellReferenceUtil.formatRange(v.row, v.column, false);
                        }
                    }
                    boolean cancel = view.showMessage(msg, "Circular Reference Warning", (short) 1) == 4;
                }
                cellFormats.getRow(nRow).cells[nCol].setFormats(null);
                return applied;
            }
            boolean retry = true;
            Cell cell;
            // Applies the edit and re-applies it while the validation answer asks for a retry.
            validation:
            while (true) {
                int flags = result | 64;
                DataValidation val = findValidation(nRow, nCol);
                boolean hasValidation = this.printPending = (val != null);
                cell = getOrCreateCell(nRow, nCol, true, true, true);
                Cell oldCell = this.activeCell;
                this.activeCell = null;
                this.printPending = false;
                NumberFormat origFormat = cell.style.getFormatRef();
                state.applyTo(cell);
                if (state.isLocked()) {
                    CellStyle2 style3 = (CellStyle2) cell.style.clone(book.getCalcSettings());
                    style3.touched = true;
                    cell.style = book.internStyle(style3);
                    flags |= 32;
                } else {
                    short styleIndex = state.getIndex();
                    if (styleIndex >= 0) {
                        NumberFormat newFormat = book.getStyleAt(styleIndex);
                        if (newFormat != origFormat &&
                                newFormat.getCategory() != origFormat.getCategory() && origFormat.getCategory() != 1) {
                            fillRange(new Range(nRow, nCol, nRow, nCol), newFormat);
                            flags |= 32;
                        }
                    }
                }
                result = flags | applyChanges(cell, nRow, nCol, state.isDirty());
                // && binds tighter than ||, so this exits when retries are off, when there is no
                // validation, or when the cell's style has no rule formula and the validation is
                // not a list and accepts the value (its own test, e.g. AND(B2>=1,B2<=10)).
                // When hasValidation is false the check stops before val is read, so a null val is
                // never dereferenced here.
                if (!retry || !hasValidation || r.reference == null && val.getValidationType() != DataValidation.TYPE_LIST && val.accepts(nRow, nCol))
                    break;
                if (val.getValidationType() == DataValidation.TYPE_LIST) {
                    String[] itemSets = listItems(val);
                    String value = rFormula.toString();
                    for (int i = 0; i < itemSets.length; i++) {
                        if (itemSets[i].equalsIgnoreCase(value))
                            break validation;
                    }
                }
                // A validation of another type that refuses the value is answered as a list's is.
                if (val.getValidationType() == DataValidation.TYPE_LIST || r.reference == null) {
                    CellRow row = getRowObject(nRow);
                    row.growTo(nCol);
                    row.setCell(nCol, oldCell);
                    switch (book.applyValidation(this, nRow, nCol, (short) 1, rFormula, new StringSink(val.getErrorMessage()))) {
                        case 0:
                            throw new CellException(val.getErrorMessage(), val.getErrorTitle());
                        case 1:
                            if (listener != null && (listener instanceof Grid)) {
                                String error = val.getErrorMessage();
                                if (error == null)
                                    error = "validation failure";
                                Grid view = (Grid) listener;
                                String title = val.getErrorTitle();
                                if (title == null)
                                    title = "validate warning";
                                throw new CellException(error, title);
                            }
                            continue;
                        case 2:
                            retry = false;
                            continue;
                        case 3:
                            continue;
                        default:
                            break;
                    }
                    break;
                }
                StringSink valuex = new StringSink(r.text);
                CellValue value2 = book.getRecalcEngine().lookup(r.reference, this, nRow, nCol, true);
                boolean bError = false;
                if (value2.isLazy())
                    value2.evaluateInto(valuex);
                else
                    bError = value2.isError();
                if (bError)
                    break;
                CellRow row2 = getRowObject(nRow);
                row2.growTo(nCol);
                row2.setCell(nCol, oldCell);
                String prompt = rFormula.toString();
                short answer = book.applyValidation(this, nRow, nCol, (short) 1, rFormula, valuex);
                if (!prompt.equals(rFormula.toString())) {
                    state = this.evalState = parseCell(rFormula, nRow, nCol, 0x80000000 | (arrayFormula ? 268435456 : 0), this.evalState, ctx);
                }
                switch (answer) {
                    case 0:
                        break;
                    case 1:
                        if (valuex.textLength() == 0)
                            valuex.setText(ErrorMessages.forContextAt(getBook().getCollation(), ctx.locale).format(1073741857, r.formatCell(book, nRow, nCol, book.getFormatOptions())));
                        break;
                    case 2:
                        retry = false;
                        continue;
                    case 3:
                        continue;
                    default:
                        break validation;
                }
                if (r.text != null && r.text.length() != 0)
                    throw new CellException(valuex.toString(), val.getErrorTitle());
                throw new ShapeErrors();
            }
            if (book.isFormatTracking()) {
                fillRange(new Range(nRow, nCol, nRow, nCol), book.getStyleAt(state.getIndex() >= 0 ? state.getIndex() : 0));
                result |= 32;
            }
            return result;
        }
        return result;
    }

    public void applyCellText(SheetListener listener, int topRow, int leftCol, int bottomRow,
            int rightCol, StringSink input) throws CellException {
        com.mirafen.collation.StringParser expr = getCalcEngine().createParser(input);
        if (expr.accept((short) 61)) {
            setFormulaRange(topRow, leftCol, bottomRow, rightCol, expr, workbook.getFormatOptions());
            // the block is calculated now, as a plain entry is
            if (workbook.suspendDepth == 0) {
                recalcRange(topRow, leftCol);
            }
        }
        getCalcEngine().release(expr);
    }

    public void accumulateBounds(Range range) {
        accumulateBoundsFor(range, false);
    }

    private void accumulateBoundsFor(Range bounds, boolean bBox) {

        bounds.setBounds2(1048576, 16384, -1, -1);

        SpatialIndex.Result enumeration = this.cellGrid.spanOf(null, 0, 0, 1048575, 16383);
        while (enumeration.hasNext()) {
            CellRecord used = (CellRecord) enumeration.next();
            if (used.getStyle() != CellRecord.DEFAULT_KIND)
                bounds.expandToIncludeRect(used.getTop2(), used.getLeft(), used.getBottom(), used.getRight());
        }
        enumeration.close();
        int lastRowIndex = getLastIndex();
        if (lastRowIndex >= 0)
            for (int i = getFirstIndex(); i <= lastRowIndex; i++) {
                CellRow rowUsed = this.cellFormats.getRow(i);
                if (rowUsed != null) {

                    int last;
                    int first;
                    // Without bBox the row's stored extent is used (countCells is its first
                    // stored column, lastIndex its last). With bBox only occupied cells count. Rows reporting -1 are skipped.
                    if (!bBox) {
                        last = rowUsed.lastIndex();
                        if (last == -1)
                            continue;
                        first = rowUsed.countCells();
                        if (first == -1)
                            continue;
                    } else {
                        last = rowUsed.lastOccupied();
                        if (last == -1)
                            continue;
                        first = rowUsed.firstOccupied();
                    }

                    if (first < bounds.getLeft())
                        bounds.setLeft2(first);
                    if (last > bounds.getRight())
                        bounds.setRight(last);
                    if (i < bounds.getTop2())
                        bounds.setTop2(i);
                    if (i > bounds.getBottom())
                        bounds.setBottom(i);
                }
            }

        if (bounds.getLeft() > bounds.getRight())
            bounds.setBounds2(-1, -1, -1, -1);

    }

    public Cell getCell(int nRow, int nCol) {
        if (nRow < this.cellFormats.size()) {
            CellRow row = this.cellFormats.getRow(nRow);
            if (row != null &&
                    nCol < row.size())
                return row.cells[nCol];
        }
        return null;
    }

    public void getCellEditText(int nRow, int nCol, boolean bTaAll, StringSink buffer) {
        boolean lock = this.locked;
        this.locked = false;
        Cell cell = getCell(nRow, nCol);
        buffer.clear();
        if (cell != null) {
            CellStyle2 style = cell.style;
            if (!style.hidden || !lock) {
                if (cell.hasFormula()) {
                    buffer.appendChar('=');
                    buffer.append(renderFormula(cell, nRow, nCol, workbook.getFormatOptions()));
                    if (bTaAll && cell.isArrayFormula()) {
                        buffer.insertChar('{', 0);
                        buffer.appendChar('}');
                    }
                } else if (cell.isText()) {
                    if (style.hasQuotePrefix())
                        buffer.appendChar('\'');
                    buffer.append(cell.text);
                } else {
                    if (cell.isNumeric()) {
                        NumberFormat fmt = style.getFormatRef();
                        if (fmt.isDateTime()) {
                            TextBuffer text = new TextBuffer();
                            text.prepare();
                            if (Math.floor(cell.number) != 0) {
                                NumberFormat dateFormat = workbook.getStyleAt(14);
                                dateFormat.format(getCalcEngine(), valueOf(cell), text);
                                buffer.append(text);
                            }
                            if (fmt.showsTime() || cell.number != Math.floor(cell.number)) {
                                int id = workbook.getTimeFormatIndex();
                                NumberFormat timeFormat = workbook.getStyleAt(id);
                                text.clear();
                                timeFormat.format(getCalcEngine(), valueOf(cell), text);
                                if (buffer.textLength() != 0)
                                    buffer.appendChar(' ');
                                buffer.append(text);
                            }
                        } else if (fmt.getCategory() == 5) {
                            getCalcEngine().formatNumber(cell.number * 100.0D, buffer, getCalcEngine().getSettings().numberStyle);
                            buffer.appendChar('%');
                        }
                    }
                    if (buffer.textLength() == 0)
                        writeDisplay(cell, buffer);
                }
            }
        }
        this.locked = lock;
    }

    public String formatRange(int top, int left, int bottom, int right, boolean includePrefix) {
        StringSink buffer = new StringSink(256);

        try {
            exportRange(top, left, bottom, right, includePrefix, null, buffer, (short) 1200);
        } catch (Exception e) {
        }
        if (top == bottom && buffer.length() > 0 &&
                buffer.charAt(buffer.length() - 1) == '\n')
            buffer.removeLast();
        return buffer.toString();
    }

    public PrintState getPrintState() {
        return (PrintState) this.clipboard.peek();
    }

    public boolean hasViewState() {
        return this.clipboard.isSet();
    }

    public void getCellDisplay(int nRow, int nCol, boolean bRecalc, TextBuffer buffer) {
        buffer.clear();
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            writeDisplay(cell, buffer);
        }
    }

    public String formatCell(int nRow, int nCol, FormatOptions ctx) {
        Cell cell = getCell(nRow, nCol);
        if (cell != null && cell.hasFormula()) {
            return renderFormula(cell, nRow, nCol, ctx).toString();
        }
        return "";
    }

    public int getRowCount() {
        return this.columnInfo.getDefaultLevel();
    }

    public int getColumnCount() {
        return this.colModel.getDefaultLevel();
    }

    public String getCellText(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormula();
            if (ref != null && ref.isHyperlinkFormula()) {
                CellValue value = workbook.getRecalcEngine().evaluate(ref, this, row, col, false);
                StringSink buffer = new StringSink();
                value.evaluateInto(buffer);
                return buffer.toString();
            }
        }
        RegionCollection collection = selectLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getAddress();
        }
        throwBadArgument();
        return null;
    }

    public String getCellAltText(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormula();
            if (ref != null && ref.isHyperlinkFormula()) {
                CellValue value = workbook.getRecalcEngine().evaluate(ref, this, row, col, false);
                StringSink buffer = new StringSink();
                value.evaluateInto(buffer);
                return buffer.toString();
            }
        }
        RegionCollection collection = selectLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getDisplayName();
        }
        throwBadArgument();
        return null;
    }

    public int getCellCode(int row, int col) throws CellException {
        Cell cell = getCell(row, col);
        if (cell != null && cell.hasFormula()) {
            Formula ref = cell.getFormula();
            if (ref != null && ref.isHyperlinkFormula())
                return -1;
        }
        RegionCollection collection = selectLinks(row, col, row, col);
        if (collection != null && collection.size() == 1) {
            return collection.getRegion(0).getKind();
        }
        throwBadArgument();
        return -1;
    }

    public void recalcAll() {
        workbook.invalidateDisplay();
    }

    public boolean refreshCell(int nRow, int nCol, boolean bRecalc) {
        Cell cell = getCell(nRow, nCol);
        boolean result = false;
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            result = cell.isDirty();
        }
        return result;
    }

    public void moveSelection(short keyCode, Cell2 dest) {
        int rows = this.cellFormats.size();
        int r = dest.getRow();
        int c = dest.getTop();
        int dr = 0;
        int dc = 0;
        switch (keyCode) {
            case 0:
                dc = -1;
                break;
            case 1:
                dc = 1;
                break;
            case 2:
                dr = -1;
                break;
            case 3:
                dr = 1;
                break;
            default:
                break;
        }
        boolean isOccupied = isCellOccupied(r, c);
        r += dr;
        c += dc;
        originPart10:
        if (r >= 0 && r <= 1048575 && c >= 0 && c <= 16383) {
            if (!isCellOccupied(r, c)) {
                do {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 1048575 || c < 0 || c > 16383 || isCellOccupied(r, c))
                        break originPart10;
                    if (r >= rows && dr != 0)
                        r = (dr >= 0) ? 1048575 : rows;
                } while (true);
            }
            if (isOccupied) {
                do {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 1048575 || c < 0 || c > 16383 || !isCellOccupied(r, c))
                        break;
                    if (r >= rows && dr != 0)
                        r = (dr >= 0) ? 1048575 : rows;
                } while (true);

                r -= dr;
                c -= dc;
            }
        }
        if (r < 0)
            r = 0;
        else if (r > 1048575)
            r = 1048575;

        if (c < 0)
            c = 0;
        else if (c > 16383)
            c = 16383;

        dest.setPosition(r, c);
    }

    public final int getRowStoreCount() {
        return this.cellFormats.size();
    }

    public double getCellNumber(int nRow, int nCol, boolean bRecalc) {
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            return cell.getNumber();
        }
        return 0.0D;
    }

    public void applyFormat(int type, Formula formatString) throws CellException {
        String att = DefinedName.builtinName(type);
        this.workbook.defineName(this, formatString, att, false, (type == 13));
    }

    public void applyFormatText(int type, String formatString) throws CellException {
        Formula value = workbook.getRecalcEngine().compile(formatString, workbook, this, 0, 0, 1085440, null, getCalcEngine().context(536870912));
        applyFormat(type, value);
    }

    private void fetchProperty(Region ranges, int type) {
        DefinedName att = workbook.lookupName(DefinedName.builtinName(type), this);
        if (att != null)
            collectAreas(att, ranges);
        else
            ranges.clear();
    }

    public Formula getFormatRef() {
        DefinedName att = workbook.lookupName(DefinedName.builtinName(13), this);
        if (att != null) {
            return att.getFormula();
        }
        return null;
    }

    public void fetchRefProperty(Region ranges) {
        fetchProperty(ranges, 13);
    }

    public HeaderFooter getChartSet() {
        return this.headerFooter;
    }

    public void getUsedBounds(Region ranges) {
        computeBounds(ranges, false);
    }

    public void computeBounds(Region region, boolean bValidateOnly) {
        if (!bValidateOnly)
            fetchTextProperty(region);
        fetchTextProperty(region);
        if (region.size() == 0) {
            Range range1 = new Range();
            accumulateBounds(range1);
            Range range2 = new Range();
            if (hasUndo()) {
                com.mirafen.drawing.Sheet shapes = getCurrentState();
                for (int i = 0; i < shapes.getRecordCount(); i++) {
                    ObjectAnchor anchor = (ObjectAnchor) shapes.getRecord(i).getAnchor();
                    if (anchor.getBottom() > range2.getBottom())
                        range2.setBottom(anchor.getBottom());
                    if (anchor.getRight() > range2.getRight())
                        range2.setRight(anchor.getRight());
                }
            }
            if (!range2.isInvalid())
                if (range1.isInvalid()) {
                    range1.assignFrom(range2);
                } else {
                    if (range2.getBottom() > range1.getBottom())
                        range1.setBottom(range2.getBottom());
                    if (range2.getRight() > range1.getRight())
                        range1.setRight(range2.getRight());
                }
            if (!range1.isInvalid()) {
                range1.setLeft2(0);
                range1.setTop2(0);
                region.addRectDefault(range1);
            }
        }
    }

    public void fetchTextProperty(Region ranges) {
        DefinedName att = workbook.lookupName(DefinedName.builtinName(6), this);
        if (att != null)
            collectAreas(att, ranges);
        else
            ranges.clear();
    }

    public void fetchFontProperty(Region ranges) {
        DefinedName att = workbook.lookupName(DefinedName.builtinName(7), this);
        if (att != null)
            collectAreas(att, ranges);
        else
            ranges.clear();
    }

    public final CellRow getRowObject(int row) {
        return (row >= this.cellFormats.size()) ? null :
                this.cellFormats.getRow(row);
    }

    public final int getFirstIndex() {
        return this.cellFormats.firstIndex();
    }

    /**
     * Get the last index into the cellFormats row offset list.
     */
    public final int getLastIndex() {
        return this.cellFormats.size() - 1;
    }

    public void getCellRawText(int nRow, int nCol, boolean bRecalc, StringSink buffer) {
        buffer.clear();
        Cell cell = getCell(nRow, nCol);
        if (cell != null) {
            if (bRecalc && cell.hasFormula())
                workbook.markNeedsRecalc(true);
            writeDisplay(cell, buffer);
        }
    }

    public CellStyle2 resolveStyle(final int row, final int col, final int level) {
        CellStyle2 rowFormat = this.columnInfo.nodeAt(row).getStyle();
        CellStyle2 colFormat = this.colModel.nodeAt(col).getStyle();
        CellStyle2 format;
        if (colFormat != workbook.getCellsAnchor()) {
            format = colFormat;
            if (rowFormat != workbook.getCellsAnchor() &&
                    rowFormat != colFormat) {
                CellStyle2 cached = this.columnModels[level];
                if (this.defaultFormats[level] == format &&
                        this.auxFormats[level] == rowFormat) {
                    format = cached;
                } else {
                    this.defaultFormats[level] = format;
                    cached.copy(format, workbook.getCalcSettings());
                    this.auxFormats[level] = rowFormat;
                    cached.merge(rowFormat);
                    cached.ownedFlag = false;
                    cached.sharedFlag = false;
                    format = cached;
                }
            }
        } else {
            format = rowFormat;
        }
        return format;
    }

    /**
     * Applies the first matching conditional rule to a copy of the base format.
     */
    CellStyle2 findStyleOverride(Cell cell, int nRow, int nCol, CellStyle2 baseFormat) {
        CellStyle2 resolved = baseFormat;
        int c = getRangeListCount();
        if (nRow == 18 && nCol == 8) {
            nRow++;
            nRow--;
        }
        while (--c >= 0) {
            ConditionalRuleSet set = this.dependencies.getItem(c);
            if (set
                    .containsCell(nRow, nCol)) {

                for (int i = set.countRanges(); --i >= 0; ) {
                    Range range = set.getRect(i);
                    if (range
                            .contains(nRow, nCol)) {

                        for (int j = 0, count = set.ruleCount(); j < count; j++) {
                            ConditionalRule cf = set.getRule(j);
                            if (cf.evaluate(cell, nRow, nCol)) {
                                try {
                                    resolved = (CellStyle2) baseFormat.clone(this.workbook.getCalcSettings());
                                    cf.applyTo(resolved);
                                    return resolved;
                                } catch (Throwable cloneError) {
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }  // while
        return resolved;
    }

    public final CellRow getRowAt(int nRow) {
        return this.cellFormats.getRow(nRow);
    }

    public void fillCellInfo(int row, int col, com.mirafen.collation.Cell cellMetrics) {
        if (row < this.cellFormats.size()) {
            CellRow rowMetrics = this.cellFormats.getRow(row);
            if (rowMetrics != null) {
                Cell cell = rowMetrics.getCell(col);
                if (cell != null) {
                    cellMetrics.setFrom(valueOf(cell));
                    return;
                }
            }
        }
        cellMetrics.clear();
    }

	/***
	 * Refreshes the pending cells of this sheet.
	 */
	void refreshCells(boolean refreshValues, boolean triggerScripts,
			boolean incrementCount, short lastLoadLabel)
			throws InterruptedException {

		com.mirafen.collation.CollationSource col = workbook.getCollation();

		if (col == null) {
			return;
		}

		int count = getRowStoreCount();

		for (int j = 0; j < count; j++) {

			CellRow row = cellFormats.getRow(j);

			if (row != null) {

				if (incrementCount) {
					if (col != null) {
						col.advance();
					}
				}

				int last = row.count();
				Cell[] cells = row.cells;

				for (int i = 0; i < last; i++) {

					Cell cell = cells[i];

					if (cell != null) {
						if (cell.isPending()) {
							cell.markDirty(true, false);
						}
					}
				}
			}
		}

		if (refreshValues) {

			if (hasUndo()) {

				com.mirafen.drawing.Sheet undoSnapshot = getCurrentState();

				for (int i = 0; i < undoSnapshot.getRecordCount(); i++) {
					com.mirafen.drawing.FormattedCell shape = undoSnapshot.getRecord(i);
					if (shape.drawable != null) {
						shape.drawable.refreshShape();
					}
				}
			}

			int k = getRangeListCount();

			while (k-- > 0) {
				getRangeList(k).disposeRules();
			}

			for (int i = 0; i < getPivotCount(); i++) {
				getPivot(i).flushCache();
			}
		}
	}

	public void releaseResources() {

		RangeIterator rangeIter = new RangeIterator(this);

		if (rangeIter.start()) {
			do {
				rangeIter.cell.markDirty(true, false);
			} while (rangeIter.nextCell());
		}

		if (hasUndo()) {

			com.mirafen.drawing.Sheet cur = getCurrentState();

			for (int i = 0; i < cur.getRecordCount(); i++) {
				if (cur.getRecord(i).drawable != null) cur.getRecord(i).drawable.refreshShape();
			}
		}

		columnInfo.resetCursor();

		do {
			columnInfo.cursor.getStyle()
					.flushStyle();
		} while (columnInfo.stepNext());

		colModel.resetCursor();

		do {
			colModel.cursor.getStyle()
					.flushStyle();
		} while (colModel.stepNext());

		// release all frame styles (made on first use, see ensureBoxStyle).
		if (boxA != null) {
			boxA.flushStyle();
			boxB.flushStyle();
			boxC.flushStyle();
		}

		for (int i = 0; i < getDrawingCount(); i++) {
			getDrawing(i).refreshAll();
		}

		for (int i = 0; i < getPivotCount(); i++) {
			getPivot(i).flushCache();
		}
	}

	void resetDefaults() {
		columnInfo.init(1048575, 255, 255,
				true);
		colModel.init(16383, 2342,
				1860, false);
		extendRowSpan(0, 1048575);
	}

	void resetState(boolean sheetSwitch) {

		SheetView view = getView();

		resetDefaults();

		calcMode = 0;
		calculating = false;

		protectionFlags = 17408;
		updating = false;
		recalcPending = false;

		defaultAlign = 0;

		// forget about the frames
		boxA = boxB = boxC = null;

		view.reset();

		headerFooter
				.initDefaults(com.mirafen.collation.FormulaCodec.newHandleOf(workbook.getCollation()));

		sheetName2 = newSheetName(false, true);
		applySheetName(newSheetName(false, false), true, false);

		// give the pane selections that hold no range the first cell.
		for (int i = 0; i < 4; i++) {
			if (view.getRangeSetAt(i).getCount() == 0) {
				view.getRangeSetAt(i).selectCell(0, 0);
			}
		}

		if (sheetSwitch) {
			ensureBoxStyle();
		}
	}

	public void closeSheet() {
		releaseActiveObject();
		setVisibility((short) 1);

		// clear up the selection.
		getView().clearSelection();
	}

	private void releaseActiveObject() {

		try {
			if (activeObject != null) {
				setObjectShape(activeObject);
				activeObject = null;
			}
		} catch (CellException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Clears this sheet; with editSheet set, also resets its settings and names.
	 */
	private void refreshSheet(boolean editSheet) {

		super.clear();

		if (editSheet) {
			comment = null;
			columnInfo.clear();

			colModel.clear();
			resetDefaults();

			getView().clear();
			rowHeights.clear();
			colLabels.clear();
			headerFooter.clear();
			sheetName2 = "";
			name = "";
			functionRegistry.clear();
		}
	}

	/***
	 * Set/Replace the row at the given row index with the passed cell row.
	 * 
	 * @param row
	 *            int - the row number.
	 * @param cellRow
	 *            CellRow - the cellRow to set/replace.
	 */
	void setRow(int row, CellRow cellRow) {
		cellFormats.put(row, cellRow);
	}

	/***
	 * Set/Replace the cell at the given row, col with the passed cell.
	 * 
	 * @param row
	 *            int - the row number.
	 * @param col
	 *            int - the col number.
	 * @param cell
	 *            Cell - the cell to set/replace.
	 */
	void setCell(int row, int col, Cell cell) {
		CellRow cellRow = cellFormats.getRow(row);
		cellRow.cells[col] = cell;
	}

	/***
	 * Clears all the rows for this sheet.
	 */
	void clearAllRows() {
		CellRow rowList;
		for (int k = 0; k < cellFormats.size(); k++) {
			rowList = cellFormats.getRow(k);
			if (rowList != null && rowList.cells != null) {
				for (int j2 = 0; j2 < rowList.cells.length; j2++) {
					rowList.cells[j2] = null;
				}
				rowList.cells = null;
			}
		}
		cellFormats.clear();
	}

	/***
	 * Makes room in the row list for the passed row.
	 * 
	 * @param row
	 *            int - requested row.
	 */
	void ensureRows(int row) {
		if (row >= cellFormats.size()) {
			cellFormats.ensureCapacity(row + 1, true);
		}
	}

	/***
	 * Makes room in the row list for the passed row.
	 * 
	 * @param row
	 *            int - requested row.
	 * @param noLimit
	 *            boolean - passed on to the row list.
	 */
	void ensureRows(int row, boolean noLimit) {
		if (row >= cellFormats.size()) {
			cellFormats.ensureCapacity(row + 1, noLimit);
		}
	}

	/***
	 * Raises the cursor state to the passed state.
	 */
	void raiseCursorState(int state) {
		if (state > cursorState) {
			cursorState = state;
		}
	}

	/***
	 * @returns boolean - returns true if the passed sheet name matches the real
	 *          sheet name.
	 */
	boolean matchesSheetName(String sheetName) {
		return getBook().getCollation().namesMatch(this.name, sheetName);
	}

	/***
	 * @returns boolean - returns true if the passed sheet name matches the alt
	 *          sheet name.
	 */
	boolean matchesAltName(String sheetName) {
		return getBook().getCollation()
				.namesMatch(this.sheetName2, sheetName);
	}

	/***
	 * Sets the sheet name for this sheet.
	 * 
	 * @param newName
	 *            The new sheet name to set for this sheet.
	 * @param update
	 *            Determines whether the workbook is notified of the change.
	 * @param updateActive
	 *            Determines whether update events are raised as well.
	 */
	void applySheetName(String newName, boolean update, boolean updateActive) {

		if (((name == null) != (newName == null))
				|| (newName != null && !newName
						.equals(name))) {

			this.name = newName;

			if (update) {

				workbook.markModified(false);

				if (sheetIndex >= 0) {
					workbook
							.notifyLayout(
									4,
									32,
									sheetIndex,
									1048575,
									16383,
									sheetIndex,
									-2, -2);
				}

				if (updateActive) {
					suspendEvents();
					endUpdate();
				}
			}
		}
	}

	void ensureBoxStyle() {

		if (boxA == null) {

			CellStyle2 a = new CellStyle2();
			a.setup(workbook.getFont(0),
					workbook.getDefaultForeground(),
					workbook.getDefaultBackground(),
					false, false, false, false, 4095,
					null, (short) 2, 0, false,
					(short) 1,
					(short) 0, false,
					(short) 0, false, true, false, false, true,
					false, 0, 14, 0, false);

			boxC = workbook.internStyle(a);
			boxB = boxC;
			boxA = boxC;
		}
	}

	CellStyle2 mergeStyle(CellStyle2 colStyle, CellStyle2 cellStyle) {

		CellStyle2 mergedStyle;

		if (cellStyle == workbook.getCellsAnchor()) {
			mergedStyle = colStyle;
		} else if (colStyle == workbook.getCellsAnchor() || colStyle == cellStyle) {
			mergedStyle = cellStyle;
		} else {

			mergedStyle = (CellStyle2) cellStyle.clone(
							workbook.getCalcSettings());
			mergedStyle.setFrom(colStyle);
			mergedStyle = workbook.internStyle(mergedStyle);
		}
		return mergedStyle;
	}

	CellStyle2 styleAt(int row, int col) {
		return mergeStyle(columnInfo.nodeAt(row)
				.getStyle(), colModel.nodeAt(col).getStyle());
	}

	public Cell resolveCell(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks, Cell.CellFactory factory) {

		CellRow col2 = getOrCreateRow(row);
		Cell cell = col2.getCell(col);
		Cell existingCell = cell;
		activeCell = null;

		ChangeStamp stamp = workbook.changeStamp;
		int version = cell == null ? stamp.savedVersion : cell.getUseCount();

		if (version <= 1) {
			stamp.freeze();
		}

		if (cell != null && dual) {
			if (cell.isPinned() || printPending) {
				activeCell = cell;
				cell = null;
			}
		}

		if (cell == null || !factory.matches(cell)) {
			cell = factory.create(this, existingCell == null ? (autoCreate ? styleAt(row, col)
					: workbook.getCellsAnchor())
					: existingCell.getStyleRef(), row, col);

			if (existingCell != null) {
				if (activeCell != null) {
					col2.setCell(col, null);
				} else {
					col2.clearCell(col);
				}
				endUpdate();
			} else {
				col2.growIfNeeded(col);
			}

			col2.setCell(col, cell);
		}

		cell.setVersion(stamp.bumpVersion());

		// fix up the cell's view / range
		if (skipChecks) {
			fixupCell(row, col, cell);
		}

		// preserve the keep state
		if (existingCell != null && existingCell.isKept()) {
			cell.setKept(true);
		}

		boolean modified = workbook.dirty;
		endUpdate();
		beginUpdate();

		return cell;
	}

	public Cell getOrCreateCell(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks) {
		return resolveCell(row, col, dual, autoCreate,
				skipChecks, cellFactory);
	}

	public Cell getOrCreateCellEngine(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks) {
		return resolveCell(row, col, dual, autoCreate,
				skipChecks, workbook.getRecalcEngine().getCellFactory());
	}

	/***
	 * Fixes up the range / view of a cell.
	 * 
	 * @param row
	 *            int - the row.
	 * @param col
	 *            int - the col.
	 * @param cell
	 *            Cell - the current cell
	 */
	private void fixupCell(int row, int col, Cell cell) {

		int row2 = row;

		if (cell.style.flag) {
			if (hasItemsIn(row, col, row, col)) {
				row2 = getRectAt(row, col).getLastRow();
			}
		}

		refreshRange(row, row2, false, true);
	}

	EditorCellState getEvalState() {

		if (evalState == null) {
			evalState = new EditorCellState();
		}

		evalState.clear();
		return evalState;
	}

	/***
	 * Sets the default level for the cols.
	 */
	void setColModelLevel(int level, boolean children) {

		colModel.setDefaultLevel(level);

		if (children) {
			rebuildLayout(false, false);
		}
	}

	/***
	 * Sets the default level for the rows.
	 */
	void setColumnInfoLevel(int level, boolean children) {

		columnInfo.setDefaultLevel(level);

		if (children) {
			rebuildLayout(false, false);
		}
	}

	public void markClean() {
		workbook.markModified(false);
	}

	public void rebuildLayout(boolean cols, boolean notify) {
		applyLayout(cols, notify, true);
	}

	void applyLayout(boolean cols, boolean notify,
			boolean knownModified) {

		if (notify) {
			// reset the region that needs to be scanned.
			extendRowSpan(0, 1048575);
		}

		if (knownModified) {
			workbook.markModified(false);
		}

		int flags = 4;
		int reason = 0;

		if (cols) {
			flags |= 8;
			reason = 128;
		}

		if (sheetIndex >= 0) {
			workbook.notifyLayout(flags, reason, sheetIndex,
					1048575,
					16383, sheetIndex, -2, -2);
		}
	}

	/***
	 * Extends the row span for this sheet.
	 */
	void extendRowSpan(int row1, int row2) {

		if (row1 > row2) {
			int temp = row1;
			row1 = row2;
			row2 = temp;
		}

		if (row1 < this.lastRow) {
			this.lastRow = row1;
		}

		if (row2 > lastCol) {
			lastCol = row2;
		}
	}

	void resetRowSpan() {
		lastRow = 1048575;
		lastCol = 0;
	}

	void recalcRange(int origRow, int cols) {
		workbook.getRecalcEngine()
				.recalcRange(this, origRow, cols);
	}

	/***
	 * Applies a run of settings to the given range of columns.
	 */
	void setColumnRun(int x1, int xCount, boolean y1,
			int columnLevel, CellStyle2 styleData,
			int newExpansion, boolean modLevel, boolean state)
			throws CellException {
		workbook.markModified(false);
		colModel.applyRun(x1, xCount, y1, false,
				columnLevel, styleData, newExpansion, modLevel,
				state);
	}

	/***
	 * Sets the size (zaWidth) of the columns x..width (the last column, inclusive). With
	 * updateLayout false the columns get the size as their own width (the column resize tool, the
	 * reader); with true they follow the sheet's default again and the size becomes that default
	 * (RunList.setSizeRange), so a caller resetting columns passes getColumnDefault().
	 */
	public void setColumnSize(int x, int width,
			int zaWidth, boolean updateLayout) throws CellException {

		workbook.enterUpdate();

		lockRange(false, true, 0, x);
		colModel.setSizeRange(x, width,
				zaWidth, updateLayout, false);
		rebuildLayout(false, true);
		unlockRange(false, true, 0, x);
		workbook.leaveUpdate();
	}

	public void setColumnDefault(int zaWidth)
			throws CellException {

		lockRange(false, true, 0, 0);

		colModel.updateDefault(zaWidth, false);
		rebuildLayout(false, true);
		unlockRange(false, true, 0, 0);
	}

	/***
	 * Sets or clears the flag for the given range of columns.
	 */
	public void setColumnFlag(int x, int count, boolean state)
			throws CellException {

		lockRange(false, true, 0, x);

		colModel.setFlagRange(x, count, state);

		rebuildLayout(false, true);

		unlockRange(false, true, 0, x);
	}

	/***
	 * Applies a run of settings to the given range of rows.
	 */
	public void setRowRun(int y1, int yCount, boolean x1,
			boolean x2, int columnLevel, CellStyle2 styleData,
			int newExpansion, boolean modLevel, boolean state)
			throws CellException {

		workbook.markModified(false);
		columnInfo.applyRun(y1, yCount, x1, x2,
				columnLevel, styleData, newExpansion, modLevel,
				state);
	}

	/***
	 * Sets the size (zaHeight) of the rows y..count (the last row, inclusive).
	 */
	public void setRowSize(int y, int count, int zaHeight,
			boolean use1904Boolean, boolean updateLayout)
			throws CellException {

		workbook.enterUpdate();

		lockRange(true, false, y, 0);
		columnInfo.setSizeRange(y, count, zaHeight,
				use1904Boolean, updateLayout);
		rebuildLayout(false, updateLayout);
		unlockRange(true, false, y, 0);
		workbook.leaveUpdate();
	}

	void setRowDefault(int zaHeight, boolean defaultBool)
			throws CellException {

		lockRange(true, false, 0, 0);
		columnInfo.updateDefault(zaHeight, defaultBool);
		rebuildLayout(false, defaultBool);
		unlockRange(true, false, 0, 0);
	}

	/***
	 * Sets the row flags unless clearing them is blocked by the view state.
	 */
	public void setRowFlagsIfNeeded(int y1, int yCount,
			boolean state) throws CellException {

		if (!state) {

			if (hasViewState()) {
				if (getPrintState().isLocked()) {
					return;
				}
			}
		}

		setRowFlags(y1, yCount, state);
	}

	/***
	 * Sets or clears the flag for the given row range and gives the
	 * non-pending cells in it a new version.
	 */
	public void setRowFlags(int y1, int yCount, boolean state)
			throws CellException {

		lockRange(true, false, y1, 0);

		try {
			columnInfo.setFlagRange(y1, yCount, state);
			int version = workbook.changeStamp.bumpVersion();
			boolean freeze = false;

			for (int y = y1; y <= yCount; y++) {
				CellRow cellRow = getRowObject(y);
				if (cellRow != null) {
					int index = cellRow.count();
					for (int x = 0; x < index; x++) {
						Cell cell = cellRow.getCell(x);
						if (cell != null) {
							if (!cell.isPending()) {
								if (cell.getUseCount() <= 1) {
									freeze = true;
								}
								cell.setVersion(version);
							}
						}
					}
				}
			}

			rebuildLayout(false, !state); 

			if (freeze) {
				workbook.changeStamp.freeze();
			}

			beginUpdate();
		} finally {
			unlockRange(true, false, y1, 0);
		}
	}

	boolean hasCellFlag(int row, int col) {
		Cell cell = getCell(row, col);
		return cell != null && cell.isStyled();
	}

	void refreshRow(int row, boolean b, boolean notify) {
		refreshRange(row, row, b, notify);
	}

	/***
	 * Returns the view of the passed cell as seen from the given row and
	 * column, clipped to the sheet's ranges.
	 */
	private CellView resolveView(int row, int col, Cell cell, CopyContext copy) {

		CellView view = CellView.of(cell);

		if (!view.isSingle()) {
			return view.copyFor(copy);
		}

		int top, left, bot, right;

		top = view.getTop();
		left = view.getLeft();
		bot = view.getBottom();
		right = view.getRight();

		if (row >= top && row <= bot) {
			if (col >= left && col <= right) {
				if (cell.book == this) {
					return view;
				}
			}
		}

		if (top < rangeB.getTop2()) {
			top = rangeB.getTop2();
		}

		if (bot > rangeB.getBottom()) {
			bot = rangeB.getBottom();
		}

		if (left < rangeB.getLeft()) {
			left = rangeB.getLeft();
		}

		if (right > rangeB.getRight()) {
			right = rangeB.getRight();
		}

		int row2 = cell.getRow();
		int col2 = cell.getCol();

		if (row2 == top && col2 == left) {

			CellView newView = view.copyFor(copy);

			// set the number of rows and columns in the view.
			int top2 = row;
			int left2 = col;
			int bottom2 = row + (bot - top);
			int right2 = col + (right - left);

			if (top2 < cellIndex.getTop2()) {
				top2 = cellIndex.getTop2();
			}

			if (bottom2 > cellIndex.getBottom()) {
				bottom2 = cellIndex.getBottom();
			}

			if (left2 < cellIndex.getLeft()) {
				left2 = cellIndex.getLeft();
			}

			if (right2 > cellIndex.getRight()) {
				right2 = cellIndex.getRight();
			}

			newView.setBounds(workbook
					.getRecalcEngine(), top2, left2, bottom2, right2);
			return newView;
		}

		cell = getCell(row + top - row2, col + left - col2);
		return CellView.of(cell);
	}

	public void fillCells(int top, int left, int bottom, int right,
			CellStyle2 cellBox) {

		// give all the new cells the same change ID
		int version = workbook.changeStamp.bumpVersion();
		CellRow rowList;
		ensureRows(bottom);

		for (int x = top; x <= bottom; x++) {

			rowList = getOrCreateRow(x);
			rowList.growTo(right);

			Cell[] cells = rowList.cells;

			for (int i = left; i <= right; i++) {

				if (cells[i] == null) {
					cells[i] = new Cell(this, cellBox);
					cells[i].setVersion(version);
				}
			}
		}
	}

	void clearRowIfEmpty(int row) {

		if (row <= getLastIndex()) {

			CellRow rowList = getRowObject(row);

			if (rowList != null) {
				setRow(row, null);
			}
		}
	}

	boolean containsStyle(CellStyle2 style) {

		CellRun current = colModel.getHead();

		while (true) {
			if (style != current.getStyle()) {
				return true;
			}
			current = current.next;
			if (current == null) {
				break;
			}
		}
		return false;
	}

	/***
	 * Begin selection movement.
	 */
	public void beginShift(int column, int row, int boundLeft,
			int boundTop, int boundRight, int offset, boolean wrap,
			boolean bindCols, boolean x3, boolean boundBottom, int y)
			throws CellException {

		releaseActiveObject();

		eventHandler = new RangeShifter(column, row,
				boundLeft, boundTop, boundRight, offset, wrap,
				bindCols, x3, boundBottom, y);
	}

	/***
	 * Ends selection movement (if there was any).
	 */
	public void endShift() {

		if (eventHandler != null) {

			eventHandler.clearChains();
			eventHandler = null;
		}
	}

	/***
	 * Begin and end a single shift.
	 */
	public void shiftRange(int column, int row, int boundLeft,
			int boundTop, int boundRight, int offset, boolean wrap,
			boolean bindCols, boolean x3, boolean boundBottom, int y)
			throws CellException, CellException, ShiftException {
		beginShift(column, row, boundLeft, boundTop,
				boundRight, offset, wrap, bindCols, x3,
				boundBottom, y);
		commitShift();
	}

	/***
	 * Applies the pending shift and ends it.
	 */
	public void commitShift() throws CellException, CellException,
			ShiftException {

		eventHandler.applyShift();
		endShift();
	}

	void mergeRuleSet(ConditionalRule[] rules, RangeBase[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalRuleSet condition = null;
		int count = getRangeListCount();

		// see if there is a matching set of conditions.
		for (int i = 0; i < count; i++) {
			ConditionalRuleSet current = getRangeList(i);
			if (current.matches(rules)) {
				condition = current;
				break;
			}
		}

		if (condition == null) {

			condition = ConditionalRuleSet.create(this);

			for (int i = 0; i < rules.length; i++) {
				condition.addRule(rules[i]);
			}

			dependencies.add(condition);
		}

		// create the region
		Region region = new Region();

		for (int j = 0; j < ranges.length; j++) {
			region.addRectDefault(ranges[j]);
		}

		condition.replaceRanges(region);
	}

	public void addRuleSet(ConditionalRule[] rules, RangeBase[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalRuleSet updates = ConditionalRuleSet.create(this);

		for (int i = 0; i < rules.length; i++) {
			updates.addRule(rules[i]);
		}

		dependencies.add(updates);

		// create the region
		Region region = new Region();

		for (int j = 0; j < ranges.length; j++) {
			region.addRectDefault(ranges[j]);
		}

		updates.replaceRanges(region);
	}

	/***
	 * Imports text data from a string into the designated range.
	 * 
	 * @param text
	 *            String - the text to import
	 * @param range
	 *            RangeRef - the range into which the text will be imported.
	 */
	public void importText(String text, RangeRef range, boolean clear,
			boolean autoSize) {
		com.mirafen.io.TextReader reader = new com.mirafen.io.TextReader(text);
		try {
			detectAndImport(range, reader, clear, autoSize);
			reader.close();
		} catch (Exception e) {
		}
	}

	/***
	 * Imports text data from a string into the designated range.
	 * 
	 * @param text
	 *            String - the text to import
	 * @param range
	 *            RangeRef - the range into which the text will be imported.
	 * @param delimiter
	 *            char - the delimiter that is used to separate cell data.
	 */
	public void importDelimitedText(String text, RangeRef range,
			boolean clear, boolean autoSize, char delimiter) {
		com.mirafen.io.TextReader reader = new com.mirafen.io.TextReader(
				text);
		try {
			importDelimited(range, reader, clear, autoSize,
					delimiter);
			reader.close();
		} catch (Exception e) {
		}
	}

	/***
	 * Counts tabs and commas in the text to pick the field separator, then
	 * imports it with this separator.
	 */
	void detectAndImport(RangeRef range, com.mirafen.io.CharReader reader,
			boolean clear, boolean autoSize) throws Exception {

		char delimiter = '\t';
		int tabs = 0;
		int commas = 0;

		reader.reset();
		char c = reader.next();

		while (c != '\0') {

			while (c != '\r' && c != '\n') {

				if (c == '\t') {
					tabs++;
				}

				if (c == ',') {
					commas++;
				}

				c = reader.next();
				if (c == '\0') {
					break;
				}
			}

			if (c == '\r' || c == '\n') {
				char c2 = c;
				c = reader.next();
				if (c2 == '\r' && c == '\n') {
					c = reader.next();
				}
			} else {
				break;
			}
		}

		if (tabs < 2 && commas > 1) {
			delimiter = ',';
		}

		importDelimited(range, reader, clear, autoSize,
				delimiter);
	}

  public boolean pasteSelection(int x1, int y1, int x2, int y2, boolean copyMode) throws CellException {
    boolean handled = false;
    boolean listenerDone = false;

    workbook.enterUpdate();

    com.mirafen.biff.Sheet.ClipboardState sel = workbook.sheetHost.clipboard;

    SpatialIndex.Result iter = colListeners.spanOf(null, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());

    while (!listenerDone && iter.hasNext()) {
      listenerDone = ((SheetListener2) iter.next()).applyFlag(x1, y1, x2, y2, copyMode);
    }
    iter.close();

    // mode 1: copied cells, mode 2: cut cells
    switch (sel.getMode()) {
    case 1:
      if (!listenerDone) {
        if (!copyMode && sel.getSheet() == this) {
          selectedRange.setBounds2(x1, y1, x2, y2);

          if (!selectedRange.hasBounds(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2()))
            copyMode = selectedRange.overlaps(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());
        }

        handled = workbook.fireBeforeModify(CellModifyEvent.ModifyAction.CTRL_V, sheetIndex, x1, y1, x2, y2, sel.getSheet().sheetIndex, sel.getRow1(), sel.getCol1(), sel.getRow2(),
            sel.getCol2());

        if (!handled) {
          copyRange(x1, y1, x2, y2, sel.getSheet(), sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), true, (short) 7, false, true);

          workbook.fireAfterModify(CellModifyEvent.ModifyAction.CTRL_V, sheetIndex, x1, y1, x2, y2, sel.getSheet().sheetIndex, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());
        }
      }

      if (copyMode)
        sel.clear();
      break;

    case 2:
      if (!listenerDone) {
        handled = workbook.fireBeforeModify(CellModifyEvent.ModifyAction.CTRL_X_CTRL_V, sheetIndex, x1, y1, x2, y2, sel.getSheet().sheetIndex, sel.getRow1(), sel.getCol1(),
            sel.getRow2(), sel.getCol2());

        if (!handled) {
          if (sel.getSheet() == this) {
            applyBlock(x1, y1, x1 + sel.getRowCount() - 1, y1 + sel.getColumnCount() - 1, false, (short) 0, (short) 15, false);

            shiftRange(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), x1 - sel.getRow1(), y1 - sel.getCol1(), false, false, true, true, 0);
          } else {
            x2 = sel.getRow2() - sel.getRow1() + x1;
            y2 = sel.getCol2() - sel.getCol1() + y1;

            if (x2 > 1048575 || y2 > 16383)
              throw new com.mirafen.core.RangeException(com.mirafen.core.RangeException.OUT_OF_RANGE);

            copyRange(x1, y1, x2, y2, sel.getSheet(), sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), false, (short) 7, true, true);

            sel.getSheet().runBlock(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), false, (short) 0, (short) 7, false, true, true, true);
          }

          workbook.fireAfterModify(CellModifyEvent.ModifyAction.CTRL_X_CTRL_V, sheetIndex, x1, y1, x2, y2, sel.getSheet().sheetIndex, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());
        }
      }

      sel.clear();
      break;

    default:
      workbook.leaveUpdate();
      throw new IllegalStateException();
    }

    workbook.leaveUpdate();

    return handled;
  }

  public void applyFormatFlags(int x1, int y1, int x2, int y2, short flags) throws com.mirafen.collation.EditException, com.mirafen.core.RangeException, ReferenceException,
    CellException {
    if ((flags & ~7) != 0)
      throw new ReferenceException(ReferenceException.INVALID_FLAGS);

    workbook.enterUpdate();

    com.mirafen.biff.Sheet.ClipboardState sel = workbook.sheetHost.clipboard;

    boolean listenerDone = false;

    SpatialIndex.Result iter = colListeners.spanOf(null, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());

    while (!listenerDone && iter.hasNext()) {
      listenerDone = ((SheetListener2) iter.next()).applyFormat(x1, y1, x2, y2, flags);
    }
    iter.close();

    switch (sel.getMode()) {
    case 1:
      if (!listenerDone)
        copyRange(x1, y1, x2, y2, sel.getSheet(), sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), true, flags, false, true);
      workbook.leaveUpdate();
      return;
    default:
      workbook.leaveUpdate();
      throw new IllegalStateException();
    }
  }

  public boolean fitSelection(Range range) throws com.mirafen.core.RangeException {
    com.mirafen.biff.Sheet.ClipboardState sel = workbook.sheetHost.clipboard;

    if (sel.getMode() != 0) {
      int selWidth = sel.getRow2() - sel.getRow1() + 1;
      int selHeight = sel.getCol2() - sel.getCol1() + 1;

      if (range.getRowCount() != selWidth || range.getColumnCount() != selHeight) {
        int stepW = selWidth;
        int stepH = selHeight;

        if (sel.getMode() == 1) {
          if (selWidth < range.getRowCount())
            stepW = range.getRowCount() - range.getRowCount() % selWidth;
        }

        if (sel.getMode() == 1) {
          if (selHeight < range.getColumnCount())
            stepH = range.getColumnCount() - range.getColumnCount() % selHeight;
        }

        if ((range.getTop() + stepW) > 1048576 || (range.getLeft() + stepH) > 16384)
          throw new com.mirafen.core.RangeException(com.mirafen.core.RangeException.OUT_OF_RANGE);

        range.setBottom(range.getTop() + stepW - 1);
        range.setRight(range.getLeft() + stepH - 1);

        return true;
      }
    }

    return false;
  }

  public boolean hasSelection() {
    return workbook.sheetHost.clipboard.getMode() != 0;
  }

  public boolean hasSingleArea() {
    return workbook.sheetHost.clipboard.getMode() == 1;
  }

  
  public void clearSelectionState() {
    workbook.sheetHost.clipboard.clear();
  }

  private boolean isRangeEmptyExcept(RangeBase range, Cell2 skip) {
    int bottom = range.getBottom();

    int left = range.getLeft();
    int right = range.getRight();

    for (int row = range.getTop(); row <= bottom; row++)
      for (int col = left; col <= right; col++)
        if (!(skip != null && (row == skip.row && col == skip.col))) {
          Cell cell = getCell(row, col);

          if (cell != null && !cell.isEmpty())
            return false;
        }

    return true;
  }

  public boolean isRangeEmpty(RangeBase range) {
    return isRangeEmptyExcept(range, null);
  }

  // Grows the range until no non-empty cell touches its border.
  public void growBounds(Range range, int startRow) {
    int maxRow = getLastRow();
    int maxCol = getLastColumn();

    int top = range.getTop();
    int left = range.getLeft();
    int bottom = range.getBottom() > maxRow && (maxRow >= top) ? maxRow : range.getBottom();
    int right = range.getRight() > maxCol && (maxCol >= left) ? maxCol : range.getRight();

    boolean change;

    do {
      change = false;

      int top0 = top;
      int left0 = left;
      int bottom0 = bottom;
      int right0 = right;

      for (int row = ((top0 > startRow) ? (top0 - 1) : startRow); row <= ((bottom0 < 1048575) ? (bottom0 + 1) : bottom0); row++)
        for (int col = ((left0 > 0) ? (left0 - 1) : 0); col <= ((right0 < 16383) ? (right0 + 1) : right0); col++) {
          if (row >= top && row <= bottom && col >= left && col <= right)
            continue;

          Cell cell = getCell(row, col);

          if (cell != null && !cell.isEmpty()) {
            if (row < top) {
              change = true;
              top = row;
            } else if (row > bottom) {
              change = true;
              bottom = row;
            }

            if (col < left) {
              change = true;
              left = col;
            } else if (col > right) {
              change = true;
              right = col;
            }
          }
        }
    } while (change);

    range.setTop2(top);
    range.setLeft2(left);
    range.setBottom(bottom);
    range.setRight(right);
  }

  public com.mirafen.filter.AutoFilterRange getViewFilter() {
    if (hasViewState()) {
      com.mirafen.filter.AutoFilterRange filter = getPrintState().getFilter();

      return (filter.getCount() != 0) ? filter : null;
    } else
      return null;
  }

  public boolean hasViewFilter() {
    return getViewFilter() != null;
  }

  public boolean isViewFiltered() {
    return hasViewState() && getPrintState().isFiltered();
  }

  public Text findTextAt(int row, int col) {
    SpatialIndex.Result iter = cellGrid.spanOf(null, row, col, row, col);
    Text text;

    do {
      if (!iter.hasNext()) {
        iter.close();
        return null;
      }

      text = ((CellRecord) iter.next()).getFormat();
    } while (text == null || !text.contains(row, col));

    Text found = text;
    iter.close();
    
    return found;
  }

  public void validateBounds(int x1, int y1, int x2, int y2) throws CellException {
    validateBoundsWith(new CellValidator(), x1, y1, x2, y2);
  }

  public void validateBoundsWith(CellValidator validator, int x1, int y1, int x2, int y2) throws CellException {
    runValidator(validator, CellRecord.Change.createSubtyped((short) 6, this, x1, y1, x2, y2));
  }

  public void runValidator(CellValidator validator, CellRecord.Change change) throws CellException {
    SpatialIndex.Result iter = cellGrid.spanOf(null, change.getX1(), change.getY1(), change.getX2(), change.getY2());

    while (iter.hasNext() && validator.handleChange((CellRecord) iter.next(), change))
      ;

    iter.close();
  }

  public void copyFrom(Sheet2 other, boolean withCells) {
    CopyContext ctx = new CopyContext();

    workbook.names.copyNames(other, this, null);

    String savedName = name;
    copy(other, ctx);

    name = savedName;

    workbook.refreshSelections();

    if (withCells) {
      workbook.getRecalcEngine().invalidate();

      Workbook sourceBook = other.workbook;

      Sheet2[] copies = new Sheet2[sourceBook.sheetCount()];

      copies[other.getSheetIndex()] = this;

      workbook.getRecalcEngine().remapSheets(sourceBook, workbook, copies);
    }
  }

  public void addNamesFrom(Sheet2 other) {
    workbook.names.copyNames(other, this, null);
  }

  public void copyRunLists(Sheet2 other) {
    CopyContext ctx = new CopyContext(this, other);

    columnInfo.clear();
    colModel.clear();

    columnInfo.copy(other.columnInfo, ctx);
    colModel.copy(other.colModel, ctx);
  }

  
  public static BranchCopier newBranchCopier(Workbook book) {
    BranchCopier copier = (new Sheet2(book, -1, true)).new BranchCopier();

    copier.getOwner().setInternal(true);
    copier.getOwner().setVisibility((short) 3);

    return copier;
  }

  // SheetView management methods
  SheetView newView(SelectionModel selection) {
    SheetView view = new SheetView(this, selection);

    view.copyFrom(getView());

    return formatter.register(view);
  }

  void removeView(SelectionModel selection) {
    formatter.unregister(formatter.lookup(selection.getViewKey()));
  }

  SheetView findView(SelectionModel selection) {
    return formatter.lookup(selection.getViewKey());
  }

  SheetView viewOrDefault(SelectionModel selection) {
    SheetView view = formatter.lookup(selection.getViewKey());

    return view != null ? view : getView();
  }

  void setCalculating(boolean flag, SheetListener listener) {
    calculating = flag;
  }

  void copyInto(Sheet2 other, com.mirafen.collation.CopyInfo info) {
    other.copyBaseFrom(this, info);

    CellRefUtil.copyCellsInto(info, other.getCurrentState(), getCurrentState());

    columnInfo.copyFrom(other.columnInfo);
    colModel.copyFrom(other.colModel);
  }

  public GRObject getDeleteShape() {
    if (activeObject == null)
      try {
        int bits = takePasswordBits();

        activeObject = addObject((short) 20, 0.0, 0.0, 0.0, 0.0);
        activeObject.setName("delete");
        activeObject.setPos(0.0, 0.0, 0.0, 0.0);
        activeObject.getShapeImpl().setInternal(true);

        ObjectAnchor anchor = (ObjectAnchor) activeObject.getShapeImpl().getAnchor();
        anchor.lockY = false;
        anchor.lockX = true;

        setPasswordFlags((long) bits);
      } catch (CellException ex) {
        ;
      }

    return activeObject;
  }

  /**
   * The items of a list rule as an entry is checked against them (and its cell's drop-down lists
   * them): the texts of the cells of its first range, or the items of its typed list.
   */
  public String[] listItems(DataValidation val) {
    Workbook book = workbook;
    String items = val.getFormula1Text();
    try {
        Region literal = book.parseRegion(items, this, 0, 0, book.getFormatOptions());
        if (literal.size() != 0) {
            Sheet2 sheet = this;
            if (literal.sheet != null)
                sheet = literal.sheet;
            Range range2 = literal.rangeAt(0);
            int top = range2.getTop2();
            int bottom = range2.getBottom();
            int left = range2.getLeft();
            int right = range2.getRight();
            String sep = " ;";
            for (int r2 = top; r2 <= bottom; r2++) {
                for (int c2 = left; c2 <= right; c2++) {
                    sep = sep + sheet.getText(r2, c2) + ";";
                }
            }
            items = sep;
        }
    } catch (CellException e) {
        items = items.replaceAll("\"", ";");
        items = items.replaceAll("\000", ";");
        items = items.replaceAll(",", ";");
    }

    return items.split(";");
  }

  public DataValidation getValidation(int index) {
    return lockTracker.get(index);
  }

  public void removeValidation(DataValidation validation) {
    lockTracker.remove(validation);
  }

  public DataValidation findValidation(int row, int col) {
    int sentinel = -1;
    
    int count = validationCount();

    DataValidation validation;

    do {
      if (--count <= sentinel)
        return null;

      validation = getValidation(count);
    } while (!validation.containsCell(row, col));

    return validation;
  }

  public void addValidation(DataValidation validation) {
    lockTracker.add((Object) validation);
  }

  public void removeValidationsInRanges(RangeBase[] ranges) {
    for (int i = 0; i < ranges.length; i++)
      removeValidationsInRange(ranges[i]);
  }

  public void removeValidationsInRange(RangeBase range) {
    removeValidationsIn(range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
  }

  public void removeValidationsIn(int x1, int y1, int x2, int y2) {
    refreshRange(x1, x2, false, true);

    for (int i = validationCount() - 1; i >= 0; i--) {
      DataValidation validation = getValidation(i);

      if (validation.containsRange(x1, y1, x2, y2))
        validation.addRange(x1, y1, x2, y2);
    }

    removeEmptyValidations();
  }

  
  private void removeEmptyValidations() {
    for (int i = validationCount() - 1; i >= 0; i--) {
      DataValidation validation = getValidation(i);

      if (validation.rangeCount() == 0 || validation.getValidationType() == 0) {
        validation.clearAll();

        lockTracker.remove(validation);
      }
    }    
  }

 
  public void setValidation(DataValidation validation, RangeBase[] ranges) {
    removeValidationsInRanges(ranges);

    if (validation != null && ranges != null) {
      DataValidation existing = null;
      
      for (int i = 0, count = validationCount(); i < count; i++) {
        DataValidation candidate = getValidation(i);

        if (candidate.equals(validation)) {
          existing = candidate;
          break;
        }
      }

      if (existing == null) {
        existing = validation;

        lockTracker.add((Object) validation);
      }

      Region region = new Region();

      for (int i = 0; i < ranges.length; i++)
        region.addRectDefault(ranges[i]);

      existing.addRanges(region);
    }

    removeEmptyValidations();
  }

  public int validationCount() {
    return lockTracker.size();
  }

  public DataValidation findValidationFor(RangeBase range) {
    for (int i = 0, count = validationCount(); i < count; i++) {
      DataValidation validation = getValidation(i);

      if (validation.containsCellRef(range))
        return validation;
    }

    return null;
  }

  public void setDefaultColumnSize(int size) {
    columnInfo.defaultSize = size;
  }

  public void setColumnDefaultVisible(boolean visible) {
    columnInfo.defaultVisible = visible;
  }

  public void updateRowDefault(int row) {
    colModel.updateDefault(row, false);
  }

  public Worksheet createPivotSheet() {
    return new Worksheet(workbook, this);
  }

  public byte[] getImageBytes() {
    return imageBytes;
  }

  public void setImageBytes(byte[] bytes) {
    this.imageBytes = bytes;
  }

  public int getImageSize() {
    return imageSize;
  }

  public void setImageSize(int size) {
    this.imageSize = size;
  }

  public FlagAccessor flagAccessor() {
    return new FlagAccessor();
  }

  public ArrayList getObjectList() {
    if (objectList == null)
      objectList = new ArrayList();

    return objectList;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  public boolean isFrozen() {
    return frozen;
  }

  public ImageRegistry getInfoCache() {
    if (infoCache == null)
      infoCache = new ImageRegistry(this);

    return infoCache;
  }

  public int countTextShapes() {
    int count = 0;

    for (int i = 0, n = getCurrentState().getRecordCount(); i < n; i++) {
      FormattedCell cell = getCurrentState().getRecord(i);

      if (cell instanceof TextShape && cell.state == 4)
        count++;
    }

    return count;
  }

  public void removeTextShapes() throws com.mirafen.collation.BadArgumentException {
    for (int n = getCurrentState().getRecordCount(); n > 0; n--) {
      FormattedCell cell = getCurrentState().getRecord(n - 1);

      if (cell instanceof TextShape && cell.state == 4)
        getCurrentState().removeShape(cell);
    }
  }

  public TableList getTableList() {
    if (previewCache == null)
      previewCache = new TableList();

    return previewCache;
  }

    /**
     * Checks locked and array-formula cells in a block and notifies records and listeners
     * of the change, as selected by the bits of {@code changeNumber}.
     */
    public void setFormat(int topRow, int leftColumn, int bottomRow, int rightColumn, short changeNumber)
            throws CellException, com.mirafen.collation.EditException {
        boolean changeLocks = (changeNumber & 1) != 0 && !isFlagSet(0x10000000);
        boolean changeProtection = (changeNumber & 2) != 0 && workbook.isProtectionEnabled();
        boolean useOpt = (changeNumber & 0x4000) != 0;
        if (changeLocks | changeProtection) {
            if (changeLocks && !isFlagSet(0x20000000)) {
                throw new CellException((short) 29, "Locked cells cannot be modified.");
            }

            int checkRight = rightColumn;
            int R = topRow;
            int endRow = bottomRow;
            if (endRow > getLastIndex()) {
                endRow = getLastIndex();
            }
            for (; R <= endRow; R++) {
                int C = leftColumn;
                int endColumn = rightColumn;
                CellRow currRow = rows.getRow(R);

                if (currRow != null) {
                    if (endColumn > currRow.lastIndex()) {
                        endColumn = currRow.lastIndex();
                    }

                    for (; C <= endColumn; C++) {
                        Cell cell = currRow.cells[C];
                        if (changeLocks) {
                            CellStyle2 style;
                            if (cell == null) {
                                // row style first, then column style
                                style = rowRun(R).getStyle();
                                if (!style.isDefined()) {
                                    style = columnRun(C).getStyle();
                                }
                            } else {
                                style = cell.getStyle();
                            }

                            if (style.isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                        }
                        if (cell != null && changeProtection && cell.isArrayFormula()) {
                            Range cellRange = cell.getArrayRange();

                            // an array formula may only be changed as a whole
                            if (cellRange.getFirstRow() < topRow
                                    || cellRange.getLastRow() > bottomRow
                                    || cellRange.getFirstColumn() < leftColumn
                                    || cellRange.getLastColumn() > rightColumn) {
                                throw new com.mirafen.collation.EditException(
                                        com.mirafen.collation.EditException.ARRAY_PART_CHANGE);
                            }
                        }
                    }
                }

                // columns beyond the stored cells of this row
                if (changeLocks && C <= rightColumn) {
                    CellStyle2 rowStyle = rowRun(R).getStyle();

                    if (rowStyle.isDefined()) {
                        if (rowStyle.isLocked()) {
                            throw new CellException((short) 29, "Locked cells cannot be modified.");
                        }
                    } else if (C <= checkRight) {
                        int savedRight = checkRight;
                        checkRight = C - 1;

                        do {
                            CellRun colRun = columnRun(C);
                            if (colRun.getStyle().isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                            C = colRun.getEnd() + 1;
                        } while (C <= savedRight);
                    }
                }
            }

            // rows beyond the stored rows
            if (changeLocks) {
                CellRun run;
                for (; R <= bottomRow; R = run.getEnd() + 1) {
                    run = rowRun(R);

                    if (run.getStyle().isDefined()) {
                        if (run.getStyle().isLocked()) {
                            throw new CellException((short) 29, "Locked cells cannot be modified.");
                        }
                    } else if (leftColumn <= checkRight) {
                        CellRun colRun;
                        for (int C = leftColumn; C <= checkRight; C = colRun.getEnd() + 1) {
                            colRun = columnRun(C);
                            if (colRun.getStyle().isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                        }
                        checkRight = leftColumn;
                    }
                }
            }
        }

        if ((changeNumber & 4) != 0) {
            CellRecord.Change change = CellRecord.Change.createClear(this, topRow, leftColumn, bottomRow, rightColumn);
            SpatialIndex.Result it = cellGrid.spanOf(null, topRow, leftColumn, bottomRow,
                    rightColumn);
            while (it.hasNext()) {
                CellRecord cell = (CellRecord) it.next();

                if (!cell.overlapsRange(topRow, leftColumn, bottomRow, rightColumn)) {
                    cell.removeChange(change);
                }
            }
            it.close();
        }

        if ((changeNumber & 0x38) != 0) {
            boolean recalc = (changeNumber & 0x08) != 0;
            boolean scan = (changeNumber & 0x10) != 0;
            boolean draw = (changeNumber & 0x20) != 0;
            SpatialIndex.Result iter = colListeners.spanOf(null, topRow, leftColumn, bottomRow,
                    rightColumn);
            while (iter.hasNext()) {
                SheetListener2 listener = (SheetListener2) iter.next();

                if (recalc) {
                    listener.notifyChanged(topRow, leftColumn, bottomRow, rightColumn, useOpt);
                }
                if (scan) {
                    listener.notifyRefresh(topRow, leftColumn, bottomRow, rightColumn);
                }
                if (draw) {
                    listener.notifyRedraw(topRow, leftColumn, bottomRow, rightColumn);
                }
            }
            iter.close();
        }
    }

    public void requireFlag(int format) throws com.mirafen.collation.AccessException {
        if (!isFlagSet(format)) {
            throw new com.mirafen.collation.AccessException(com.mirafen.collation.AccessException.NOT_PERMITTED);
        }
    }

    public void applyBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short format, short value, final boolean useBackground)
            throws com.mirafen.collation.AccessException, com.mirafen.collation.EditException, CellException {
        runBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, format, value,
                useBackground, true, false, false);
    }

    public void beginBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short format, short value, final boolean useBackground)
            throws CellException, com.mirafen.collation.EditException {
        startBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, format, value,
                useBackground, true, false, false);
    }

    private void startBlock(int topRow, int leftColumn, int bottomRow, int rightColumn, boolean useHeight,
            short fontIndex, short value, boolean useBackground, boolean notNull, boolean partial,
            boolean deferred) throws CellException, com.mirafen.collation.EditException {
        beginUpdate();
        blockEdit = new RangeStyler(topRow, leftColumn, bottomRow,
                rightColumn, useHeight, fontIndex, value,
                useBackground, notNull, partial, deferred);
    }

    public void endBlock() {
        if (blockEdit != null) {
            blockEdit.release();
            blockEdit = null;
        }
    }

    private void runBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short fontIndex, short value, final boolean useBackground,
            final boolean notNull, final boolean partial, final boolean deferred)
            throws CellException, com.mirafen.collation.EditException {
        startBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, fontIndex,
                value, useBackground, notNull, partial, deferred);
        finishBlock();
    }

    public void finishBlock() throws CellException {
        blockEdit.apply();
        endBlock();
    }

    /**
     * Tells the recalc engine that a block moved, so references follow it; each block is given as
     * its first sheet, top-left cell, last sheet and bottom-right cell.
     */
    private void notifyEdit(Workbook srcBook, int srcSheet1, int srcTop, int srcLeft,
            int srcSheet2, int srcBottom, int srcRight, Workbook dstBook, int dstSheet1, int dstTop, int dstLeft,
            int dstSheet2, int dstBottom, int dstRight, int options, boolean enabled) {
        if (workbook.getRecalcEngine() != null && enabled) {
            workbook.getRecalcEngine().onRangeMoved(srcBook, srcSheet1, srcSheet2, srcTop,
                    srcLeft, srcBottom, srcRight,
                    dstBook, dstSheet1, dstSheet2, dstTop,
                    dstLeft, dstBottom, dstRight, options);
        }
    }

    public void applyRange(RangeBase srcArea, Sheet2 srcRegion, RangeBase dstArea, Sheet2 dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep,
            boolean notNull, boolean partial)
            throws CellException, com.mirafen.collation.EditException, RangeException {
        beginUpdate();
        rangeEdit = new RangeCopier(srcArea, srcRegion, dstArea,
                dstRegion, options, arrayUse, xy, keepDep,
                notNull, partial);
    }

    public void endRangeBlock() {
        if (rangeEdit != null) {
            rangeEdit.release();
            rangeEdit = null;
        }
    }

    public void applyRange(RangeBase srcArea, Sheet2 srcRegion, RangeBase dstArea, Sheet2 dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep)
            throws CellException {
        applyRangeAndFinish(srcArea, srcRegion, dstArea, dstRegion,
                options, arrayUse, xy, keepDep, false);
    }

    public void applyRangeAndFinish(RangeBase srcArea, Sheet2 srcRegion, RangeBase dstArea, Sheet2 dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep, boolean notNull)
            throws CellException, com.mirafen.collation.EditException, ReferenceException, RangeException {
        applyRange(srcArea, srcRegion, dstArea, dstRegion, options,
                arrayUse, xy, keepDep, notNull, false);
        finishRangeBlock();
    }

    public void replayRange(RangeBase srcArea, Sheet2 srcRegion, RangeBase dstArea, Sheet2 dstRegion,
            short options, boolean arrayUse, short xy,
            boolean keepDep, boolean notNull, boolean partial)
            throws CellException {
        applyRange(srcArea, srcRegion, dstArea, dstRegion, options, arrayUse, xy, keepDep, notNull, partial);
        finishRangeBlock();
    }

    public void finishRangeBlock() throws CellException {
        rangeEdit.applyCopy();
        endRangeBlock();
    }

    public CellRun columnRun(int C) {
        return colModel.nodeAt(C);
    }

    public CellRun rowRun(int R) {
        return columnInfo.nodeAt(R);
    }

    public CellStyle2 findStyleOverride(Cell cell, int row, int col, int flags) {
        return cell == null ? resolveStyle(row, col, flags) : cell.style;
    }

    @Override
    public void clear() {
        resetState(false);
    }

    @Override
    public com.mirafen.collation.CellArray createInstance(com.mirafen.collation.CopyInfo cloner) {
        return new Sheet2(this, cloner);
    }

    /**
     * Compares two rows (or columns) of the sort range by the sort keys;
     * negative keys sort descending, empty cells go last.
     */
    public int compareCells(int first, int second) {
        int result = 0;
        int indexA = first;
        int indexB = second;
        byte sortCount = (byte) (sortKeyCount <= 1 ? 1 : 3);

        for (int sort = 0; sort < sortCount; ++sort) {
            for (int k = 0; k < sortKeyCount; ++k) {
                int keyIndex = sortKeys[k];
                if (keyIndex < 0) {
                    keyIndex = -keyIndex;
                }

                Cell cell1;
                Cell cell2;

                if (sortByRows) {
                    int col = activeRange.getLeft() + keyIndex - 1;
                    cell1 = getCell(indexA, col);
                    cell2 = getCell(indexB, col);
                } else {
                    int row = activeRange.getTop() + keyIndex - 1;
                    cell1 = getCell(row, indexA);
                    cell2 = getCell(row, indexB);
                }

                if (cell1 != null && !cell1.isEmpty()) {
                    if (cell2 == null || cell2.isEmpty()) {
                        return -1;
                    }
                    result = sortCount <= 1
                            ? cell1.compare(cell2, new com.mirafen.collation.CollateInfo(workbook.getCollation()))
                            : cell1.compare(cell2, new com.mirafen.collation.CollateInfo(workbook.getCollation()));
                } else {
                    if (cell2 != null && !cell2.isEmpty()) {
                        return 1;
                    }
                    result = 0;
                }

                if (result != 0) {
                    if (sortKeys[k] < 0) {
                        result = -result;
                    }
                    break;
                }
            }

            if (result != 0) {
                return result;
            }
        }

        return indexA - indexB;
    }

    void copyFormatters(SheetView doc, CopyContext cloner) {
        Sheet2 docTo = doc.getDocument();
        if (docTo != this) {
            cloner.registerPair(this, docTo);
        }

        for (int i = sheetItems.count(); i-- > 0;) {
            SheetView other = sheetItems.item(i);

            if (other != doc) {
                cloner.beginNested();
                other.copy(doc, cloner);
                cloner.endNested();
            }
        }
    }

    @Override
    protected void copy(com.mirafen.collation.Copyable srcCell, com.mirafen.collation.CopyInfo cloner,
            com.mirafen.collation.CopyPolicy policy) {
        Sheet2 doc = (Sheet2) srcCell;

        doc.beginUpdate();

        CopyContext context = cloner instanceof CopyContext ? (CopyContext) cloner : new CopyContext(cloner);

        context.registerPair(this, doc);

        boolean standalone = !context.isShallow();
        boolean boundLevel = context.copiesRows();
        boolean sizeL = !cloner.hasOption(com.mirafen.collation.CopyInfo.PARTIAL);
        boolean sharedLevel = sizeL || !cloner.hasOption(com.mirafen.collation.CopyInfo.SHALLOW);

        com.mirafen.collation.CopyPolicy.Rule workbookRule = policy.workbookRule();
        if (sizeL) {
            workbookRule.mergeInto(doc.workbook, workbook, cloner);
        }

        com.mirafen.collation.CopyPolicy.Rule block = policy.stateRule();
        if (sizeL) {
            lastRow = block.merge(doc.lastRow, lastRow, cloner);
            lastCol = block.merge(doc.lastCol, lastCol, cloner);
            evalState = (EditorCellState) block.merge(doc.evalState, evalState, cloner);
        }

        sheetIndex = policy.indexRule(cloner).merge(doc.sheetIndex, sheetIndex, cloner);

        com.mirafen.collation.CopyPolicy.Rule current = policy.fieldRule();
        if (sizeL) {
            locked = current.merge(doc.locked, locked, cloner);
            calculating = current.merge(doc.calculating, calculating, cloner);
            protectionFlags = current.merge(doc.protectionFlags, protectionFlags, cloner);
            passwordHash = current.merge(doc.passwordHash, passwordHash, cloner);
            updating = current.merge(doc.updating, updating, cloner);
            defaultAlign = current.merge(doc.defaultAlign, defaultAlign, cloner);
            cursorState = current.merge(doc.cursorState, cursorState, cloner);
            calcMode = current.merge(doc.calcMode, calcMode, cloner);
            alignment = current.merge(doc.alignment, alignment, cloner);
            comment = (String) current.merge(doc.comment, comment, cloner);
            rowHeights = (TextCellList) current.merge(doc.rowHeights, rowHeights, cloner);
            colLabels = (TextCellList) current.merge(doc.colLabels, colLabels, cloner);
            name = (String) current.merge(doc.name, name, cloner);
            sheetName2 = (String) current.merge(doc.sheetName2, sheetName2, cloner);

            if (standalone) {
                columnInfo = (RunList) current.merge(doc.columnInfo, columnInfo, cloner);
                colModel = (RunList) current.merge(doc.colModel, colModel, cloner);
                linkRunLists();
            }

            if (boundLevel && policy.includesCells()) {
                // the rows the source stores (getRowCount is the outline level of the row runs)
                int rowCount = doc.getRowStoreCount();
                rows.ensureCapacity(rowCount, true);

                CellRow.CellRowList sourceRows = doc.rows;
                CellRow.CellRowList targetRows = rows;

                if (context.overwrites()) {
                    // copy the rows of the selected ranges, clearing rows missing in the source
                    // (also those past its last row: an undo clears the rows a fill added)
                    RangeSet ranges = context.getCache();
                    int targetCount = Math.max(rowCount, getRowStoreCount());
                    for (int i = 0; i < ranges.size(); i++) {
                        RangeBase area = ranges.get(i);
                        for (int R = area.getTop(); R <= area.getBottom() && R < targetCount; R++) {
                            CellRow row = R < rowCount ? sourceRows.getRow(R) : null;
                            if (row != null) {
                                getOrCreateRow(R).copy(row, cloner);
                            } else {
                                targetRows.set(R, null);
                            }
                        }
                    }
                } else {
                    // copy only rows the target does not have yet
                    RangeSet ranges = context.getCache();
                    for (int i = 0; i < ranges.size(); i++) {
                        RangeBase area = ranges.get(i);
                        for (int R = area.getTop(); R <= area.getBottom() && R < rowCount; R++) {
                            CellRow row = sourceRows.getRow(R);
                            if (row != null && targetRows.getRow(R) == null) {
                                getOrCreateRow(R).copy(row, cloner);
                            }
                        }
                    }
                }
            } else if (standalone) {
                current.mergeInto(doc.rows, rows, cloner);
            }

            flags = current.merge(doc.flags, flags, cloner);
        }

        current.mergeInto(doc.dependencies, dependencies, cloner);
        current.mergeInto(doc.lockTracker, lockTracker, cloner);
        // the merged areas and links, in which the copy of the region index finds its entries
        current.mergeInto(doc.functionRegistry, functionRegistry, cloner);

        if (sharedLevel) {
        }

        if (sizeL) {
            current.mergeInto(doc.drawingObjects, drawingObjects, cloner);
            current.mergeInto(doc.chartObjects, chartObjects, cloner);
            headerFooter = (HeaderFooter) current.merge(doc.headerFooter, headerFooter, cloner);
            calcPending = current.merge(doc.calcPending, calcPending, cloner);
        }

        current.mergeInto(doc.attachedObjects, attachedObjects, cloner);
        current.mergeInto(doc.sheetItems, sheetItems, cloner);

        super.copy(srcCell, cloner, policy);

        com.mirafen.collation.CopyPolicy.Rule styles = policy.styleRule();

        if (sizeL) {
            boxA = (CellStyle2) styles.merge(doc.boxA, boxA, cloner);
            boxB = (CellStyle2) styles.merge(doc.boxB, boxB, cloner);
            boxC = (CellStyle2) styles.merge(doc.boxC, boxC, cloner);
            matrix = (CellStyle) styles.merge(doc.matrix, matrix, cloner);
        }

        if (sharedLevel) {
            styles.mergeInto(doc.sharedObjects, sharedObjects, cloner);
            styles.mergeInto(doc.cellGrid, cellGrid, cloner);
            styles.mergeInto(doc.colListeners, colListeners, cloner);
        }
    }

    public void fillBlock(int topRow, int leftColumn, int bottomRow, int rightColumn,
            com.mirafen.collation.ArrayBlock block) {
        int rowCount = bottomRow - topRow + 1;
        int colCount = rightColumn - leftColumn + 1;

        block.setSize(rowCount, colCount);

        for (int R = 0; R < rowCount; ++R) {
            CellRow row = getRow(topRow + R);

            com.mirafen.collation.Cell[] cels = block.getRow(R);

            for (int C = 0; C < colCount; ++C) {
                Cell cell = row == null ? null : row.getCell(leftColumn + C);

                if (cell != null) {
                    cels[C].setFrom(valueOf(cell));
                } else {
                    cels[C].clear();
                }
            }
        }
    }

    public EditorCellState parseCell(com.mirafen.collation.StringSink source, int row, int col, int parseOptions,
            EditorCellState cache, FormatOptions context) throws ReferenceException {
        com.mirafen.collation.StringParser parsingStream = getCalcEngine().createParser(source);

        if (cache == null) {
            cache = new EditorCellState();
        } else {
            cache.clear();
        }

        Workbook doc = workbook;

        boolean formulaFlags = (parseOptions & 0x1f) != 0;
        boolean requireEquals = (parseOptions & 0x80000000) != 0;
        boolean allowText = (parseOptions & 8) != 0;
        boolean tryArray = (parseOptions & 0x10) != 0;
        boolean forceStore = (parseOptions & 0x10000000) != 0;
        boolean referenceOnly = (parseOptions & 0x50000000) == 0x40000000;
        boolean resolveText = (parseOptions & 0x20000000) != 0;

        try {
        if (referenceOnly && !forceStore && (parsingStream.accept((short) 61) || !requireEquals)) {
            cache.setRangeRef(doc.getRecalcEngine().parseReference(parsingStream, doc,
                    this, row, col, parseOptions, cache.indexes, context));
        } else {
            if (formulaFlags && tryArray) {
                try {
                    com.mirafen.collation.StringSink ranged = new com.mirafen.collation.StringSink();
                    ranged.append('{');
                    ranged.append(source);
                    ranged.append('}');

                    // try the input as an array formula first
                    parsingStream.reset(ranged);
                    cache.setRangeRef(doc.getRecalcEngine().parseReference(parsingStream, doc, this,
                            row, col, parseOptions, cache.indexes, context));
                } catch (RuntimeException | ReferenceException e) {
                    // Any failure of the braced parse just means it is not an array
                    // formula.
                    cache.setRangeRef((CellRef) null);
                }

                if (cache.rangeRef == null) {
                    parsingStream.reset(source);
                }
            }

            if (cache.rangeRef == null) {
                if (formulaFlags && !allowText) {
                    throw new ReferenceException(ReferenceException.BAD_STYLE);
                }
                cache.locked = parsingStream.accept((short) 39);

                if (parsingStream.length() > 32767) {
                    throw new ReferenceException(ReferenceException.TOO_LONG);
                }

                // The input is stored as text when it starts with the quote code, when storing is
                // forced, or when it does not match the parser's format state.
                // the format the value was typed in (a date, a percent) is kept as an index
                com.mirafen.collation.NumberFormat typed = new com.mirafen.collation.NumberFormat();
                if (cache.locked || forceStore
                        || !cache.formatState.parseInto(doc.getCollation(), parsingStream, typed)) {
                    cache.formatState.load(parsingStream);
                    // Typed text carries no font runs of its own.
                    cache.valueCache = null;
                    parsingStream.rewind();
                    cache.dirty = parsingStream.indexOf((short) 10) >= 0;
                    cache.indexes[0] = -1;
                } else if (typed.getIndex() > 0) {
                    cache.indexes[0] = (short) typed.getIndex();
                }
            }

            if (resolveText && cache.rangeRef == null && !cache.formatState.isEmpty()) {
                cache.setRangeRef(doc.getRecalcEngine().resolveReference(cache.formatState));
            }
        }

        } finally {
            doc.getCollation().release(parsingStream);
        }

        return cache;
    }

    boolean hasListeners() {
        return colListeners.size() != 0;
    }

    boolean setCellValue(int row, int col, EditorCellState cache, boolean referRelAbs)
            throws com.mirafen.collation.EditException, CellException {
        boolean result = false;
        SpatialIndex.Result editors = colListeners.spanOf(null, row, col, row, col);

        while (editors.hasNext()) {
            SheetListener2 listener = (SheetListener2) editors.next();

            if (listener.setCellValue(row, col, cache, referRelAbs)) {
                result = true;
                break;
            }
        }

        editors.close();
        return result;
    }

   public short getCellType2(int x, int y)
   {
      CellStyle2 format;
      Cell c = getCell(x, y);
      if (c != null)
      {
         format = c.style;
      }
      else
      {
         format = colModel.nodeAt(y).getStyle();

         if (format == workbook.getCellsAnchor() || !format.isDefined())
         {
            format = columnInfo.nodeAt(x).getStyle();
         }
      }

      return (short) format.numberFormat.getId();
   }

   /**
    * Returns the row at the index, creating it if needed.
    */
   public final CellRow getOrCreateRow(int x)
   {
      if (cellFormats.size() <= x)
      {
         cellFormats.resize(x + 1, true);
      }
      CellRow list = cellFormats.getRow(x);
      if (list == null)
      {
         list = new CellRow(this);
         cellFormats.set(x, list);
      }
      return list;
   }

   public boolean isRowHidden(int x)
   {
      return columnInfo.nodeAt(x).isHidden();
   }

   public boolean isLocked()
   {
      return columnInfo.defaultVisible;
   }

   public boolean isCellInError(int x, int y)
   {
      Cell c3 = getCell(x, y);
      if (c3 != null)
      {
         if (c3.isFormula())
         {
            Formula misc = c3.getFormula();
            if (misc != null)
            {
               if (misc.isHyperlinkFormula())
               {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public boolean isColumnFlagged(int x)
   {
      return columnInfo.nodeAt(x).visible;
   }

   public boolean isColumnHidden(int x)
   {
      return colModel.nodeAt(x).isHidden();
   }

   public boolean isVisibleAt(Selection2 axis, int index)
   {
      if (axis != Selection2.COLUMNS)
      {
         return isRowHidden(index);
      }
      else
      {
         return isColumnHidden(index);
      }
   }

   public void markCellDirty(int x, int y)
   {
      getCell(x, y).markDirty(true, false);
   }

   /**
    * Copies the cell's value into out; returns false for a cell that holds neither a value nor nothing.
    */
   public boolean fillCell(int x, int y, com.mirafen.collation.Cell out)
   {
      if (x < cellFormats.size())
      {
         CellRow row = cellFormats.getRow(x);

         if (row != null)
         {
            Cell cell = row.getCell(y);

            if (cell != null)
            {
               if (cell.isValue())
               {
                  out.setFrom(valueOf(cell));
                  return true;
               }
               else if (cell.isEmpty())
               {
                  out.clear();
                  return true;
               }
               return false;
            }
         }
      }

      out.clear();
      return true;
   }

   public void flushPending()
   {
      workbook.commitEdit();
   }

   public void setFormulaRange(int row, int col, int lastRow, int lastCol, com.mirafen.collation.StringParser parser, FormatOptions sourceCell)
      throws CellException
   {
      setFormat(row, col, lastRow, lastCol, (short) 16);

      evaluateAndSet(row, col, true, parser, false, sourceCell);

      Cell cell = getCell(row, col);

      cell.setPosition(row, col);

      cell.getFormula().setArrayRange(workbook.getRecalcEngine(), row, col, lastRow, lastCol);

      Range range1 = new Range(row, col);
      Range range2 = new Range();

      if (lastCol > col)
      {
         range2.set(row, col + 1, row, lastCol);

         applyRange(range2, this, range1, null,
                        (short) 0, false, (short) 1, false);
      }

      if (lastRow > row)
      {
         range2.set(row + 1, col, lastRow, lastCol);

         applyRange(range2, this, range1, null,
                        (short) 0, false, (short) 1, false);
      }
   }

   public void setFormula(int x, int y, String str, FormatOptions sheet2)
         throws CellException
   {
      setFormulaText(x, y, false, str, sheet2);
   }

   public void setFormulaText(int x, int y, boolean arrayFormula, String str, FormatOptions sheet2)
      throws CellException
   {
      com.mirafen.collation.CollationSource source = workbook.getCollation();

      com.mirafen.collation.StringParser dataSet = source.obtain(str);
      // the text may start with the '=' a typed formula has
      dataSet.accept((short) 61);

      evaluateAndSet(x, y, arrayFormula, dataSet, false, sheet2);

      source.release(dataSet);
   }

   /**
    * Stores a parsed formula in the cell.
    *
    * @return flags describing what was changed.
    */
   private int applyResult(int x, int y, CellRef misc,
                             int destFormatCIndex)
                         throws CellException
   {
      Cell cell;
      int retval = 64;

      cell = getCell(x, y);

      boolean isPlaceholder = (cell != null && cell.isFormula());

      if (isPlaceholder)
      {
         cell.setChangeId(workbook.changeStamp.nextChangeId());
         workbook.noteChange();
      }
      else
      {
         // The recalc engine's factory makes the formula cell, replacing a plain cell.
         cell = getOrCreateCellEngine(x, y, false, true, false);
      }

      com.mirafen.collation.NumberFormat destCellCombination = cell.getStyle().getFormatRef();

      if (destFormatCIndex >= 0)
      {
         com.mirafen.collation.NumberFormat replacement = workbook.getStyleAt(destFormatCIndex);

         if (replacement != destCellCombination && replacement.getIndex() != destCellCombination.getIndex())
         {
            if (destCellCombination.getIndex() != 1)
            {
               fillRange(new Range(x, y, x, y), replacement);
               retval |= 0x20;
            }
         }
      }

      // A HYPERLINK formula gives its cell the link style.
      if (((Formula) misc).isHyperlinkFormula())
      {
         ensureRenderer(x, y, x, y);
         retval |= 0x10;
      }

      cell.setFormula((Formula) misc);

      workbook.setDirty(false);

      endUpdate();

      if (workbook.suspendDepth == 0)
      {
         recalcRange(x, y);
      }

      return retval;
   }

   /**
    * Collects the objects referenced by the formula in the cell, or null if the cell holds no formula.
    */
   private HashMap readCellProps(int x, int y)
      throws CellException
   {
      HashMap retval = null;

      Cell cell = getCell(x, y);
      if (cell != null && cell.isFormula())
      {
         com.mirafen.formula.FormulaCell2 cell2 = (com.mirafen.formula.FormulaCell2) cell;

         com.mirafen.formula.CellObjectMapper psr = new com.mirafen.formula.CellObjectMapper(this);
         psr.walkSheet(cell2, x, y);

         retval = new HashMap<>();
         retval.putAll(psr.getResultMap());

         psr.release();
      }

      return retval;
   }

   public int evaluateAndSet(int x, int y, boolean arrayFormula, com.mirafen.collation.StringParser dataSet,
                               boolean getStyle, FormatOptions sheet2)
      throws CellException
   {
      setFormat(x, y, x, y, (short) 8);

      columnFlags[0] = -1;

      CellRef misc =
         workbook.getRecalcEngine().parseReference(dataSet, workbook, this, x, y, 0x3000 | (arrayFormula ? 16384 : 0),
                                          columnFlags, sheet2);

      if (!arrayFormula)
      {
         if (hasListeners())
         {
            EditorCellState evalState = getEvalState();
            evalState.setRangeRef(misc);

            if (setCellValue(x, y, evalState, true))
            {
               return 0;
            }
         }
      }

      return applyResult(x, y, misc, getStyle ? (int) columnFlags[0] : -1);
   }

   public void setCellValue(int x, int y, com.mirafen.collation.StringSink data, CellStyle2 col, boolean getCell)
   {
      Cell cell = getOrCreateCell(x, y, false, false, getCell);

      if (data != null)
      {
         cell.setText(data);
      }

      cell.setStyle(col);
   }

   public void setNumericValue(int x, int y, double value, CellStyle2 col, boolean getCell)
   {
      Cell cell = getOrCreateCell(x, y, false, false, getCell);

      cell.setNumber(value);
      cell.setStyle(col);
   }

   public void setShortValue(int x, int y, short data, CellStyle2 col, boolean getCell)
   {
      Cell cell = getOrCreateCell(x, y, false, false, getCell);

      cell.setError(data);
      cell.setStyle(col);
   }

   /**
    * Fill a range of cells with same fmt.
    *
    * @param box            The range
    * @param fmt         new format
    */
   public void fillRange(Range box, com.mirafen.collation.NumberFormat fmt)
   {
      ShapeBinding f = new ShapeBinding(this, box, fmt);
      f.process(false);
   }

   @Override
   public void shrink()
   {
      super.shrink();

      cellFormats.shrink();
      rowHeights.shrink();
      colLabels.shrink();
   }

   public void setIndexedValues(int first_x, int first_y, int last_x, int last_y,
                                boolean transpose, int[] order)
      throws CellException
   {
      setIndexedValuesCount(first_x, first_y, last_x, last_y, transpose, order, order.length);
   }

   /**
    * Sorts the rows (transpose) or columns of the range by the keys in the first countIn entries
    * of order: 1-based columns (rows) of the range, a negative one sorting descending.
    */
   public void setIndexedValuesCount(int firstCol, int firstRow, int lastCol, int lastRow,
                                     boolean transpose, int[] order, int countIn)
      throws CellException
   {
      boolean usingFormula;
      Range range;
      int rowcol_size_of_range;
      int maxIndex;
      Cell[] tmpRow;
      com.mirafen.biff.region.RegionCollection pRecalcGraph;

      rowCountHint = sortKeyCount = countIn;
      if (countIn <= 0)
         return;

      setFormat(firstCol, firstRow, lastCol, lastRow, (short) 3);

      keyCache = sortKeys = order;
      activeRange = range = new Range(firstCol, firstRow, lastCol, lastRow);
      recalcPending2 = sortByRows = transpose;

      boolean horizontal = range.isAllColumns();

      maxIndex = 1;
      rowcol_size_of_range = transpose ? range.getColumnCount() : range.getRowCount();

      for (int i = 0; i < countIn; ++i)
      {
         int k = order[i];

         if (k < 0)
            k = -k;

         if (k > maxIndex)
            maxIndex = k;

         if (k < 1 || k > rowcol_size_of_range)
            throwBadArgument();
      }
      if (horizontal)
      {
         Range tempRange = new Range();

         accumulateBounds(tempRange);

         if (transpose && maxIndex - 1 > tempRange.getRight())
         {
            tempRange.setRight(maxIndex - 1);
         }

         range.setRight(tempRange.getRight());
      }

      if (range.isAllRows())
      {
         int maxrow = getLastIndex();

         if (!transpose)
         {
            if (maxIndex - 1 > maxrow)
            {
               maxrow = maxIndex - 1;
            }
         }

         range.setBottom(maxrow);
      }

      // Refuse to reorder parts of array formulas; note whether a moved formula needs recalculation.
      usingFormula = false;
      RangeIterator iter = new RangeIterator(this, range);

      if (iter.start())
      {
         do
         {
            if (iter.cell.style.merged)
            {
               throw new CellException((short) 62);
            }
            else if (iter.cell.isFormula())
            {
               if (iter.cell.isArrayFormula())
               {
                  throw new CellException((short) 63);
               }
               else if (!usingFormula)
               {
                  int i = transpose ? (iter.colIndex - firstRow + 1) : (iter.currentRow - firstCol + 1);

                  for (int h = 0; h < countIn; h++)
                  {
                     if (Math.abs(order[h]) == i)
                     {
                        usingFormula = true;
                        break;
                     }
                  }
               }
            }
         } while (iter.nextCell());
      }

      if (usingFormula)
      {
         workbook.setRecalcNeeded(true);
      }

      int row_size_of_range = range.getRowCount();
      int col_size_of_range = range.getColumnCount();

      if (!transpose)
      {
         row_size_of_range = col_size_of_range;
      }

      try
      {
         colWidths = new int[row_size_of_range];

         tmpRow = new Cell[row_size_of_range];

         ensureRows(range.getBottom());

         for (int i = range.getTop(); i <= range.getBottom(); ++i)
         {
            getOrCreateRow(i).growTo(range.getRight());
         }

         int offset_pos = transpose ? range.getTop() : range.getLeft();

         for (int i = 0; i < row_size_of_range; ++i)
         {
            colWidths[i] = offset_pos + i;
         }

         if (row_size_of_range > 1)
            mergeSort(colWidths.clone(), colWidths, 0, row_size_of_range);
         int index;
         int offset;

         ChangeStamp af = workbook.changeStamp;

         pRecalcGraph = com.mirafen.biff.region.RegionCollection.findCellRegions(this, range);

         Cell pCell;
         boolean insertedCells = false;
         boolean updatedCells = false;

         int change_id = af.nextChangeId();

         int af_change_id = af.version;

         if (transpose)
         {
            for (index = range.getLeft(); index <= range.getRight(); ++index)
            {
               for (offset = 0; offset < row_size_of_range; offset++)
               {
                  tmpRow[offset] = getCell(colWidths[offset], index);
               }

               if (index < range.getRight())
               {
                  for (offset = 0; offset < row_size_of_range; offset++)
                  {
                     if (offset_pos + offset != colWidths[offset])
                     {
                        pCell = tmpRow[offset];
                        if (pCell != null)
                        {
                           if (pCell.getVersion() <= 1)
                              updatedCells = true;

                           pCell.setPosition(offset_pos + offset, index);
                           pCell.setChangeId(change_id);
                        }
                        else
                        {
                           insertedCells = true;
                           if (af_change_id <= 1)
                              updatedCells = true;
                        }

                        setCell(offset_pos + offset, index, pCell);
                        if (pRecalcGraph != null)
                           pRecalcGraph.moveRegion(pCell, offset_pos + offset, index);
                     }
                  }
               }
               else
               {
                  for (offset = 0; offset < row_size_of_range; offset++)
                  {
                     if (offset_pos + offset != colWidths[offset])
                     {
                        pCell = tmpRow[offset];
                        if (pCell != null)
                        {
                           if (pCell.getVersion() <= 1)
                              updatedCells = true;

                           pCell.setPosition(offset_pos + offset, index);
                           pCell.setChangeId(change_id);
                        }
                        else
                        {
                           insertedCells = true;
                           if (af_change_id <= 1)
                              updatedCells = true;
                        }

                        setCell(offset_pos + offset, index, pCell);
                        if (pCell == null)
                        {
                           // On the last column, compact rows that may have become sparse.
                           CellRow cellrow = getRow(offset_pos + offset);
                           cellrow.shrink();
                        }
                        if (pRecalcGraph != null)
                           pRecalcGraph.moveRegion(pCell, offset_pos + offset, index);
                     }
                  }
               }
            }
         }
         else
         {
            for (index = range.getTop(); index <= range.getBottom(); ++index)
            {
               CellRow cell_row = getRow(index);

               for (offset = 0; offset < row_size_of_range; ++offset)
               {
                  tmpRow[offset] = cell_row.getCell(colWidths[offset]);
               }

               for (offset = 0; offset < row_size_of_range; ++offset)
               {
                  if (offset_pos + offset != colWidths[offset])
                  {
                     pCell = tmpRow[offset];
                     if (pCell != null)
                     {
                        if (pCell.getVersion() <= 1)
                           updatedCells = true;

                        pCell.setPosition(index, offset_pos + offset);
                        pCell.setChangeId(change_id);
                     }
                     else
                     {
                        insertedCells = true;
                        if (af_change_id <= 1)
                           updatedCells = true;
                     }

                     cell_row.setCell(offset_pos + offset, pCell);

                     if (pRecalcGraph != null)
                        pRecalcGraph.moveRegion(pCell, index, offset_pos + offset);
                  }
               }
               cell_row.shrink();
            }
         }
         // Only the inherited shrink runs here. Sheet2's own override, which also trims
         // cellFormats, rowHeights and colLabels, is not called.
         super.shrink();

         refreshRange(range.getTop(), range.getBottom(), false, true);

         if (updatedCells)
            af.invalidate();
         if (insertedCells)
            af.snapshotVersion();
      }
      catch (OutOfMemoryError e)
      {
         workbook.releaseMemory();
         throw e;
      }
      finally
      {
         activeRange = null;
         keyCache = null;
         colWidths = null;
      }
   }

   public com.mirafen.collation.StringSink renderFormula(Cell pCell, int col,
                                          int row, FormatOptions sheet2)
   {
      return workbook.getRecalcEngine().render(pCell.getFormula(),
            workbook, this, col, row, sheet2);
   }

   public void refreshRange(int col, int row, boolean fOnlyStale,
                          boolean stall_lastchng)
   {
      refreshCell(col, row, fOnlyStale, stall_lastchng, true);
   }

   public void refreshArea(int row1, int col1, int row2, int col2,
                         boolean fOnlyStale, boolean stall_lastchng)
   {
      refreshRegion(row1, col1, row2, col2, fOnlyStale, stall_lastchng, true);
   }

   public void refreshCell(int row, int col, boolean fOnlyStale,
                         boolean stall_lastchng,
                         boolean pub_chng_help)
   {
      refreshRegion(row, col, 32, 3, fOnlyStale,
         stall_lastchng, pub_chng_help);
   }

   public void refreshRegion(int row1, int col1, int lastrow, int lastcol,
                             boolean fOnlyStale, boolean stall_lastchng,
                             boolean pub_chng_help)
   {
      if (stall_lastchng)
      {
         extendRowSpan(row1, col1);
      }

      if (pub_chng_help)
      {
         workbook.setDirty(false);
      }

      if (sheetIndex >= 0)
      {
         if (fOnlyStale)
         {
            lastcol |= 0x10;
         }

         workbook.notifyChange(lastrow, lastcol, sheetIndex,
                                    row1, 0, sheetIndex, col1, 16383);
      }
   }

   /**
    * Writes the range as tab separated text, to strEOL when given, else encoded to os.
    * fEvaluate true writes formulas, false writes the formatted values.
    */
   public void exportRange(int row, int col, int lastRow, int lastCol,
                         boolean fEvaluate, com.mirafen.io.Output os,
                         com.mirafen.collation.StringSink strEOL,
                         short charCodePage)
      throws Exception
   {
      exportRange(row, col, lastRow, lastCol, fEvaluate, os, strEOL, charCodePage, '\t');
   }

   /**
    * Writes the range as text with the given separator between cells. In a file (os) a field that
    * holds the separator, a quote or a line break is quoted, with its quotes doubled, as
    * importDelimited reads it back.
    */
   public void exportRange(int row, int col, int lastRow, int lastCol,
                         boolean fEvaluate, com.mirafen.io.Output os,
                         com.mirafen.collation.StringSink strEOL,
                         short charCodePage, char separator)
      throws Exception
   {
      com.mirafen.collation.CellStyle psc = strEOL != null ? null :
         com.mirafen.collation.CellStyle.forCode(charCodePage);
      Range pRect;
      CellRow pRow;
      Cell pCell;
      com.mirafen.collation.TextBuffer cell_value = new com.mirafen.collation.TextBuffer();
      int row_index;
      int column_index;

      int lastColc;
      int sizeUsed;
      int offset;

      byte[] buffer = new byte[48];

      pRect = new Range(row, col, lastRow, lastCol);

      boolean allColumns = pRect.isAllColumns();
      boolean allRows = pRect.isAllRows();

      lastColc = cellFormats.size() - 1;

      if (lastColc > pRect.getBottom())
         lastColc = pRect.getBottom();

      if (allColumns)
      {
         if (allRows)
         {
            accumulateBounds(pRect);
         }
         else
         {
            pRect.setColumns(0, -1);

            for (row_index = pRect.getTop(); row_index <= lastColc;
                 row_index++)
            {
               pRow = getRow(row_index);

               if (pRow != null)
               {
                  int lastCell = pRow.lastIndex();

                  if (lastCell > pRect.getRight())
                  {
                     pRect.setRight(lastCell);
                  }
               }
            }
         }
      }
      else if (allRows)
      {
         // Drop trailing rows without cells in the range's columns.
         for (; lastColc > pRect.getTop(); lastColc--)
         {
            pRow = getRow(lastColc);

            if (pRow != null)
            {
               pCell = null;

               for (column_index = pRect.getLeft();
                    column_index <= pRect.getRight(); column_index++)
               {
                  pCell = pRow.getCell(column_index);

                  if (pCell != null)
                     break;
               }

               if (pCell != null)
                  break;
            }
         }

         pRect.setBottom(lastColc);
      }

      if (pRect.isInvalid())
         pRect.set(0, 0, -1, -1);

      sizeUsed = psc == null ? 0 :
         psc.header(buffer, cell_value, 0, 0);

      if (sizeUsed < 0)
      {
         buffer = new byte[psc.header(null, cell_value, 0, 0)];
         sizeUsed = psc.header(buffer, cell_value, 0, 0);
      }

      if (sizeUsed > 0)
      {
         os.write(buffer, 0, sizeUsed);
      }

      // Dump cells.
      for (row_index = pRect.getTop(); row_index <= pRect.getBottom();
           ++row_index)
      {
         pRow = getRow(row_index);

         for (column_index = pRect.getLeft(); true;)
         {
            if (pRow != null)
            {
               pCell = pRow.getCell(column_index);

               if (pCell != null)
               {
                  if (fEvaluate)
                  {
                     getCellEditText(row_index, column_index, false, cell_value);
                  }
                  else
                  {
                     // writeDisplay appends: the separator or line end of the last cell goes first
                     cell_value.clear();
                     writeDisplay(pCell, cell_value);
                  }

                  if (strEOL == null)
                     quoteField(cell_value, separator);

                  if (strEOL != null) {
                     strEOL.ensureCapacity(cell_value.length);
                     strEOL.appendText(cell_value);
                  }
                  else {
                     offset = cell_value.length();
                     sizeUsed = psc.encode(buffer, cell_value, 0, offset);

                     if (sizeUsed < 0) {
                        buffer = new byte[psc.encode(null, cell_value, 0, offset)];
                        sizeUsed = psc.encode(buffer, cell_value, 0, offset);
                     }
                     os.write(buffer, 0, sizeUsed);
                  }
               }
            }

            if (column_index == pRect.getRight())
            {
               if (strEOL != null) {
                  strEOL.append('\n');
               }
               else {
                  cell_value.clear();
                  cell_value.append('\r');
                  cell_value.append('\n');
                  offset = 2;
                  os.write(buffer, 0, psc.encode(buffer, cell_value, 0, offset));
               }

               break;
            }
            else
            {
               column_index++;

               if (strEOL != null) {
                  strEOL.append(separator);
               } else {
                  cell_value.clear();
                  cell_value.append(separator);
                  os.write(buffer, 0, psc.encode(buffer, cell_value, 0, 1));
               }
            }
         }
      }
   }

   private void initFields()
   {
      dataSet = new com.mirafen.collation.StringParser(workbook.getCollation());
      columnModels = new CellStyle2[3];
      auxFormats = new CellStyle2[3];
      defaultFormats = new CellStyle2[3];

      for (int i = 0; i < 3; i++)
      {
         columnModels[i] = new CellStyle2();
      }
   }

	void importDelimited(RangeRef range, CharReader reader, boolean keepFormats, boolean replaceCells, char separator)
		throws Exception
	{
		final RangeRef origin = new RangeRef(range);

		reader.reset();

		int rows = 0;
		int cols = 1;

		// first pass: count the rows and the widest row's columns
		char nextChar = reader.read();
	
		while (nextChar != '\0')
		{
			++rows;
	
			int colCount = 1;
			boolean quotesPaired = false;
	
			do
			{
				if (nextChar == '"') quotesPaired = (quotesPaired == false);
				
				if ((nextChar == '\r') || (nextChar == '\n')) 
					break;
				else if ((nextChar == separator) && (quotesPaired == false))
					++colCount;
			
			} while ((nextChar = reader.read()) != '\0');
		
			if (colCount > cols)
			{
				cols = colCount;
			}
	
			if ((nextChar == '\r') || (nextChar == '\n'))
			{
				char cr = nextChar;
	
				nextChar = reader.read();
	
				if ((cr == '\r') && (nextChar == '\n'))
				{
					nextChar = reader.read();
				}
			}
			else
			{	
				break;
			}
		}
	
		// stretch range to accomodate data set
		range.setRow2(range.getRow1() + rows - 1);
		range.setCol2(range.getCol1() + cols - 1);
	
		if (rows == 0)
			return;
	
		if ((range.getRow2() > 1048575) || (range.getCol2() > 16383)) 
			throwSXException((short) 28);
	
		char[] buf = new char[32768];
		short[] ext = new short[1];
	
		applyBlock(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), 
				 false, (short) 7, (replaceCells) ? (short) 7 : (short) 6, keepFormats);

		boolean fail = true;
		StringParser parser = getCalcEngine().createParser();
		int calcDefaultFormat = workbook.formatTable.getDefaultIndex();
	
		try
		{
			// second pass: store the values
			reader.reset();
	
			ensureRows(range.getRow2());
	
			int row = range.getRow1();
			nextChar = reader.read();
	
			while (nextChar != '\0')
			{
				CellRow currentRow = getOrCreateRow(row);
				int col = range.getCol1();
				
				while ((nextChar != '\0') && (nextChar != '\r') && (nextChar != '\n'))
				{
					int dataLenTotal = 0;
					boolean quotesPaired = false;
					boolean trim;
					int trimCount = 0;

					do
					{
						if (trim = (nextChar == '"')) quotesPaired = (quotesPaired == false);
						
						if (trim) ++trimCount; else trimCount = 0;
						
						if ((nextChar == '\r') || (nextChar == '\n') || (nextChar == separator)) if (quotesPaired == false) break;
	
						if (dataLenTotal == 32767) throwSXException((short) 25); 
	
						// drop the enclosing quotes and the first quote of each doubled pair
						if ((quotesPaired != true) || (trimCount != 1)) if ((quotesPaired == true) || (trim == false)) buf[dataLenTotal++] = nextChar;
						
					} while ((nextChar = reader.read()) != '\0');
	
					if (dataLenTotal != 0)
					{
						boolean wasLeadingZeroNumber = isLeadingZeroNumber(buf, dataLenTotal);

						parser.set(buf, 0, dataLenTotal);
		
						ext[0] = -1;
						Cell cell;
						if (replaceCells)
						{
							// room up to the range's last column (a size, so one past its index)
							currentRow.ensureCapacity(range.getCol2() + 1);
							cell = new Cell(this, styleAt(row, col));
							cell.setFormatIndex(calcDefaultFormat);
							if (wasLeadingZeroNumber || (cell.style.numberFormat.getType() == 0x08) || (!parseValue(cell, parser, keepFormats ? null : ext)) )
								cell.setText(parser.toString());
							currentRow.setCell(col, cell);
						}
						else
						{
							cell = getOrCreateCell(row, col, false, true, false);
							if (wasLeadingZeroNumber || (cell.style.numberFormat.getType() == 0x08) || (!parseValue(cell, parser, keepFormats ? null : ext)) )
								cell.setText(parser.toString());
						}
	
						if (!keepFormats)
						{
							if (ext[0] >= 0)
							{
								com.mirafen.collation.NumberFormat extraFormat = workbook.getStyleAt(ext[0]);
								if (extraFormat != cell.style.numberFormat)
									fillRange(new Range(row, col), extraFormat);
							}
						}
					}
		
					if (nextChar == separator)
					{
						++col;
						nextChar = reader.read();
					}
				}
	
				cellFormats.updateRow(row);
	
				if ((nextChar == '\r') || (nextChar == '\n'))
				{
					char cr = nextChar;
					
					nextChar = reader.read();
		
					if ((cr == '\r') && (nextChar == '\n'))
					{
						nextChar = reader.read();
					}
				}
				else
				{
					break;
				}
	
				++row;
			}

			fail = false;

			if (range.isSingleCell())
			{
				if (!origin.isSingleCell())
					copyRange(origin.getRow1(), origin.getCol1(), origin.getRow2(), origin.getCol2(),
						this, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, (short) 7, false, true);
			}
		}
		finally
		{
			workbook.getCollation().release(parser);

			if (fail) workbook.rollback();
		}
 		super.shrink();
	}

	private boolean isLeadingZeroNumber(char buf[], int dataLenTotal)
	{
		boolean isZeroNumber = false;
		if (dataLenTotal > 1) isZeroNumber = (buf[0] == '0');
		if ((dataLenTotal > 2) && ((buf[1] == '.') || (buf[1] == ','))) isZeroNumber = false;
		for (int i = 2; i < dataLenTotal; ++i)
			if ((buf[i] < '0') || (buf[i] > '9')) isZeroNumber = false;

		return isZeroNumber;	
	}

	final public CollationSource getCalcEngine()
	{
		return workbook.getCollation();
	}

	void clearRows(int row1, int row2)
	{
		if (row2 > getLastIndex())
			row2 = getLastIndex();
	
		for (int i = row1; i <= row2; ++i)
		{
			cellFormats.updateRow(i);
		}
		
		super.shrink();
	}

	private void mergeSort(int a[], int b[], int fromIndex, int toIndex)
	{
		int fastestIndex = 7;
		int l = toIndex - fromIndex;

		if (l < fastestIndex)
		{
	 		int i = fromIndex;
			int j = toIndex;
	
			for (; i < j; ++i)
			{
				for (int k = i; (k > fromIndex) && (compareCells(b[k-1], b[k]) > 0); --k)
				{
 		   			int temp = b[k];
 		   			b[k] = b[k - 1];
 		   			b[k - 1] = temp;
	 			}
			}
	
			return;
		}
	
		int mid = (fromIndex + toIndex) / 2;
	
		mergeSort(b, a, fromIndex, mid);
		mergeSort(b, a, mid, toIndex);
	
		if (compareCells(a[mid-1], a[mid]) <= 0)
		{
	 		System.arraycopy(a, fromIndex, b, fromIndex, l);
	 		return;
		}
	
		int i = fromIndex;
		int j = mid;
	
		for (int k = fromIndex; k < toIndex; ++k)
		{
			if ((j >= toIndex) || ((i < mid) && (compareCells(a[i], a[j]) <= 0)))
			{
	 		   b[k] = a[i++];
			}
			else
			{
	 		   b[k] = a[j++];
			}
   		}
	}

	void beginUpdate() { if (!dirty) workbook.beginUpdate(); }

	void endUpdate() { if (!dirty) workbook.endUpdate(); }

	void trimCache() { workbook.trimCache(0x8000); }

	void suspendEvents() { if (!dirty) workbook.suspendEvents(); }

	public CellStyle2 getGridRows() { return rowGridStyle; }

	public CellStyle2 getGridColumns() { return columnGridStyle; }

	public CellStyle2 getGridCells() { return cellGridStyle; }

	public Range getRectAt(int rowIndex, int colIndex)
	{ 
		return (Range) cellGrid.spanOf(CellRecord.CELL_KIND, rowIndex, colIndex, rowIndex, colIndex).first(); 
	}

	public void refreshRange(int row1, int col1, int row2, int col2, boolean formulas) 
	{
		for (int i = row1; i <= row2;  ++i)
			for (int k = col1; k <= col2;  ++k) 
			{
				Cell cell = getCell(i, k);
				if (cell == null) cell = getOrCreateCell(i, k, false, true, false);
				cell.style = workbook.formatTable.refresh(cell.style, true);
			}

		new CellHeaderObject(this, row1, col1, row2, col2).setRange(this, false);
		if (formulas)
			refreshArea(row1, col1, row2, col2, false, false);
	}

	// ********************* cell grid methods *****************************

	public boolean hasItemsIn(int row1, int col1, int row2, int col2) { return (cellGrid.spanOf(CellRecord.CELL_KIND, row1, col1, row2, col2).first() != null); }

	public SpatialIndex.Result iterateItemsIn(int row1, int col1, int row2, int col2) { return cellGrid.spanOf(CellRecord.CELL_KIND, row1, col1, row2, col2); }

	// Range List
	public void addRangeList(ConditionalRuleSet list) { dependencies.add(list); }

	
	public ConditionalRuleSet getRangeList(int i) 
	{
		return dependencies.getItem(i);
	}

	public ConditionalRuleSet findRangeList(RangeBase range)
	{
		int count = getRangeListCount();
		for (int i = 0; i < count; ++i)
		{
			ConditionalRuleSet list = getRangeList(i);

			if (list.coversRange(range))
			{
				return list;
			}
		}

		return null;
	}

	
	public int getRangeListCount() { return dependencies.size(); }

	void recalcRangeList(ConditionalRuleSet list, boolean lock)
	{
		for (int i = list.countRanges(); i > 0;)
		{
			RangeBase ref = list.getRange(--i);
			refreshCell(ref.getTop(), ref.getBottom(), false, false, lock);
		}
	}

	// Links
	public MergedRegion addLinkFull(int row1, int col1, int row2, int col2, 
	String address, int kind, String name, 
	boolean update, boolean exclusive) throws CellException 
	{
		CellReferenceUtil.checkArea(row1, col1, row2, col2);

		if ((kind < -1) || (kind > 5)) throw new IllegalArgumentException();
		if (((kind == 3) || (kind == 4))
		 && (MergedRegion.stripFragment(address) == null))
 			throw new ReferenceException(ReferenceException.BAD_ADDRESS);

		MergedRegion link = new MergedRegion(this, row1, col1, row2, col2, kind, address, name);

		replaceLink(link, exclusive);
		if (update)
			ensureRenderer(row1, col1, row2, col2);
	
		return link;
	}

	public MergedRegion addLink(int row1, int col1, int row2, int col2, 
		String address, int kind, String name) 
		throws CellException
	{
		return addLinkFull(row1, col1, row2, col2, address, kind, name, true, false);
	}

	public int getLinkCount() { return functionRegistry.size(); }

	public MergedRegion getLink(int i) { return (MergedRegion) functionRegistry.get(i); }

	public Described[] getLinkInfos()
	{
		Described[] r = null;
		int count = getLinkCount();
		if (count > 0) 
		{
			r = new Described[count];
			for (int i = 0; i < count; ++i) 
				r[i] = getLink(i).getInfo();
		}
		return r;
	}

	public RegionCollection selectLinks(int row1, int col1, int row2, int col2)
	{
		return RegionCollection.findRegionsIn(this, row1, col1, row2, col2);
	}

	public RegionCollection selectLinks(RangeBase range)
	{
		return selectLinks(range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
	}

	private void removeLinksAt(boolean copy, final int row1, final int col1, final int row2, final int col2)
	{
		Iterator iterator = IteratorFilter.filter(
			functionRegistry.iterator(), 
			new IteratorFilter.Condition()
		{
			public boolean accept(Object a)
			{
				return ((MergedRegion) a).getBounds().overlaps(row1, col1, row2, col2);
			}
		}
		);

		final Range aux = new Range(row1, col1, row2, col2);
		while (iterator.hasNext())
		{
			MergedRegion region = (MergedRegion) iterator.next();
			removeLink(region);
			if (copy)
			{
				// re-add the parts of the link that lie outside the range
				Region remaining = new Region(region.getBounds());
				remaining.subtractRect(aux);
				int len = remaining.size();
				for (int i = 0; i < len; ++i)
				{
					Range r = remaining.rangeAt(i);
					try
					{	
						addLink(r.getTop(), r.getLeft(), r.getBottom(), r.getRight(), region.getAddress(), region.getKind(), region.getDisplayName());	
					}
					catch (CellException e1) {}
				}
			}
			else
			{
				CellRecord first = region.getFirstRegion();
				if (first != null)
					first.clearRange(this, false);
			}
		}
	}

	
	public void removeLinksIn(boolean copy, RangeBase range) { removeLinksAt(copy, range.getTop(), range.getLeft(), range.getBottom(), range.getRight()); }

	
	public void removeLink(MergedRegion link)
	{
		int i = functionRegistry.indexOf(link);
		if (i >= 0)
		{
			functionRegistry.remove(link);
			CellRecord first = link.getFirstRegion();
			if (first != null)
				first.clearRange(this, false);
		}
	}

	private void replaceLink(final MergedRegion link, boolean exclusive)
	{
		MergedRegion insert = link;
		if (exclusive)
		{
			final Iterator iterator = IteratorFilter.filter(
				functionRegistry.iterator(), 
				new IteratorFilter.Condition()
			{			
				public boolean accept(Object a)
				{
					return link.equals((MergedRegion) a);
				}
			});

			Region before = new Region(link.getBounds());
			while (iterator.hasNext())
			{
				MergedRegion region = (MergedRegion) iterator.next();
				before.addRect(region.getBounds());
			}

			int len1 = before.size();

			Region after = (Region) before.clone(new CopyContext());
			after.normalize();

			if (len1 != after.size()) // regions overlap
			{
				insert = null;

				for (int i = 0; i < len1; ++i)
				{
					Range r = before.rangeAt(i);
					if (after.hasRect(r)) // exact match by position
					{
						after.subtract(r, true);
					}
					else
					{
						removeLinksIn(false, r);
					}
				}

				int len2 = after.size();
				for (int i = 0; i < len2; ++i)
				{
					Range r = after.rangeAt(i);
					try								
					{
						addLink(r.getTop(), r.getLeft(), r.getBottom(), r.getRight(), link.getAddress(), link.getKind(), link.getDisplayName());
					}
					catch (CellException e1) {}
				}
			}
		}

		if (insert != null)
		{				
			removeLinksIn(false, insert.getBounds());
			functionRegistry.add(insert);
		}
	}

	public void insertLink(MergedRegion link) { replaceLink(link, false); }

	private void ensureRenderer(int row1, int col1, int row2, int col2)
		throws FormulaException, ChangeException, ReferenceException, CellException
	{
		if (matrix == null)
		{
			com.mirafen.textlayout.CellFormat format = new com.mirafen.textlayout.CellFormat(workbook.getCollation());
			format.setFormat(workbook.getFormatAt(0));
			com.mirafen.textlayout.ColorPalette fonts = workbook.getPalette();			
			format.setColor(new ColorIndex(fonts.findNearest(fonts.getColor(64), 8)));
			format.underline = true;

			// The new state holds nothing but the link font.
			matrix = new CellStyle(workbook);
			matrix.setFormat(format, null);
		}

		matrix.clearRange(this, row1, col1, row2, col2);
	}

	public void setZoom(int row, int col, int zoom)
	{
		rowUnitSize = row;
		verticalDpi = col;
		horizontalDpi = zoom;
	}

	void lockRange(boolean first, boolean second, int row1, int column1)
		throws ChangeException
	{
		if (mutationCount == 0)
		{
			SpatialIndex.Result iterator = cellGrid.spanOf(null, row1, column1, 1048575, 16383);
			while (iterator.hasNext())
			{
				CellRecord record = (CellRecord) iterator.next();
				if (record.isDirty() && (first && !record.setVisible(false) || second && !record.setVisible(true)))
					record.matchesFlags(first, second, row1, column1);
			}

			iterator.close();
		}

		++mutationCount;
	}

	void unlockRange(boolean first, boolean second, int row1, int column1)
	{
		if (mutationCount == 1)
		{
			SpatialIndex.Result iterator = cellGrid.spanOf(null, row1, column1, 1048575, 16383);
			while (iterator.hasNext())
			{
				CellRecord record = (CellRecord) iterator.next();
				if (record.isDirty() && (first && !record.setVisible(false) || second && !record.setVisible(true)))
				{
					cellGrid.remove(record);
					record.applyFlagPair(first, second, row1, column1);
					cellGrid.add((SpatialIndex.Entry) record);
				}
			}

			iterator.close();
		}

		--mutationCount;
	}

	/**
	 * Scales by (rowUnitSize/256)/(verticalDpi/1440) forward and by the inverse backward, rounding
	 * half up. With rowUnitSize 512 and verticalDpi 1440, a value of 10 gives 20 forward and 5
	 * backward.
	 */
	public long convertUnits(long value, boolean forward)
	{
		return (forward) ? (
		((long) (rowUnitSize / 256.0 / (verticalDpi / 1440.0) * value + .5)) 
		) : (
		((long) (verticalDpi / 1440.0 / (rowUnitSize / 256.0) * value + .5)) 
		);
	}

	public void readAnchor(CellRegion region, long top, long left, long bottom, long right)
	{
			// x
			colModel.seekTo(left); 
			region.setLeft2(colModel.position);
			region.startCol = (short) colModel.subPosition;

			colModel.seekTo(right);
			region.setRight(colModel.position);
			region.endCol = (short) colModel.subPosition;

			// y
			columnInfo.seekTo(top);
			region.setTop2(columnInfo.position);
			region.startRow = (short) columnInfo.subPosition;

			columnInfo.seekTo(bottom);
			region.setBottom(columnInfo.position);
			region.endRow = (short) columnInfo.subPosition;
	}

	public void writeAnchor(CellRegion region, long top, long left, long bottom, long right)
	{
			top = (long) ((top / 635.0) + .5);
			bottom = (long) ((bottom / 635.0) + .5);

			left = (long) ((left / 635.0) + .5);
			right = (long) ((right / 635.0) + .5);

			// x
			colModel.seekPixels(left); 
			region.setLeft2(colModel.position);
			region.startCol = (short) colModel.subPosition;

			colModel.seekPixels(right);
			region.setRight(colModel.position);
			region.endCol = (short) colModel.subPosition;

			// y
			columnInfo.seekPixels(top);
			region.setTop2(columnInfo.position);
			region.startRow = (short) columnInfo.subPosition;

			columnInfo.seekPixels(bottom);
			region.setBottom(columnInfo.position);
			region.endRow = (short) columnInfo.subPosition;
	}

	public FormattedCell getObject(int i) { return (FormattedCell) mergeRanges.get(i); }

	public void refreshDrawings()
	{
		if (hasUndo())
		{
			Sheet data = getCurrentState();
			for (int i = 0; i < data.getRecordCount(); ++i)
			{
				FormattedCell drawing = data.getRecord(i);
				if (drawing instanceof SheetContext)
				{
					((SheetContext) drawing).refresh();
				}
			}
		}
	}

	public CellStyle getRendererAt(int row1, int col1, int row2, int col2) throws CellException
	{
		return getRenderer(new Range(row1, col1, row2, col2));
	}

	public CellStyle getRenderer(RangeBase ref) throws CellException
	{
		return workbook.getRenderer(sheetIndex, ref.getTop(), ref.getLeft(), sheetIndex, ref.getBottom(), ref.getRight());
	}

	public SheetContext getPrimaryObject()
	{
		if (isHidden() && hasUndo())
		{
			try
			{
				return (SheetContext) getCurrentState().getRecord(0);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}

	public void addDrawing(Worksheet drawing) { chartRegistry.add(drawing); }

	public void removeDrawing(Worksheet drawing) { chartRegistry.remove(drawing); }

	public Worksheet getDrawing(int i) { return (Worksheet) chartRegistry.get(i); }

	public Worksheet findDrawing(StringSink title)
	{
		Worksheet drawing;
		if (title == null) return null;

		for (int i = chartRegistry.size(); --i >= 0; )
			if ((drawing = getDrawing(i)).getTitle().matches(title))
				return drawing;

		return null;
	}

	public int getDrawingCount() { return chartRegistry.size(); }

	public Worksheet findDrawingAt(RangeBase r)
	{
		Worksheet drawing = Worksheet.fromRecord((CellRecord) cellGrid.spanOf(CellRecord.OBJECT_KIND, r).first());
				
		if (drawing != null)
		{
			return drawing;
		}
		else
		{
			for (int i = chartRegistry.size(); --i >= 0;)
			{
				drawing = getDrawing(i);
				if (drawing.covers(r))
					return drawing;
			}
			return null;
		}
	}

	public void forEachDrawing(NestedArray target)
	{
		for (int i = chartRegistry.size(); --i >= 0;)
			target.add(getDrawing(i));
	}

	public StringSink findUnusedId(StringSink id)
	{	
		if ((id == null) || (findDrawing(id) != null))
		{
			StringSink str = new StringSink(ErrorKeys.of(getBook().getCollation()).getString(1073741825));
			StringSink str1 = new StringSink(str);

			// append 1, 2, ... to the base name until the name is free
			for (int i = 1;; str1.assign(str))
			{
				str1.append(i++);

				if (findDrawing(str1) == null) break;
			}

			return str1;
		}
		else
		{
			return id;
		}
	}

	public void clearRange(int row1, int col1, int row2, int col2)
		throws CellException
	{
		final SpatialIndex.Result records = cellGrid.spanOf(null, row1, col1, row2, col2);
		workbook.enterUpdate();

		final CellRecord.Change aChange = CellRecord.Change.createInsert(this, row1, col1, row2, col2);

		CellRecord record = null;
		while (records.hasNext()) 
		{
			record = (CellRecord) records.next();
	 		if (record.overlapsRange(row1, col1, row2, col2))
			{
				if (record.hasProperty((short) 7)) 
					record.replaceChange(aChange);
			}
	 		else 
			{
				record.removeChange(aChange);
	 		}
		}

		repaint(true, false);
		workbook.leaveUpdate();
		records.close();
	}

	public void removeRange(int row1, int col1, int row2, int col2)
		throws ChangeException, CellException
	{
		SpatialIndex.Result records = cellGrid.spanOf(null, row1, col1, row2, col2);
		workbook.enterUpdate();
		applyBlock(row1, col1, row2, col2, false, (short) 0, (short) 15, false);

		final CellRecord.Change aChange = CellRecord.Change.createDelete(this, row1, col1, row2, col2);

		CellRecord record = null;
		while (records.hasNext())
		{
			record = (CellRecord) records.next();
		 	if (record.overlapsRange(row1, col1, row2, col2))
			{
				if (record.isEmpty())
					record.clearChange(aChange);
			}
		 	else
			{
				record.removeChange(aChange);
		 	}
		}

		repaint(true, true);

		workbook.leaveUpdate();
		records.close();
	}

	/**
	 * Creates the objects every sheet starts with: its default view and the holders of the
	 * drawing, formula and view states, which are made on first use.
	 */
	private void initSheetObjects() {
		sheetItems = new SheetItems();
		this.drawObjects = new com.mirafen.collation.StateHolder() {

			@Override
			protected Object createWorkState() {
				com.mirafen.drawing.Workbook2 session = Sheet2.this.workbook.takeDrawContext();
				Sheet context = new Sheet(Sheet2.this.handle(),
						session);
				if (Sheet2.this.isHidden())
					context.setHidden(true);
				session.register(context);
				return context;
			}

			@Override
			protected Object getOwnerKey() {
				return Sheet2.this.handle();
			}

		};
		this.formatProvider = new com.mirafen.collation.StateHolder() {

			@Override
			protected Object createWorkState() {
				com.mirafen.drawing.Workbook2 session = Sheet2.this.workbook.takeFormulaContext();
				Sheet context = new Sheet(Sheet2.this.handle(),
						session);
				if (Sheet2.this.isHidden())
					context.setHidden(true);
				session.register(context);
				return context;
			}

			@Override
			protected Object getOwnerKey() {
				return Sheet2.this.handle();
			}

		};
		this.clipboard = new com.mirafen.collation.StateHolder() {

			@Override
			protected Object createWorkState() {
				return new PrintState(Sheet2.this);
			}

		};
	}

	/**
	 * The pivot table at the index; the pivot tables are the sheet's drawings.
	 */
	public Worksheet getPivot(int i) { return getDrawing(i); }

	public int getPivotCount() { return getDrawingCount(); }

	/**
	 * The row at the index, or null for a row past the stored rows.
	 */
	public final CellRow getRow(int row) { return getRowObject(row); }

	/**
	 * The sheet's default view: the first of its views.
	 */
	SheetView getView() { return sheetItems.first(); }

	/**
	 * Whether the operations of every bit of flags are allowed; see isSheetLocked.
	 */
	public boolean isFlagSet(int flags) { return isSheetLocked(flags); }

	/**
	 * An internal sheet (such as the holder of a branch copier) makes no workbook updates.
	 */
	void setInternal(boolean internal) { this.dirty = internal; }

	private boolean isCellOccupied(int row, int col)
	{
		Cell cell = getCell(row, col);
		return cell != null && !cell.isEmpty();
	}

	/**
	 * Puts the index entries of the drawing objects back into the region index, after objects
	 * were added, moved or removed.
	 */
	void reindexObjects()
	{
		for (int i = 0; i < mergeRanges.size(); i++)
		{
			FormattedCell cx = getObject(i);
			if (cx != null && cx.isIndexed() && cx.drawable != null)
			{
				cellGrid.remove(cx.drawable.entry());
				cellGrid.add(cx.drawable.entry());
			}
		}
	}

	/**
	 * Writes the text of the comment (note) of the cell into buffer; the buffer is left empty when
	 * the cell has none. Comments are the text shapes of state 4 on the drawing layer, which keep
	 * their cell's row and column.
	 */
	void writeNote(int row, int col, boolean clear, com.mirafen.collation.TextBuffer buffer)
	{
		if (clear)
			buffer.clear();
		if (!hasUndo())
			return;
		Sheet layer = getCurrentState();
		for (int i = 0; i < layer.getRecordCount(); i++)
		{
			FormattedCell shape = layer.getRecord(i);
			if (shape instanceof TextShape && shape.getState() == 4)
			{
				TextShape note = (TextShape) shape;
				if (note.getStartArrow() == row && note.getEndArrow() == col)
				{
					// a comment read from a file holds its text in its text box only
					String text = shape.text != null ? shape.text.getTextFormat().getText() : note.getText();
					if (text != null)
						buffer.append(text);
					return;
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------
	// Members the other classes reach under their own names.
	// ------------------------------------------------------------------------------------

	/**
	 * Walks the records over a range of the sheet (see scan). The default visit drops the change
	 * from a record that does not overlap its area, as CellValidator does.
	 */
	public static class Visitor extends CellValidator
	{
		protected boolean visit(CellRecord record, CellRecord.Change change) throws CollationException
		{
			try
			{
				return handleChange(record, change);
			}
			catch (CollationException e)
			{
				throw e;
			}
			catch (CellException e)
			{
				throw new CollationException(e);
			}
		}
	}

	/**
	 * Hands every record over the range to the visitor, with a format change of the range, until
	 * the visitor returns false.
	 */
	public void scan(Visitor visitor, int row1, int col1, int row2, int col2) throws CollationException
	{
		CellRecord.Change change = CellRecord.Change.createSubtyped((short) 6, this, row1, col1, row2, col2);
		SpatialIndex.Result iter = cellGrid.spanOf(null, row1, col1, row2, col2);
		try
		{
			while (iter.hasNext() && visitor.visit((CellRecord) iter.next(), change))
				;
		}
		finally
		{
			iter.close();
		}
	}

	/** sheet options read from a BIFF WSBOOL record and the transition options of the formulas */
	public boolean alternateExpressionEval;
	public boolean transitionEval;
	public boolean compatMode;
	public boolean compatibilityMode;
	public boolean legacyMode;
	public boolean includeBooleans;
	public boolean includeLogicalValues;
	public boolean skipEvaluation;
	public boolean strictTypes;
	public boolean formulaMode;

	/** the run lists by their layout names: horizontal = the columns, vertical = the rows */
	public RunList horizontalRuns;
	public RunList verticalRuns;
	/** the run lists by their record names: the rows' and the columns' defaults */
	public RunList rowDefaults;
	public RunList columnDefaults;

	/** styles of the title cells read from a file */
	public CellStyle2 titleStyle;
	public CellStyle2 rowTitleStyle;
	public CellStyle2 columnTitleStyle;

	/** position of the sheet's substream in the file it was read from; 0 when unknown */
	public int streamOffset;
	/** 0 worksheet, 2 macro sheet, 3 chart sheet */
	public int sheetType;
	/** the largest drawing object id read so far */
	public int maxShapeId;
	/** the protection of the sheet as read from a file */
	public boolean protectedSheet;
	public boolean hasProtectionOptions;
	public int protectionOptions;
	/** raw bytes of an extension record kept for writing back */
	private byte[] extensionData;
	/** whether dates are aligned right like the numbers they are */
	private boolean datesAlignRight = true;
	/** whether cells past the last column are dropped rather than refused when reading */
	private boolean outOfRangeAllowed;

	/** keeps the run list aliases on the current run lists */
	private void linkRunLists()
	{
		horizontalRuns = columnDefaults = colModel;
		verticalRuns = rowDefaults = columnInfo;
	}

	public Workbook book() { return workbook; }

	public Workbook getWorkbook() { return workbook; }

	public int index() { return sheetIndex; }

	public int getIndex() { return sheetIndex; }

	public String getName() { return name; }

	/**
	 * Renames the sheet without the checks of renameSheet; used while reading a file.
	 */
	public void setName(String newName, boolean update, boolean updateActive)
	{
		applySheetName(newName, update, updateActive);
	}

	public Cell cellAt(int row, int col) { return getCell(row, col); }

	public final CellRow rowAt(int row) { return getRowObject(row); }

	public final CellRow getRowIfPresent(int row) { return getRowObject(row); }

	/** one past the last stored row */
	public int getRowLimit() { return getRowStoreCount(); }

	/**
	 * The cell at row and column, made by the recalc engine's factory when there is none.
	 */
	public Cell createCell(int row, int col, boolean dual, boolean autoCreate, boolean skipChecks)
	{
		return getOrCreateCellEngine(row, col, dual, autoCreate, skipChecks);
	}

	public Cell locateCell(int row, int col, boolean dual, boolean autoCreate, boolean skipChecks)
	{
		return getOrCreateCell(row, col, dual, autoCreate, skipChecks);
	}

	public CellRun getRowRun(int row) { return rowRun(row); }

	public CellRun getColumnRun(int col) { return columnRun(col); }

	public CellRun getRowInfo(int row) { return rowRun(row); }

	public CellRun getColInfo(int col) { return columnRun(col); }

	public int getColumnWidth(int col) { return getColumnSize(col); }

	/** the standard height of a row, in twips */
	public int getDefaultRowHeight() { return 255; }

	/** the standard width of a column, in 1/256 of a character */
	public int getDefaultColumnWidth() { return 2342; }

	/** the sheet's current default column width (1/256 of a character), as setColumnDefault set it */
	public int getColumnDefault() { return colModel.defaultSize; }

	/** the sheet's current default row height (twips), as setRowDefault set it */
	public int getRowDefault() { return columnInfo.defaultSize; }

	/** the last column of the row that holds a cell, or -1 */
	public int lastColumn(int row)
	{
		CellRow r = getRowObject(row);
		return r == null ? -1 : r.lastIndex();
	}

	public int getLastCol() { return getLastColumn(); }

	/** the used area of the sheet; the corner cell when the sheet is empty */
	public RangeRef usedRange()
	{
		Range used = new Range();
		accumulateBounds(used);
		if (used.getTop2() < 0)
			used.setBounds2(0, 0, 0, 0);
		return new RangeRef(used, this);
	}

	public void getUsedRange(Range range) { accumulateBounds(range); }

	/** one past the last used column */
	public int getUsedWidth()
	{
		Range used = new Range();
		accumulateBounds(used);
		return used.getRight() + 1;
	}

	public void expandToRegion(Range range, int startRow) { growBounds(range, startRow); }

	public boolean isBlank(Range range) { return isRangeEmpty(range); }

	public boolean isArrayFormula(int row, int col)
	{
		Cell cell = getCell(row, col);
		return cell != null && cell.isArrayFormula();
	}

	public boolean isProtected() { return hasProtection(); }

	public boolean hasFlag(int flags) { return isSheetLocked(flags); }

	public boolean hasOption(int flags) { return isSheetLocked(flags); }

	public boolean isCellLocked(int row, int col) { return isLocked(row, col); }

	public boolean isFiltered() { return isViewFiltered(); }

	public com.mirafen.filter.AutoFilterRange getAutoFilter() { return getPrintState().getFilter(); }

	public void setMetrics(int scale, int twips, int dpi) { setZoom(scale, twips, dpi); }

	public void setColumnWidths(int first, int last, int width, boolean explicit) throws CellException
	{
		setColumnSize(first, last, width, explicit);
	}

	public void setTabColor(short color) { this.tabColor = color; }

	public void setExtensionData(byte[] data) { this.extensionData = data; }

	public void applyDisplayFlag(boolean flag, RecordReader reader) { setDisplayFlag(flag); }

	public boolean alignDatesRight() { return datesAlignRight; }

	public boolean allowsOutOfRange() { return outOfRangeAllowed; }

	public void markChartSheet() { sheetType = 3; }

	public boolean isObjectSheet() { return sheetType == 3; }

	public HeaderFooter getHeaderFooter() { return headerFooter; }

	/** the print titles of the sheet (the built-in name 7) */
	public void collectPrintTitles(Region ranges) { fetchFontProperty(ranges); }

	public void addConditionalFormat(ConditionalRuleSet set) { addRangeList(set); }

	public ConditionalRuleSet getConditionalFormat(int i) { return getRangeList(i); }

	public int getConditionalFormatCount() { return getRangeListCount(); }

	public int getValidationCount() { return validationCount(); }

	/** the pivot tables of the sheet listen to it */
	public void addListener(Worksheet pivot) { addDrawing(pivot); }

	public void removeListener(Worksheet pivot) { removeDrawing(pivot); }

	public void addPivotTable(Worksheet pivot) { addDrawing(pivot); }

	public Worksheet pivotAt(RangeBase range) { return findDrawingAt(range); }

	public int pivotCount() { return getDrawingCount(); }

	public int getSpillCount() { return getDrawingCount(); }

	public Worksheet getWorksheetAt(int i) { return getDrawing(i); }

	/** a title no pivot table of the sheet uses yet */
	public StringSink uniqueTitle(StringSink title) { return findUnusedId(title); }

	/**
	 * Repaints the sheet: the cells only, or the whole layout.
	 */
	public void repaint(boolean cells, boolean layout)
	{
		if (layout)
			rebuildLayout(false, true);
		else
			refreshRange(0, getLastIndex() < 0 ? 0 : getLastIndex(), false, true);
	}

	public void refresh() { rebuildLayout(false, true); }

	/** the merged areas are the sheet's region list: see addLink */
	public int getMergedRegionCount() { return getLinkCount(); }

	public MergedRegion getMergedRegion(int i) { return getLink(i); }

	public void addMergedRegion(MergedRegion region) { insertLink(region); }

	public void removeMergedRegion(MergedRegion region) { removeLink(region); }

	public MergedRegion createMergedRegion(int row1, int col1, int row2, int col2, String address, int kind,
			String name) throws CellException
	{
		return addLink(row1, col1, row2, col2, address, kind, name);
	}

	/**
	 * Merges the cells of the range into one area. With across set, each row of the range is
	 * merged on its own.
	 */
	public void mergeCells(int row1, int col1, int row2, int col2, boolean across) throws CellException
	{
		if (across)
		{
			for (int row = row1; row <= row2; row++)
				addLinkFull(row, col1, row, col2, null, -1, null, false, false);
		}
		else
			addLinkFull(row1, col1, row2, col2, null, -1, null, false, false);
	}

	/**
	 * The merged area that holds the cell, or null.
	 */
	public Range mergeAt(int row, int col)
	{
		for (int i = getLinkCount(); --i >= 0;)
		{
			RangeBase bounds = getLink(i).getBounds();
			if (row >= bounds.getTop2() && row <= bounds.getBottom() && col >= bounds.getLeft() && col <= bounds.getRight())
				return new Range(bounds);
		}
		return null;
	}

	public Range getMergedRange(int row, int col) { return mergeAt(row, col); }

	// ------------------------------------------------------------------------------------
	// Members the workbook uses.
	// ------------------------------------------------------------------------------------

	/**
	 * A part of the workbook kept beside its sheets: an internal sheet that holds shared data
	 * (such as the cells of external references). Parts are never shown.
	 */
	public static class Part extends AbstractArray
	{
		private final Sheet2 sheet;

		Part(Workbook book)
		{
			sheet = new Sheet2(book, -1, true);
			sheet.external = true;
		}

		public Sheet2 getSheet()
		{
			return sheet;
		}

		/**
		 * Whether the part's sheet holds anything yet.
		 */
		public boolean isLoaded()
		{
			return sheet.getRowStoreCount() != 0 || sheet.hasUndo();
		}
	}

	public static Part createPart(Workbook book)
	{
		return new Part(book);
	}

	/** the position of the sheet in its workbook */
	public int position() { return sheetIndex; }

	/** 0 visible, 1 hidden, 2 very hidden, 3 internal */
	public short getVisibility() { return visibility; }

	public String getSheetName() { return name; }

	public void setSheetName(String newName) { applySheetName(newName, true, false); }

	public String getCodeName() { return codeName; }

	public boolean matchesNameIgnoreCase(String other) { return name != null && name.equalsIgnoreCase(other); }

	/** the drawing objects of the sheet */
	public int drawingCount() { return mergeRanges.size(); }

	public FormattedCell drawingAt(int i) { return getObject(i); }

	public boolean hasDrawings() { return hasUndo(); }

	public Sheet getDrawingSheet() { return getCurrentState(); }

	public static Sheet2 fromDrawing(SheetAccess access) { return fromHandle(access); }

	/**
	 * Sets the sheet to its defaults; called on a new sheet before it is added to the workbook.
	 */
	public void initialize(boolean switchSheet) { resetState(switchSheet); }

	/**
	 * Makes the sheet ready after it was loaded: its storage is trimmed and its layout rebuilt.
	 */
	public void prepare()
	{
		shrink();
		rebuildLayout(false, false);
	}

	/** forgets the scratch ranges and the cursors of the run lists */
	void resetIndexes()
	{
		cellIndex = new Range();
		rangeB = new Range();
		columnInfo.resetCursor();
		colModel.resetCursor();
	}

	/**
	 * Takes the sheet out of its workbook: its active object is released and it gives no more
	 * layout notifications.
	 */
	public void detach()
	{
		releaseActiveObject();
		sheetIndex = -1;
	}

	/** releases the sheet and all it holds */
	public void destroy()
	{
		clearAllRows();
		dispose();
	}

	/** releases the cached resources; they are made again on demand */
	public void suspend() { releaseResources(); }

	/**
	 * Refreshes the pending cells (see refreshCells); an interrupted refresh stops quietly.
	 */
	public void refresh(boolean refreshValues, boolean triggerScripts, boolean incrementCount, short label)
	{
		try
		{
			refreshCells(refreshValues, triggerScripts, incrementCount, label);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public SheetView viewFor(SelectionModel selection) { return viewOrDefault(selection); }

	/**
	 * Takes the settings of another view of this sheet into its default view.
	 */
	public void copySelection(SheetView from, CopyContext context)
	{
		if (from != null)
			getView().copy(from, context);
	}

	/**
	 * Reads delimited text from the source into the range; see importText.
	 */
	public void importCells(RangeRef range, CharReader source, boolean clear, boolean autoSize) throws Exception
	{
		detectAndImport(range, source, clear, autoSize);
	}

	// ********************* members other classes reach under their own names *****************************

	/** how the sheet is printed: margins, headings, scaling, paper and breaks */
	public final PageSetup pageSetup = new PageSetup();

	/** the print options of the sheet (its header and footer, with the headings of pageSetup) */
	public HeaderFooter getPrintOptions() { return headerFooter; }

	/** puts text into the cell, keeping its style */
	void putValue(int row, int col, StringSink text)
	{
		getOrCreateCell(row, col, false, true, true).setText(text);
	}

	/** drops a conditional format whose last range went away */
	void addGridEvent(ConditionalRuleSet set) { dependencies.remove(set); }

	/** the row and column style of a cell at the given level; see resolveStyle */
	public CellStyle2 getDefaultStyle(int row, int col, int level) { return resolveStyle(row, col, level); }

	/** the style of a cell with the conditional formats applied; see findStyleOverride */
	public CellStyle2 effectiveFormat(Cell cell, int row, int col, int flags) { return findStyleOverride(cell, row, col, flags); }

	/** the row and column style of a cell; see resolveStyle */
	public CellStyle2 getFormat(int row, int col, int level) { return resolveStyle(row, col, level); }

	/** whether the operations of every bit of flags are allowed; see isSheetLocked */
	public boolean allows(int flags) { return isSheetLocked(flags); }

	public String name() { return name; }

	public short visibility() { return visibility; }

	/** moves dest to the edge of the data in the direction of keyCode; see moveSelection */
	public void moveToEdge(short keyCode, Cell2 dest) { moveSelection(keyCode, dest); }

	/** the copy made of this sheet in info, or the sheet itself */
	public Sheet2 getCopy(CopyInfo info) { return (Sheet2) info.resolve(this); }

	/** records copy as the copy of this sheet in binding */
	public void attachCopy(Sheet2 copy, EditorAbstractBinding binding)
	{
		if (binding.getCopy(this) == null)
			binding.register(this, copy);
	}

	/** the value of a boolean cell: a nonzero number */
	/**
	 * The cell read as a truth value (the linked cell of a check box): a boolean, or a number
	 * that is true when not 0; an empty cell is false. Text and errors can not be read so.
	 */
	public boolean getBoolean(int row, int col) throws CellException
	{
		Cell cell = getCell(row, col);
		if (cell == null || cell.isEmpty())
			return false;
		if (!cell.isBoolean() && !cell.isNumber())
			throwBadArgument();
		return cell.number != 0;
	}

	public void setBoolean(int row, int col, boolean value) throws CellException { setBoolValue(row, col, value); }

	/** the styles of the column headers, the row headers and the corner: the sheet's edge style */
	public CellStyle2 getColumnHeaderStyle() { ensureBoxStyle(); return boxA; }

	public CellStyle2 getRowHeaderStyle() { ensureBoxStyle(); return boxB; }

	public CellStyle2 getCornerStyle() { ensureBoxStyle(); return boxC; }

	/** the drawing layer of the sheet */
	public com.mirafen.drawing.Sheet getDrawings() { return getCurrentState(); }

	public TableList getTables() { return getTableList(); }

	/** writes a text (or, for null, only the style) into a cell */
	public void writeCell(int row, int col, StringSink text, CellStyle2 style, boolean getCell) { setCellValue(row, col, text, style, getCell); }

	/** writes a number into a cell */
	public void writeCell(int row, int col, double value, CellStyle2 style, boolean getCell) { setNumericValue(row, col, value, style, getCell); }

	/** writes a text (String or StringSink; null leaves the text) into a cell */
	public void putCell(int row, int col, Object text, CellStyle2 style, boolean getCell)
	{
		setCellValue(row, col, text instanceof String ? new StringSink((String) text) : (StringSink) text, style, getCell);
	}

	/**
	 * Puts the areas a name refers to (its text read as references, separated by commas) into
	 * ranges, in place of what ranges held.
	 */
	private void collectAreas(DefinedName name, Region ranges)
	{
		ranges.clear();
		String text = name.getText(workbook, 0, 0, null);
		if (text == null)
			return;
		if (text.startsWith("="))
			text = text.substring(1);
		String[] parts = text.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				Region area = workbook.parseRegion(parts[i].trim(), this, 0, 0, workbook.getFormatOptions());
				for (int k = 0; k < area.size(); k++)
					ranges.addRectDefault(area.rangeAt(k));
			}
			catch (CellException e)
			{
				// a part that is no reference adds no area
			}
		}
	}

	/** gives every stored cell of the area the style */
	void setStyleInRange(int top, int left, int bottom, int right, CellStyle2 style)
	{
		for (int r = top; r <= bottom && r < cellFormats.size(); r++)
		{
			CellRow row = getRowObject(r);
			if (row == null)
				continue;
			int last = Math.min(right, row.size() - 1);
			for (int c = left; c <= last; c++)
			{
				Cell cell = row.cells[c];
				if (cell != null)
					cell.setStyle(style);
			}
		}
	}

	/**
	 * The outline of the sheet: the row and column groups, kept as the levels of the runs of its
	 * two run lists.
	 */
	public final class Outline
	{
		/** works out the group levels and the hidden details of both axes again */
		public void rebuild()
		{
			colModel.rebuild();
			columnInfo.rebuild();
		}

		/** the groups changed: the rows are laid out again */
		public void invalidate()
		{
			rebuildLayout(false, true);
		}
	}

	private final Outline outline = new Outline();

	/** whether rows or columns of the sheet are grouped */
	public boolean hasOutline()
	{
		return colModel != null && columnInfo != null && (colModel.maxLevel > 0 || columnInfo.maxLevel > 0);
	}

	public Outline getOutline()
	{
		return outline;
	}

	/** the cell slots of the widest row array of the sheet */
	private int rowCapacity;

	/** a row of the sheet now has room for size cells */
	void setRowSize(int size)
	{
		if (size > rowCapacity)
			rowCapacity = size;
	}

	/** the value of a sheet cell as a value cell, as the number formats take it */
	static com.mirafen.collation.Cell valueOf(Cell cell)
	{
		com.mirafen.collation.Cell value = new com.mirafen.collation.Cell();
		if (cell.isNumber())
			value.setNumber(cell.number);
		else if (cell.isText())
			value.setText(cell.text);
		else if (cell.isBoolean())
			value.setBoolean(cell.getBoolean());
		else if (cell.isError())
			value.setError(cell.getErrorCode());
		return value;
	}

	/** appends the text the cell shows: its value in its number format */
	void writeDisplay(Cell cell, StringSink out)
	{
		NumberFormat format = cell.style != null ? cell.style.getFormatRef() : null;
		if (format != null)
			format.format(getCalcEngine(), valueOf(cell), out);
		else
			valueOf(cell).format(out, getCalcEngine());
	}

	/** Quotes a CSV field that holds the separator, a quote or a line break, doubling its quotes. */
	private static void quoteField(com.mirafen.collation.StringSink field, char separator)
	{
		String text = field.toString();
		if (text.indexOf(separator) >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
				|| text.indexOf('\r') >= 0)
			field.setText('"' + text.replace("\"", "\"\"") + '"');
	}

	/**
	 * A value was written into the cell by an edit: the cell is marked changed and, under
	 * automatic calculation, the formulas that depend on it are recalculated. Gives the change
	 * flags to add (none).
	 */
	private int applyChanges(Cell cell, int row, int col, boolean dirty)
	{
		cell.markDirty(dirty, false);
		cellChanged(cell, row, col);
		return 0;
	}

	/**
	 * Reads the whole text of the parser as a value (number, date, time, boolean or error) into
	 * the cell; false, with the parser where it was, when the text is no such value.
	 */
	private boolean parseValue(Cell cell, com.mirafen.collation.StringParser parser, short[] ext)
	{
		int start = parser.pos;
		com.mirafen.collation.Cell value = new com.mirafen.collation.Cell();
		com.mirafen.collation.NumberFormat typed = ext == null ? null : new com.mirafen.collation.NumberFormat();
		if (!value.parseInto(workbook.getCollation(), parser, typed) || !parser.atEnd())
		{
			parser.pos = start;
			return false;
		}
		if (typed != null && typed.getIndex() > 0)
			ext[0] = (short) typed.getIndex();
		cell.assignFrom(value);
		return true;
	}

	// ------------------------------------------------------------------ members other parts reach

	/** the custom heading of a column, null for the default letters */
	public String getColumnTitle(int col)
	{
		return colLabels.getText(col);
	}

	/** the custom heading of a row, null for the default number */
	public String getRowTitle(int row)
	{
		return rowHeights.getText(row);
	}

	public void setColumnTitle(int col, String text)
	{
		colLabels.setText(col, text);
	}

	public void setRowTitle(int row, String text)
	{
		rowHeights.setText(row, text);
	}

	/** the text of the corner cell of the headings, null when none is set */
	private String cornerText;

	public String getCornerText()
	{
		return cornerText;
	}

	public void setCaption(String text)
	{
		cornerText = text;
	}

	/** the width of the row headings; custom says it was set rather than worked out */
	public void setRowTitleWidth(int width, boolean custom)
	{
		rowDimWidth = width;
		dimFlags = custom ? dimFlags | 1 : dimFlags & ~1;
	}

	/** the height of the column headings; custom says it was set rather than worked out */
	public void setColumnTitleHeight(int height, boolean custom)
	{
		colDimHeight = height;
		dimFlags = custom ? dimFlags | 2 : dimFlags & ~2;
	}

	/**
	 * The column settings of first..last as a file gives them (COLINFO): explicit width and
	 * style, outline level, collapsed group, hidden columns.
	 */
	public void setColumnInfo(int first, int last, boolean explicit, int width, CellStyle2 style, int level,
			boolean collapsed, boolean hidden)
	{
		colModel.applyRun(first, Math.min(last, 16383), explicit, !hidden, width, style, level, collapsed, false);
	}

	/** whether the sheet has an auto filter */
	public boolean hasAutoFilter()
	{
		return hasViewState() && getPrintState().isFiltered();
	}

	/** the drop-down or control object of the sheet with the id, null when there is none */
	public CellEditor getCellEditor(int objectId)
	{
		FormattedCell object = objectId >= 0 && objectId < mergeRanges.size() ? getObject(objectId) : null;
		return object instanceof CellEditor ? (CellEditor) object : null;
	}

	/** takes the workbook's lock, for a reader that walks the sheet from another thread */
	public void lock()
	{
		workbook.lock();
	}

	public void unlock()
	{
		workbook.unlock();
	}

	/** whether the cells of the sheet may not be changed (a protected sheet) */
	public boolean isReadOnly()
	{
		return locked;
	}

	/** the sheet-level formula the recalc engine keeps for the sheet (property 13) */
	private Formula rangeFormula;

	public Formula getRangeFormula()
	{
		return rangeFormula;
	}

	/** sets a formula property of the sheet; 13 is the sheet-level formula */
	public void setProperty(int property, Formula formula)
	{
		if (property == 13)
			rangeFormula = formula;
	}

	/**
	 * The value of the cell as a pivot value: null for an empty cell, else a number, text,
	 * boolean or error.
	 */
	public com.mirafen.pivot.CellValue getValue(int row, int col)
	{
		Cell cell = getCell(row, col);
		if (cell == null || cell.isEmpty())
			return null;
		com.mirafen.pivot.CellValue value = new com.mirafen.pivot.CellValue();
		if (cell.isNumber())
			value.setNumber(cell.number);
		else if (cell.isText())
			value.setText(cell.text);
		else if (cell.isBoolean())
			value.setBoolean(cell.getBoolean());
		else if (cell.isError())
			value.setError(cell.getErrorCode());
		else
			return null;
		return value;
	}

	/**
	 * The row settings of first..last as a file gives them (ROW): the height (the resolved one,
	 * rawHeight as the record holds it), auto height, style, outline level, collapsed group and
	 * hidden rows. A hidden row keeps its raw height, so it is shown again with it.
	 */
	public void setRowInfo(int first, int last, int height, boolean autoHeight, int rawHeight, CellStyle2 style,
			int level, boolean collapsed, boolean hidden)
	{
		int size = hidden && rawHeight > 0 ? rawHeight : height;
		columnInfo.applyRun(first, Math.min(last, 1048575), !autoHeight, !hidden, size, style, level, collapsed, false);
	}

	/**
	 * The part of the sheet that holds cells of its own: rows and columns up to its last row and
	 * column (row2, col2). Past it, the cells of a row or column take their lock from the run
	 * styles, so the cursor of a protected sheet can skip whole locked runs there.
	 */
	public RangeRef getLockedRange()
	{
		return new RangeRef(0, 0, getLastRow(), getLastColumn(), this);
	}

	/**
	 * Whether the empty cells of rows (rowFilter) or columns (columnFilter) are locked exactly
	 * when the run of that row or column is: that holds when every run of the other axis keeps
	 * its cells locked, since an empty cell takes the column style merged with the row style
	 * (resolveStyle). SelectionList.moveCursor then skips locked runs of a protected sheet at once.
	 */
	public final class RunLockTest
	{
		private final boolean rows;

		RunLockTest(boolean rows)
		{
			this.rows = rows;
		}

		/**
		 * true when every run of the other axis is locked; source is the workbook whose cells
		 * anchor the runs without a style of their own take.
		 */
		public boolean appliesTo(Object source)
		{
			RunList other = rows ? colModel : columnInfo;
			CellStyle2 anchor = (source instanceof Workbook ? (Workbook) source : workbook).getCellsAnchor();
			for (CellRun run = other.head; run != null; run = run.getNext())
			{
				CellStyle2 style = run.getStyle() != null ? run.getStyle() : anchor;
				if (style != null && !style.locked)
					return false;
			}
			return true;
		}
	}

	public final RunLockTest rowFilter = new RunLockTest(true);

	public final RunLockTest columnFilter = new RunLockTest(false);

	/** whether the sheet has its drawing layer, so drawing objects can be selected on it */
	public boolean isDrawingEnabled()
	{
		return drawObjects != null && drawObjects.isSet();
	}

	private com.mirafen.biff.compile.RangeCompiler compiler;

	/** the compiler of ranges of this sheet (RangeSet.compileFormula), made once */
	public com.mirafen.biff.compile.RangeCompiler getCompiler()
	{
		if (compiler == null)
			compiler = new com.mirafen.biff.compile.RangeCompiler(this);
		return compiler;
	}

	/** the range the compiler built last, null when it built none */
	public com.mirafen.biff.compile.CompiledRange getCompiled()
	{
		return compiler != null ? compiler.getLast() : null;
	}

	/** set on the sheets of the workbook's parts (Part), which hold the cells of external references */
	boolean external;

	/** whether the sheet holds the cells of external references rather than being a sheet of the workbook */
	public boolean isExternal()
	{
		return external;
	}

	/**
	 * Hands what happens to the drawing objects of the sheet (a control wrote its value into
	 * its linked cell) on to the windows of the workbook (Workbook.fireObjectChanged).
	 */
	private final RuleListener notifier = new RuleListener()
	{
		public void onRefresh()
		{
			repaint(true, false);
		}

		public boolean onDragEnter(StringSink cachedValue, boolean updateModel)
		{
			return false;
		}

		public boolean onNameChange(String oldName, int row)
		{
			return false;
		}

		public boolean onDragLeave(StringSink cachedValue, boolean updateModel)
		{
			return false;
		}

		public void onObjectAdded(GRObject object)
		{
			workbook.fireObjectChanged(object);
		}
	};

	public RuleListener getNotifier()
	{
		return notifier;
	}
}
