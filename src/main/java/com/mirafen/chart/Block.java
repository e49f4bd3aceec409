/*
 * Keeps the state of one node: a numeric kind code, flags, sizes, text format, style, frame,
 * chart-group settings and a sorted list of CellBorderInfo children. Most predicates combine the
 * kind code with these flags and with state of the worksheet and workbook reached through
 * sheet.getWorksheet(). Checked setters notify the worksheet through notifyLayout, notifyRender or
 * markDirty, and only when the value changes. Raw setters write the value and send nothing. Copies
 * are made through the copy constructor and copyFrom, which copies scalars and deep-copies or
 * duplicates the owned parts through Helpers.
 */
package com.mirafen.chart;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

public class Block
    extends AbstractArray {

  /**
   * Owning sheet; getSheetData, getConfig and every method built on them dereference it, so it
   * must be assigned before any of those run.
   */
  private SheetState sheet;
  /**
   * sorted starts false and the others default to false; resetDefaults later sets editable and
   * visible to true.
   */
  public boolean sorted = false, selected, expanded, locked, visible, editable,
      merged;
  /**
   * Numeric kind code tested against the values 0 to 13 by the predicates, compare and canRender;
   * only setKind and copyFrom write it.
   */
  private short kind;
  public int width, height, sortOrder = -1, top, indent, padding;
  /**
   * Children kept in sorted order: addChild re-sorts after each insertion.
   */
  private NestedArray children;
  public BlockStyle format;
  public BlockFormat textFormat;
  /**
   * Holds the four borders plus visible and modified state; hasFrame and canEdit read it.
   */
  public ChartState frame;
  /**
   * A level of -1 marks the node as unset (see isUnset); resetDefaults restores that value.
   */
  public int level, fontSize;
  public float scale;

  Block(SheetState sheet) {
    // The sheet is assigned first because building format calls getSheetData(), which goes through
    // sheet.
    this.sheet = sheet;
    children = new NestedArray(CellBorderInfo.class);
    format = new BlockStyle(getSheetData());
    textFormat = new BlockFormat(this);
    frame = new ChartState(this);
  }

  /**
   * Used by createCopy; only the superclass constructor runs here, so this body builds none of the
   * owned parts.
   */
  protected
    Block(Block source, CopyInfo copyInfo) {
    super(source, copyInfo);
  }

  @Override
  public CellArray createCopy(CopyInfo copyInfo) {
    return new Block(this, copyInfo);
  }

  @Override
  protected
    void copyFrom(CopyableValue value, CopyInfo copyInfo) {
    // Copies every scalar field one by one, so a new field needs its own line here to survive a
    // copy. The owned format, textFormat and frame are deep-copied with Helpers.copy before
    // super.copyFrom runs; children and sheet are then taken through Helpers.duplicate.
    final Block source = (Block) value;
    kind = source.kind;
    selected = source.selected;
    expanded = source.expanded;
    locked = source.locked;
    visible = source.visible;
    editable = source.editable;
    merged = source.merged;
    width = source.width;
    height = source.height;
    top = source.top;
    indent = source.indent;
    padding = source.padding;
    level = source.level;
    fontSize = source.fontSize;
    scale = source.scale;
    stacked = source.stacked;
    percent = source.percent;
    varyColors = source.varyColors;
    byColumn = source.byColumn;
    blended = source.blended;
    altLayout = source.altLayout;
    gap = source.gap;
    sizePercent = source.sizePercent;
    offset = source.offset;
    donutHole = source.donutHole;
    startAngle = source.startAngle;
    axisLabels = source.axisLabels;
    filled = source.filled;
    format = (BlockStyle) Helpers.copy((CopyableValue) source.format,
                                                       copyInfo);
    textFormat = (BlockFormat)
        Helpers.copy(source.textFormat, copyInfo);
    frame = (ChartState)
        Helpers.copy(source.frame, copyInfo);
    super.copyFrom(value, copyInfo);
    children = (NestedArray) Helpers.duplicate(source.
        children, copyInfo);
    sheet = (SheetState)
        Helpers.duplicate((com.mirafen.collation.Copyable) source.sheet, copyInfo);
  }

  @Override
  public int compare(CopyableValue copyableValue) {
    // Orders only by kind and returns 0 when the kinds match. Otherwise the other node's kind
    // decides: kind 0 gives -1 if this node is kind 2 or 3, else 1; kind 1 gives -1; kind 2 gives
    // -1 if this node is kind 3, else 1; kind 3 gives 1. Any other kind falls out of the switch
    // and returns 0. For example, this kind 3 against another of kind 2 gives -1.
    final Block anotherBlock = (Block) copyableValue;
    final short anotherBlockKind = anotherBlock.getKind();
    if (anotherBlockKind != kind) {
      switch (anotherBlockKind) {
        case 0:
          return isBlockType() ? -1 : 1;
        case 1:
          return -1;
        case 2:
          return isDateKind() ? -1 : 1;
        case 3:
          return 1;
      }
    }
    return 0;
  }

  public void addChild(CellBorderInfo child) {
    // Appends, links the child back to this node, invalidates every child, then re-sorts, so an
    // existing child's index can change after a call.
    children.add((Object) child);
    child.setBlock(this);
    notifyChildren(false);
    children.sort();
  }

  public boolean isSpanned() {
    return getSheetData().isActive();
  }

  public boolean isFrozen() {
    return getSheetData().isExtended();
  }

  public boolean isSet() {
    return ! isUnset();
  }

  public boolean isShownExpanded() {
    return expanded && isContentKind();
  }

  public boolean isActive() {
    // True only when the node is selected or expanded and its kind passes isContentKind.
    return (selected || expanded) && isContentKind();
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean canEdit() {
    return frame.isModified() && isPlainOnly();
  }

  public boolean isCalculated() {
    // For example, with the calculation option on and workbook layout mode 2, this is true for
    // kinds 1, 2 and 3.
    return getConfig().getOptions().isCalcEnabled() &&
        getSheetData().workbook.getLayoutMode() == 2 && isTextOrPlain();
  }

  public int getSheetIndex() {
    return sheet.getKindValue();
  }

  public int getHeight() {
    return height;
  }

  public int getTop() {
    return top;
  }

  public int getHorizontalAlign() {
    return textFormat.getHorizontalAlign();
  }

  public int getVerticalAlign() {
    return textFormat.getVerticalAlign();
  }

  public int getWrapMode() {
    return textFormat.getWrapMode();
  }

  public int getRotation() {
    return textFormat.getRotation();
  }

  public short getNumberFormat() {
    return textFormat.getNumberFormat();
  }

  public double getTextScale() {
    return textFormat.getTextScale();
  }

  public int getPadding() {
    return padding;
  }

  public int getLevel() {
    return level;
  }

  public int getFontSize() {
    return fontSize;
  }

  public int getVisibleCount() {
    // Starts from the full count and subtracts one for each child whose active flag is false; 5
    // children with 2 inactive give 3.
    int count = getChildCount();
    int visibleCount = count;
    for (int i = 0; i < count; i++) {
      if (! getChildAt(i).active) {
        visibleCount--;
      }
    }
    return visibleCount;
  }

  public CellBorderInfo getVisibleAt(int index) {
    return getVisibleChild(index);
  }

  // Maps a visible index to a child index by skipping hidden children.
  public CellBorderInfo getVisibleChild(int index) {
    // Each inactive child met while i is at most index raises index by one, so the scan stretches
    // over the skipped children. With children [a inactive, b, c] and index 1: i=0 finds a
    // inactive and index becomes 2, b and c are active, and the call returns c, the second active
    // child.
    for (int i = 0; i <= index; i++) {
      if (! getChildAt(i).active) {
        index++;
      }
    }
    return getChildAt(index);
  }

  public NestedArray getChildren() {
    return children;
  }

  public int getChildCount() {
    return children.size();
  }

  public CellBorderInfo getChildByIndex(int index) {
    return getChildAt(index);
  }

  public CellBorderInfo getChildAt(int index) {
    return (CellBorderInfo) children.get(index);
  }

  public LayoutState getStyle() {
    return format;
  }

  public int getIndent() {
    return indent;
  }

  public Bounds2 getLeftBorder() {
    return frame.leftBorder;
  }

  public LayoutState getTopBorder() {
    return frame.topBorder;
  }

  public LayoutState getRightBorder() {
    return frame.rightBorder;
  }

  public Bounds2 getBottomBorder() {
    return frame.bottomBorder;
  }

  public short getKind() {
    return kind;
  }

  public int getWidth() {
    return width;
  }

  public final boolean isTextual() {
    // Kinds 1 and 2.
    return kind == 2 || kind == 1;
  }

  public final boolean isBlockType() {
    // Kinds 2 and 3.
    return kind == 2 || kind == 3;
  }

  public boolean hasNoChildren() {
    return children.isEmpty();
  }

  public final boolean isSpecial() {
    return kind == 10;
  }

  public boolean isWrapped() {
    return textFormat.isWrapped();
  }

  public boolean isShrinkToFit() {
    return textFormat.isShrinkToFit();
  }

  public final boolean isBlank() {
    return kind == 9;
  }

  public final boolean isEmptyKind() {
    // Kinds 0 and 4.
    return kind == 0 || kind == 4;
  }

  public final boolean isFormulaKind() {
    return kind == 7;
  }

  public final boolean isPlain() {
    return kind == 1;
  }

  public boolean isPlainFree() {
    // Kind 1 while the worksheet is not active.
    return isPlain() && ! isSpanned();
  }

  public boolean isExpanded() {
    return expanded;
  }

  public final boolean isImageKind() {
    return kind == 6;
  }

  public boolean isMerged() {
    return merged;
  }

  public final boolean isChart() {
    return kind == 11;
  }

  public final boolean isButton() {
    return kind == 12;
  }

  public boolean isVisible() {
    return visible;
  }

  public final boolean isCheckbox() {
    return kind == 8;
  }

  public final boolean isDateKind() {
    return kind == 3;
  }

  public final boolean isHyperlink() {
    return kind == 13;
  }

  public boolean isSelectedFlag() {
    return selected;
  }

  public boolean hasFrame() {
    return frame.isVisible();
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isSheetProtected() {
    return sheet.isProtected();
  }

  public boolean removeChild(CellBorderInfo child) {
    // Returns false and changes nothing when the child is absent. Otherwise it removes one
    // element, shrinks the storage and invalidates the remaining children; removal keeps the
    // order, so no re-sort follows.
    int index = children.indexOf(child);
    if (index != -1) {
      children.removeRange(index, 1);
      children.shrink();
      notifyChildren(false);
      return true;
    }
    return false;
  }

  public void setHeight(int height) {
    // Notifies the worksheet only on a real change, passing false; setWidth passes true, and
    // setHeightDirect skips notification entirely.
    if (this.height != height) {
      this.height = height;
      notifyLayout(false);
    }
  }

  public void setVerticalAlign(int verticalAlignment) {
    this.textFormat.setVerticalAlign(verticalAlignment);
  }

  public void setExpanded(boolean expand) {
    // A real change goes through invalidate, which marks the workbook modified, refreshes
    // children, touches the cache and sets layout flags.
    if (expanded != expand) {
      expanded = expand;
      invalidate();
    }
  }

  public void updateSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      invalidate();
    }
  }

  public void setIndent(int indent) {
    if (this.indent != indent) {
      this.indent = indent;
      notifyLayout(false);
    }
  }

  public void setFrameVisible(boolean set) {
    frame.setVisible(set);
  }

  public void setKind(short kind) {
    // Writes the code with no notification and no invalidation.
    this.kind = kind;
  }

  public void setLocked(boolean lock) {
    // A change touches the worksheet cache and then sets its layout flags with true.
    if (locked != lock) {
      locked = lock;
      markDirty();
      notifyRender(true);
    }
  }

  public void setWidth(int width) {
    if (this.width != width) {
      this.width = width;
      notifyLayout(true);
    }
  }

  @Override
  public String toString() {
    return super.toString();
  }

  public final boolean canEditValue() {
    // False for kinds 6, 7 and 10.
    return ! isFormulaKind() && ! isImageKind() && ! isSpecial();
  }

  public final boolean isPlainEditable() {
    return canEditValue() && ! isEmbedded();
  }

  public final boolean isEmbedded() {
    // Kinds 11 and 12.
    return isChart() || isButton();
  }

  public boolean canEditUnprotected(boolean checkFormula) {
    // With checkFormula false the protection test is skipped, so the result can only be the same
    // or more permissive than with true.
    return isPlainEditable() && ! isSpanned() &&
        (! checkFormula || ! isSheetProtected());
  }

  public boolean isSpecialKind() {
    return isCheckbox() || isChart() || isPlainFree();
  }

  public final boolean isSpecialCell() {
    return this.isSpecial();
  }

  public boolean needsRecalc() {
    // Kind 10 always needs recalculation. Any other kind needs it only when it is kind 0 or 4, is
    // selected or expanded, the worksheet is not active, and the sheet is not protected.
    return isSpecial() ? true : (selected || expanded) && isEmptyKind() &&
        ! isSpanned() && ! isSheetProtected();
  }

  public boolean isContentKind() {
    // Kinds 0, 2, 3 and 4 always qualify; kind 1 qualifies only while the worksheet is not active.
    return isEmptyKind() || isBlockType() || isPlainFree();
  }

  public boolean isPlainOnly() {
    return isPlainFree();
  }

  public boolean isFreeEditable() {
    return
        isPlainEditable() && ! isSpanned() && ! isActive();
  }

  public boolean isTextOrPlain() {
    return isBlockType() || isPlain();
  }

  public boolean hasSingleChild() {
    // True for kinds 6, 7 and 10 whatever the children. Any other kind needs exactly one child and
    // a kind other than 13.
    return !canEditValue() || (getChildCount() == 1 && !isHyperlink());
  }

  public final boolean isBlankCell() {
    return isBlank();
  }

  public final boolean isBlockOrEmpty() {
    return isBlockType() || isEmptyKind();
  }

  public final boolean isEmptyOnly() {
    return isEmptyKind();
  }

  boolean canRender(boolean fullCheck) {
    // Workbook layout mode 1 renders kinds 0 to 4, 8, 9, 11 and 12. Kind 1 also renders when
    // calculated, active or spanned. Kinds 2, 3 and 12 render whenever fullCheck is false. Kinds
    // 6, 7, 10 and 13 always render, while kind 5 and unknown codes never do.
    switch (kind) {
      case 1:
        return getSheetData().workbook.getLayoutMode() == 1 || isCalculated() || isActive() ||
            isSpanned();

      case 0:
      case 4:
      case 8:
      case 9:
      case 11:
        return getSheetData().workbook.getLayoutMode() == 1;

      case 2:
      case 3:
      case 12:
        return fullCheck ? getSheetData().workbook.getLayoutMode() == 1 : true;

      case 6:
      case 7:
      case 10:
        return true;

      case 5:
      default:
        return false;
      case 13:
        return true;
    }
  }

  void updateChildren() {
    // Two passes: a refusal that includes the protection check applies restriction true, and a
    // refusal even without it applies false. The second refusal implies the first, so a child can
    // receive true and then false, in that order.
    if (! canEditUnprotected(true)) {

      for (int i = getChildCount(); i-- > 0; ) {

        getChildAt(i).applyRestriction(true);
      }
    }
    if (! canEditUnprotected(false)) {

      for (int i = getChildCount(); i-- > 0; ) {

        getChildAt(i).applyRestriction(false);
      }
    }
  }

  void refreshChildren() {
    // Refreshes children only when the node is not freely editable.
    if (! isFreeEditable()) {
      for (int i = getChildCount(); i-- > 0; ) {

        getChildAt(i).refresh();
      }
    }
  }

  boolean isCalcEligible() {
    // Needs an active node of kind 2 or 3, plus either an active worksheet or the restriction
    // option turned off.
    return isActive() && isBlockType() &&
        (isSpanned() || ! getConfig().getOptions().isRestricted());
  }

  boolean needsLayout() {
    return locked && hasSingleChild();
  }

  boolean isUnset() {
    return level == -1;
  }

  public final SheetState getSheet() {
    return sheet;
  }

  final Config getConfig() {
    // The worksheet's workbook, which also carries the layout mode and options read elsewhere.
    return getSheetData().workbook;
  }

  final Worksheet getSheetData() {
    return sheet.getWorksheet();
  }

  double computeExtent(boolean x, boolean top) {
    // x chooses the fold: true takes the minimum of each child's min bound and its start and end
    // extents, while false takes the maximum of its max bound and the same extents. top only
    // passes through to the bound getters. With no children the result is the starting value from
    // Helpers.initialExtent.
    final int childCount = getChildCount();
    double extent = Helpers.initialExtent(x);
    for (int i = 0; i < childCount; i++) {
      final CellBorderInfo child = getChildAt(i);
      double value = x ? child.bounds.getMin(top) :
          child.bounds.getMax(top);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
      value = child.getStartExtent(x, false);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
      value = child.getEndExtent(x, false);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
    }
    return extent;
  }

  double computeExtentBounds(boolean x, boolean top) {
    // Same fold as computeExtent, but it reads outer bounds and passes true to the child extent
    // getters.
    final int childCount = getChildCount();
    double extent = Helpers.initialExtent(x);
    for (int i = 0; i < childCount; i++) {
      final CellBorderInfo child = getChildAt(i);
      double value = x ? child.bounds.getOuterMin(top) :
          child.bounds.getOuterMax(top);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
      value = child.getStartExtent(x, true);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
      value = child.getEndExtent(x, true);
      if (x) {
        extent = Math.min(extent, value);
      }
      else {
        extent = Math.max(extent, value);
      }
    }
    return extent;
  }

  double computeRowExtent(boolean min) {
    // Folds the position of every cell of every child, taking the minimum when min is true and the
    // maximum otherwise.
    final int childCount = getChildCount();
    double extent = Helpers.initialExtent(min);
    for (int i = 0; i < childCount; i++) {
      final CellBorderInfo child = getChildAt(i);
      final int cellCount = child.getCellCount();
      for (int k = 0; k < cellCount; k++) {
        double value = child.getCell(k).getPosition();
        if (min) {
          extent = Math.min(value, extent);
        }
        else {
          extent = Math.max(value, extent);
        }
      }
    }
    return extent;
  }

  double sumValueAt(int index) {
    // Adds up only active children that have a cell at index. For example, sizes 2 and 3 with the
    // second child inactive give 2; no children give 0.
    double sum = 0;
    for (int i = getChildCount() - 1; i >= 0; i--) {
      final CellBorderInfo child = getChildAt(i);
      if (child.active && child.hasCell(index)) {
        sum += child.getCell(index).getSize();
      }
    }
    return sum;
  }

  void resetDefaults() {
    // Leaves kind, sheet, children and the chart-group settings untouched and sends no
    // notification.
    merged = false;
    locked = false;
    expanded = false;
    selected = false;
    editable = true;
    visible = true;
    width = 100;
    height = 0;
    top = 100;
    indent = 0;
    padding = 50;
    level = -1;
    fontSize = 35;
    scale = 1;
    format.reset();
    textFormat.reset();
    frame.reset();
  }

  void notifyLayout(boolean requestSort) {
    getSheetData().setRefreshFlags(requestSort);
  }

  void notifyRender(boolean notify) {
    getSheetData().setLayoutFlags(notify);
  }

  void notifyChildren(boolean signal) {
    final int childCount = getChildCount();
    for (int j = 0; j < childCount; j++) {
      getChildAt(j).invalidate(signal);
    }
  }

  void markDirty() {
    getSheetData().touchCache();
  }

  void invalidate() {
    // The order matters: the workbook is flagged modified, children are refreshed, the cache is
    // touched, and layout flags are set last.
    getConfig().modified = true;
    refreshChildren();
    markDirty();
    notifyRender(true);
  }

  public boolean canPrint() {
    // Always true unless the worksheet is active and the workbook is paged, in which case the page
    // setup decides.
    Worksheet sheetData = getSheetData();
    if (sheetData.isActive() && sheetData.workbook.isPaged()) {
      return getSheetData().getPageSetup().isPrintable();
    }
    return true;
  }

  public int getPageIndex() {
    // Fails with AssertionError unless the worksheet is active; setPageIndex follows the same
    // rule, while setPageEnabled silently does nothing.
    Worksheet sheetData = getSheetData();
    if (! sheetData.isActive()) {
      throw new AssertionError();
    }
    return sheetData.getPageSetup().pageIndex;
  }

  public int getDisplayWidth() {
    // For kind 10 the width is stored in the horizontal alignment; setDisplayWidth mirrors this.
    if (kind == 10) {
      return getHorizontalAlign();
    }
    return getWidth();
  }

  public boolean isCellLocked(int index) {
    // Reads only the first child, so at least one child must exist.
    return getChildAt(0).getCell(index).locked;
  }

  public void setCalcMode(boolean newFlag) {
    getSheetData().setExtended(newFlag);
  }

  public void refreshAll() {
    final int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      getChildAt(i).layout.update();
    }
  }

  /**
   * Mirrors getDisplayWidth. For kind 10 the value is written to the horizontal alignment, which
   * the getter reads.
   */
  public void setDisplayWidth(int value) {
    if (kind == 10) {
      // Writes the field directly, so unlike the setWidth branch no layout notification is sent.
      textFormat.horizontalAlign = (short) value;
    }
    else {
      setWidth(value);
    }
  }

  public void setPageIndex(int pageIndex) {
    Worksheet sheetData = getSheetData();
    if (! sheetData.isActive()) {
      throw new AssertionError();
    }
    sheetData.getPageSetup().pageIndex = pageIndex;
  }

  public void setPageEnabled(boolean enabled) {
    Worksheet sheetData = getSheetData();
    if (sheetData.isActive()) {
      sheetData.getPageSetup().enabled = enabled;
    }
  }

  public void setHeightDirect(int height) {
    // Bypasses the change check and the notification that setHeight performs.
    this.height = height;
  }

  public void setTop(int top) {
    this.top = top;
  }

  public void setIndentRaw(int indent) {
    this.indent = indent;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  public void setWrapped(boolean b) {
    textFormat.wrapped = b;
  }

  public void setNumberFormat(int n) {
    textFormat.numberFormat = n;
  }

  public void setShrinkToFit(boolean b) {
    textFormat.shrinkToFit = b;
  }

  public void setHorizontalAlign(short horizontalAlignment) {
    // Setting an alignment always clears shrink-to-fit.
    this.textFormat.horizontalAlign = horizontalAlignment;
    this.textFormat.shrinkToFit = false;
  }

  public void setRotation(int rotation) {
    this.textFormat.rotation = rotation;
  }

  public void setWrapMode(int wrapMode) {
    this.textFormat.wrapMode = wrapMode;
  }

  public void setTextScale(double scale) {
    this.textFormat.textScale = scale;
  }

  public void setSheet(SheetState linkedSheet) {
    sheet = linkedSheet;
  }

  public void lockCellFlag(int rowIndex) {
    // Like isCellLocked, touches only the first child.
    getChildAt(0).getCell(rowIndex).locked = true;
  }

  public boolean isRefreshFlag() {
    return hasFrame();
  }

  public void updateFrameVisible(boolean set) {
    setFrameVisible(set);
  }

  // ---------------------------------------------------------------- settings of the chart group

  /** The lines that join the first and last series of a group (high-low lines) and more. */
  public static class Borders {
    /**
     * Untyped list that starts empty; the reference itself is final.
     */
    public final java.util.ArrayList list = new java.util.ArrayList();
    public boolean top;
  }

  /** Settings that are applied once when the chart is next drawn. */
  public static class Extra {
    public boolean refresh;
  }

  /**
   * Both holders are final and created with the node; copyFrom does not replace them.
   */
  public final Borders borders = new Borders();
  public final Extra extra = new Extra();
  /** Series are stacked, and stacked to 100 percent. */
  public boolean stacked, percent;
  /** Each point takes a colour of its own. */
  public boolean varyColors;
  /** Series are taken from the columns of the data. */
  public boolean byColumn;
  /** Points are drawn blended (see through). */
  public boolean blended;
  /** Pies: labels are laid out around the pie (the alternate layout). */
  public boolean altLayout;
  /** Gap between clusters, and size of bubbles or pies, in percent. */
  public int gap = 150, sizePercent = 100;
  /** Overlap of the bars of a cluster in percent (negative: space between). */
  public int offset;
  /** Doughnuts: the hole in percent of the radius; pies: the angle of the first slice. */
  public int donutHole = 50, startAngle;
  /** Radar charts: the category labels are shown. */
  public boolean axisLabels = true;
  /** Surfaces: the surface is filled. */
  public boolean filled;
  /**
   * Bit field: setFlagAt replaces it whole, while setFlagB, setFlagC and setFlagE set or clear
   * bits 2, 4 and 16. For example, 6 after setFlagC(false) becomes 6 & ~4 = 2.
   */
  private int modeFlags;

  public boolean isStacked() {
    // The percent flag alone makes the group count as stacked.
    return stacked || percent;
  }

  public boolean isPercent() {
    return percent;
  }

  /** Stacks begin at the axis. */
  public boolean isStackBase() {
    return isStacked();
  }

  public boolean isVaryColors() {
    return varyColors;
  }

  public boolean isAltLayout() {
    return altLayout;
  }

  public int getGap() {
    return gap;
  }

  public int getSizePercent() {
    return sizePercent;
  }

  /** Scatter and bubble series have x values of their own. */
  public boolean isStyled() {
    return kind == 8 || kind == 9;
  }

  /** Bubbles have sizes (weights). */
  public boolean hasWeights() {
    return kind == 9;
  }

  public boolean hasLevels() {
    return isStacked();
  }

  /** Blank cells are interpolated from their neighbours (the chart's blank mode 2). */
  public boolean isInterpolated() {
    return getSheetData().blankMode == 2;
  }

  /** Areas fill from the first category on. */
  public boolean isPaddingLeft() {
    return kind == 2;
  }

  /** Columns and bars grow from the axis. */
  public boolean isPaddingRight() {
    return kind == 0 || kind == 4;
  }

  /** Blank cells are plotted as zero (the chart's blank mode 1). */
  public boolean isPaddingBetween() {
    return getSheetData().blankMode == 1;
  }

  /** Pies, doughnuts and pie of pie show each point as a share of the total. */
  public boolean isDefaultPlacement() {
    return kind == 6 || kind == 7 || kind == 10;
  }

  public boolean isShowPercent() {
    // True for percent stacking and for kinds 6, 7 and 10.
    return percent || isDefaultPlacement();
  }

  public boolean isProtected() {
    return locked;
  }

  public void setFlagAt(int flag) {
    modeFlags = flag;
  }

  public void setFlagB(boolean flag) {
    modeFlags = flag ? modeFlags | 2 : modeFlags & ~2;
  }

  public void setFlagC(boolean flag) {
    modeFlags = flag ? modeFlags | 4 : modeFlags & ~4;
  }

  public void setFlagE(boolean flag) {
    modeFlags = flag ? modeFlags | 16 : modeFlags & ~16;
  }

  public Worksheet getWorksheet() {
    return getSheetData();
  }

  /** The number of series of the group. */
  public int getCellCount() {
    return getChildCount();
  }

  /** The number of points of the group's first series (without the extra one of pie of pie). */
  public int getPointCount() {
    // Returns 0 when there are no children.
    return getChildCount() > 0 ? getChildAt(0).getSliceCount() : 0;
  }

  public double getPointValue(int point) {
    // Reads only the first child and returns 0 when there are no children.
    return getChildCount() > 0 ? getChildAt(0).getOrCreateSeries(point).getValue(true) : 0;
  }

  public double getPointTotal() {
    // Adds the absolute values of the first series' points; values 3 and -2 give 5.
    double total = 0;
    for (int i = getPointCount(); i-- > 0;)
      total += Math.abs(getPointValue(i));
    return total;
  }

  /** The number of categories the group spans. */
  public int getSpan() {
    return getPointCount();
  }

  /** The sum of the values of point index over the series of the group. */
  public double getTotal(int index) {
    // Inactive children are skipped, as in sumValueAt.
    return sumValueAt(index);
  }

  public void refresh() {
    // Refreshes every child without condition, unlike refreshChildren, which runs only when the
    // node is not freely editable.
    for (int i = 0; i < getChildCount(); i++)
      getChildAt(i).refresh();
  }

  /** Percentages of the points are computed. */
  public boolean hasPercentRange() {
    return isShowPercent();
  }
}
