/*
 * Evaluates compiled formula tokens against cells of a workbook using a stack of CellRange operand
 * slots, where pushing moves the cursor to a slot's parent and popping moves it to its sibling.
 * During a recalculation, runLoop takes formula cells from the pendingHead queue and drainQueue
 * runs each one's tokens until the cell is finished. When a referenced formula cell has not been
 * stamped with the current generation, pushFrame saves the caller and evaluates that precedent
 * first; popFrame then restores the caller and resumes any range scan that was cut short.
 * CellEntry formulas are nested the same way through PendingEntry records, evaluateEntry and
 * popEntry. maxPriority and hasError collect what the inputs report and decide whether a stored
 * result is kept, re-evaluated or marked dirty. The remaining helpers do arithmetic and comparison
 * on the top slots, propagate errors between slots, and feed ranges, selections and arrays to
 * accumulators.
 */
package com.mirafen.formula;

import com.mirafen.CellModifyEvent;
import com.mirafen.biff.Cell;
import com.mirafen.biff.CellEntry;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.CellVisitor;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;
import com.mirafen.biff.RangeIterator;
import com.mirafen.biff.ReferenceParser;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EvalConfig;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.NumberFormat;

/**
 * Holds the whole state of one evaluation: the operand stack, the cell being evaluated and its
 * position, the saved caller frames and the scratch objects of the functions. Most public methods
 * are single steps that read and write the slots at and around cursor.
 */
public class FormulaEvaluator extends CellTypeFlags {

  /**
   * The formula cell whose tokens are running. pushFrame replaces it with a precedent, and
   * popFrame restores the caller from the saved frame.
   */
  public FormulaCell2 currentItem;
  /**
   * Head of the recalculation queue. runLoop takes a cell from here and follows its prev link to
   * the next one, and popFrame advances the head when the cell it has just finished is the head.
   */
  public FormulaCell2 pendingHead;
  FormulaEvaluator parent;
  public CalcEngine context;
  /**
   * Bottom of the operand stack, with extra set to -1. runLoop, evaluateSingle and the end of
   * drainQueue put the cursor back here.
   */
  CellRange rootCell;
  /**
   * Top of the operand stack. A slot's extra is its index in cellPool, so cursor.extra + 1 is the
   * number of slots in use.
   */
  public CellRange cursor;
  /**
   * A second chain of 100 slots, linked like cellPool over its own bottom slot, which is not kept
   * in any field.
   */
  public CellRange[] spareCells;
  /**
   * Returned by resolveCell and fetchCell when the referenced cell does not exist.
   */
  public com.mirafen.collation.Cell blankResult = new com.mirafen.collation.Cell();
  /**
   * Operand slots in stack order: cellPool[i].parent is cellPool[i+1], and cellPool[i].sibling is
   * cellPool[i-1] (rootCell for i = 0). growPool extends the chain.
   */
  public CellRange[] cellPool;
  public int poolSize;
  public int rangeDepth;
  public int curRow;
  /**
   * Recalculation stamp. A cell whose stamp is below it has not been visited in this
   * recalculation. checkCell and scanRange stamp the cells they visit, and now and today cache
   * their values per generation.
   */
  public int generation;
  /**
   * Replaces a priority of 65535 on a cell or entry that is about to be evaluated, in runLoop,
   * loadCell and evaluateEntry.
   */
  public int defaultPriority;
  /**
   * Highest priority among the inputs the running formula has read so far. checkCell, scanRange,
   * evaluateEntry and restored frames raise it. drainQueue stores it as the cell's priority and
   * compares it with the old priority in the checking pass.
   */
  public int maxPriority;
  /**
   * The token being executed. drainQueue calls execute while it is non-null.
   */
  public Token currentOp;
  /**
   * The token that advance walks in the checking pass.
   */
  public Token nextOp;
  /**
   * Set when an input counts as changed in this generation: a stale constant, a changed cell, a
   * cell read in a circle, or a volatile formula. drainQueue then marks the cell dirty, and
   * iterative calculation compares the old and new values.
   */
  public boolean hasError;
  /**
   * True during the checking pass. In that pass tokens only advance through nextOp to collect the
   * priorities of the inputs, and the stored result is kept unless maxPriority ends above the
   * cell's priority.
   */
  public boolean hasResult;
  /**
   * When set, references are checked through checkCell or scanRange, so that stale precedent
   * formulas are evaluated before their values are read.
   */
  public boolean checkBounds;
  public boolean debugging;
  public CellVisitor listener;
  /**
   * Stack of PendingEntry records for CellEntry formulas under evaluation. pushFrame starts each
   * precedent with this stack empty and keeps the caller's stack in its frame.
   */
  PendingEntry savedTop;
  /**
   * Spare PendingEntry records that evaluateEntry reuses.
   */
  PendingEntry freeSaved;
  /**
   * Saved callers whose precedents are being evaluated, most recent first.
   */
  EvalFrame frameStack;
  /**
   * Spare EvalFrame records that pushFrame reuses.
   */
  EvalFrame freeFrames;
  /**
   * The sheet that unqualified and relative references address. Its workbook field fills sheet.
   */
  public Sheet2 book;
  public Workbook sheet;
  public boolean isBusy;
  public boolean skipEvaluation = false;
  public int curCol;
  public int lastRow;
  /**
   * A stale precedent formula is evaluated first only when its getLevel() is at least this value.
   */
  public short maxLevel;
  /**
   * True inside runLoop. evaluateEntry copies it into checkBounds.
   */
  public boolean inRun;
  /**
   * Recalculation state shared across cells: the level buckets, the pass number, the iteration
   * flags and the cached serials for now and today.
   */
  public RecalcDriver chainState;
  CalendarDate issueDate;
  CalendarDate settlementDate;
  CalendarDate maturityDate;
  CalendarDate firstCouponDate;
  CalendarDate couponDate;
  CalendarDate nextDate;
  CalendarDate workDate;
  short tempError;
  /**
   * When its lowest bit is set, collectNumbers skips non-numeric cells even in transitionEval
   * books.
   */
  int aggregateMode = 0;
  /** Set while the operands are evaluated as arrays (an array formula's elements). */
  boolean arrayMode;
  int frequency;
  int startCol;
  int basis;
  int endCol;
  int indexCount = 0;
  long valueCount;
  double valueSum;
  double sumOfSquares;
  double product;
  double minValue;
  double maxValue;
  double[] valuesA = null;
  double[] valuesB = null;
  double[] valuesC = null;
  double[] valuesD = null;
  double[] valuesE = null;
  int[] pivotRows = null;
  int[] pivotCols = null;
  int[] pivotColOfRow = null;
  /**
   * Set by collectValues and collectRange when part of a range was clipped or missing: a row past
   * the end, a column past a row's end, or an empty cell.
   */
  boolean truncated;
  ArrayBlock rangeA;
  ArrayBlock rangeB;
  ArrayBlock rangeC;
  ArrayBlock rangeD;
  ArrayBlock rangeE;
  StringSink[] rowsArr;
  com.mirafen.collation.Cell[] blankArr;
  StringParser rangeIter;
  ReferenceParser calcStack;
  RangeIterator formulaParser;
  CriteriaMatcher2 errorHandler;
  Region scratchCell;
  NumberFormat nameResolver;
  StringSink pivotState;
  ArrayBlock scratchRange;
  StatisticsAccumulator ownerRef;
  /**
   * Park-Miller state. The constructor seeds it and nextRandom advances it.
   */
  private int randomState;
  ArrayBlock rangeTmp;
  Accumulator sumAgg;
  Accumulator countAgg;
  Accumulator minAgg;
  Accumulator maxAgg;
  Accumulator avgAgg;
  Accumulator stdAgg;
  Accumulator varAgg;
  Accumulator prodAgg;
  Accumulator countaAgg;
  Accumulator sumSqAgg;
  Accumulator firstAgg;
  Accumulator lastAgg;
  Accumulator textAgg;
  Region workBuf;
  Accumulator2 valueSeriesAgg;
  Accumulator2 geometricMeanAgg;
  Accumulator2 harmonicMeanAgg;
  Accumulator2 kurtosisAgg;
  Accumulator2 skewAgg;
  Accumulator2 averageAgg;
  Accumulator2 varianceAgg;
  Accumulator2 rankAgg;
  Accumulator2 kthAgg;
  Accumulator2 histogramAgg;
  Accumulator2 normalAgg;
  Accumulator2 cellSinkL;
  PairwiseFunction intercept;
  PairwiseFunction linearFit;
  PairwiseFunction forecast;
  PairwiseFunction steyx;
  PairwiseFunction correlation;
  PairwiseFunction proportionalValue;
  PairwiseFunction squaredCorrelation;
  PairwiseFunction sumXSquaredPlusYSquared;
  PairwiseFunction sumXSquaredMinusYSquared;
  PairwiseFunction sumSquaredDifferences;
  PairwiseFunction pendingListK;
  EvalConfig config;
  /**
   * The two slots that checkPair last converted, left for the caller to read.
   */
  CellRange probeCell;
  CellRange probeNext;
  /**
   * Bounds filled by fillRange in mergeRange and compareRange.
   */
  Range rangeBoundsA;
  Range rangeBoundsB;
  AnalysisFunction sumIfs;
  AnalysisFunction averageIfs;
  AnalysisFunction countIfs;
  AnalysisFunction ifError;
  AnalysisFunction averageIf;

  /**
   * Unary steps like this one work in place on the top slot. peekNumber converts the slot or
   * leaves its failure there, and nothing is popped.
   */
  public final void absValue() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null)
      cellRange.value = Math.abs(cellRange.value);
  }

  /**
   * popNumber pops the right operand and returns the left slot with the cursor on it, while its
   * parent still holds the right value. Example: a stack holding 3 then 4 ends as 7, one slot
   * lower.
   */
  public final void addOperand() {
    CellRange cellRange;
    if((cellRange = popNumber()) != null)
      cellRange.value += cellRange.parent.value;
  }

  /**
   * Converts i arguments, starting at the cursor's pool index and going upward; on failure an
   * error is spread down to the cursor slot.
   */
  public boolean evalRange(int i) {
    return checkAll(i, cursor.extra);
  }

  /**
   * Follows the same pattern as addOperand but through popString: the right text is appended to
   * the left slot's text.
   */
  public final void concatText() {
    CellRange cellRange;
    if((cellRange = popString()) != null)
      cellRange.text.add(cellRange.parent.text);
  }

  public final void popCell() {
    cursor = cursor.sibling;
  }

  /**
   * A zero divisor sets error code 2 on the left slot instead of dividing, for example 6 divided
   * by 0.
   */
  public final void divideOperand() {
    CellRange cellRange;
    if((cellRange = popNumber()) != null) {
      CellRange cellRange1 = cellRange.parent;
      if(cellRange1.value != 0.0D)
        cellRange.value /= cellRange1.value;
      else
        cellRange.setError((short) 2);
    }
  }

  /**
   * checkCircular pops to the left slot and returns false after leaving an error there.
   * compareValue orders the left slot against the right one (its parent), and setResult stores the
   * boolean in the left slot.
   */
  public final void compareEqual() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) == 0);
  }

  public final void expOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null)
      cellRange.value = Math.exp(cellRange.value);
  }

  public final void compareGreaterEqual() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) >= 0);
  }

  /**
   * False when no cell is under evaluation. Otherwise it returns the formula's hasFlag8, which
   * switches the intersection methods to the offset rule.
   */
  public final boolean hasPendingCell() {
    if(currentItem == null)
      return false;
    return currentItem.formula.hasFlag8();
  }

  /**
   * The cursor's slot is the right operand, pushed last. If it cannot become a number, the cursor
   * drops to the left slot; when the left slot converts, the right slot's error is copied over it,
   * and when it does not, the left slot keeps its own state. Either way null is returned with the
   * cursor on the left slot. If the right slot converts, the left slot must convert too and is
   * returned.
   */
  public final CellRange popNumber() {
    CellRange cellRange = cursor;
    if(!cellRange.isNumeric() && !cellRange.evaluateInto(this)) {
      if((cursor = cellRange.sibling).evaluateInto(this))
        cursor.copyFrom(cellRange);
      return null;
    }
    CellRange cellRange1 = (cursor = cellRange.sibling);
    if(!cellRange1.isNumeric())
      if(!cellRange1.evaluateInto(this))
        return null;
    return cellRange1;
  }

  /**
   * Text counterpart of popNumber. Slots with isBoolean are taken as they are, all others go
   * through evaluateString, and failures are handled with the same rules.
   */
  public final CellRange popString() {
    CellRange cellRange = cursor;
    if(!cellRange.isBoolean() && !cellRange.evaluateString(this)) {
      if((cursor = cellRange.sibling).evaluateString(this))
        cursor.copyFrom(cellRange);
      return null;
    }
    CellRange cellRange1 = (cursor = cellRange.sibling);
    if(!cellRange1.isBoolean())
      if(!cellRange1.evaluateString(this))
        return null;
    return cellRange1;
  }

  // Implicit intersection of a range with the current cell position.
  public void pushIntersection(Sheet2 target, int top, int left, int bottom, int right) throws InterruptedException {
    int row = curRow;
    int col = curCol;
    // With hasPendingCell, the range is read at the offset that currentItem has from curRow and
    // curCol. Example: top 5, bottom 9, currentItem.row 12 and curRow 10 give row 7. A single-row
    // or single-column dimension always uses top or left.
    if(hasPendingCell()) {
      row = top != bottom ? top + (currentItem.row - row) : top;
      col = left != right ? left + (currentItem.column - col) : left;
    } else if(left == right && row >= top && row <= bottom) {
      col = left;
    } else if(top == bottom && col >= left && col <= right) {
      row = top;
    } else if(top == bottom && left == right) {
      row = top;
      col = left;
    }
    // A position outside the range still pushes one slot, with status 7 in the hasPendingCell case
    // and 3 otherwise.
    if(row >= top && row <= bottom && col >= left && col <= right)
      pushValue(target, row, col);
    else
      (cursor = cursor.parent).setStatus(hasPendingCell() ? 7 : 3);
  }

  /**
   * Uses the same position rule as pushIntersection but only checks the cell for stale precedents.
   * Nothing is pushed, and a position outside the range does nothing.
   */
  public void checkIntersection(Sheet2 target, int top, int left, int bottom, int right) throws InterruptedException {
    int row = curRow;
    int col = curCol;
    if(hasPendingCell()) {
      row = top != bottom ? top + (currentItem.row - row) : top;
      col = left != right ? left + (currentItem.column - col) : left;
    } else if(left == right && row >= top && row <= bottom) {
      col = left;
    } else if(top == bottom && col >= left && col <= right) {
      row = top;
    } else if(top == bottom && left == right) {
      row = top;
      col = left;
    }
    if(row >= top && row <= bottom && col >= left && col <= right)
      checkReference(target, row, col);
  }

  /**
   * pushIntersection on the current sheet, book.
   */
  public final void pushIntersection(int top, int left, int bottom, int right) throws InterruptedException {
    int row = curRow;
    int col = curCol;
    if(hasPendingCell()) {
      row = top != bottom ? top + (currentItem.row - row) : top;
      col = left != right ? left + (currentItem.column - col) : left;
    } else if(left == right && row >= top && row <= bottom) {
      col = left;
    } else if(top == bottom && col >= left && col <= right) {
      row = top;
    } else if(top == bottom && left == right) {
      row = top;
      col = left;
    }
    if(row >= top && row <= bottom && col >= left && col <= right)
      pushValue(book, row, col);
    else
      (cursor = cursor.parent).setStatus(hasPendingCell() ? 7 : 3);
  }

  public final Workbook getSheet() {
    return sheet;
  }

  public final int getCurCol() {
    return curCol;
  }

  public final CellRange getCell() {
    return cursor;
  }

  // Relative offsets wrap into the sheet's row (0xfffff) and column (0x3fff) range.
  public com.mirafen.collation.Cell resolveCell(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
    if(!cursor.isNumeric() && !cursor.evaluateInto(this)) {
      currentOp = currentOp.next;
      return null;
    }
    // Example: relative row -1 at curRow 0 gives (-1) & 0xfffff = 1048575, the last row.
    Cell cell = book.getCell(rowRelative ? row + curRow & 0xfffff : row, colRelative ? col + curCol & 0x3fff : col);
    // When checkCell has pushed a frame for a stale precedent, null is returned before currentOp
    // advances, so the same token runs again once popFrame restores it.
    if(checkBounds && !checkCell(cell, true))
      return null;
    currentOp = currentOp.next;
    if(cell != null) {
      // Numeric, empty and logical cells come back through CellRange.valueOf. Error cells set
      // their code on the cursor slot, and other kinds set code 3.
      if(!cell.isNumeric() && !cell.isEmpty() && !cell.isLogical()) {
        // Cells with isBoolean are converted in the slot above the cursor without pushing it. If
        // conversion fails, its error moves to the cursor slot. transitionEval books get
        // TRANSITION_VALUE instead.
        if(cell.isBoolean()) {
          if(book.transitionEval)
            return com.mirafen.collation.Cell.TRANSITION_VALUE;
          CellRange cellRange = cursor.parent;
          cellRange.loadValue(cell);
          if(cellRange.evaluateInto(this))
            return cellRange;
          cursor.copyFrom(cellRange);
          return null;
        }
        cursor.setError(cell.isError() ? cell.getErrorCode() : (short) 3);
        return null;
      }
      return CellRange.valueOf(cell);
    }
    return blankResult;
  }

  /**
   * Same as the four-argument form, with both coordinates relative to curRow and curCol.
   */
  public com.mirafen.collation.Cell resolveCell(int row, int col) throws InterruptedException {
    if(!cursor.isNumeric() && !cursor.evaluateInto(this)) {
      currentOp = currentOp.next;
      return null;
    }
    Cell cell = book.getCell(row + curRow & 0xfffff, col + curCol & 0x3fff);
    if(checkBounds && !checkCell(cell, true))
      return null;
    currentOp = currentOp.next;
    if(cell != null) {
      if(!cell.isNumeric() && !cell.isEmpty() && !cell.isLogical()) {
        if(cell.isBoolean()) {
          if(book.transitionEval)
            return com.mirafen.collation.Cell.TRANSITION_VALUE;
          CellRange cellRange = cursor.parent;
          cellRange.loadValue(cell);
          if(cellRange.evaluateInto(this))
            return cellRange;
          cursor.copyFrom(cellRange);
          return null;
        }
        cursor.setError(cell.isError() ? cell.getErrorCode() : (short) 3);
        return null;
      }
      return CellRange.valueOf(cell);
    }
    return blankResult;
  }

  /**
   * Converts the top slot in place without popping. On null the failure stays in that slot, which
   * is already where the step's result belongs.
   */
  public final CellRange peekNumber() {
    CellRange cellRange = cursor;
    if(!cellRange.isNumeric())
      if(!cellRange.evaluateInto(this))
        return null;
    return cellRange;
  }

  /**
   * Pops the stack and returns the slot that was on top.
   */
  public final CellRange popCellNext() {
    CellRange cellRange = cursor;
    cursor = cursor.sibling;
    return cellRange;
  }

  public final CellRange advanceCell() {
    return (cursor = cursor.sibling);
  }

  /**
   * Pushes by moving the cursor to the slot above. The slot is not cleared here.
   */
  public final CellRange nextCell() {
    return (cursor = cursor.parent);
  }

  /**
   * Like resolveCell, but it needs no operand below. After the bounds check it pushes a slot of
   * type 1, and later errors and conversions act on that new slot and on the slot above it.
   */
  public com.mirafen.collation.Cell fetchCell(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
    Cell cell = book.getCell(rowRelative ? row + curRow & 0xfffff : row, colRelative ? col + curCol & 0x3fff : col);
    if(checkBounds && !checkCell(cell, true))
      return null;
    (cursor = cursor.parent).type = 1;
    currentOp = currentOp.next;
    if(cell != null) {
      if(!cell.isNumeric() && !cell.isEmpty() && !cell.isLogical()) {
        if(cell.isBoolean()) {
          if(book.transitionEval)
            return com.mirafen.collation.Cell.TRANSITION_VALUE;
          CellRange cellRange = cursor.parent;
          cellRange.loadValue(cell);
          if(cellRange.evaluateInto(this))
            return cellRange;
          cursor.copyFrom(cellRange);
          return null;
        }
        cursor.setError(cell.isError() ? cell.getErrorCode() : (short) 3);
        return null;
      }
      return CellRange.valueOf(cell);
    }
    return blankResult;
  }

  /**
   * Same as the four-argument form, with both coordinates relative.
   */
  public com.mirafen.collation.Cell fetchCell(int row, int col) throws InterruptedException {
    Cell cell = book.getCell(row + curRow & 0xfffff, col + curCol & 0x3fff);
    if(checkBounds && !checkCell(cell, true))
      return null;
    (cursor = cursor.parent).type = 1;
    currentOp = currentOp.next;
    if(cell != null) {
      if(!cell.isNumeric() && !cell.isEmpty() && !cell.isLogical()) {
        if(cell.isBoolean()) {
          if(book.transitionEval)
            return com.mirafen.collation.Cell.TRANSITION_VALUE;
          CellRange cellRange = cursor.parent;
          cellRange.loadValue(cell);
          if(cellRange.evaluateInto(this))
            return cellRange;
          cursor.copyFrom(cellRange);
          return null;
        }
        cursor.setError(cell.isError() ? cell.getErrorCode() : (short) 3);
        return null;
      }
      return CellRange.valueOf(cell);
    }
    return blankResult;
  }

  public final int getRow() {
    return curRow;
  }

  /**
   * Text counterpart of peekNumber.
   */
  public final CellRange peekText() {
    CellRange cellRange = cursor;
    if(!cellRange.isBoolean())
      if(!cellRange.evaluateString(this))
        return null;
    return cellRange;
  }

  public final void compareGreater() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) > 0);
  }

  public final void advanceCursor() {
    cursor = cursor.parent;
  }

  /**
   * Both references must yield bounds through fillRange, lie on one sheet and satisfy intersects.
   * The left slot then becomes rangeBoundsA, stored as a single cell when it covers one row and
   * one column.
   */
  public final void mergeRange() {
    CellRange cellRange = cursor;
    CellRange cellRange1 = (cursor = cursor.sibling);
    boolean flag = (cellRange1.fillRange(rangeBoundsA)) && (cellRange.fillRange(rangeBoundsB));
    Sheet2 sheet1;
    if(flag && (sheet1 = cellRange1.sheet) == cellRange.sheet && rangeBoundsA.intersects(rangeBoundsB)) {
      if(rangeBoundsA.getTop2() == rangeBoundsA.getBottom() && rangeBoundsA.getLeft() == rangeBoundsA.getRight()) {
        cellRange1.setCell(sheet1, rangeBoundsA.getTop2(), rangeBoundsA.getLeft());
      } else {
        cellRange1.setRangeRef(sheet1, rangeBoundsA);
      }
    } else {
      // An existing error in either of the two slots wins. Failing that, setErrorType gets 1 when
      // both slots had bounds and 3 when one of them had none.
      propagateError(2);
      if(!cellRange1.isError())
        cellRange1.setErrorType(flag ? 1 : 3);
    }
  }

  public final void compareLessEqual() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) <= 0);
  }

  /**
   * Math.log of zero is negative infinity and of a negative value is NaN; no error code is set
   * here.
   */
  public final void logOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null)
      cellRange.value = Math.log(cellRange.value);
  }

  public final void compareLess() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) < 0);
  }

  public final void resetCell() {
    (cursor = cursor.parent).setBlank();
  }

  public final void multiplyOperand() {
    CellRange cellRange;
    if((cellRange = popNumber()) != null)
      cellRange.value *= cellRange.parent.value;
  }

  public final void compareNotEqual() {
    if(checkCircular())
      cursor.setResult(cursor.compareValue(cursor.parent, this) != 0);
  }

  /**
   * Example: 50 becomes 0.5.
   */
  public final void percentOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null)
      cellRange.value /= 100D;
  }

  public final void powerOperand() {
    CellRange cellRange;
    if((cellRange = popNumber()) != null) {
      try {
        double d = cellRange.value;
        double d1 = cellRange.parent.value;
        // Zero raised to zero sets error code 6.
        if(d == 0.0D && d1 == 0.0D)
          cellRange.setError((short) 6);
        else
          if(d < 0.0D && d1 < 1.0D && d1 > 0.0D) {
            // negative base only allowed for odd integer roots
            double d2 = 1.0D / d1;
            int i = (int) d2;
            if((Math.abs(d2 - i) >= 1e-15D * i) || ((i & 1) != 1))
              cellRange.setError((short) 6);
            else
              cellRange.value = -Math.pow(-d, d1);
          } else {
            cellRange.value = Math.pow(d, d1);
          }
      } catch(ArithmeticException arithmeticexception) {
        cellRange.setError((short) 6);
      }
    }
  }

  /**
   * Pushes a reference covering sheets firstSheet to lastSheet. With checkBounds each sheet is
   * scanned in turn. When a scan stops for a precedent, the sheet index and the last index go into
   * the frame that was just pushed, so popFrame can go on with the remaining sheets.
   */
  void pushSheetRange(Workbook workbook, int firstSheet, int top, int left, int lastSheet, int bottom, int right) throws InterruptedException {
    (cursor = cursor.parent).setSheetRange(workbook, firstSheet, top, left, lastSheet, bottom, right);
    if(checkBounds) {
      for(int i = firstSheet; i <= lastSheet; i++) {
        if(!scanRange(workbook.getSheet(i), top, left, top, left, bottom, right, false)) {
          frameStack.pendingIndex = i;
          frameStack.pendingCount = lastSheet;
          return;
        }
      }
    }
  }

  /**
   * Same scan and resume bookkeeping as pushSheetRange, with no slot pushed.
   */
  void checkSheetRange(Workbook workbook, int firstSheet, int top, int left, int lastSheet, int bottom, int right) throws InterruptedException {
    for(int i = firstSheet; i <= lastSheet; i++) {
      if(!scanRange(workbook.getSheet(i), top, left, top, left, bottom, right, false)) {
        frameStack.pendingIndex = i;
        frameStack.pendingCount = lastSheet;
        return;
      }
    }
  }

  /**
   * The result of scanRange is not needed here: a stopped scan keeps its position in the frame it
   * pushed, and popFrame completes the scan.
   */
  void pushRange(int top, int left, int bottom, int right) throws InterruptedException {
    (cursor = cursor.parent).setRange(book, top, left, bottom, right);
    if(checkBounds)
      scanRange(book, top, left, top, left, bottom, right, false);
  }

  /**
   * Scans regardless of checkBounds.
   */
  void checkRange(int top, int left, int bottom, int right) throws InterruptedException {
    scanRange(book, top, left, top, left, bottom, right, false);
  }

  void pushRange(Sheet2 target, int top, int left, int bottom, int right) throws InterruptedException {
    (cursor = cursor.parent).setRange(target, top, left, bottom, right);
    if(checkBounds)
      scanRange(target, top, left, top, left, bottom, right, false);
  }

  void checkRange(Sheet2 target, int top, int left, int bottom, int right) throws InterruptedException {
    scanRange(target, top, left, top, left, bottom, right, false);
  }

  // Returns false when a dependent formula had to be evaluated first; the scan
  // position is saved in the new frame and resumed when that frame is popped.
  boolean scanRange(Sheet2 target, int row, int col, int fromRow, int fromCol, int toRow, int toCol, boolean clipped) throws InterruptedException {
    // Rows past getRowCount are clipped and marked as clipped. row and col are the resume
    // position, while fromRow and fromCol are the range start, so only the first row starts at col
    // and every later row starts at fromCol.
    if(toRow >= target.getRowCount()) {
      toRow = target.getRowCount() - 1;
      clipped = true;
    }
    for( ; row <= toRow; row++) {
      CellRow cellRow = (CellRow) target.rows.get(row);
      if(cellRow != null) {
        int lastIndex = toCol;
        Cell[] cells = cellRow.cells;
        // A row shorter than the range is clipped to its getCellCount.
        if(lastIndex >= cellRow.getCellCount()) {
          lastIndex = cellRow.getCellCount() - 1;
          clipped = true;
        }
        for( ; col <= lastIndex; col++) {
          Cell cell = cells[col];
          if(cell != null) {
            // A stamp below generation means this recalculation has not visited the cell yet.
            if(cell.getStamp() < generation) {
              if(!cell.isConstant()) {
                FormulaCell2 formulacell2 = (FormulaCell2) cell;
                // A cell whose evaluation is under way is read in a circle: its last value is
                // used, and the result counts as changed so iterative calculation runs again.
                if(formulacell2.isPending()) {
                  maxPriority = generation;
                  hasError = true;
                } else if(formulacell2.getLevel() >= maxLevel) {
                  pushFrame(formulacell2, true);
                  frameStack.savedBook = target;
                  frameStack.pendingRow = row;
                  frameStack.pendingCol = col;
                  frameStack.pendingEndRow = fromRow;
                  frameStack.pendingEndCol = fromCol;
                  frameStack.pendingLimit = toRow;
                  frameStack.pendingSpan = toCol;
                  frameStack.pendingFlag = clipped;
                  return false;
                }
              } else {
                maxPriority = generation;
                hasError = true;
              }
              cell.setStamp(generation);
            } else if(!cell.isChanged()) {
              if(cell.getPriority() > maxPriority)
                maxPriority = cell.getPriority();
            } else {
              maxPriority = generation;
              hasError = true;
            }
          } else {
            clipped = true;
          }
        }
        col = fromCol;
      } else {
        clipped = true;
      }
    }
    // Any clipped or empty part raises maxPriority to at least the current pass.
    if(clipped && chainState.pass > maxPriority)
      maxPriority = chainState.pass;
    return true;
  }

  /**
   * Single-cell form of the scan, with the same cases. discardValue is passed to pushFrame as
   * forReference, and false is returned only when a frame was pushed. A missing cell raises
   * maxPriority to the pass number.
   */
  public boolean checkCell(Cell cell, boolean discardValue) throws InterruptedException {
    if(cell != null) {
      if(cell.getStamp() < generation) {
        if(!cell.isConstant()) {
          FormulaCell2 formulacell2 = (FormulaCell2) cell;
          if(formulacell2.isPending()) {
            maxPriority = generation;
            hasError = true;
          } else if(formulacell2.getLevel() >= maxLevel) {
            pushFrame(formulacell2, discardValue);
            return false;
          }
        } else {
          maxPriority = generation;
          hasError = true;
        }
        cell.setStamp(generation);
      } else if(!cell.isChanged()) {
        if(cell.getPriority() > maxPriority)
          maxPriority = cell.getPriority();
      } else {
        maxPriority = generation;
        hasError = true;
      }
    } else if(chainState.pass > maxPriority) {
      maxPriority = chainState.pass;
    }
    return true;
  }

  /**
   * Pushes a cell reference, wrapping relative coordinates as resolveCell does.
   */
  public void pushReference(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
    pushReference(book, rowRelative ? row + curRow & 0xfffff : row, colRelative ? col + curCol & 0x3fff : col);
  }

  public void pushReference(Sheet2 target, int row, int col) throws InterruptedException {
    // With checkBounds the cell is checked, which may push a frame for it after the reference slot
    // is already on the stack.
    nextCell().setCell(target, row, col);
    if(checkBounds)
      checkCell(target.getCell(row, col), true);
  }

  /**
   * Pushes the cell's value: type 2 goes through loadValue, other types copy number, and a missing
   * cell pushes blank. If checkCell pushed a frame, nothing is pushed now; popFrame later pushes
   * the stored value if the caller is in the checking pass.
   */
  public void pushValue(Sheet2 target, int row, int col) throws InterruptedException {
    Cell cell = target.getCell(row, col);
    if(!checkBounds || checkCell(cell, false)) {
      if(cell != null) {
        if(((cursor = cursor.parent).type = cell.type) != 2)
          cursor.value = cell.number;
        else
          cursor.loadValue(cell);
      } else {
        (cursor = cursor.parent).setBlank();
      }
    }
  }

  /**
   * Only checks the referenced cell for stale precedents. Relative coordinates wrap as in
   * pushReference.
   */
  public void checkReference(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
    checkCell(book.getCell(rowRelative ? row + curRow & 0xfffff : row, colRelative ? col + curCol & 0x3fff : col), true);
  }

  public void checkReference(Sheet2 target, int row, int col) throws InterruptedException {
    checkCell(target.getCell(row, col), true);
  }

  public void pushValue(int row, boolean rowRelative, int col, boolean colRelative) throws InterruptedException {
    pushValue(book, rowRelative ? row + curRow & 0xfffff : row, colRelative ? col + curCol & 0x3fff : col);
  }

  public void pushValue(int row, int col) throws InterruptedException {
    pushValue(book, row + curRow & 0xfffff, col + curCol & 0x3fff);
  }

  // Park-Miller minimal standard generator (Schrage's method).
  public final void nextRandom() {
    int i = randomState / 127773;
    randomState = 16807 * (randomState - i * 127773) - 2836 * i;
    // Schrage's split keeps 16807 times the state inside int range. A negative result is lifted by
    // the modulus 2^31-1, and the new state is then pushed, scaled by 1/(2^31-1).
    if(randomState < 0)
      randomState += 0x7fffffff;
    (cursor = cursor.parent).setNumberValue(4.6566128752457969E-010D * randomState);
  }

  /**
   * Joins the two top references into one range covering both through setUnion. They must have
   * bounds and share a sheet; otherwise an existing error wins, or else code 3 is set. With
   * checkBounds the whole joined range is scanned for stale precedents.
   */
  public final void compareRange() throws InterruptedException {
    CellRange cellRange = cursor;
    CellRange cellRange1 = (cursor = cursor.sibling);
    boolean flag = (cellRange1.fillRange(rangeBoundsA)) && (cellRange.fillRange(rangeBoundsB));
    if(!flag || (cellRange1.sheet != cellRange.sheet)) {
      propagateError(2);
      if(!cellRange1.isError())
        cellRange1.setError((short) 3);
    } else {
      rangeBoundsA.setUnion(rangeBoundsA, rangeBoundsB);
      cellRange1.setRangeRef(cellRange1.sheet, rangeBoundsA);
      if((checkBounds))
        scanRange(cellRange1.sheet, rangeBoundsA.getTop2(), rangeBoundsA.getLeft(), rangeBoundsA.getTop2(), rangeBoundsA.getLeft(), rangeBoundsA.getBottom(), rangeBoundsA.getRight(), false);
    }
  }

  public final void signOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null && cellRange.value != 0.0D)
      cellRange.value = cellRange.value <= 0.0D ? -1D : 1.0D;
  }

  public final void sqrtOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null) {
      double d = cellRange.value;
      if(d > 0.0D)
        cellRange.value = Math.sqrt(d);
      else
        if(d == 0.0D)
          cellRange.value = 0.0D;
        else
          cellRange.setError((short) 6);
    }
  }

  public final void subtractOperand() {
    CellRange cellRange;
    if((cellRange = popNumber()) != null)
      cellRange.value -= cellRange.parent.value;
  }

  public final void negateOperand() {
    CellRange cellRange;
    if((cellRange = peekNumber()) != null)
      cellRange.value = -cellRange.value;
  }

  /**
   * The right slot's fillSelection fills scratchCell, which becomes the left slot's selection. If
   * the right slot has no selection, an existing error among the two slots wins, or else code 3 is
   * set.
   */
  public final void compareEqualRef() {
    CellRange cellRange = cursor;
    CellRange cellRange1 = (cursor = cursor.sibling);
    if(cellRange.fillSelection(scratchCell))
      cellRange1.setSelection(scratchCell);
    else {
      propagateError(2);
      if(!cellRange1.isError())
        cellRange1.setError((short) 3);
    }
  }

  /**
   * The current date and time, read once per generation so that every cell of a recalculation
   * sees the same instant.
   */
  double now() {
    RecalcDriver state = chainState;
    // Example: calls made in generation 7 after the first one reuse nowSerial, and the clock is
    // read again once generation becomes 8.
    if(state.nowGeneration != generation) {
      state.dateScratch.loadTime(context.host);
      state.nowSerial = state.dateScratch.serial;
      state.nowGeneration = generation;
    }
    return state.nowSerial;
  }

  /**
   * Today's date: now without its time.
   */
  double today() {
    RecalcDriver state = chainState;
    // Relies on now() to load dateScratch before clearTime drops the time of day. Its serial is
    // cached per generation, like the one for now.
    if(state.todayGeneration != generation) {
      now();
      state.dateScratch.clearTime();
      state.todaySerial = state.dateScratch.serial;
      state.todayGeneration = generation;
    }
    return state.todaySerial;
  }

  FormulaEvaluator(CalcEngine calcengine) {
    ownerRef = null;
    rangeTmp = new ArrayBlock();
    sumAgg = null;
    countAgg = null;
    minAgg = null;
    maxAgg = null;
    avgAgg = null;
    stdAgg = null;
    varAgg = null;
    prodAgg = null;
    countaAgg = null;
    sumSqAgg = null;
    firstAgg = null;
    lastAgg = null;
    textAgg = null;
    valueSeriesAgg = null;
    geometricMeanAgg = null;
    harmonicMeanAgg = null;
    kurtosisAgg = null;
    skewAgg = null;
    averageAgg = null;
    varianceAgg = null;
    rankAgg = null;
    kthAgg = null;
    histogramAgg = null;
    normalAgg = null;
    cellSinkL = null;
    intercept = null;
    linearFit = null;
    forecast = null;
    steyx = null;
    correlation = null;
    proportionalValue = null;
    squaredCorrelation = null;
    sumXSquaredPlusYSquared = null;
    sumXSquaredMinusYSquared = null;
    sumSquaredDifferences = null;
    pendingListK = null;
    context = calcengine;
    config = EvalConfig.of(context.host);
    CellRange cellRange;
    // rootCell is the stack bottom, with extra -1. Each loop step links a new slot above the
    // previous one, so cellPool[j].extra is j, its sibling is the slot below, and the slot below
    // has it as parent. cellPool[99].parent stays null until growPool runs.
    rootCell = (cellRange = cursor = new CellRange(this, calcengine.host));
    rootCell.extra = -1;
    int i = 100;
    CellRange acellrange[] = new CellRange[i];
    int j = 0;
    do {
      if(j >= i)
        break;
      CellRange cellRange1 = new CellRange(this, calcengine.host);
      cellRange.parent = cellRange1;
      acellrange[j] = cellRange1;
      CellRange cellRange3;
      (cellRange3 = acellrange[j]).extra = j;
      cellRange3.sibling = cellRange;
      cellRange = cellRange3;
      j++;
    } while(true);
    // spareCells is built in the same way on its own bottom slot.
    CellRange cellRange2 = new CellRange(this, calcengine.host);
    CellRange acellrange1[] = new CellRange[i];
    j = 0;
    do {
      if(j >= i)
        break;
      CellRange cellRange4 = new CellRange(this, calcengine.host);
      cellRange2.parent = cellRange4;
      acellrange1[j] = cellRange4;
      CellRange cellRange6;
      (cellRange6 = acellrange1[j]).extra = j;
      cellRange6.sibling = cellRange2;
      cellRange2 = cellRange6;
      j++;
    } while(true);
    cellPool = acellrange;
    poolSize = cellPool.length;
    spareCells = acellrange1;
    issueDate = new CalendarDate();
    settlementDate = new CalendarDate();
    maturityDate = new CalendarDate();
    firstCouponDate = new CalendarDate();
    couponDate = new CalendarDate();
    nextDate = new CalendarDate();
    workDate = new CalendarDate();
    rangeA = new ArrayBlock();
    rangeB = new ArrayBlock();
    rangeC = new ArrayBlock();
    rangeD = new ArrayBlock();
    rangeE = new ArrayBlock();
    rangeIter = new StringParser(calcengine.host);
    calcStack = new ReferenceParser();
    formulaParser = new RangeIterator();
    errorHandler = new CriteriaMatcher2(calcengine.host);
    nameResolver = new NumberFormat();
    pivotState = new StringSink();
    rangeBoundsA = new Range();
    rangeBoundsB = new Range();
    scratchCell = new Region();
    workBuf = new Region();
    scratchRange = new ArrayBlock();
    // The seed is forced odd. nextRandom advances the generator once and, because cursor is still
    // rootCell, leaves that value in cellPool[0] with the cursor there. runLoop and evaluateSingle
    // reset the cursor to rootCell.
    randomState = Math.abs((int) System.currentTimeMillis()) | 1;
    nextRandom();
  }

  /**
   * The evaluator is a CellArray only by type; creating or copying one through this interface
   * throws UnsupportedOperationException.
   */
  @Override
  public CellArray newInstance(CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(CopyableValue copyablevalue, CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  /**
   * Saved state of a caller while a precedent formula is evaluated, plus the position of a range
   * scan to resume. Frames are stacked through nextFrame and recycled through freeFrames.
   */
  static class EvalFrame {

    FormulaCell2 frameCell;
    int savedRow;
    int savedCol;
    int savedPriority;
    boolean savedTruncated;
    boolean savedHasResult;
    Cell savedRange;
    PendingEntry savedEntry;
    Token savedOp;
    Token savedNext;
    boolean savedCheckBounds;
    boolean forReference;
    /**
     * Non-null while a stopped scanRange waits to resume. pendingRow and pendingCol are the cell
     * to restart at, pendingEndRow and pendingEndCol the range start, and pendingLimit and
     * pendingSpan its last row and column.
     */
    Sheet2 savedBook;
    int pendingRow;
    int pendingCol;
    int pendingEndRow;
    int pendingEndCol;
    int pendingLimit;
    int pendingSpan;
    boolean pendingFlag;
    /**
     * For a reference over several sheets, the index of the sheet being scanned and the index of
     * the last sheet.
     */
    int pendingIndex;
    int pendingCount;
    EvalFrame nextFrame;
    EvalFrame() { }
  }

  /**
   * Saved state of the formula that asked for a CellEntry result, kept on savedTop until popEntry
   * restores it. savedHasError holds hasResult, and wasTruncated holds checkBounds.
   */
  static class PendingEntry {

    CellEntry cell;
    boolean hasValue;
    boolean wasTruncated;
    Token savedOp;
    Token savedNext;
    boolean savedHasError;
    int savedPriority;
    Sheet2 savedBook;
    PendingEntry nextEntry;
    PendingEntry() { }
  }

  /**
   * Keeps at least 50 slots above the cursor, because the push steps follow parent without
   * checking for the end of the chain. It is called whenever a formula, a precedent or an entry
   * starts.
   */
  final void ensureCapacity() {
    if(cursor.extra + 50 > poolSize)
      growPool();
  }

  void growPool() {
    // Example: 100 slots with the cursor at index 20 grow to 150; with the cursor at index 120
    // they grow to 170.
    int i = poolSize + poolSize / 2;
    if(cursor.extra + 50 > i)
      i = cursor.extra + 50;
    CellRange acellrange[] = new CellRange[i];
    System.arraycopy(cellPool, 0, acellrange, 0, poolSize);
    CellRange cellRange = acellrange[poolSize - 1];
    int j = poolSize;
    do {
      if(j >= i)
        break;
      CellRange cellRange1 = new CellRange(this, context.host);
      acellrange[j] = cellRange1;
      CellRange cellRange2;
      (cellRange2 = acellrange[j]).extra = j;
      // New slots are chained as in the constructor. The link from the old top slot to the first
      // new slot is set after the loop.
      if(j > poolSize)
        cellRange.parent = cellRange2;
      cellRange2.sibling = cellRange;
      cellRange = cellRange2;
      j++;
    } while(true);
    acellrange[poolSize - 1].parent = acellrange[poolSize];
    cellPool = acellrange;
    poolSize = i;
  }

  /**
   * Drops the references to the sheet, the queue, the tokens and the chain state, and resets
   * calcStack.
   */
  void clearState() {
    sheet = null;
    book = null;
    pendingHead = null;
    currentItem = null;
    nextOp = null;
    currentOp = null;
    chainState = null;
    calcStack.reset();
  }

  /**
   * Saves the whole evaluator state of the current cell, then switches to the precedent cell. The
   * precedent is evaluated by the same drainQueue loop. flag is stored as forReference and controls
   * whether popFrame pushes the precedent's value.
   */
  final void pushFrame(FormulaCell2 formulacell2, boolean flag) throws InterruptedException {
    // Frames are taken from freeFrames when one is available.
    EvalFrame evalframe = null;
    if(freeFrames != null) {
      evalframe = freeFrames;
      freeFrames = freeFrames.nextFrame;
    }
    if(evalframe == null)
      evalframe = new EvalFrame();
    evalframe.frameCell = currentItem;
    evalframe.savedRow = curRow;
    evalframe.savedCol = curCol;
    // hasError is saved as savedTruncated, and popFrame sets hasError again when this was true. A
    // change seen while evaluating the precedent therefore stays set for the caller as well.
    evalframe.savedPriority = maxPriority;
    evalframe.savedTruncated = hasError;
    evalframe.savedRange = formulacell2;
    evalframe.savedEntry = savedTop;
    // The precedent starts with an empty PendingEntry stack, and the caller's stack waits in the
    // frame.
    savedTop = null;
    evalframe.savedOp = currentOp;
    evalframe.savedNext = nextOp;
    evalframe.savedHasResult = hasResult;
    evalframe.savedCheckBounds = checkBounds;
    evalframe.forReference = flag;
    evalframe.nextFrame = frameStack;
    frameStack = evalframe;
    currentItem = formulacell2;
    loadCell();
    ensureCapacity();
  }

  void runLoop() throws InterruptedException {
    cursor = rootCell;
    inRun = true;
    // Each cell taken from the queue is evaluated unless it is already stamped with this
    // generation. drainQueue then runs it, and any precedents it needs, to completion.
    for( ; pendingHead != null; ) {
      if(debugging)
        context.host.markFormatsDirty();
      FormulaCell2 formulacell2 = pendingHead;
      if(formulacell2.row == 6 && formulacell2.column == 192) {
        int k = 0;
        k++;
      }
      currentItem = formulacell2;
      pendingHead = formulacell2.prev;
      if(formulacell2.getStamp() < generation) {
        formulacell2.beginEval();
        hasError = formulacell2.isVolatile();
        maxPriority = formulacell2.getPriority();
        curRow = formulacell2.row;
        curCol = formulacell2.column;
        book = formulacell2.book;
        sheet = book.workbook;
        FormulaCell formula = formulacell2.formula;
        // With none of the bits of 0x6001 set and a known priority, the cell gets the checking
        // pass, which only advances through nextOp. A priority of 65535 is replaced by
        // defaultPriority, and the formula runs in full with checkBounds.
        if((formula.flags & 0x6001) == 0) {
          if(maxPriority != 65535) {
            hasResult = true;
            nextOp = formula.head;
            nextOp.advance(this);
          } else {
            formulacell2.setPriority(maxPriority = defaultPriority);
            checkBounds = true;
            currentOp = formula.head;
            currentOp.execute(this);
          }
        } else {
          if(maxPriority == 65535)
            formulacell2.setPriority(maxPriority = defaultPriority);
          // The lowest flag bit forces maxPriority up to the generation.
          if((formula.flags & 1) != 0)
            maxPriority = generation;
          checkBounds = true;
          currentOp = formula.head;
          currentOp.execute(this);
        }
        drainQueue();
      }
    }
  }

  /**
   * Evaluates one cell outside the queue. checkBounds is off, so references read through the
   * checkBounds-guarded methods are not brought up to date first.
   */
  void evaluateSingle(FormulaCell2 formulacell2) {
    cursor = rootCell;
    checkBounds = false;
    inRun = false;
    hasError = false;
    debugging = false;
    pendingHead = null;
    currentItem = formulacell2;
    formulacell2.beginEval();
    curRow = formulacell2.row;
    curCol = formulacell2.column;
    sheet = (book = formulacell2.book).workbook;
    try {
      (currentOp = formulacell2.formula.head).execute(this);
      drainQueue();
    } catch(InterruptedException interruptedexception) {
      Thread.currentThread().interrupt();
      while(frameStack != null) {
        currentItem.endEval();
        EvalFrame evalframe = frameStack;
        currentItem = evalframe.frameCell;
        frameStack = evalframe.nextFrame;
        evalframe.savedBook = null;
        evalframe.nextFrame = freeFrames;
        freeFrames = evalframe;
      }
      currentItem.endEval();
      savedTop = null;
      cursor = rootCell;
    }
    // A priority of 65535 and a stamp of 0 make the next runLoop visit evaluate the cell in full.
    formulacell2.setPriority(65535);
    formulacell2.setStamp(0);
  }

  /**
   * Prepares currentItem as runLoop does but only sets up the tokens, which drainQueue then runs.
   * In the checking pass currentOp is null and nextOp is the head; otherwise currentOp is the
   * head.
   */
  final void loadCell() throws InterruptedException {
    currentItem.beginEval();
    hasError = currentItem.isVolatile();
    maxPriority = currentItem.getPriority();
    curRow = currentItem.row;
    curCol = currentItem.column;
    book = currentItem.book;
    sheet = book.workbook;
    FormulaCell formula = currentItem.formula;
    if((formula.flags & 0x6001) == 0) {
      if(maxPriority != 65535) {
        nextOp = formula.head;
        currentOp = null;
        hasResult = true;
      } else {
        currentItem.setPriority(maxPriority = defaultPriority);
        currentOp = formula.head;
        nextOp = null;
        hasResult = false;
        checkBounds = true;
      }
    } else {
      if(maxPriority == 65535)
        currentItem.setPriority(maxPriority = defaultPriority);
      if((formula.flags & 1) != 0)
        maxPriority = generation;
      currentOp = formula.head;
      nextOp = null;
      hasResult = false;
      checkBounds = true;
    }
  }

  final void evaluateEntry(CellEntry cellEntry, Sheet2 target, boolean resolveResult) {
    // An entry already stamped with this generation gives its cached result at once, pushed only
    // outside the checking pass, and it passes on its priority.
    if(cellEntry.getStamp() >= generation) {
      if(!hasResult)
        (cursor = cursor.parent).copyFrom((CellRange) cellEntry.result);
      if(cellEntry.getPriority() > maxPriority)
        maxPriority = cellEntry.getPriority();
    } else {
      // Otherwise the caller's state goes into a PendingEntry, and the entry's formula is started
      // on target with checkBounds equal to inRun. popEntry restores the caller once the entry's
      // tokens finish.
      PendingEntry entry = freeSaved;
      if(entry != null)
        freeSaved = entry.nextEntry;
      else
        entry = new PendingEntry();
      entry.cell = cellEntry;
      // resolveResult tells popEntry whether to resolve the resulting slot.
      entry.hasValue = resolveResult;
      entry.savedOp = currentOp;
      entry.savedNext = nextOp;
      entry.savedHasError = hasResult;
      entry.wasTruncated = checkBounds;
      entry.savedPriority = maxPriority;
      entry.savedBook = book;
      maxPriority = cellEntry.getPriority();
      if(maxPriority == 65535)
        cellEntry.setPriority(maxPriority = defaultPriority);
      FormulaCell formula = (FormulaCell) cellEntry.getFormula();
      if((formula.flags & 1) != 0)
        maxPriority = generation;
      book = target;
      sheet = target.workbook;
      currentOp = formula.head;
      nextOp = null;
      hasResult = false;
      checkBounds = inRun;
      entry.nextEntry = savedTop;
      savedTop = entry;
      ensureCapacity();
    }
  }

  final void popFrame() throws InterruptedException {
    EvalFrame evalframe = frameStack;
    // The finished precedent leaves the queue head if it was there. It moves to bucket 1 when
    // maxPriority is 0 or 1 and to bucket 2 otherwise; when that is the caller's level, insert
    // places it relative to the caller.
    if(currentItem == pendingHead)
      pendingHead = currentItem.prev;
    chainState.buckets[currentItem.getLevel()].remove(currentItem);
    byte level = (byte) (maxPriority < 2 ? 1 : 2);
    if(level == evalframe.frameCell.getLevel())
      chainState.buckets[level].insert(evalframe.frameCell, currentItem);
    else
      chainState.buckets[level].add(currentItem);
    frameStack = evalframe.nextFrame;
    currentOp = evalframe.savedOp;
    nextOp = evalframe.savedNext;
    savedTop = evalframe.savedEntry;
    currentItem = evalframe.frameCell;
    if(evalframe.savedTruncated)
      hasError = true;
    // forReference marks frames pushed for a reference rather than a value. In that case the
    // evaluated slot is dropped, unless the caller was in result mode and never pushed it.
    // Otherwise a result-mode caller gets the cell's stored value pushed.
    if(evalframe.forReference) {
      if(!hasResult)
        cursor = cursor.sibling;
    } else if(hasResult) {
      Cell cell = evalframe.savedRange;
      if(((cursor = cursor.parent).type = cell.type) != 2)
        cursor.value = cell.number;
      else
        cursor.loadValue(cell);
    }
    hasResult = evalframe.savedHasResult;
    checkBounds = evalframe.savedCheckBounds;
    // The caller's maxPriority becomes the larger of its saved value and the precedent's value.
    if(evalframe.savedPriority > maxPriority)
      maxPriority = evalframe.savedPriority;
    curRow = evalframe.savedRow;
    curCol = evalframe.savedCol;
    sheet = (book = currentItem.book).workbook;
    // resume the range scan that was interrupted by this frame
    if(evalframe.savedBook != null) {
      // Rescans the saved range. When that completes and further sheets remain, the scan goes on
      // with the next sheet from the range start. Example: sheets 2 to 4 stopped on sheet 2
      // continue with 3, then 4. A false result means another frame was pushed, and the loop
      // stops.
      while(scanRange(evalframe.savedBook, evalframe.pendingRow, evalframe.pendingCol, evalframe.pendingEndRow, evalframe.pendingEndCol, evalframe.pendingLimit, evalframe.pendingSpan, evalframe.pendingFlag) && ++evalframe.pendingIndex <= evalframe.pendingCount) {
        evalframe.savedBook = evalframe.savedBook.workbook.getSheet(evalframe.pendingIndex);
        evalframe.pendingRow = evalframe.pendingEndRow;
        evalframe.pendingCol = evalframe.pendingEndCol;
        evalframe.pendingFlag = false;
      }
      evalframe.savedBook = null;
    }
    // The frame goes back to freeFrames for reuse.
    evalframe.nextFrame = freeFrames;
    freeFrames = evalframe;
  }

  public void pushError(short s) {
    nextCell().setError(s);
  }

  /**
   * Runs a formula at a given sheet position for the caller. Precedents are not checked, and
   * pending entries are popped as they finish. Sheet, position, checkBounds, inRun and currentOp
   * are restored afterwards, while hasResult and nextOp are left false and null. The result stays
   * on the operand stack.
   */
  public void evaluateFormula(FormulaCell formula, Sheet2 target, int row, int col) throws InterruptedException {
    ensureCapacity();
    Workbook savedSheet = sheet;
    Sheet2 savedBook = book;
    int savedRow = curRow;
    int savedCol = curCol;
    boolean savedCheck = checkBounds;
    boolean savedRun = inRun;
    Token savedOp = currentOp;
    book = target;
    sheet = target.workbook;
    curRow = row;
    curCol = col;
    hasResult = false;
    inRun = false;
    checkBounds = false;
    nextOp = null;
    (currentOp = formula.head).execute(this);
    while(true) {
      if(currentOp != null) {
        currentOp.execute(this);
        continue;
      }
      if(savedTop == null)
        break;
      popEntry();
    }
    currentOp = savedOp;
    inRun = savedRun;
    checkBounds = savedCheck;
    curCol = savedCol;
    curRow = savedRow;
    book = savedBook;
    sheet = savedSheet;
  }

  void drainQueue() throws InterruptedException {
    while(true) {
      if(currentItem.row == 3 && currentItem.column == 1) {
        int i = 0;
        i++;
      }
      // Executes tokens until one leaves currentOp null.
      while(currentOp != null)
        currentOp.execute(this);
      // In the checking pass advance walks nextOp. A token that sets currentOp switches back to
      // execution.
      if(nextOp != null) {
        do {
          nextOp.advance(this);
        } while(nextOp != null);
        if(currentOp != null)
          continue;
      }
      // With no pending entry left, the current cell itself is finished.
      if(savedTop == null) {
        CellRange cellRange = cursor;
        if(hasResult) {
          // Checking pass: an input newer than the cell's priority means the stored value is
          // stale, so the formula reruns in full without bounds checks, its inputs having been
          // visited already. Otherwise the stored value stays and only the stamp and the
          // evaluation state change.
          if(maxPriority > currentItem.getPriority()) {
            checkBounds = false;
            hasResult = false;
            (currentOp = currentItem.formula.head).execute(this);
            continue;
          }
          if(hasError)
            currentItem.markDirty();
          currentItem.setStamp(generation);
          currentItem.endEval();
          if(frameStack == null) {
            hasResult = false;
            return;
          }
          popFrame();
          continue;
        }
        // Full pass: the top slot is the result, and an empty result becomes zero.
        cellRange.resolve(this);
        if(cellRange.isEmpty())
          cellRange.setEmptyAsZero();
        if(cellRange.isNumeric()) {
          if(sheet.precisionAsDisplayed)
            currentItem.getNumberFormat().roundToDisplay(context.host, cellRange);
          if(hasError) {
            currentItem.markDirty();
            // iterative calculation: flag another pass while the change is too large
            if(sheet.iterativeFlag && !chainState.repeatPass) {
              if(currentItem.isNumeric()) {
                double d = cellRange.value - currentItem.number;
                // Example: a new value of 10.5 against a stored 10, with sheet.zoom 0.001 and
                // subIter below zoomPercent, sets repeatPass.
                if((d < 0.0D ? -d : d) > sheet.zoom && chainState.subIter < sheet.zoomPercent)
                  chainState.repeatPass = true;
              } else {
                chainState.repeatPass = true;
              }
            }
          }
          currentItem.type = 1;
          currentItem.number = cellRange.value;
        } else {
          if(hasError)
            currentItem.markDirty();
          currentItem.storeResult(cellRange);
        }
        // Listeners are told about the new value, and the cell records the priority of its inputs
        // and this generation.
        fireRecalc(currentItem.getRow(), currentItem.getCol());
        currentItem.setPriority(maxPriority);
        currentItem.setStamp(generation);
        currentItem.endEval();
        if(frameStack == null) {
          // A top-level cell at level 1 that read an input with priority 2 or more moves from
          // bucket1 to bucket2.
          if(currentItem.getLevel() == 1 && maxPriority >= 2) {
            chainState.bucket1.remove(currentItem);
            chainState.bucket2.add(currentItem);
          }
          cursor = rootCell;
          return;
        }
        popFrame();
        continue;
      }
      // Restores the formula that asked for a CellEntry and continues running it.
      popEntry();
    }
  }

  /**
   * Sends one RECALC event for the single cell at row and col of the current sheet's index; the
   * remaining arguments are -1.
   */
  void fireRecalc(int row, int col) {
    int index = book.getIndex();
    int firstRow = row;
    int firstCol = col;
    int endRowIndex = row;
    int endColIndex = col;
    sheet.fireAfterModify(CellModifyEvent.ModifyAction.RECALC, index, firstRow, firstCol, firstRow, firstCol, -1, -1, -1, -1, -1);
  }

  /**
   * True if the entry is already on the pending stack of the current frame, meaning its formula is
   * under evaluation.
   */
  boolean isPending(CellEntry cellEntry) {
    for(PendingEntry entry = savedTop; entry != null; entry = entry.nextEntry) {
      if(entry.cell == cellEntry)
        return true;
    }
    return false;
  }

  void popEntry() {
    PendingEntry entry = savedTop;
    CellEntry cellEntry = entry.cell;
    savedTop = entry.nextEntry;
    // Unless hasError is set, the entry's result cache receives the cursor slot's value and the
    // current priority, and its stamp is set to 0.
    if(cellEntry.result != null && !hasError) {
      ((CellRange) cellEntry.result).copyFrom(cursor);
      cellEntry.setPriority((char) maxPriority);
      cellEntry.setStamp(0);
    }
    currentOp = entry.savedOp;
    checkBounds = entry.wasTruncated;
    nextOp = entry.savedNext;
    hasResult = entry.savedHasError;
    if(entry.savedPriority > maxPriority)
      maxPriority = entry.savedPriority;
    sheet = (book = entry.savedBook).workbook;
    // A caller in full mode keeps the slot, resolved if it asked for that. A caller in the
    // checking pass drops the slot.
    if(!hasResult) {
      if(entry.hasValue)
        cursor.resolve(this);
    } else {
      cursor = cursor.sibling;
    }
    entry.nextEntry = freeSaved;
    freeSaved = entry;
  }

  /**
   * Resolves the top two slots and pops to the left one. It returns true only when neither slot is
   * an error. An error in the right slot is copied into a valid left slot, and a left slot's own
   * error is kept.
   */
  boolean checkCircular() {
    CellRange cellRange = cursor;
    cursor.resolve(this);
    (cursor = cursor.sibling).resolve(this);
    if(!cursor.isError()) {
      if(!cellRange.isError())
        return true;
      cursor.copyFrom(cellRange);
    }
    return false;
  }

  /**
   * Converts pool slots index and index+1 to numbers. A failure of the second slot is copied into
   * the first, so index holds the error.
   */
  boolean checkPair(int index) {
    if((probeCell = cellPool[index]).evaluateInto(this)) {
      if((probeNext = cellPool[index + 1]).evaluateInto(this))
        return true;
      probeCell.copyFrom(probeNext);
    }
    return false;
  }

  /**
   * Converts the count operands from the cursor down (through parent) to values; on the first
   * failure the error goes to the cursor and false is returned.
   */
  boolean checkAll(int count) {
    CellRange cellRange = cursor;
    // Example: count 3 with the cursor at slot 10 converts slots 10, 11 and 12. A failure at 11
    // makes propagateError copy the first error found among 10 to 12 into slot 10. The loop also
    // stops at the end of the chain.
    for(int i = 0; i < count && cellRange != null; i++, cellRange = cellRange.parent) {
      if(!cellRange.evaluateInto(this)) {
        propagateError(count);
        return false;
      }
    }
    return true;
  }

  /**
   * Pool-index form over slots base to base+count-1. On failure spreadError leaves an error in
   * slot base.
   */
  boolean checkAll(int count, int base) {
    for(int i = 0; i < count; i++) {
      if(!cellPool[base + i].evaluateInto(this)) {
        spreadError(count, base);
        return false;
      }
    }
    return true;
  }

  /**
   * Text form of checkAll, using evaluateString.
   */
  boolean checkAllText(int count, int base) {
    for(int i = 0; i < count; i++) {
      if(!cellPool[base + i].evaluateString(this)) {
        spreadError(count, base);
        return false;
      }
    }
    return true;
  }

  /**
   * Scans count slots from the cursor upward and copies the first error found into the cursor
   * slot; with no error nothing changes. A count of 0 still checks the cursor.
   */
  void propagateError(int count) {
    CellRange cellRange = cursor;
    while(true) {
      if(cellRange.isError()) {
        cursor.setError(cellRange.getErrorCode());
        return;
      }
      if(--count <= 0)
        break;
      cellRange = cellRange.parent;
    }
  }

  /**
   * Falls back to code when none of the slots held an error.
   */
  void propagateError(int count, short code) {
    propagateError(count);
    if(!cursor.isError())
      cursor.setError(code);
  }

  /**
   * Walks from base+count-1 down to base, carrying the last error code seen. A slot below an error
   * gets that code, and an error slot keeps and passes on its own code. Example: slots 10 to 12
   * with errors at 12 and 10 leave slot 11 with slot 12's code, while slot 10 keeps its own.
   */
  void spreadError(int count, int base) {
    short code = 0;
    while(true) {
      int remaining = count;
      count = remaining - 1;
      if(remaining <= 0)
        return;
      CellRange cellRange = cellPool[base + count];
      if(cellRange.isError())
        code = cellRange.getErrorCode();
      if(code != 0)
        cellRange.setError(code);
    }
  }

  /**
   * Feeds one rectangle to the accumulator row by row. The bottom is clipped to getLastRow and
   * each row to its getLastColumn; clipping, missing rows and empty cells set truncated. An error
   * cell stops the walk with its code in cellPool[slot] unless includeErrors is set. A null sheet
   * gives code 4.
   */
  boolean collectRange(Accumulator accumulator, Sheet2 target, int top, int left, int bottom, int right, int slot, boolean includeErrors) {
    if(target == null) {
      cellPool[slot].setError((short) 4);
      return false;
    }
    if(bottom > target.getLastRow()) {
      bottom = target.getLastRow();
      truncated = true;
    }
    for(int row = top; row <= bottom; row++) {
      CellRow cellRow = (CellRow) target.rows.get(row);
      if(cellRow != null) {
        int lastCol = right;
        if(lastCol > cellRow.getLastColumn()) {
          lastCol = cellRow.getLastColumn();
          truncated = true;
        }
        Cell[] cells = cellRow.cells;
        for(int col = left; col <= lastCol; col++) {
          Cell cell = cells[col];
          if(cell != null) {
            if(cell.isError() && !includeErrors) {
              cellPool[slot].setError(cell.getErrorCode());
              return false;
            }
            accumulator.accumulateValue(context.host, cell);
          } else {
            truncated = true;
          }
        }
      } else {
        truncated = true;
      }
    }
    return true;
  }

  /**
   * Runs the accumulator over count arguments in pool slots from base. Each argument may be a
   * single cell, a range, a multi-area selection, a rectangle over several sheets, an array, or
   * another scalar through accumulateCell. Any error ends the walk through spreadError; otherwise
   * writeResult stores the result in cellPool[base].
   */
  void collectValues(Accumulator accumulator, int count, int base, boolean includeErrors) {
    truncated = false;
    accumulator.reset();
    for(int i = 0; i < count; i++) {
      CellRange cellRange = cellPool[base + i];
      if(cellRange.isSingleCell()) {
        if(cellRange.sheet == null) {
          cellRange.setError((short) 4);
          spreadError(count, base);
          return;
        }
        Cell cell = cellRange.sheet.getCell(cellRange.getStartRow(), cellRange.getStartCol());
        if(cell != null) {
          if(cell.isError() && !includeErrors) {
            cellRange.setError(cell.getErrorCode());
            spreadError(count, base);
            return;
          }
          accumulator.accumulateValue(context.host, cell);
        } else {
          truncated = true;
        }
      } else if(cellRange.isRange()) {
        if(!collectRange(accumulator, cellRange.sheet, cellRange.getStartRow(), cellRange.getStartCol(), cellRange.getEndRow(), cellRange.getEndCol(), base, includeErrors)) {
          spreadError(count, base);
          return;
        }
      } else {
        if(cellRange.isSelection()) {
          for(int j = 0; j < cellRange.selection.size(); j++) {
            com.mirafen.biff.RangeBase range = cellRange.selection.get(j);
            if(!collectRange(accumulator, cellRange.selection.sheet, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), base, includeErrors)) {
              spreadError(count, base);
              return;
            }
          }
          continue;
        }
        // isTable: the same rectangle on sheets firstIndex to lastIndex of tableRef.
        if(cellRange.isTable()) {
          for(int j = cellRange.firstIndex; j <= cellRange.lastIndex; j++) {
            if(!collectRange(accumulator, cellRange.tableRef.getSheet(j), cellRange.startRow, cellRange.startCol, cellRange.endRow, cellRange.endCol, base, includeErrors)) {
              spreadError(count, base);
              return;
            }
          }
          continue;
        }
        // Array values come from cells when isPendingValue is set, and from linkedCells otherwise.
        if(cellRange.isPendingValue() || cellRange.isEditMode()) {
          ArrayBlock block = cellRange.isPendingValue() ? cellRange.cells : cellRange.linkedCells;
          int rows = block.getRowCount();
          int cols = block.getColCount();
          for(int r = 0; r < rows; r++) {
            com.mirafen.collation.Cell[] cells = block.getRow(r);
            for(int c = 0; c < cols; c++) {
              com.mirafen.collation.Cell value = cells[c];
              if(!includeErrors && value.isError()) {
                cellRange.loadValue(value);
                spreadError(count, base);
                return;
              }
              accumulator.accumulateValue(context.host, value);
            }
          }
          continue;
        }
        if(cellRange.isError() && !includeErrors) {
          spreadError(count, base);
          return;
        }
        accumulator.accumulateCell(this, cellRange);
      }
    }
    accumulator.writeResult(cellPool[base]);
  }

  /**
   * Numeric variant: numbers are accepted, empty cells skipped, and an error stops the walk. In a
   * transitionEval book, unless the lowest bit of aggregateMode is set, other cells count too:
   * isBoolean cells as 0, the rest as 0 or 1 by whether number is 0. truncated is not touched.
   */
  boolean collectNumbers(Accumulator2 accumulator, Sheet2 target, int top, int left, int bottom, int right, int slot) {
    if(target == null) {
      cellPool[slot].setError((short) 4);
      return false;
    }
    if(bottom > target.getLastRow())
      bottom = target.getLastRow();
    for(int row = top; row <= bottom; row++) {
      CellRow cellRow = target.getRowAt(row);
      if(cellRow != null) {
        int lastCol = right;
        if(lastCol > cellRow.getLastColumn())
          lastCol = cellRow.getLastColumn();
        for(int col = left; col <= lastCol; col++) {
          Cell cell = cellRow.getCell(col);
          if(cell != null) {
            if(cell.isNumeric()) {
              accumulator.accept(cell.number);
            } else {
              if(cell.isError()) {
                cellPool[slot].setError(cell.getErrorCode());
                return false;
              }
              if(book.transitionEval && (aggregateMode & 1) == 0) {
                if(cell.isBoolean())
                  accumulator.accept(0.0D);
                else
                  accumulator.accept(cell.number == 0.0D ? 0.0D : 1.0D);
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Scalars that are not numbers are converted with evaluateInto, and code 3 is set when the
   * conversion fails without an error of its own. Array elements that are neither numbers nor
   * errors are skipped. The result goes to cellPool[base].
   */
  void collectNumbers(Accumulator2 accumulator, int count, int base) {
    accumulator.reset();
    for(int i = 0; i < count; i++) {
      CellRange cellRange = cellPool[base + i];
      if(cellRange.isSingleCell()) {
        if(cellRange.sheet == null) {
          cellRange.setError((short) 4);
          spreadError(count, base);
          return;
        }
        Cell cell = cellRange.sheet.getCell(cellRange.getStartRow(), cellRange.getStartCol());
        if(cell != null) {
          if(cell.isNumeric()) {
            accumulator.accept(cell.number);
          } else {
            if(cell.isError()) {
              cellRange.setError(cell.getErrorCode());
              spreadError(count, base);
              return;
            }
            if(book.transitionEval && (aggregateMode & 1) == 0) {
              if(cell.isBoolean())
                accumulator.accept(0.0D);
              else
                accumulator.accept(cell.number == 0.0D ? 0.0D : 1.0D);
            }
          }
        }
      } else if(cellRange.isRange()) {
        if(!collectNumbers(accumulator, cellRange.sheet, cellRange.getStartRow(), cellRange.getStartCol(), cellRange.getEndRow(), cellRange.getEndCol(), base)) {
          spreadError(count, base);
          return;
        }
      } else {
        if(cellRange.isSelection()) {
          for(int j = 0; j < cellRange.selection.size(); j++) {
            com.mirafen.biff.RangeBase range = cellRange.selection.get(j);
            if(!collectNumbers(accumulator, cellRange.selection.sheet, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), base)) {
              spreadError(count, base);
              return;
            }
          }
          continue;
        }
        if(cellRange.isNumeric()) {
          accumulator.accept(cellRange.value);
        } else {
          if(cellRange.isTable()) {
            for(int j = cellRange.firstIndex; j <= cellRange.lastIndex; j++) {
              if(!collectNumbers(accumulator, cellRange.tableRef.getSheet(j), cellRange.startRow, cellRange.startCol, cellRange.endRow, cellRange.endCol, base)) {
                spreadError(count, base);
                return;
              }
            }
            continue;
          }
          if(cellRange.isPendingValue() || cellRange.isEditMode()) {
            ArrayBlock block = cellRange.isPendingValue() ? cellRange.cells : cellRange.linkedCells;
            int rows = block.getRowCount();
            int cols = block.getColCount();
            for(int r = 0; r < rows; r++) {
              com.mirafen.collation.Cell[] cells = block.getRow(r);
              for(int c = 0; c < cols; c++) {
                com.mirafen.collation.Cell value = cells[c];
                if(value.isNumeric()) {
                  accumulator.accept(value.value);
                } else if(value.isError()) {
                  cellRange.setError(value.getErrorCode());
                  spreadError(count, base);
                  return;
                }
              }
            }
            continue;
          }
          if(!cellRange.evaluateInto(this)) {
            if(!cellRange.isError())
              cellRange.setError((short) 3);
            spreadError(count, base);
            return;
          }
          accumulator.accept(cellRange.value);
        }
      }
    }
    accumulator.writeResult(cellPool[base]);
  }

  /** Text built by the text functions. */
  com.mirafen.util.TextBuilder textBuffer = new com.mirafen.util.TextBuilder();

  // Scratch values of the bond functions.
  double discountRate;
  int couponCount;
  double fractionToNext;
  int periodOffset;
  double fractionBefore;

  /**
   * The first argument of an add-in call: the slot the cursor stands on.
   */
  public final CellRange firstArg() {
    return cursor;
  }

  /**
   * Converts the count arguments from the cursor upwards to numbers; on failure the error is
   * spread down to the first one.
   */
  boolean checkArgs(int count) {
    return checkAll(count, cursor.extra);
  }

  /**
   * Delegates to collectValues with the same arguments.
   */
  void aggregateCells(Accumulator accumulator, int count, int base, boolean includeErrors) {
    collectValues(accumulator, count, base, includeErrors);
  }

  /**
   * Delegates to collectNumbers.
   */
  void collectCells(Accumulator2 accumulator, int count, int base) {
    collectNumbers(accumulator, count, base);
  }

  /**
   * Delegates to collectNumbers.
   */
  void aggregateCells(Accumulator2 accumulator, int count, int base) {
    collectNumbers(accumulator, count, base);
  }

  /**
   * Delegates to collectNumbers.
   */
  void applyRange(Accumulator2 accumulator, int count, int base) {
    collectNumbers(accumulator, count, base);
  }

  /**
   * Formats the value with nameResolver, the format TEXT parsed, into the sink; false when the
   * value cannot be formatted (a reference or an error).
   */
  boolean formatInto(CellRange value, StringSink sink) {
    if(value.isError() || value.isSpecialKind())
      return false;
    nameResolver.format(context.host, value, sink);
    return true;
  }

  /**
   * Applies spreadError, so errors are copied downward rather than removed.
   */
  void clearErrors(int count, int base) {
    spreadError(count, base);
  }
}
