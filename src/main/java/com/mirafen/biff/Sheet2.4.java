package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.drawing.CellRefUtil;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.RegionIndex;

import java.util.ArrayList;

public class Sheet2 extends com.mirafen.core.CopyableNode {

  public static class CellValidator {
    protected boolean handleChange(CellRecord record, CellRecord.Change change) throws com.mirafen.core.RangeException {
      // The change is removed from records that the index returned but that do not overlap the
      // change's rectangle.
      if (!record.overlapsRange(change.getX1(), change.getY1(), change.getX2(), change.getY2())) {
        record.removeChange(change);
      }

      return true;
    }
  }
  public class BranchCopier extends com.mirafen.core.CopyBranch {

    public final Sheet2 getOwner() {
      return Sheet2.this;
    }

    @Override
    public com.mirafen.collation.CellArray duplicate(com.mirafen.collation.CopyInfo info) {
      return ((Sheet2) getOwner().newInstance(info)).new BranchCopier(this, info);
    }

    @Override
    public void copyContents(com.mirafen.collation.CopyableValue value, com.mirafen.collation.CopyInfo info) {
      CopyContext ctx = (CopyContext) info;
      BranchCopier source = (BranchCopier) value;

      // A fresh context between this owner and the source's owner carries over only the finished
      // state of the incoming one.
      CopyContext copyCtx = new CopyContext(getOwner(), source.getOwner());

      if (ctx.isFinished()) {
        copyCtx.markFinished();
      }

      getOwner().copy(((BranchCopier) value).getOwner(), copyCtx);
    }

    @Override
    public int compare(com.mirafen.collation.CopyableValue other) {
      // Returns 0 only for the same instance, so distinct copiers are always unequal and never
      // ordered.
      return (other != this) ? 1 : 0;
    }

    BranchCopier() {
    }

    protected BranchCopier(BranchCopier source, com.mirafen.collation.CopyInfo info) {
      super(source, info);
    }
  }
  public Range selectedRange;
  public com.mirafen.core.NodeTable nodeTable;
  RowBlock[] rowBlocks;
  RowBlock[] spareRowBlocks;
  RowBlock[] cachedRowBlocks;
  boolean changed;
  int[] rowMap;
  short[] styleMap;
  int firstRow;
  int firstColumn;
  public final Workbook workbook;
  int lastRowIndex;
  int lastColumnIndex;
  int sheetKind;
  int sheetIndex;
  boolean calculating;
  int protectionFlags;
  boolean selected;
  short defaultAlign;
  short tabColor;
  public short sheetState;
  String codeName;
  PrintOptions printOptions;
  PrintOptions defaultPrintOptions;
  String sheetName;
  String comment;
  public RunList columnInfo;
  public RunList colModel;
  int flags;
  public final ConditionalRuleSet.ConditionalRuleSetArray dependencies;
  private com.mirafen.core.Registry listenerB;
  private com.mirafen.core.Registry chartRegistry;
  private com.mirafen.core.Clipboard clipboard;
  private boolean recalcPending;
  private final WorkbookHost formatter;
  public final RegionFactory cellGrid;
  public final RegionFactory colListeners;
  public final DataValidation.ValidationArray lockTracker;
  public GRObject activeObject;
  private byte[] imageBytes;
  private int imageSize;
  private ArrayList objectList;
  private boolean frozen;
  private ImageRegistry infoCache;
  public String sheetTitle;
  private TableList previewCache;

  public boolean pasteSelection(int x1, int y1, int x2, int y2, boolean copyMode) throws CellException {
    boolean handled = false;
    boolean listenerDone = false;

    // Paired with leaveUpdate at the end; every case that does not throw passes through it before
    // returning.
    workbook.enterUpdate();

    Sheet.ClipboardState sel = workbook.editor.clipboard;

    // Listeners over the clipboard's source rectangle get the paste first. The first one that
    // returns true stops the loop and suppresses the built-in copy or move below.
    RegionIndex.ItemIterator iter = colListeners.createSpanSwapped(null, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());

    while (!listenerDone && iter.hasNext()) {
      listenerDone = ((SheetListener2) iter.next()).applyFlag(x1, y1, x2, y2, copyMode);
    }
    iter.close();

    // mode 1: copied cells, mode 2: cut cells
    switch (sel.getMode()) {
    case 1:
      if (!listenerDone) {
        // From here on copyMode means "clear the clipboard after pasting". For a copy within this
        // sheet to a different rectangle, it becomes true only when the destination overlaps the
        // source.
        if (!copyMode && sel.getSheet() == this) {
          selectedRange.setBounds2(x1, y1, x2, y2);

          if (!selectedRange.hasBounds(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2()))
            copyMode = selectedRange.overlaps(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());
        }

        // A true result means a handler took over the paste. Then nothing is copied, no
        // after-event fires, and true is returned.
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
            // The destination is cleared at the clipboard's size, not the caller's x2/y2, and then
            // the source is moved by the offset. For example, source rows 2..4 pasted at x1=10
            // clears rows 10..12 and moves by 8.
            clearRange(x1, y1, x1 + sel.getRowCount() - 1, y1 + sel.getColCount() - 1, (short) 15);

            moveRange(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), x1 - sel.getRow1(), y1 - sel.getCol1(), false, false, true, true, 0);
          } else {
            // The caller's bottom-right is replaced by the source size anchored at x1/y1. For
            // example, source columns 3..5 with y1=7 gives y2=9.
            x2 = sel.getRow2() - sel.getRow1() + x1;
            y2 = sel.getCol2() - sel.getCol1() + y1;

            // 1048575 and 16383 are the last row and column indices of a 1048576 x 16384 grid. The
            // check runs before anything is copied.
            if (x2 > 1048575 || y2 > 16383)
              throw new com.mirafen.core.RangeException(com.mirafen.core.RangeException.OUT_OF_RANGE);

            copyRange(x1, y1, x2, y2, sel.getSheet(), sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), false, (short) 7, true, true);

            // The source is deleted only after its cells have been copied into this sheet.
            sel.getSheet().deleteRange(sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), false, (short) 0, (short) 7, false, true, true, true);
          }

          workbook.fireAfterModify(CellModifyEvent.ModifyAction.CTRL_X_CTRL_V, sheetIndex, x1, y1, x2, y2, sel.getSheet().sheetIndex, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());
        }
      }

      // A cut clipboard is always cleared, even when a listener or handler took over.
      sel.clear();
      break;

    default:
      throw new com.mirafen.core.UnexpectedStateException();
    }

    workbook.leaveUpdate();

    return handled;
  }

  public void applyFormatFlags(int x1, int y1, int x2, int y2, short flags) throws com.mirafen.core.EditException, com.mirafen.core.RangeException, ReferenceException,
    CellException {
    // Only the three low bits are accepted, so flags must be in 0..7.
    if ((flags & ~7) != 0)
      throw new ReferenceException(ReferenceException.INVALID_FLAGS);

    workbook.enterUpdate();

    Sheet.ClipboardState sel = workbook.editor.clipboard;

    boolean listenerDone = false;

    RegionIndex.ItemIterator iter = colListeners.createSpanSwapped(null, sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2());

    while (!listenerDone && iter.hasNext()) {
      listenerDone = ((SheetListener2) iter.next()).applyFormat(x1, y1, x2, y2, flags);
    }
    iter.close();

    // Only copied cells can be pasted with format flags. A cut or empty clipboard throws.
    switch (sel.getMode()) {
    case 1:
      if (!listenerDone)
        copyRange(x1, y1, x2, y2, sel.getSheet(), sel.getRow1(), sel.getCol1(), sel.getRow2(), sel.getCol2(), true, flags, false, true);
      workbook.leaveUpdate();
      return;
    default:
      throw new com.mirafen.core.UnexpectedStateException();
    }
  }

  /**
   * Adjusts range to a shape the clipboard can fill. Returns true only when the range was changed;
   * with an empty clipboard or an exact size match, it returns false.
   */
  public boolean fitSelection(Range range) throws com.mirafen.core.RangeException {
    Sheet.ClipboardState sel = workbook.editor.clipboard;

    if (sel.getMode() != 0) {
      // Despite the names, selWidth counts rows and selHeight counts columns.
      int selWidth = sel.getRow2() - sel.getRow1() + 1;
      int selHeight = sel.getCol2() - sel.getCol1() + 1;

      if (range.getRowCount() != selWidth || range.getColCount() != selHeight) {
        int stepW = selWidth;
        int stepH = selHeight;

        if (sel.getMode() == 1) {
          // For a copy, a larger destination is trimmed to a whole number of source repeats. For
          // example, 3 source rows into 10 gives 10 - 10 % 3 = 9. Otherwise the range takes
          // exactly the source size and can grow.
          if (selWidth < range.getRowCount())
            stepW = range.getRowCount() - range.getRowCount() % selWidth;
        }

        if (sel.getMode() == 1) {
          if (selHeight < range.getColCount())
            stepH = range.getColCount() - range.getColCount() % selHeight;
        }

        // top + step > 1048576 means the new bottom would pass the last row.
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
    return workbook.editor.clipboard.getMode() != 0;
  }

  public boolean hasSingleArea() {
    return workbook.editor.clipboard.getMode() == 1;
  }
  
  public void clearSelectionState() {
    workbook.editor.clipboard.clear();
  }

  /**
   * Cells that getCell returns as null count as empty, and the skip cell is never examined.
   */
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
    // The bottom is clamped to the last used row only when that row is not above top, so the range
    // never inverts. The right edge follows the same rule.
    int bottom = range.getBottom() > maxRow && (maxRow >= top) ? maxRow : range.getBottom();
    int right = range.getRight() > maxCol && (maxCol >= left) ? maxCol : range.getRight();

    boolean change;

    do {
      change = false;

      int top0 = top;
      int left0 = left;
      int bottom0 = bottom;
      int right0 = right;

      // Each pass scans a ring one cell outside the previous bounds, limited by the grid edges.
      // Upward growth is limited by startRow. Passes repeat because a newly included cell can
      // touch further cells.
      for (int row = ((top0 > startRow) ? (top0 - 1) : startRow); row <= ((bottom0 < 1048575) ? (bottom0 + 1) : bottom0); row++)
        for (int col = ((left0 > 0) ? (left0 - 1) : 0); col <= ((right0 < 16383) ? (right0 + 1) : right0); col++) {
          // Uses the bounds as already widened in this pass, so cells absorbed earlier in the pass
          // are not rechecked.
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

  public com.mirafen.biff.filter.AutoFilter getViewFilter() {
    if (hasViewState()) {
      com.mirafen.biff.filter.AutoFilter filter = getViewState().getFilter();

      // A filter with no entries is reported as null.
      return (filter.getCount() != 0) ? filter : null;
    } else
      return null;
  }

  public boolean hasViewFilter() {
    return getViewFilter() != null;
  }

  public boolean isViewFiltered() {
    return hasViewState() && getViewState().isFiltered();
  }

  public Text findTextAt(int row, int col) {
    RegionIndex.ItemIterator iter = cellGrid.createSpanSwapped(null, row, col, row, col);
    Text text;

    do {
      if (!iter.hasNext()) {
        iter.close();
        return null;
      }

      // Returns the first record whose format contains the cell. Records the index returns that do
      // not contain it are skipped.
      text = ((CellRecord) iter.next()).getFormat();
    } while (text == null || !text.contains(row, col));

    Text found = text;
    iter.close();
    
    return found;
  }

  public void validateBounds(int x1, int y1, int x2, int y2) throws com.mirafen.core.RangeException {
    validateBoundsWith(new CellValidator(), x1, y1, x2, y2);
  }

  public void validateBoundsWith(CellValidator validator, int x1, int y1, int x2, int y2) throws com.mirafen.core.RangeException {
    runValidator(validator, CellRecord.Change.createSubtyped((short) 6, this, x1, y1, x2, y2));
  }

  public void runValidator(CellValidator validator, CellRecord.Change change) throws com.mirafen.core.RangeException {
    RegionIndex.ItemIterator iter = cellGrid.createSpanSwapped(null, change.getX1(), change.getY1(), change.getX2(), change.getY2());

    // Stops as soon as the validator returns false. The default CellValidator always returns true,
    // so every record is visited.
    while (iter.hasNext() && validator.handleChange((CellRecord) iter.next(), change))
      ;

    iter.close();
  }

  private class RecalcTask extends CellRecord.ChangeSet {

    @Override
    protected void finishAll() {
      // Sampled before the super call; the duplicates are merged only if work was pending on
      // entry.
      boolean pending = pendingCount() > 0;

      super.finishAll();

      if (pending)
        dependencies.mergeDuplicates();
    }
  }
  public void copyFrom(Sheet2 other, boolean withCells) {
    CopyContext ctx = new CopyContext();

    // Names are copied before the sheet contents.
    workbook.names.copyNames(other, this, null);

    // copy overwrites sheetName with the source's, so this sheet keeps its own name.
    String savedName = sheetName;
    copy(other, ctx);

    sheetName = savedName;

    workbook.refreshSelections();

    if (withCells) {
      workbook.getRecalcEngine().invalidate();

      Workbook sourceBook = other.workbook;

      // Indexed by the source book's sheet indices. Only the copied sheet has an entry; all others
      // stay null.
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

    // Both lists are emptied first, so nothing of this sheet's own column runs survives the copy.
    columnInfo.clear();
    colModel.clear();

    columnInfo.copy(other.columnInfo, ctx);
    colModel.copy(other.colModel, ctx);
  }
  
  public static BranchCopier newBranchCopier(Workbook book) {
    // -1 is passed as the sheet index.
    BranchCopier copier = (new Sheet2(book, -1, true)).new BranchCopier();

    copier.getOwner().setInternal(true);
    copier.getOwner().setVisibility((short) 3);

    return copier;
  }

  // Sheet3 management methods
  Sheet3 newView(SelectionModel selection) {
    Sheet3 view = new Sheet3(this, selection);

    view.copySettings(getDefaultView());

    return formatter.register(view);
  }

  void removeView(SelectionModel selection) {
    formatter.unregister(formatter.lookup(selection.getViewKey()));
  }

  Sheet3 findView(SelectionModel selection) {
    return formatter.lookup(selection.getViewKey());
  }

  Sheet3 viewOrDefault(SelectionModel selection) {
    Sheet3 view = formatter.lookup(selection.getViewKey());

    return view != null ? view : getDefaultView();
  }

  void setCalculating(boolean flag, com.mirafen.gui.ViewListener listener) {
    calculating = flag;
  }

  void copyInto(Sheet2 other, com.mirafen.collation.CopyInfo info) {
    other.copyBaseFrom((com.mirafen.core.Copyable) this, info);

    CellRefUtil.copyCellsInto(info, other.getCurrentState(), getCurrentState());

    columnInfo.copyFrom(other.columnInfo);
    colModel.copyFrom(other.colModel);
  }

  public GRObject getDeleteShape() {
    if (activeObject == null)
      try {
        // The bits taken here are written back once the shape exists.
        int bits = takePasswordBits();

        // If addObject fails, the exception is swallowed and activeObject stays null, so a later
        // call tries again.
        activeObject = addObject((short) 20, 0.0, 0.0, 0.0, 0.0);
        activeObject.setName("delete");
        activeObject.setPos(0.0, 0.0, 0.0, 0.0);
        activeObject.getShapeImpl().setInternal(true);

        ObjectAnchor anchor = (ObjectAnchor) activeObject.getShapeImpl().getAnchor();
        anchor.moveWithCells = false;
        anchor.sizeWithCells = true;

        setPasswordFlags((long) bits);
      } catch (CellException ex) {
        ;
      }

    return activeObject;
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

    // Searches from the last validation to the first, so a later one wins for a cell. An empty
    // list returns null.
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

    // Runs backwards so removals inside removeEmptyValidations do not disturb indices still to be
    // visited.
    for (int i = validationCount() - 1; i >= 0; i--) {
      DataValidation validation = getValidation(i);

      if (validation.containsRange(x1, y1, x2, y2))
        validation.addRange(x1, y1, x2, y2);
    }

    removeEmptyValidations();
  }  
  
  private void removeEmptyValidations() {
    // Backwards so that removing entry i leaves indices below it unchanged. Validations with no
    // ranges or type 0 are dropped.
    for (int i = validationCount() - 1; i >= 0; i--) {
      DataValidation validation = getValidation(i);

      if (validation.rangeCount() == 0 || validation.getValidationType() == 0) {
        validation.clearAll();

        lockTracker.remove(validation);
      }
    }    
  }
 
  /**
   * Ranges are first cleared of other validations. A null validation therefore only clears them.
   */
  public void setValidation(DataValidation validation, RangeBase[] ranges) {
    removeValidationsInRanges(ranges);

    if (validation != null && ranges != null) {
      DataValidation existing = null;
      
      for (int i = 0, count = validationCount(); i < count; i++) {
        DataValidation candidate = getValidation(i);

        // An equal validation already in the list receives the ranges instead of adding a second
        // copy.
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

  public com.mirafen.biff.pivot.Worksheet createPivotSheet() {
    return new com.mirafen.biff.pivot.Worksheet(workbook, this);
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

    for (int i = 0, n = getCurrentState().getShapeCount(); i < n; i++) {
      FormattedCell cell = getCurrentState().getShape(i);

      if (cell instanceof TextShape && cell.state == 4)
        count++;
    }

    return count;
  }

  public void removeTextShapes() throws com.mirafen.collation.BadArgumentException {
    // Walks from the end so removing a shape does not shift the ones not yet visited.
    for (int n = getCurrentState().getShapeCount(); n > 0; n--) {
      FormattedCell cell = getCurrentState().getShape(n - 1);

      if (cell instanceof TextShape && cell.state == 4)
        getCurrentState().removeShape(cell);
    }
  }

  public TableList getTableList() {
    if (previewCache == null)
      previewCache = new TableList();

    return previewCache;
  }
  
  // A set bit in protectionFlags switches the matching option off.
  public class FlagAccessor {
    private FlagAccessor() {
    }

    public void setColumnModelDefault(int row) {
      colModel.updateDefault(row, false);

      RunEntry cell = colModel.getHead();

      // Re-applies the new default to the head entry and keeps its explicit and visible state.
      cell.configure(row, cell.explicit, cell.isVisible());
    }
    
    public void setColumnDefaultSize(int size) {
      columnInfo.defaultSize = size;

      RunEntry cell = columnInfo.getHead();

      cell.configure(size, cell.explicit, cell.isVisible());
    }

    public void setColumnDefaultVisible(boolean visible) {
      columnInfo.defaultVisible = visible;
    }

    /**
     * Each isFlagN is true while bit N is clear, and setFlagN(true) clears it.
     */
    public boolean isFlag1() {
      return (protectionFlags & 0x0001) == 0;
    }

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

    public boolean isHiddenSheet() {
      return isHidden();
    }
  }
}
