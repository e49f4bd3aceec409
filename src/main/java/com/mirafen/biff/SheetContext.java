/*
 * Drawing object of kind 5 that holds a chart. Its content is a CellSheet (series read from cell
 * ranges) or a TextCell, and most text and formula accessors reach it through requireText, which
 * throws unless the content is the CellSheet kind. A Config engine serves as grid source, style
 * and undo host; a RangeOverlap is made on first request. Drawings placed on the chart are
 * numbered by attachDrawing and stored in slots by registerCell under that number. The inner
 * ContentModel exposes series, points and categories, reading them from the CellSheet's slots or
 * from a table of values the content fills in.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.ChartSource;
import com.mirafen.chart.Config;
import com.mirafen.chart.RangeOverlap;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSheet;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EvaluationException;
import com.mirafen.collation.ModelNotFoundException;
import com.mirafen.collation.NestedArray;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.SheetHandle;
import com.mirafen.drawing.Workbook2;
import com.mirafen.drawing.IndexedViewport;
import com.mirafen.grid.GridSource;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorPalette;

public class SheetContext extends ShapeObject implements ChartSource, com.mirafen.chart.WorkbookHost {
  /**
   * Cleared by initContent and clearModified and copied by copyFrom; read by isModified,
   * wasModified and shouldRefresh.
   */
  boolean modified;

  /**
   * setVisible marks the content dirty only when the value actually changes.
   */
  boolean visible;

  /** Only the cells of rows and columns that are shown are plotted. */
  public boolean plotVisibleOnly = true;

  /** A chart sheet is sized with its window. */
  public boolean sizeWithWindow;

  /**
   * The content of this object, either a TextCell or a CellSheet.
   */
  EditorAbstractCell content;

  /**
   * Built on first getOverlap call from the engine and a null second argument.
   */
  RangeOverlap overlap;

  private int level = 0;

  /**
   * Created with this object as its host, so each instance, copies included, has its own engine.
   */
  com.mirafen.chart.Config engine = new com.mirafen.chart.Config(this);

  /**
   * Highest z-order handed out or registered. attachDrawing pre-increments it, so from 0 the first
   * drawing gets 1 and slot 0 stays empty.
   */
  int maxIndex = 0;
  /**
   * Indexed by z-order; registerCell grows it as needed.
   */
  public NestedArray slots = new NestedArray(FormattedCell.class);
  public Boolean flag;

  /**
   * The data is read as one array from the source range (each row of the range a point), not
   * value by value; only then does the content have its second and third parts.
   */
  boolean arrayMode;

  /** The data of the chart as the chart document reads it; made on first use. */
  private ContentModel model;

  /** Embedded charts are laid out in views that the user edits. */
  private static final LayoutInfo LAYOUT = new LayoutInfo(true);

  public SheetContext(Sheet2 freeform, ShapeContainer bounds) {
    super(freeform, bounds, (short) 5);
    initContent();
  }

  public SheetContext(Sheet2 freeform, ClientAnchor region) {
    super(freeform, region, (short) 5);
    initContent();
  }

  public SheetContext(Sheet2 freeform, IndexedViewport pos) {
    super(freeform, pos, (short) 5);
    initContent();
  }

  /**
   * Does not call initContent: content stays null until copyFrom assigns it, so content-based
   * methods need copyFrom to have run first.
   */
  protected SheetContext(SheetContext orig, CopyInfo copyInfo) {
    super(orig, copyInfo);
  }

  @Override
  protected CellArray createCopy(CopyInfo copyInfo) {
    return new SheetContext(this, copyInfo);
  }

  @Override
  protected void copyFrom(CopyableValue from, CopyInfo copyInfo) {
    super.copyFrom(from, copyInfo);
    final SheetContext fromSheet = (SheetContext) from;
    // The copy context is keyed to the source object's owner, so references inside the content are
    // copied relative to where they came from.
    final CopyContext homeInfo = CopyContext.of(copyInfo, fromSheet.owner);
    content = CellReferenceUtil
        .copyContent(fromSheet.content, homeInfo);
    engine.copy(fromSheet.engine, homeInfo);
    visible = fromSheet.visible;
    plotVisibleOnly = fromSheet.plotVisibleOnly;
    sizeWithWindow = fromSheet.sizeWithWindow;
    modified = fromSheet.modified;
    // overlap, model, level, maxIndex and slots are not copied; overlap and model are built again
    // on first use.
    arrayMode = fromSheet.arrayMode;
  }

  public void recalcNow() throws ModelNotFoundException, EvaluationException {
    requireText().appendRow();
  }

  public String getCellText(short kind, int level) throws ReferenceException {
    return content.getCellText(kind, level);
  }

  public String getTextNow() throws ModelNotFoundException,
                                    EvaluationException {
    return requireText().getFirstText();
  }

  public String getDisplayNow() throws ModelNotFoundException,
                                        EvaluationException {
    return requireText().getFirstTextLocalized();
  }

  public Config getEngine() {
    return engine;
  }

  public RangeOverlap getOverlap() {
    if (overlap == null)
      overlap = new RangeOverlap(engine, null);
    return overlap;
  }

  public short getOverlapKind() {
    return getOverlap().getKind();
  }

  public String getFormulaText() {
    // Returns null for TextCell content; the false and true arguments choose the formula form and
    // the display form.
    final CellSheet cell = asText();
    return cell != null ? cell.buildText(false) : null;
  }

  public String getDisplayText() {
    final CellSheet cell = asText();
    return cell != null ? cell.buildText(true) : null;
  }

  /**
   * Like the other row, primary, secondary and tertiary accessors, this goes through requireText
   * and throws ModelNotFoundException on TextCell content rather than returning null.
   */
  public String getRowText(int row) throws ModelNotFoundException,
                                           ReferenceException {
    return requireText().getRowText(row);
  }

  public String getRowTextLocalized(int row) throws ModelNotFoundException,
                                                    ReferenceException {
    return requireText().getRowTextLocalized(row);
  }

  public String getTextValue() {
    return content.getName();
  }

  public String getSecondaryText(int col) throws ModelNotFoundException,
                                                 ReferenceException,
                                                 EvaluationException {
    return requireText().getSecondaryText(col);
  }

  public String getSecondaryTextLocalized(int col) throws ModelNotFoundException,
                                                          ReferenceException,
                                                          EvaluationException {
    return requireText().getSecondaryTextLocalized(col);
  }

  public String getPrimaryText(int col) throws ModelNotFoundException,
                                               ReferenceException {
    return requireText().getPrimaryText(col);
  }

  public String getPrimaryTextLocalized(int col) throws ModelNotFoundException,
                                                        ReferenceException {
    return requireText().getPrimaryTextLocalized(col);
  }

  public String getTertiaryText(int col) throws ModelNotFoundException,
                                                ReferenceException,
                                                EvaluationException {
    return requireText().getTertiaryText(col);
  }

  public String getTertiaryTextLocalized(int col) throws ModelNotFoundException,
                                                         ReferenceException,
                                                         EvaluationException {
    return requireText().getTertiaryTextLocalized(col);
  }

  public boolean isErrorState() {
    final CellSheet cell = asText();
    // False for TextCell content; for a CellSheet it is the sheet's vertical orientation.
    return cell != null ? cell.isVertical() : false;
  }

  public void removeRow(int index) throws ModelNotFoundException,
                                          ReferenceException,
                                          EvaluationException {
    requireText().removeRow(index);
  }

  public void setCellText(short kind, int index, String value) throws ReferenceException,
                                                                      EvaluationException {
    content.setCellText(kind, index, value);
  }

  public void setFirstValue(final String text) throws ModelNotFoundException,
                                                      ReferenceException,
                                                      EvaluationException {
    requireText().setPrimaryFormula(text);
  }

  public void setFirstValueReplace(final String text) throws ModelNotFoundException,
                                                             ReferenceException,
                                                             EvaluationException {
    requireText().setFirstValueReplace(text);
  }

  public void setOverlapKind(short kind) throws ReferenceException,
                                                CellException {
    getOverlap().setKind(kind);
  }

  /**
   * A chart made with the chart tool (ShapeFactory) starts with the defaults of a chart document:
   * the first chart type, the document palette, the default 3-D view.
   */
  public void initialize() {
    engine.resetAll(true, (short) 0);
    engine.refresh();
  }

  /**
   * The chart takes the selected cells as its data: the current area of the selection, split into
   * series by columns when it has more rows than columns, else by rows (a text top row and left
   * column give the names and categories).
   */
  public void setSelection(SelectionList selection) {
    final CellSheet cells = asText();
    final RangeBase area = selection != null ? selection.getCurrentRange() : null;
    // Does nothing for TextCell content, a null selection, a selection without a current range, or
    // an object not on a sheet.
    if (cells == null || area == null || sheet == null)
      return;
    Range range = new Range(area);
    boolean saved = cells.vertical;
    // A 10-row by 3-column range gives vertical true (series by columns); a 3x3 range gives false,
    // since the row count must be strictly larger.
    cells.vertical = range.getRowCount() > range.getColumnCount();
    // One-element list that answers the same area for any key.
    ItemList areas = new ItemList() {
      public RangeBase get(int key) {
        return area;
      }

      public int size() {
        return 1;
      }
    };
    if (!cells.applyFormulas(sheet, areas, false))
      cells.vertical = saved;
    cells.markDirty();
  }

  public void setFirstText(final String text,
			   final boolean pushUndo) throws ModelNotFoundException,
							  ReferenceException {
    requireText().setFirstText(text, pushUndo);
  }

  public void setFirstTextLinked(final String text,
				 final boolean pushUndo) throws ModelNotFoundException,
							ReferenceException {
    requireText().setFirstTextLinked(text, pushUndo);
  }

  public void setPrimaryText(final int col,
			     final String text) throws ModelNotFoundException,
						       ReferenceException {
    requireText().setPrimaryText(col, text);
  }

  public void setPrimaryTextLinked(final int col,
				   final String text) throws ModelNotFoundException,
							     ReferenceException {
    requireText().setPrimaryTextLinked(col, text);
  }

  public void setFormula(final String formula) throws ReferenceException {
    content.setFormula(formula);
  }

  public void setSecondaryText(final int col,
			       final String text) throws ModelNotFoundException,
							 ReferenceException,
							 EvaluationException {
    requireText().setSecondaryText(col, text);
  }

  public void setSecondaryTextLinked(final int col,
				     final String text) throws ModelNotFoundException,
							       ReferenceException,
							       EvaluationException {
    requireText().setSecondaryTextLinked(col, text);
  }

  public void setPrimaryFormula(final int col,
				final String formula) throws ModelNotFoundException,
							     ReferenceException {
    requireText().setPrimaryFormulaLinked(col, formula);
  }

  public void setPrimaryFormulaLinked(final int col,
				      final String formula) throws ModelNotFoundException,
								ReferenceException {
    requireText().setPrimaryFormulaLinked(col, formula);
  }

  public void setTertiaryText(final int col,
                              final String text) throws ModelNotFoundException,
                                                        ReferenceException,
                                                        EvaluationException {
    requireText().setTertiaryText(col, text);
  }

  public void setTertiaryTextLinked(final int col,
                                    final String formula) throws ModelNotFoundException,
                                                                 ReferenceException,
                                                                 EvaluationException {
    requireText().setTertiaryTextLinked(col, formula);
  }

  @Override
  public CellRef getRowRange(int col) {
    return content.getRowRange(col);
  }

  @Override
  public CellSource getColumnRange(int row) {
    return content.getColumnRange(row);
  }

  @Override
  public int getRowCount() {
    return content.getOffset();
  }

  @Override
  public GridSource getGridSource() {
    return engine;
  }

  public TextCell asFormula() {
    // Content of any type other than 0 is returned as a TextCell; type 0 gives null.
    return hasFormula() ? (TextCell) content : null;
  }

  public CellSheet asText() {
    // Type 0 is what createContent(0) builds, so this returns the CellSheet content, or null
    // otherwise.
    return isEmpty() ? (CellSheet) content : null;
  }

  public CellSheet requireText() throws ModelNotFoundException {
    // Throws with NO_TEXT_MODEL instead of returning null, so callers never get a null CellSheet.
    if (!isEmpty())
      throw new ModelNotFoundException(ModelNotFoundException.NO_TEXT_MODEL);
    return asText();
  }

  public ClipRect getStyleSheet() {
    return engine.getClipRect();
  }

  public void clearModified() {
    // Resets the engine's change record before clearing the flag.
    getEngine().resetChanges();
    modified = false;
  }

  public boolean isEmpty() {
    return content.getType() == 0;
  }

  public boolean isModified() {
    return modified;
  }

  public boolean canUndo() {
    return engine.hasUndo();
  }

  public boolean canRedo() {
    return engine.hasRedo();
  }

  public void applyStyle(SelectionList worksheet) {
    content.applyStyle(worksheet);
  }

  @Override
  public void onDirty() {
    content.refreshContent();
  }

  @Override
  void onRecalc() {
    content.markDirty();
  }

  public void tryRelease() {
    try {
      content.commit();
    }
    catch (CellException ex) {
    }
  }

  @Override
  public String getDefaultName(int index) {
    com.mirafen.resources.workbook.WorkbookDefaults uctx =
        com.mirafen.resources.workbook.WorkbookDefaults.obtain(getCollationSource());
    // The index is passed as text into the workbook defaults entry; ContentModel passes series+1,
    // so the first series gets 1.
    return uctx.getText(1073741827, Integer.toString(index));
  }

  public ChartSource getCellRange() {
    return content.getCellSelf();
  }

  public CellFormat getFormatProvider() {
    return sheet.getWorkbook().getFirstMod();
  }

  public CollationSheet getCollationSheet() {
	return sheet.getWorkbook();
  }

  public Workbook2 getWorkbook() {
    return sheet.getWorkbook().takeDrawContext();
  }

  @Override
  public CollationSource getCollationSource() {
    return sheet.getWorkbook().getCollationSource();
  }

  public ColorPalette getFontTable() {
    return sheet.getWorkbook().getPalette();
  }

  public TextCell asFormulaContent() {
    return asFormula();
  }

  public CellRef createReference(com.mirafen.collation.ArrayBlock values) {
    return sheet.getWorkbook().getRecalcEngine().create(values);
  }

  public CellRefreshListener getRefreshListener(SheetHandle fake) {
    return sheet.getWorkbook().createRefreshListener(fake);
  }

  public void attachDrawing(FormattedCell drawn) {
    // Does not store the drawing in slots; registerCell does that, using the z-order set here.
    DrawableObject dob = new DrawableObject(drawn);
    // Ensures the drawing has an index
    dob.zOrder = ++maxIndex;
    drawn.drawable = dob;
  }

  public boolean isAttached() {
    // True when the sheet is read-only.
    return sheet.isReadOnly();
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean hasFormula() {
    return !isEmpty();
  }

  public boolean shouldRefresh() {
    // True unless the sheet is read-only and the object is unmodified.
    return !isAttached() || wasModified();
  }

  public boolean wasModified() {
    return modified;
  }

  public CellFormat resolveFormat(CellFormat format) {
    return sheet.getWorkbook().internFont(format);
  }

  public CollationSheet resolveCollation(CollationSheet worksheet) {
    // Returns this object's workbook whatever non-null sheet is passed, and null for null.
    return worksheet != null ? sheet.getWorkbook() : null;
  }

  public void flushCache() {
    owner.flush();
  }

  public void registerCell(FormattedCell drawn) {
    // Requires drawn.drawable to be set, e.g. by attachDrawing. A z-order of 7 with maxIndex 3
    // grows slots to at least 8 entries and raises maxIndex to 7, so the next attachDrawing gives
    // 8.
    final DrawableObject dob = drawn.drawable;
    slots.ensureSize(dob.zOrder + 1);
    slots.set(dob.zOrder, drawn);
    if (dob.zOrder > maxIndex) {
      maxIndex = dob.zOrder;
    }
  }

  public void unregisterCell(FormattedCell drawn) {
    final DrawableObject dob = drawn.drawable;
    // Clears the slot but neither shrinks slots nor lowers maxIndex, so z-orders are not handed
    // out again.
    slots.set(dob.zOrder, null);
  }

  public void onCellChanged(FormattedCell live) {
  }

  public void onCellCleared(FormattedCell drawn) {
  }

  public void onCellMoved(FormattedCell drawn) {
  }

  public void onCellResized(FormattedCell drawn) {
  }

  public void setVisible(boolean visible) {
    if (this.visible != visible) {
      this.visible = visible;
      content.markDirty();
    }
  }

  @Override
  public void refreshAll() {
    engine.refresh();
  }

  private EditorAbstractCell createContent(final short typeNeeded) {
    // Kind 1 gives a TextCell; any other kind, including the 0 that initContent passes, gives a
    // CellSheet.
    switch (typeNeeded) {
      case 1:
        return new TextCell(this);
      default:
        return new CellSheet(this);
    }
  }

  private void initContent() {
    // Called by all but the copy constructor: a CellSheet content, an enabled engine, visible and
    // unmodified.
    content = createContent((short) 0);
    engine.setEnabled(true);
    visible = true;
    modified = false;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }


  // ------------------------------------------------------------------ the host of the chart

  /** The chart of an object on a sheet is shown live with the sheet. */
  public boolean isActive() {
    return sheet != null;
  }

  public com.mirafen.chart.SheetModel getModel() {
    // Built on first request and kept; it reads data only when first asked.
    if (model == null)
      model = new ContentModel();
    return model;
  }

  public LayoutInfo getLayoutInfo() {
    return LAYOUT;
  }

  /** The chart prints in the chart area of its document. */
  public ClipRect getPrintArea() {
    return engine.getClipRect();
  }

  /** The chart area follows the size of the object. */
  public boolean isResizable() {
    return true;
  }

  /** The object is drawn again. */
  public void refresh() {
    // Invalidates the content for redrawing; the model's own refresh is a separate method.
    content.invalidate();
  }

  /**
   * The data of the chart. With a CellSheet content (a chart made from a range of cells) each row
   * of the content is a series: slot 0 its name, slot 1 its values, slot 2 the categories (shared
   * by the rows), read from the cells the slots refer to. Otherwise the values the content fills
   * in, a row for each point and a column for each series of the chart document.
   */
  private class ContentModel extends com.mirafen.chart.SheetModel {
    /**
     * Used only for non-CellSheet content: one entry per point, each a NestedArray of cells, one
     * per series.
     */
    private NestedArray rows = new NestedArray(NestedArray.class);
    /**
     * False until the first refresh; rows() and hasChanged use it to trigger the first read.
     */
    private boolean read;
    /** The names and values as last read, to see a change of the source cells. */
    private java.util.List<Object> seen;

    public void refresh() {
      CellSheet cells = asText();
      // The CellSheet path leaves rows untouched and records a snapshot for hasChanged; read is
      // set before snapshot, which reads only through cells(), not rows().
      if (cells != null) {
        // The slots read their cells again.
        cells.resetAll(false);
        read = true;
        seen = snapshot();
        return;
      }
      // Replaces the whole table with a fresh array filled by the content.
      rows = content.readValues((short) 0, 0, new NestedArray(NestedArray.class));
      read = true;
    }

    private NestedArray rows() {
      if (!read)
        refresh();
      return rows;
    }

    /** The rows of a chart of cells (their slots read the cells when they are set or flushed). */
    private CellSheet cells() {
      return asText();
    }

    /**
     * The source cells changed since the data was read (their names or values differ), or the
     * data was never read.
     */
    public boolean hasChanged() {
      CellSheet cells = asText();
      // Table content never reports a change.
      if (cells == null)
        return false;
      // Stays true on every call until refresh runs, because this branch sets neither read nor
      // seen.
      if (!read)
        return true;
      cells.resetAll(false);
      java.util.List<Object> now = snapshot();
      // Storing the new snapshot reports one change only once. NaN values compare equal through
      // Double.equals, so a cell that stays non-numeric does not count as a change.
      if (now.equals(seen))
        return false;
      seen = now;
      return true;
    }

    private java.util.List<Object> snapshot() {
      // Order is each series' name followed by its values, then every category: 2 series of 3
      // points with 3 categories give 2*(1+3)+3 = 11 entries.
      java.util.List<Object> list = new java.util.ArrayList<Object>();
      int n = getSeriesCount();
      for (int s = 0; s < n; s++) {
        list.add(getSeriesName(s));
        int count = getPointCount(s);
        for (int p = 0; p < count; p++)
          list.add(Double.valueOf(getValue(s, p)));
      }
      int categories = getCategoryCount();
      for (int p = 0; p < categories; p++)
        list.add(getCategory(p));
      return list;
    }

    public int getSeriesCount() {
      CellSheet cells = cells();
      if (cells != null)
        return cells.size();
      // Table content takes the count from the engine's worksheet columns.
      return engine.worksheet.getColumnCount();
    }

    public int getPointCount(int series) {
      CellSheet cells = cells();
      if (cells != null)
        return series >= 0 && series < cells.size() ? cells.getCellKind(series) : 0;
      // With table content, every valid series has as many points as the table has rows: 4 rows
      // give 4 points per series, and an out-of-range series gives 0.
      return series >= 0 && series < getSeriesCount() ? rows().size() : 0;
    }

    public double getValue(int series, int point) {
      CellSheet cells = cells();
      if (cells != null) {
        // Out-of-range indexes and non-numeric or missing cells give NaN rather than an exception.
        if (series < 0 || series >= cells.size() || point < 0 || point >= cells.getCellKind(series))
          return Double.NaN;
        com.mirafen.collation.Cell cell = cells.getCellValue(series, point, 0);
        return cell != null && cell.isNumber() ? cell.getNumber() : Double.NaN;
      }
      NestedArray table = rows();
      if (point < 0 || point >= table.size())
        return Double.NaN;
      // The table is indexed by point first, then by series.
      NestedArray row = (NestedArray) table.get(point);
      if (row == null || series < 0 || series >= row.size())
        return Double.NaN;
      com.mirafen.collation.Cell cell = (com.mirafen.collation.Cell) row.get(series);
      return cell != null && cell.isNumber() ? cell.getNumber() : Double.NaN;
    }

    public String getSeriesName(int series) {
      CellSheet cells = cells();
      if (cells != null && series >= 0 && series < cells.size()) {
        // A series without a name reference uses the slot's text; one with a reference uses its
        // cell. An empty result falls through to the default name, e.g. series 0 gets
        // getDefaultName(1).
        if (cells.getRow(series).getRef(0) == null) {
          // a name given as text: the slot's text
          String text = cells.getRow(series).getText(series, false);
          if (text != null && text.length() > 0)
            return text;
        }
        else {
          com.mirafen.collation.Cell cell = cells.getCellValue(series, 0, -1);
          if (cell != null && !cell.isEmpty())
            return cell.getText();
        }
      }
      return getDefaultName(series + 1);
    }

    public String getCategory(int point) {
      CellSheet cells = cells();
      // Categories are read from the first row only, so they are shared by all series; null when
      // there is no first row or it has no category reference.
      if (cells == null || cells.size() == 0 || cells.getRow(0).getRef(2) == null)
        return null;
      com.mirafen.collation.Cell cell = cells.getCellValue(0, point, 1);
      return cell != null && !cell.isEmpty() ? cell.getText() : null;
    }

    /** The reference of the series' values (part 1) or categories (part 2) as text. */
    public String getReference(int series, int part) {
      CellSheet cells = cells();
      if (cells == null || series < 0 || series >= cells.size())
        return null;
      // Part 2 picks slot 2 and any other part picks slot 1, so part 0 also gives the values
      // reference.
      return cells.getRow(series).getSlot(part == 2 ? 2 : 1).getFormattedText(false);
    }
  }
}
