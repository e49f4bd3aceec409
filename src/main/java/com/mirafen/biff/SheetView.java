/*
 * Holds one sheet's window state: display and protection flags, zoom and scroll positions, split
 * or frozen panes, and four per-pane selection lists. Setters call invalidate or requestUpdate,
 * which notify the selection model's listener at once. Inside beginUpdate/endUpdate they instead
 * collect flags until the outermost endUpdate. splitOffset holds frozen counts while editing is
 * true and split positions otherwise. clampColumns and clampRows keep splitX, splitY, firstColumn,
 * firstRow and the offsets within the min and max limits. cachedX/Y/W/H are derived from the split
 * values lazily through markDirty and refreshCache.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ReadContext;
import com.mirafen.textlayout.LayoutSettings;
import com.mirafen.textlayout.Point2;

public final class SheetView extends BaseView implements VisibilityState, Cloneable
{
  /**
   * The sheet this view belongs to; notifyChanged reads its workbook to decide whether to notify
   * at all.
   */
  private transient final Sheet2	region;

  private final SelectionModel		selection;

  private boolean					locked;

  private boolean					calcOnly;

  private boolean					selectable;

  private boolean					bordered;

  private boolean					enabled;

  private int						mode;

  private short					verticalAlign;

  private short					horizontalAlign;

  private short					wrapMode;

  private boolean					splitVisible;

  private boolean					shrinkable;

  private boolean					trackingRows;

  private boolean					autoFit;

  private int						columnCount;

  private int						minColumnWidth;

  private int						minRowHeight;

  private int						maxColumn;

  private int						maxRow;

  private boolean					rightToLeft;

  private boolean					multiline;

  private boolean					gridVisible;

  private boolean					anyHidden;

  private boolean					draggable;

  private boolean					active;

  private boolean					hidden;

  private boolean					resizable;

  private boolean					movable;

  private boolean					wrapped;

  private boolean					merged;

  private boolean					clipped;

  private boolean					frozen;

  private boolean					edited;

  private int						firstColumn;

  private int						firstRow;

  private int						splitX;

  private int						splitY;

  private int						activeRange;

  private boolean					editing;

  private boolean					editCommitted;

  private boolean					scrollable;

  private boolean					dirty;

  private boolean					held;

  private boolean					sticky;

  private boolean					pinned;

  /**
   * x pairs with splitX and the column limits, y with firstColumn and the row limits, in the clamp
   * methods and the cache.
   */
  private final Point2			splitOffset;

  /**
	 * Nesting depth of beginUpdate/endUpdate; notifications are deferred while
	 * it is not zero.
	 */
  private int				updateDepth			= 0;

  private boolean			pendingUpdate		= false;

  /**
   * OR of the flags requested while updates are deferred; only the outermost beginUpdate clears
   * it.
   */
  private int				pendingMask			= 0;

  private boolean			resetting			= false;

  private int						selectedCount;

  private int						rowCount;

  /**
   * One selection list per pane, indexed 0 to 3 like activeRange. While editing, the range getters
   * always return list 0, and commitEdit or setSplitOffsets copy it back to a pane list.
   */
  private final SelectionList[]		rangeSets;

  private int						cachedX;

  private int						cachedW;

  private int						cachedY;

  private int						cachedH;

  /**
   * Set by markDirty; the cached getters and setters recompute from the split values first when it
   * is set.
   */
  private boolean					cacheDirty;

  private short					scrollLimit;

  private short					defaultLimit;

  private int						baseFlags;

  private final ViewHooks hooks			= new DefaultHooks();

  private class DefaultHooks implements ViewHooks
  {
  }

  /**
	 * Create an initial window.
	 */
  SheetView(Sheet2 workbook, SelectionModel sel)
  {
    // rangeSets must exist before reset, which clears and selects into them, and selection before
    // createBaseFlags. The surrounding beginUpdate/endUpdate(false) swallows any notification
    // raised during construction.
    beginUpdate();
    region = workbook;

    rangeSets = new SelectionList[4];

    for (int i = 0; i < 4; i++)
        rangeSets[i] = new SelectionList(this);

    splitOffset = new Point2();

    selection = sel;

    baseFlags = selection.createBaseFlags();

    reset();

    endUpdate(false);
  }

  @Override
  protected CellArray copyForContext(CopyInfo t)
  {
    return new SheetView(this, t);
  }

  /**
   * Leaves the four range set slots empty and sets only region, selection and baseFlags. baseFlags
   * comes from the source when the copy stays in the same document, and is created from the copied
   * selection otherwise.
   */
  protected SheetView(SheetView c, CopyInfo t)
  {
    super(c, t);
    rangeSets = new SelectionList[4];
    splitOffset = new Point2();
    region = c.region.getCopy(t);
    selection = c.selection.getCopy(t);

    if (t.isSameDocument())
    {
      baseFlags = c.baseFlags;
    } else
    {
      baseFlags = selection.createBaseFlags();
    }

  }

  /**
	 * Copy all state of another view to this one.
	 */
  @Override
  protected void copyState(CopyableValue value, CopyInfo t)
  {
    SheetView c = (SheetView) value;

    // Runs inside beginUpdate/endUpdate(false), so anything the copy or super.copyState requests
    // is dropped rather than sent to the listener. The update bookkeeping, resetting and hooks are
    // not copied.
    beginUpdate();

    splitOffset.copy(c.splitOffset, t);

    active = c.active;
    held = c.held;
    sticky = c.sticky;
    pinned = c.pinned;
    frozen = c.frozen;
    gridVisible = c.gridVisible;
    locked = c.locked;
    draggable = c.draggable;
    hidden = c.hidden;
    selectable = c.selectable;
    resizable = c.resizable;
    movable = c.movable;
    wrapped = c.wrapped;
    merged = c.merged;
    shrinkable = c.shrinkable;
    clipped = c.clipped;
    multiline = c.multiline;
    edited = c.edited;
    autoFit = c.autoFit;
    bordered = c.bordered;
    calcOnly = c.calcOnly;
    trackingRows = c.trackingRows;
    rightToLeft = c.rightToLeft;
    anyHidden = c.anyHidden;
    scrollable = c.scrollable;
    splitVisible = c.splitVisible;
    dirty = c.dirty;
    enabled = c.enabled;
    horizontalAlign = c.horizontalAlign;
    verticalAlign = c.verticalAlign;
    wrapMode = c.wrapMode;
    columnCount = c.columnCount;
    mode = c.mode;
    splitX = c.splitX;
    maxColumn = c.maxColumn;
    maxRow = c.maxRow;
    minColumnWidth = c.minColumnWidth;
    minRowHeight = c.minRowHeight;
    scrollLimit = c.scrollLimit;
    defaultLimit = c.defaultLimit;
    firstColumn = c.firstColumn;
    activeRange = c.activeRange;
    editing = c.editing;
    editCommitted = c.editCommitted;
    splitY = c.splitY;
    firstRow = c.firstRow;
    rowCount = c.rowCount;
    selectedCount = c.selectedCount;
    CellReferenceUtil.copyAll(c.rangeSets, rangeSets, t);
    cachedX = c.cachedX;
    cachedW = c.cachedW;
    cachedY = c.cachedY;
    cachedH = c.cachedH;
    cacheDirty = c.cacheDirty;
    zoom = c.zoom;
    scrollX = c.scrollX;
    scrollY = c.scrollY;
    // Exactly four entries each, one per pane.
    System.arraycopy(c.columnFirstPos, 0, columnFirstPos, 0, 4);
    System.arraycopy(c.rowFirstPos, 0, rowFirstPos, 0, 4);
    formulaView = c.formulaView;
    zerosShown = c.zerosShown;
    fillHandleShown = c.fillHandleShown;
    autoComplete = c.autoComplete;
    inCellEditing = c.inCellEditing;
    backgroundColor = c.backgroundColor;
    outsideColor = c.outsideColor;
    outlineSymbols = c.outlineSymbols;
    extendFormats = c.extendFormats;
    super.copyState(value, t);

    endUpdate(false);
  }

  void copyFrom(SheetView c)
  {
    // The context comes from CopyContext.obtain and goes back through release once the copy is
    // done.
    CopyInfo t = CopyContext.obtain();
    copy(c, t);
    t.release();
  }

  /**
	 * Get the parent REGION.
	 */
  Sheet2 getDocument()
  {
    return region;
  }

  /**
	 * Copy the range sets of another view.
	 */
  void copyRanges(SheetView src)
  {
    // Each pane's list copies from the matching list of src, all using one fresh CopyContext.
    CopyContext t = new CopyContext();
    for (int i = 0; i < 4; i++)
    {
      SelectionList dst = rangeSets[i];
      dst.copy(src.rangeSets[i], t);
    }

  }

  void resetCells()
  {
    for (int i = 0; i < 4; i++)
    {
      rangeSets[i].clear();
    }
  }

  /**
	 * Copy the split and cursor position from another view.
	 */
  public void copyPositionFrom(SheetView src, CopyContext t)
  {

    // Copies the split and edit position and all four selection lists, but not the maxima or
    // minima; nothing is clamped or notified.
    splitX = src.splitX;

    firstColumn = src.firstColumn;

    for (int i = 0; i < 4; i++)
    {
      SelectionList dst = rangeSets[i];
      dst.copy(src.rangeSets[i], t);
    }

    activeRange = src.activeRange;

    splitOffset.assign(src.splitOffset);

    editing = src.editing;
    editCommitted = src.editCommitted;

    splitY = src.splitY;
    firstRow = src.firstRow;
  }

  @Override
  public void clear()
  {
    for (int i = 0; i < 4; i++)
    {
      rangeSets[i].clear();
    }
  }

  void clearSelection()
  {
    // Uses -1 for the limits and counts where selectAll uses 100 and 0; fields only, so no
    // notification.
    trackingRows = false;
    splitVisible = false;
    verticalAlign = 0;
    scrollLimit = -1;
    defaultLimit = -1;
    rowCount = -1;
    selectedCount = -1;
    sticky = false;
  }

  void selectAll()
  {
    scrollLimit = 100;
    defaultLimit = 100;
    rowCount = 0;
    selectedCount = 0;
  }

  void initScrollLimit(short limit)
  {
    scrollLimit = limit;
  }

  public void clearEditFlag()
  {
    editCommitted = false;
  }

  public void commitEdit()
  {
    // Only while editing does the edit selection in list 0 become the selection of pane 3, which
    // is then made active. The offsets drop to 0, and markDirty makes the cached spans recompute
    // as zero.
    if (editing)
    {
      rangeSets[3].copy(rangeSets[0], new CopyContext());
    }
    splitOffset.setLocation(0, 0);
    editCommitted = false;
    editing = false;
    activeRange = 3;
    invalidate();
    markDirty();
  }

  /**
	 * Returns which panes hold the given cell while a split is edited,
	 * otherwise the active range index.
	 */
  public int visibilityFor(int column, int row)
  {
    // With splitOffset.y positive, bit 1 is set for columns before firstColumn + splitOffset.y;
    // otherwise bit 1 is set for every cell whenever splitOffset.x is positive. Bit 2 mirrors this
    // for rows against splitX + splitOffset.x. Example: offsets (2,3) with splitX and firstColumn
    // 0 give 3 for column 1 row 1, and 0 for column 5 row 5.
    if (editing)
    {
      int result = 0;
      if (splitOffset.y <= 0 ? splitOffset.x > 0 : column < firstColumn + splitOffset.y) result |= 1;
      if (splitOffset.x <= 0 ? splitOffset.y > 0 : row < splitX + splitOffset.x) result |= 2;
      return result;
    }
    return activeRange;
  }

  public int getEditState()
  {
    if (editing)
    {
      // While editing, the state comes from where the anchor of list 0 falls, not from
      // activeRange.
      SelectionList dst = rangeSets[0];
      return visibilityFor(dst.getAnchorRow(), dst.getAnchorCol());
    }
    return activeRange;
  }

  public int getColumnCount()
  {
    return columnCount;
  }

  public int getRowCount()
  {
    return rowCount;
  }

  public int getSelectedCount()
  {
    return selectedCount;
  }

  public int getMode()
  {
    return mode;
  }

  public int getVisibleWidthEnd()
  {
    // Example: splitX 2 with splitOffset.x 3 gives 5; an offset that is not positive gives 0.
    return splitOffset.x <= 0 ? 0 : splitOffset.x + splitX;
  }

  public int getVisibleHeightEnd()
  {
    // Pairs splitOffset.y with firstColumn, as clampRows does.
    return splitOffset.y <= 0 ? 0 : splitOffset.y + firstColumn;
  }

  public int getCursorRow()
  {
    // Bit 2 of the active pane selects splitX, otherwise splitY.
    return (activeRange & 2) != 0 ? splitX : splitY;
  }

  public int getCursorFor(int type)
  {
    return (type & 2) != 0 ? splitX : splitY;
  }

  public int getSplitX()
  {
    return splitX;
  }

  public int getSplitY()
  {
    return splitY;
  }

  public int getMaxColumn()
  {
    return maxColumn;
  }

  public int getMaxColumnFor(int type)
  {
    // Example: editing with splitX 2, offset 3 and bit 2 in type gives 4, the index just before
    // getVisibleWidthEnd.
    return editing && splitOffset.x > 0 && (type & 2) != 0 ? getVisibleWidthEnd() - 1 : maxColumn;
  }

  public int getMaxRow()
  {
    return maxRow;
  }

  public int getMaxRowFor(int type)
  {
    return editing && splitOffset.y > 0 && (type & 1) != 0 ? getVisibleHeightEnd() - 1 : maxRow;
  }

  public int getMinColumnWidth()
  {
    return minColumnWidth;
  }

  public int getColumnLimit(int type)
  {
    // While editing with a column offset, bit 2 of type gives splitX and other types the end of
    // the frozen span; otherwise the result is minColumnWidth.
    return editing && splitOffset.x > 0 ? (type & 2) != 0 ? splitX : getVisibleWidthEnd() : minColumnWidth;
  }

  public int getMinRowHeight()
  {
    return minRowHeight;
  }

  public int getRowLimit(int type)
  {
    return editing && splitOffset.y > 0 ? (type & 1) != 0 ? firstColumn : getVisibleHeightEnd() : minRowHeight;
  }

  public int getClampedMinColumn()
  {
    if (editing) getColumnLimit(getScrollMode());
    // refreshCache must run first so that cachedX and cachedW match the current split.
    refreshCache();
    int result = minColumnWidth;
    // Starts from minColumnWidth, is raised past a nonzero cached span, then capped at maxColumn.
    // Example: minimum 0, cachedX 2 and cachedW 3 give 5, or 4 when maxColumn is 4.
    if (cachedW != 0 && result < cachedX + cachedW)
      result = cachedX + cachedW;
    if (result > maxColumn)
      result = maxColumn;
    return result;
  }

  public int getClampedMinRow()
  {
    if (editing) getRowLimit(getScrollMode());
    refreshCache();
    int result = minRowHeight;
    // Same clamp on the row axis, using cachedY and cachedH.
    if (cachedH != 0 && result < cachedY + cachedH)
      result = cachedY + cachedH;
    if (result > maxRow)
      result = maxRow;
    return result;
  }

  public int getScrollLimit()
  {
    return scrollLimit;
  }

  public int getScrollMode()
  {
    // Gives 1 for a column offset only and 3 for both. It gives 2 whenever splitOffset.x is 0,
    // including when there are no offsets at all.
    return splitOffset.x != 0 ? splitOffset.y != 0 ? 3 : 1 : 2;
  }

  public SelectionList getActiveCell()
  {
    // While editing, list 0 replaces the pane list for every caller of the range getters.
    return rangeSets[editing ? 0 : activeRange];
  }

  public SelectionList getRangeSetForIndex(int index)
  {
    return rangeSets[editing ? 0 : index];
  }

  public short getHorizontalAlign()
  {
    return horizontalAlign;
  }

  public short getVerticalAlign()
  {
    return verticalAlign;
  }

  public short getWrapMode()
  {
    return wrapMode;
  }

  public Point2 getViewport()
  {
    return (Point2) splitOffset.clone();
  }

  public int getRowSpan()
  {
    return splitOffset.x;
  }

  public int getColumnSpan()
  {
    return splitOffset.y;
  }

  public int getFirstColumnForView()
  {
    // Bit 1 of the active pane selects firstColumn, otherwise firstRow.
    return (activeRange & 1) != 0 ? firstColumn : firstRow;
  }

  public int getFirstColumnFor(int type)
  {
    return (type & 1) != 0 ? firstColumn : firstRow;
  }

  public int getFirstColumn()
  {
    return firstColumn;
  }

  public int getFirstRow()
  {
    return firstRow;
  }

  /**
	 * Restore this window to its initial state.
	 */
  public void reset()
  {
    // Fields are assigned directly, without invalidate, so reset itself notifies no listener.
    // resetting is true only while reset runs.
    resetting = true;
    clear();

    active = false;
    held = false;
    sticky = false;
    pinned = false;
    rightToLeft = false;
    anyHidden = true;
    splitVisible = true;
    trackingRows = true;
    dirty = true;
    enabled = true;
    autoFit = false;
    scrollable = true;
    clipped = true;
    selectable = true;
    merged = true;
    multiline = true;
    resizable = true;
    movable = true;
    wrapped = true;
    frozen = true;
    edited = true;
    locked = false;
    draggable = true;
    hidden = false;
    shrinkable = true;
    gridVisible = true;
    calcOnly = false;
    bordered = true;

    verticalAlign = 2;
    horizontalAlign = 2;
    wrapMode = 2;

    minColumnWidth = 0;
    minRowHeight = 0;
    // These maxima bound splitX, firstColumn and the offsets in the clamp methods.
    maxColumn = 16383;
    maxRow = 1048575;

    splitX = 0;
    firstColumn = 0;
    splitY = 0;
    firstRow = 0;
    splitOffset.setLocation(0, 0);
    editing = false;
    editCommitted = false;

    scrollLimit = 100;
    defaultLimit = 100;

    columnCount = 1;
    mode = 2;

    activeRange = 3;
    // Each pane starts with cell (0,0) selected, and pane 3 starts active.
    for (int i = 0; i < 4; i++)
    {
      rangeSets[i].selectCell(0, 0);
    }

    cacheDirty = false;
    cachedX = 0;
    cachedY = 0;
    cachedW = 0;
    cachedH = 0;

    rowCount = -1;
    selectedCount = -1;

    resetting = false;

  }

  public boolean isFrozen()
  {
    return frozen;
  }

  public boolean isGridVisible()
  {
    return gridVisible;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public boolean isDraggable()
  {
    return draggable;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public boolean isSelectable()
  {
    return selectable;
  }

  public boolean isResizable()
  {
    return resizable;
  }

  public boolean isMovable()
  {
    return movable;
  }

  public boolean isWrapped()
  {
    return wrapped;
  }

  public boolean isMerged()
  {
    return merged;
  }

  public boolean isShrinkable()
  {
    return shrinkable;
  }

  public boolean isClipped()
  {
    return clipped;
  }

  public boolean isMultiline()
  {
    return multiline;
  }

  public boolean isEdited()
  {
    return edited;
  }

  public boolean isBordered()
  {
    return bordered;
  }

  public boolean isEditing()
  {
    return editing;
  }

  public boolean isEditCommitted()
  {
    return editCommitted;
  }

  public boolean isAutoFit()
  {
    return autoFit;
  }

  public boolean isCalcOnly()
  {
    return calcOnly;
  }

  public boolean isTrackingRows()
  {
    return trackingRows;
  }

  public boolean isColumnHiddenState(int type)
  {
    // Uses bit 0 of type together with trackingRows; LayoutMetrics passes its zoomNumerator as
    // type.
    return trackingRows && (type & 1) != 0;
  }

  public boolean isRightToLeft()
  {
    return rightToLeft;
  }

  /** true when the pane paints its grid lines (the painter reads it through VisibilityState) */
  public boolean isAnyHidden()
  {
    return anyHidden && gridVisible;
  }

  public boolean isScrollable()
  {
    return scrollable;
  }

  public boolean isSplitVisible()
  {
    return splitVisible;
  }

  public boolean isRowHiddenState(int type)
  {
    // Uses bit 1 of type together with splitVisible.
    return splitVisible && (type & 2) != 0;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public boolean hasSpans()
  {
    return splitOffset.x > 0 || splitOffset.y > 0;
  }

  public boolean hasSplitX()
  {
    return splitOffset.x > 0;
  }

  public boolean hasSplitY()
  {
    return splitOffset.y > 0;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isRowFlagged(int type)
  {
    // Each axis passes when its bit is in type or the matching offset is positive. Type 3 is
    // always true; type 0 is true only when both offsets are positive.
    return ((type & 1) != 0 || splitOffset.y > 0) &&
        ((type & 2) != 0 || splitOffset.x > 0);
  }

  public void setFrozen(boolean frozen)
  {
    this.frozen = frozen;
    invalidate();
  }

  public void setGridVisible(boolean visible)
  {
    this.gridVisible = visible;
    invalidate();
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
    invalidate();
  }

  public void setDraggable(boolean draggable)
  {
    this.draggable = draggable;
    invalidate();
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
    invalidate();
  }

  public void setSelectable(boolean selectable)
  {
    this.selectable = selectable;
    invalidate();
  }

  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
    invalidate();
  }

  public void setMovable(boolean movable)
  {
    this.movable = movable;
    invalidate();
  }

  public void setMerged(boolean merged)
  {
    this.merged = merged;
    invalidate();
  }

  public void setShrinkable(boolean shrinkable)
  {
    this.shrinkable = shrinkable;
    invalidate();
  }

  public void setClipped(boolean clipped)
  {
    this.clipped = clipped;
    invalidate();
  }

  public void setMultiline(boolean multiline)
  {
    this.multiline = multiline;
    invalidate();
  }

  public void setEdited(boolean edited)
  {
    this.edited = edited;
    invalidate();
  }

  public void setColumnCount(int columns)
  {
    this.columnCount = columns;
    invalidate();
  }

  public void setRowCount(int rows, boolean editing)
  {
    this.rowCount = rows;
  }

  public void setSelectedCount(int selectedCount)
  {
    this.selectedCount = selectedCount;
  }

  public void setBordered(boolean bordered)
  {
    this.bordered = bordered;
    invalidate();
  }

  public void setMode(int mode)
  {
    this.mode = mode;
    invalidate();
  }

  public void setSplitPosition(int column, int row, boolean committed)
  {
    // Offsets are taken relative to splitX and firstColumn before firstRow and splitY are
    // replaced; x receives row - splitX and y receives column - firstColumn. Example: splitX 0,
    // firstColumn 0, column 3 and row 2 give offsets (2,3).
    splitOffset.setLocation(row - splitX, column - firstColumn);
    firstRow = column;
    splitY = row;

    // Entering editing from a pane other than 0 carries that pane's selection into list 0, the
    // list used while editing.
    if (!editing && activeRange != 0)
    {
      SelectionList dst = rangeSets[0];
      dst.copy(rangeSets[activeRange], new CopyContext());
    }

    editing = true;
    editCommitted = !committed;
    invalidate();

    // Clamped after editing is set, so the offset branches of both clamps apply.
    clampRows();
    clampColumns();
  }

  void applySplit(int responseFlags, int splitValue)
  {
    // splitY is set when bit 2 is clear. splitX is set when bit 2 is set or there is no column
    // offset, so flags 0 with no offset set both.
    if ((responseFlags & (2)) == 0)
      splitY = splitValue;
    if ((responseFlags & (2)) != 0 || splitOffset.x == 0)
      splitX = splitValue;
  }

  boolean applySplitChecked(int responseFlags, int splitValue)
  {
    applySplit(responseFlags, splitValue);
    // Returns true when clampColumns had to change a value.
    return clampColumns();
  }

  void setSplitX(int v)
  {
    splitX = v;
  }

  void setSplitY(int v)
  {
    splitY = v;
  }

  public void setMaxColumn(int column)
  {
    this.maxColumn = column;
    // A frozen span wider than the new maximum ends editing through commitEdit before the clamp
    // runs.
    if (editing && splitOffset.x > column)
      commitEdit();
    clampColumns();
    invalidate();
  }

  public void setMaxRow(int row)
  {
    this.maxRow = row;
    if (editing && splitOffset.y > row)
      commitEdit();
    clampRows();
    invalidate();
  }

  public void setMinColumnWidth(int columns)
  {
    minColumnWidth = columns;
    clampColumns();
    invalidate();
  }

  public void setMinRowHeight(int rows)
  {
    minRowHeight = rows;
    clampRows();
    invalidate();
  }

  public void setActiveIndex(int index)
  {
    if (activeRange != index)
    {
      activeRange = index;
      invalidate();
    }
  }

  public void setCalcOnly(boolean calcOnly)
  {
    // Does nothing, not even notify, when the value is unchanged; ranges are normalized only when
    // turning the flag on.
    if (this.calcOnly != calcOnly)
    {
      this.calcOnly = calcOnly;
      if (calcOnly)
      {
        for (int i = 0; i < 4; i++)
        {
          rangeSets[i].normalizeRanges();
        }
      }
      invalidate();
    }
  }

  public void setScrollLimit(int scrollLimit)
  {
    // The cast keeps only the low 16 bits, so values beyond the short range wrap.
    this.scrollLimit = (short) scrollLimit;
    requestUpdate(0x1000);
  }

  public void setTrackingRows(boolean trackingRows)
  {
    this.trackingRows = trackingRows;
    invalidate();
  }

  public void setRightToLeft(boolean rightToLeft)
  {
    this.rightToLeft = rightToLeft;
    invalidate();
  }

  public void setAnyHidden(boolean anyHidden)
  {
    this.anyHidden = anyHidden;
    invalidate();
  }

  public void setHorizontalAlign(short align)
  {
    this.horizontalAlign = align;
    invalidate();
  }

  public void setScrollable(boolean scrollable)
  {
    this.scrollable = scrollable;
    invalidate();
  }

  public void setSplitVisible(boolean splitVisible)
  {
    this.splitVisible = splitVisible;
    invalidate();
  }

  public void setVerticalAlign(short align)
  {
    this.verticalAlign = align;
    invalidate();
  }

  public void setWrapMode(short mode)
  {
    this.wrapMode = mode;
    invalidate();
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
    invalidate();
  }

  public void setSplitOffsets(int right, int left)
  {
    if (editing)
    {
      // getEditState is read while editing is still true, so the new active pane is the one
      // holding the edit anchor. List 0 is copied into that pane unless the pane is 0 itself.
      activeRange = getEditState();
      if (activeRange != 0)
      {
        rangeSets[activeRange].copy(rangeSets[0], new CopyContext());
      }
    }
    splitOffset.setLocation(right, left);
    editCommitted = false;
    editing = false;
    invalidate();
    markDirty();
  }

  public void setSplitYClamped(int v)
  {
    splitY = v;
    clampColumns();
    invalidate();
  }

  public void setFirstRow(int v)
  {
    firstRow = v;
    clampRows();
    invalidate();
  }

  void applyFirstCell(int responseFlags, int cellValue)
  {
    // Mirror of applySplit on the row axis: firstRow is set when bit 1 is clear, and firstColumn
    // when bit 1 is set or splitOffset.y is 0.
    if ((responseFlags & (1)) == 0)
      this.firstRow = cellValue;
    if ((responseFlags & (1)) != 0 || splitOffset.y == 0)
      firstColumn = cellValue;

  }

  boolean applyFirstCellChecked(int responseFlags, int cellValue)
  {
    applyFirstCell(responseFlags, cellValue);
    return clampRows();
  }

  void setFirstColumnRaw(int v)
  {
    firstColumn = v;
  }

  void setFirstRowRaw(int v)
  {
    firstRow = v;
  }

  /**
	 * Keeps the column split values inside the allowed limits.
	 */
  private boolean clampColumns()
  {
    boolean result = false;

    // maxColumn is raised to the minimum first, so the range for splitX below is never empty.
    if (maxColumn < minColumnWidth)
    {
      maxColumn = minColumnWidth;
      result = true;
    }

    if (splitX < minColumnWidth)
    {
      splitX = minColumnWidth;
      result = true;
    } else if (splitX > maxColumn)
    {
      splitX = maxColumn;
      result = true;
    }

    if (editing)
    {
      if (splitOffset.x > 0)
      {
        // The frozen span may not run past maxColumn. Example: minimum 0, maximum 10, splitX 8 and
        // offset 5 cut the offset to 2; a splitY below 2 then rises to 2.
        if (splitOffset.x > maxColumn - splitX)
        {
          splitOffset.x = maxColumn - splitX;
          result = true;
        }

        int lowest = splitOffset.x;

        // Reached only when splitX equals maxColumn; the offset becomes 0 and splitY falls back to
        // minColumnWidth as its floor.
        if (splitOffset.x <= 0)
        {
          splitOffset.x = 0;
          lowest = minColumnWidth;
          result = true;
        }

        if (splitY < lowest)
        {
          splitY = lowest;
          result = true;
        } else if (splitY > maxColumn)
        {
          splitY = maxColumn;
          result = true;
        }
      }
    }
    // markDirty runs on every call, changed or not, so the cached spans follow the clamped values.
    markDirty();
    return result;
  }

  /**
	 * Keeps the row split values inside the allowed limits.
	 */
  private boolean clampRows()
  {
    boolean result = false;

    if (maxRow < minRowHeight)
    {
      maxRow = minRowHeight;
      result = true;
    }

    // Same steps as clampColumns, with firstColumn, splitOffset.y and firstRow checked against
    // minRowHeight and maxRow.
    if (firstColumn < minRowHeight)
    {
      firstColumn = minRowHeight;
      result = true;
    } else if (firstColumn > maxRow)
    {
      firstColumn = maxRow;
      result = true;
    }

    if (editing)
    {
      if (splitOffset.y > 0)
      {
        if (splitOffset.y > maxRow - firstColumn)
        {
          splitOffset.y = maxRow - firstColumn;
          result = true;
        }

        int lowest = splitOffset.y;

        if (splitOffset.y <= 0)
        {
          splitOffset.y = 0;
          lowest = minRowHeight;
          result = true;
        }

        if (firstRow < lowest)
        {
          firstRow = lowest;
          result = true;
        } else if (firstRow > maxRow)
        {
          result = true;
          firstRow = maxRow;
        }
      }
    }
    markDirty();
    return result;
  }

  protected final void invalidate()
  {
    // Flag 0 still counts as a pending update while deferred, though it adds nothing to
    // pendingMask.
    requestUpdate(0);
  }

  /**
	 * Notifies at once, or collects the flags while an update is in progress.
	 */
  protected final void requestUpdate(int flags)
  {
    // Deferred flags are ORed together, so several requests arrive as one notification carrying
    // their union.
    if (updateDepth == 0)
    {
      notifyChanged(flags);
    } else
    {
      pendingUpdate = true;
      pendingMask |= flags;
    }
  }

  protected void notifyChanged(int flags)
  {
    // While the workbook is suspended or loading, the notification is dropped rather than queued.
    // The listener always sees bit 8 added.
    if (region.workbook.suspendDepth == 0 && !region.workbook.isLoading())
    {
      SheetListener listener = selection.getListener();
      if (listener != null)
      {
        listener.onLayout(flags | 8, 0, 0, 0, 0, 0, 0, 0);
      }
      // Only a mask of exactly 256 triggers activeSheetChanged; a collected mask of 258 does not.
      if (flags == 256 && selection.getActiveSheet() == region)
        selection.activeSheetChanged();
    }
  }

  public void beginUpdate()
  {
    // Only the outermost call clears the pending state; nested calls just count.
    if (updateDepth++ == 0)
    {
      pendingUpdate = false;
      pendingMask = 0;
    }
  }

  public void endUpdate(boolean notifyListener)
  {
    if (--updateDepth == 0)
    {
      // With notifyListener false the collected flags are discarded. pendingMask keeps its value
      // until the next outermost beginUpdate clears it.
      if (notifyListener && pendingUpdate)
      {
        notifyChanged(pendingMask);
      }
      pendingUpdate = false;
    }
  }

  public void markDirty()
  {
    cacheDirty = true;
  }

  /**
	 * Recomputes the cached split values when they are marked dirty.
	 */
  public void refreshCache()
  {
    // When not editing, only the spans are zeroed; cachedX and cachedY keep their previous values.
    if (cacheDirty)
    {
      cachedH = 0;
      cachedW = 0;

      if (editing)
      {
        cachedY = 0;

        cachedX = 0;

        if (splitOffset.x > 0)
        {
          cachedX = splitX;
          cachedW = splitOffset.x;
        }

        if (splitOffset.y > 0)
        {
          cachedY = firstColumn;
          cachedH = splitOffset.y;
        }
      }
      cacheDirty = false;
    }
  }

  public int getCachedX()
  {
    refreshCache();
    return cachedX;
  }

  public int getCachedW()
  {
    refreshCache();
    return cachedW;
  }

  public int getCachedY()
  {
    refreshCache();
    return cachedY;
  }

  public int getCachedH()
  {
    refreshCache();
    return cachedH;
  }

  public void setCachedX(int v)
  {
    // Refreshing first keeps a pending recompute from overwriting the value just written; the same
    // holds for the other cached setters.
    refreshCache();
    cachedX = v;
  }

  public void setCachedW(int v)
  {
    refreshCache();
    cachedW = v;
  }

  public void setCachedY(int v)
  {
    refreshCache();
    cachedY = v;
  }

  public void setCachedH(int v)
  {
    refreshCache();
    cachedH = v;
  }

  public boolean isTextOverflowAllowed()
  {
    return movable && region.hasOption(134217728);
  }

  boolean isFrozenByOwner()
  {
    return active;
  }

  boolean isHeld()
  {
    return held;
  }

  boolean isSticky()
  {
    return sticky;
  }

  boolean isPinned()
  {
    return pinned;
  }

  short getDefaultLimit()
  {
    return defaultLimit;
  }

  void setActive(boolean isActive, boolean notify)
  {
    // Acts only on a change. With notify, activating copies the selection lists from the view of
    // the currently active sheet when that is another sheet; deactivating calls
    // selection.deactivate.
    if (active != isActive)
    {
      active = isActive;
      if (notify)
      {
        if (isActive)
        {
          Sheet2 activeResult = selection.getActiveSheet();
          if (activeResult != region)
            copyRanges(activeResult.viewOrDefault(selection));
        } else
        {
          selection.deactivate();
        }
      }
    }
  }

  void setRangeSet(int index, SelectionList v)
  {
    rangeSets[index] = v;
  }

  SelectionModel getOwner()
  {
    return selection;
  }

  SheetListener getOwnerView()
  {
    return selection != null ? selection.getListener() : null;
  }

  @Override
  int getBaseFlags()
  {
    return baseFlags;
  }

  @Override
  void initialize()
  {
    for (int i = 0; i < 4; i++)
    {
      // Each pane selects the cell at (minRowHeight, minColumnWidth). Only the sheet at index 0
      // starts active, and no notification is sent.
      rangeSets[i].selectCell(minRowHeight, minColumnWidth);
    }
    setActive(region.getSheetIndex() == 0, false);
  }

  void initState(boolean flag1, boolean flag2, boolean flag3, boolean flag4,
                 boolean flag5, boolean flag6, boolean flag7, boolean flag8,
                 boolean flag9, int column, int split, ReadContext entry)
  {
    rightToLeft = flag1;
    anyHidden = flag2;
    editing = flag3;
    dirty = flag4;
    enabled = flag5;
    autoFit = flag6;
    scrollable = flag7;
    editCommitted = flag8;
    active = flag9;
    firstColumn = column;
    // cachedY and cachedX mirror the read values directly and the cache is not marked dirty, so
    // they stand until the next markDirty.
    cachedY = column;
    splitX = split;
    cachedX = split;
  }

  void initStateExtended(boolean flag1, boolean flag2, boolean flag3, boolean flag4,
                         boolean flag5, boolean flag6, boolean flag7, boolean flag8,
                         boolean flag9, boolean flag10, int column,
                         int split, ReadContext entry)
  {
    rightToLeft = flag1;
    anyHidden = flag2;
    trackingRows = flag3;
    // flag3 sets both trackingRows and splitVisible.
    splitVisible = flag3;
    editing = flag4;
    dirty = flag5;
    enabled = flag6;
    autoFit = flag7;
    scrollable = flag8;
    editCommitted = flag9;
    active = flag10;
    firstColumn = column;
    cachedY = column;

    splitX = split;
    cachedX = split;
  }

  void setLockFlags(boolean held1, boolean sticky1)
  {
    held = held1;
    sticky = sticky1;
  }

  void setDefaultLimit(short limit, boolean p)
  {
    defaultLimit = limit;
    pinned = p;
  }

  void restoreState(int fmtA, int fmtB, int max_columns, int max_rows,
                    short vAlign, short hAlign, short wMode, boolean bool1,
                    boolean bool2, boolean bool3, boolean bool4, boolean bool5,
                    boolean bool6, boolean bool7, boolean bool8, boolean bool9,
                    boolean bool10, boolean bool11, boolean bool12,
                    boolean bool13, ReadContext entry)
  {
    LayoutSettings s = getDocument().getWorkbook().getStyleFromIndex();

    // Both counts go through the workbook's LayoutSettings.resolve with 1 and 2, the values reset
    // gives them. All fields are set directly, so nothing is clamped or notified.
    columnCount = s.resolve(fmtA, 1);
    mode = s.resolve(fmtB, 2);

    maxColumn = max_columns;
    maxRow = max_rows;

    verticalAlign = vAlign;
    horizontalAlign = hAlign;
    wrapMode = wMode;

    clipped = bool1;
    selectable = bool2;
    merged = bool3;
    multiline = bool4;
    resizable = bool5;
    movable = bool6;
    splitVisible = bool7;
    trackingRows = bool8;
    frozen = bool9;
    edited = bool10;
    calcOnly = bool11;
    draggable = bool12;
    bordered = bool13;
  }

  public void applyLayout(boolean activeEdit, boolean commit, int offX,
                          int offY, int sx, int sy, int onoff)
  {
    // setSplitState also makes onoff the active pane. A true activeEdit enters editing directly.
    // Otherwise setSplitOffsets runs, which replaces the active pane with getEditState if the view
    // was editing, ends editing and notifies.
    setSplitState(offX, offY, sx, sy, onoff, null);
    if (activeEdit)
    {
      editing = true;
      editCommitted = commit;
    } else
    {
      setSplitOffsets(offX, offY);
    }
  }

  void setSplitState(int spanX, int spanY, int spy, int split, int index,
                     ReadContext entry)
  {
    splitOffset.x = spanX;
    splitOffset.y = spanY;
    firstRow = spy;
    splitY = split;
    activeRange = index;
    // The cached spans mirror the offsets without markDirty.
    cachedH = splitOffset.y;
    cachedW = splitOffset.x;
  }

  void setMinSize(int minX, int minY, ReadContext aux)
  {
    minColumnWidth = minX;
    minRowHeight = minY;
  }

  void setCounts(int col, int row, ReadContext aux)
  {
    columnCount = col;
    mode = row;
  }

  void restoreFlags(boolean flag1, boolean flag2, boolean flag3, ReadContext aux)
  {
    hidden = flag1;
    shrinkable = flag2;
    gridVisible = flag3;
  }

  void resetMax(ReadContext aux)
  {
    maxColumn = 0;
    maxRow = 0;
  }

  void setScrollLimitRaw(short v, ReadContext aux)
  {
    scrollLimit = v;
  }

  public Cell2 getLastCellPosition()
  {
    return new Cell2(getFirstRow(), getSplitY());
  }

  /**
	 * Get the active cell position of a range set.
	 */
  public Cell2 getCellPosition(int type)
  {
    SelectionList pair = rangeSets[type];
    return new Cell2(pair.getAnchorRow(), pair.getAnchorCol());
  }

  /**
	 * Find the last range containing the active cell.
	 */
  public int findRangeIndex(int type)
  {
    SelectionList pair = rangeSets[type];
    Cell2 c = getCellPosition(type);

    // Searches from the last range back, so the latest listed range containing the anchor wins.
    // The result is 0 when no range contains it, the same value as a match at the first index.
    for (int i = pair.size() - 1; i >= 0; --i)
    {
      final Range t = pair.get(i);
      if (t.contains(c))
        return i;
    }
    return 0;
  }

  public Range[] getRanges(int type)
  {
    final Range[] rv;

    SelectionList rs = rangeSets[type];

    // A new array each call, filled in list order.
    rv = new Range[rs.size()];
    for (int i = 0; i < rv.length; i++)
      rv[i] = rs.get(i);
    return rv;
  }

  public SelectionList getRangeSetAt(int index)
  {
    return rangeSets[editing ? 0 : index];
  }

  /*
   * Window settings of the view as the painter and the grid controller read them (zoom, scroll
   * position and first line of each pane, split and frozen panes, display options, the editing
   * permissions) and the cell selection of each pane.
   */

  private short zoom = 100;
  private int scrollX;
  private int scrollY;
  private final int[] columnFirstPos = new int[4];
  private final int[] rowFirstPos = new int[4];
  private boolean formulaView;
  private boolean zerosShown = true;
  private boolean fillHandleShown = true;
  private boolean autoComplete = true;
  private boolean inCellEditing = true;
  private int backgroundColor = 1;
  private int outsideColor = 22;
  /** the outline symbols (level buttons and brackets) are shown beside the headings */
  private boolean outlineSymbols = true;
  /** filling or entering data next to a formatted list extends its formats and formulas */
  private boolean extendFormats = true;

  public Sheet2 getRegion()
  {
    return region;
  }

  /** true when the outline symbols are shown, so the layout reserves the outline band */
  public boolean isActiveCellBlocked()
  {
    return outlineSymbols;
  }

  /** true when a fill next to a formatted list extends its formats */
  public boolean isExtendFormats()
  {
    return extendFormats;
  }

  /** the zoom in percent */
  public short getZoom()
  {
    return zoom;
  }

  public void setZoom(short zoom)
  {
    if (this.zoom != zoom)
    {
      this.zoom = zoom;
      requestUpdate(2);
    }
  }

  public int getScrollX()
  {
    return scrollX;
  }

  public void setScrollX(int x, boolean notify)
  {
    scrollX = x;
    if (notify)
      requestUpdate(4);
  }

  public int getScrollY()
  {
    return scrollY;
  }

  public void setScrollY(int y)
  {
    scrollY = y;
  }

  /**
   * Back to the top left of the sheet in every pane.
   */
  public void clearScroll()
  {
    scrollX = 0;
    scrollY = 0;
    // Sets fields only; no update is requested.
    for (int i = 0; i < 4; i++)
    {
      columnFirstPos[i] = 0;
      rowFirstPos[i] = 0;
    }
  }

  /** the first column a pane shows */
  public int getColumnFirstPos(int pane)
  {
    return columnFirstPos[pane & 3];
  }

  /** the pane beside it (in the same band of rows, pane ^ 2) scrolls with it */
  public void setColumnFirstPos(int pane, int col)
  {
    columnFirstPos[pane & 3] = col;
    // Example: pane 1 also sets pane 3, and pane 0 also sets pane 2.
    columnFirstPos[(pane ^ 2) & 3] = col;
  }

  /** the first row a pane shows */
  public int getRowFirstPos(int pane)
  {
    return rowFirstPos[pane & 3];
  }

  /** the pane above or below it (in the same band of columns, pane ^ 1) scrolls with it */
  public void setRowFirstPos(int pane, int row)
  {
    rowFirstPos[pane & 3] = row;
    // Example: pane 2 also sets pane 3, and pane 0 also sets pane 1.
    rowFirstPos[(pane ^ 1) & 3] = row;
  }

  public int getLeftColumn()
  {
    return getFirstColumn();
  }

  public int getTopRow()
  {
    return getFirstRow();
  }

  /**
   * The rows frozen at the top of a pane (the painter's row axis): panes frozen at a cell
   * (setSplitPosition, the editing state) keep their counts in splitOffset, x the columns and y the
   * rows; a movable split keeps its offsets there in twips.
   */
  public int getColumnFrozenCount(int pane)
  {
    return isEditing() ? splitOffset.y : 0;
  }

  /** the columns frozen at the left of a pane */
  public int getRowFrozenCount(int pane)
  {
    return isEditing() ? splitOffset.x : 0;
  }

  /** the row a movable split stands at in twips, 0 for none */
  public int getColumnSplitPos(int pane)
  {
    return isEditing() ? 0 : splitOffset.y;
  }

  public int getRowSplitPos(int pane)
  {
    return isEditing() ? 0 : splitOffset.x;
  }

  public boolean hasVerticalSplit()
  {
    return splitOffset.x > 0;
  }

  public boolean hasHorizontalSplit()
  {
    return splitOffset.y > 0;
  }

  public boolean isSplit()
  {
    return hasVerticalSplit() || hasHorizontalSplit();
  }

  public boolean hasFrozenPanes()
  {
    return isEditing();
  }

  public int frozenRow()
  {
    return isEditing() ? splitOffset.y : 0;
  }

  public int frozenCol()
  {
    return isEditing() ? splitOffset.x : 0;
  }

  public int getColumnLimit()
  {
    return getMaxColumn();
  }

  public int getRowLimit()
  {
    return getMaxRow();
  }

  /** the last row and column a move may reach */
  public int limit()
  {
    return getScrollLimit();
  }

  public boolean isFormulaView()
  {
    return formulaView;
  }

  public void setFormulaView(boolean formulaView)
  {
    this.formulaView = formulaView;
  }

  public boolean showZeros()
  {
    return zerosShown;
  }

  public void setShowZeros(boolean show)
  {
    zerosShown = show;
  }

  public boolean showFillHandle()
  {
    return fillHandleShown;
  }

  public void setShowFillHandle(boolean show)
  {
    fillHandleShown = show;
  }

  /** palette index of the cell background, 1 for the default */
  public int getBackgroundColor()
  {
    return backgroundColor;
  }

  public void setBackgroundColor(int color)
  {
    backgroundColor = color;
  }

  /** palette index of the area beyond the last row and column */
  public int getOutsideColor()
  {
    return outsideColor;
  }

  public void setOutsideColor(int color)
  {
    outsideColor = color;
  }

  public void repaint(int flags)
  {
    requestUpdate(flags);
  }

  // editing permissions: a protected (locked) view allows no changes

  public boolean allowsKeys()
  {
    return isEnabled();
  }

  public boolean allowsSelection()
  {
    return isSelectable();
  }

  public boolean allowsArrowKeys()
  {
    return isEnabled() && isSelectable();
  }

  public boolean allowsTab()
  {
    return isEnabled() && isSelectable();
  }

  public boolean allowsDelete()
  {
    return isEnabled() && !isLocked();
  }

  public boolean allowsFormulaEntry()
  {
    return !isLocked();
  }

  public boolean allowsObjectEditing()
  {
    return !isLocked();
  }

  /** a view that takes input warns when a locked cell is edited */
  public boolean warnsLocked()
  {
    return isEnabled();
  }

  public boolean autoCompletes()
  {
    return autoComplete;
  }

  public void setAutoComplete(boolean autoComplete)
  {
    this.autoComplete = autoComplete;
  }

  /** cells are edited in place, not only in the formula bar */
  public boolean usesInCellEditor()
  {
    return inCellEditing;
  }

  public void setInCellEditing(boolean inCell)
  {
    inCellEditing = inCell;
  }

  public int editMode()
  {
    return getMode();
  }

  /** the font a cell editor starts with: the workbook's default font */
  public com.mirafen.textlayout.CellFormat editorFont()
  {
    return region.workbook.getFormatAt(0);
  }

  // panes and their selections

  /** the active pane */
  public int pane()
  {
    return activeRange;
  }

  /**
   * The pane that shows the cell: with a split, the bottom panes hold the rows from the split
   * on and the right panes the columns from the split on.
   */
  public int paneAt(int row, int col)
  {
    // Without any split, the active pane answers for every cell. Example: with both splits, splitY
    // 5 and splitX 3, row 6 column 2 lies in pane 2 and row 6 column 4 in pane 3.
    if (!isSplit())
      return activeRange;
    int pane = 0;
    if (hasHorizontalSplit() && row >= getSplitY())
      pane |= 2;
    if (hasVerticalSplit() && col >= getSplitX())
      pane |= 1;
    return pane;
  }

  /** the cell selection of the active pane */
  public SelectionList selection()
  {
    // The & 3 keeps the index inside the four lists.
    return rangeSets[activeRange & 3];
  }

  public void setSelection(int pane, SelectionList selection)
  {
    rangeSets[pane & 3] = selection;
    // Flag 256 alone, when not deferred and this sheet is the active one, also reaches
    // selection.activeSheetChanged.
    requestUpdate(256);
  }
}
