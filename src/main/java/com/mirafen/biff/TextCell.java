/*
 * Holds reference cells for one owner, keyed by kind and index, plus per-row and per-area lists of
 * references. The text getters and setters call refreshSelf, pick a cell through cellFor, and call
 * invalidate in a finally block, so it runs even when cellFor throws. Setters also call markDirty,
 * and copyFrom copies every reference field through CellReferenceUtil.copyValue.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.ChartContext2;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.render.TextProps;

public class TextCell extends EditorAbstractCell {
  /**
   * Cached text.
   */
  String text;

  /**
   * Indexed reference cells, grown on demand by getCellRefAt.
   */
  private NestedArray cellRefs;

  private Cell formulaRef;
  private Cell rowRef;
  private Cell colRef;

  /**
   * One list of references per row.
   */
  private NestedArray rowRefs;

  /**
   * getOrCreateRowCell reads its row cells from entry 0 of this list.
   */
  private NestedArray rowLinks;

  /**
   * One list of references per area.
   */
  private NestedArray areaRefs;

  public boolean isEditing;

  TextCell(SheetContext chart) {
    super(chart);
    cellRefs = new NestedArray(Cell.class);
    rowRefs = new NestedArray(NestedArray.class);
    rowLinks = new NestedArray(NestedArray.class);
    areaRefs = new NestedArray(NestedArray.class);
    formulaRef = new Cell();
    rowRef = new Cell();
    colRef = new Cell();
    text = null;
  }

  protected TextCell(TextCell orig, CopyInfo copyInfo) {
    super(orig, copyInfo);
  }

  @Override
  public CellArray createCopy(CopyInfo copyInfo) {
    return new TextCell(this, copyInfo);
  }

  @Override
  public void copyFrom(CopyableValue from, CopyInfo copyInfo) {
    // Shares the text string as is; each reference list and cell goes through copyValue with the
    // same copy info.
    final TextCell fromTitle = (TextCell) from;
    super.copyFrom(from, copyInfo);
    text = fromTitle.text;
    cellRefs = CellReferenceUtil.copyValue(fromTitle.cellRefs, copyInfo);
    formulaRef = CellReferenceUtil.copyValue(fromTitle.formulaRef, copyInfo);
    rowRef = CellReferenceUtil.copyValue(fromTitle.rowRef, copyInfo);
    colRef = CellReferenceUtil.copyValue(fromTitle.colRef, copyInfo);
    rowRefs = CellReferenceUtil.copyValue(fromTitle.rowRefs, copyInfo);
    rowLinks = CellReferenceUtil.copyValue(fromTitle.rowLinks, copyInfo);
    areaRefs = CellReferenceUtil.copyValue(fromTitle.areaRefs, copyInfo);
  }

  /**
   * E.g. kind 1 with level 3 writes the text of cellRefs[3] when the model sheet has more than
   * three columns.
   */
  @Override
  public String getCellText(short kind, int level) throws ReferenceException {
    refreshSelf();
    try {
      StringSink buf = new StringSink();
      cellFor(kind, level).appendTo(buf, getOwnerNode());
      return buf.toString();
    }
    finally {
      invalidate();
    }
  }

  @Override
  public String getName() {
    refreshSelf();
    try {
      StringSink buf = new StringSink();
      formulaRef.appendTo(buf, getOwnerNode());
      return buf.toString();
    }
    finally {
      invalidate();
    }
  }

  @Override
  public short getType() {
    return 1;
  }

  /**
   * cellFor runs before resetCellStyle, so a bad kind or index throws before anything changes.
   */
  @Override
  public void setCellText(short kind, int index, String text) throws
      ReferenceException {
    refreshSelf();
    try {
      Cell cell = cellFor(kind, index);
      resetCellStyle(kind, index);
      cell.setText(text);
      markDirty();
    }
    finally {
      invalidate();
    }
  }

  @Override
  public void commit() throws CellException {
    getBookModel().refresh(393472);
  }

  @Override
  public void setFormula(String formula) {
    refreshSelf();
    try {
      formulaRef.setText(formula);
      markDirty();
    }
    finally {
      invalidate();
    }
  }

  /**
   * Copies the row references into the given array of rows.
   */
  @Override
  public void fillInto(NestedArray worksheet) {
    // Sizes the target to one row per reference row, and each row to its source length. It then
    // stores the same cell objects, so both arrays share them.
    int rowCount = rowRefs.size();
    setArrayOfArrays(worksheet, Cell.class, rowCount);
    for (int i = 0; i < rowCount; i++) {
      NestedArray targetBasic = (NestedArray) worksheet.get(i);
      NestedArray row = (NestedArray) rowRefs.get(i);
      int cellCount = row.size();
      targetBasic.setSize(cellCount, true);
      for (int j = 0; j < cellCount; j++) {
        targetBasic.set(j, row.get(j));
      }
    }
  }

  /**
   * Kind 0 gives colRef, kind 2 gives null, and any other kind gives the indexed cell, which is
   * created if missing.
   */
  public Cell getCellOfKind(short kind, int index) {
    switch (kind) {
      case 0:
        return colRef;
      case 2:
        return null;
      default:
        return getCellRefAt(index);
    }
  }

  public Cell getCellAt(int areaIndex, int row, int col) {
    return (Cell) getAreaAt(areaIndex).get(row);
  }

  public int countAreaRefs(int areaIOndex) {
    return getAreaAt(areaIOndex).size();
  }

  public int countAreas() {
    return areaRefs.size();
  }

  /**
   * An empty slot yields a new cell copied from the book model's cell buffer for that row.
   */
  public Cell getOrCreateRowCell(int rowIndex) {
    Cell ref = (Cell) getRowLinksAt(0).get(rowIndex);
    if (ref == null) {
      ref = new Cell();
      ref.copyFrom(getBookModel().getCellBuffer(rowIndex));
    }
    return ref;
  }

  public Cell getFormulaRef() {
    return formulaRef;
  }

  public void commitEdit() {
  }

  public boolean isEditingNow() {
    return isEditing;
  }

  @Override
  void refreshContent() {
  }

  /**
   * The cases fall through. Kind 0 with level 0 gives rowRef, and kind 2 with level 0 gives
   * colRef. Kinds 0, 1 and 2 with a level from 0 to the column count minus one give the indexed
   * cell. Any other kind or level throws INVALID_REFERENCE. E.g. kind 0, level 2 with five columns
   * returns cellRefs[2].
   */
  Cell cellFor(short kind, int level) throws ReferenceException {
    switch (kind) {
      case 0:
        if (!(level != 0))
          return rowRef;
      case 2:
        if (!(level != 0))
          return colRef;
      case 1:
        if (level >= 0 && level < getModelSheet().getColumnCount()) {
          return getCellRefAt(level);
        }
        break;
      default:
        break;
    }
    throw new ReferenceException(ReferenceException.INVALID_REFERENCE);
  }

  /**
   * Changes only a valid item whose title is not fixed: automatic text is turned off and the
   * origin is set to 2.
   */
  void resetCellStyle(short kind, int i) {
    ChartContext2 context = getModelSheet().getItem(kind, i);
    if (context.isValid() && !context.title.isFixed()) {
      TextProps props = context.title.props;
      props.setAuto(false);
      props.setOrigin(2);
    }
  }

  NestedArray getAreaAt(int index) {
    return (NestedArray) areaRefs.get(index);
  }

  NestedArray getRowLinksAt(int index) {
    return (NestedArray) rowLinks.get(index);
  }

  /**
   * An index at or past the end grows the list first, so any non-negative index returns a cell.
   */
  Cell getCellRefAt(int index) {
    if (index >= cellRefs.size()) {
      ensureCellRefs(index + 1);
    }
    return (Cell) cellRefs.get(index);
  }

  /**
   * Fills each new slot from the old size up to newLim with a fresh cell.
   */
  void ensureCellRefs(int newLim) {
    int oldLim = cellRefs.size();
    if (oldLim != newLim) {
      cellRefs.setSize(newLim, true);
      for (int i = oldLim; i < newLim; i++) {
        cellRefs.set(i, new Cell());
      }
    }
  }

  /**
   * One row per row of references.
   */
  @Override
  public int size() {
    return rowRefs.size();
  }
}
