/*
 * Text layout node whose content comes from one cell. loadCell fetches the cell from the
 * reference, getText and hasValue build text from it through the configuration's text context, and
 * rebuild points the reference at the host's text value before reloading. Strings passed to
 * appendText accumulate in a buffer exposed by getBuffer.
 */
package com.mirafen.chart;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CellValue;

/**
 A layout view backed by a single cell.
 */
public class CellView extends LayoutModel {
  Cell cell;

  CellView(Config con) {
    super(con);
  }

  protected CellView(CellView source, CopyInfo info) {
    super(source, info);
  }

  @Override
  public CellArray createCopy(CopyInfo info) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copyFrom(CopyableValue from, CopyInfo info) {
    super.copyFrom(from, info);
  }

  @Override
  public String getText() {
    // A null cell gives null text rather than an empty string.
    String s = null;
    if (cell != null) {
      s = buildText(config.getTextContext()).toString();
    }

    return s;
  }

  @Override
  public boolean hasValue() {
    boolean hasValue = false;
    if (cell != null) {
      // Also false when the cell's built text is empty.
      hasValue = buildText(config.getTextContext()).length() > 0;
    }

    return hasValue;
  }

  @Override
  public CellValue evaluate(CellValue dp) {
    return config.computeCell(cell, null, dp);
  }

  @Override
  LayoutModel getDelegate() {
    return config.defaultLayout;
  }

  @Override
  void resetLayout() {
    config.invalidate(1536);
  }

  void loadCell() {
    cell = getReference().getCell();
  }

  boolean dirty = false;

  public void setDirty (boolean value) {
    dirty = value;
  }

  public boolean isDirty () {
    return dirty;
  }

  private final StringBuffer buffer = new StringBuffer();

  @Override
  public void appendText(String src) {
    buffer.append(src);
  }

  public StringBuffer getBuffer() {
    return buffer;
  }

  public Boolean pending = null;

  /** The title may be dragged unless it is locked. */
  public boolean isMovable() {
    return !isLocked();
  }

  /** The text of the title is read again: the title of the chart's content (a chart object's). */
  public void rebuild() {
    // Only a host that is a sheet context supplies text; for any other host, null is stored as the
    // reference cell before loadCell reads it back.
    com.mirafen.biff.CellSheet content = config.getHost() instanceof com.mirafen.biff.SheetContext
        ? ((com.mirafen.biff.SheetContext) config.getHost()).asText() : null;
    getReference().setCell(content != null ? content.getTextValue() : null);
    loadCell();
    flush();
  }

  /** The title inherits the font of the chart area. */
  @Override
  LayoutModel getParent() {
    return config.rootText;
  }
}
