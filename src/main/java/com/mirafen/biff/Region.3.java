package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import java.util.HashMap;

/**
 * The model for a sheet's cell data.
 */
public class Region extends com.mirafen.collation.SheetModel
{
   /**
    * The currently selected range.
    */
   public CellRange selection = new CellRange();

   public com.mirafen.collation.TextBuffer textBuffer = new com.mirafen.collation.TextBuffer();
   public com.mirafen.collation.StringParser dataSet;

   public com.mirafen.textlayout.Rect formatTable = new com.mirafen.textlayout.Rect();

   public com.mirafen.textlayout.BorderTable borderTable = new com.mirafen.textlayout.BorderTable();

   CellStyle2[] columnModels;

   CellStyle2[] auxFormats;

   CellStyle2[] defaultFormats;

   /** The range being reordered by setIndexedValuesCount(). */
   CellRange activeRange;

   /** Whether the current reorder moves rows (true) or columns (false). */
   boolean recalcPending2;
   int[] keyCache;

   /** Sorted target positions of the current reorder. */
   int[] colWidths;

   /** Number of order entries used by the last reorder. */
   int rowCountHint;

   /**
    * Receives the style index reported by the formula parser.
    */
   short[] columnFlags = new short[1];

   private CellRange cellIndex = new CellRange();
   private CellRange rangeB = new CellRange();

   private RangeShifter eventHandler;

   int columnCount;
   int colCount;

   public final Workbook workbook;

   int lastRow;
   int lastCol;

   EditorCellState evalState;
   int activeRow = 7;
   int activeCol = 96;

   int defaultColWidth = 96;

   private final ChangeTracker changeTracker = new ChangeTracker();

   int sheetIndex;

   public boolean locked;

   boolean updating;
   private int cursorState = 255;

   short calcMode;

   TextCellList rowHeights = new TextCellList();
   TextCellList colLabels = new TextCellList();

   String sheetName;
   String sheetName2;

   public RunList columnInfo;

   public RunList colModel;

   /**
    * Rows of cells.
    */
   public CellRow.CellRowList cellFormats = new CellRow.CellRowList();

   private final Cell.CellFactory cellFactory = new Cell.CellFactory();

   public final ConditionalFormat.ConditionalRuleSetArray dependencies = new ConditionalFormat.ConditionalRuleSetArray();

   public final Validation.ValidationArray lockTracker = new Validation.ValidationArray();

   private com.mirafen.collation.LazyView drawObjects = new com.mirafen.collation.LazyView()
   {
      @Override
      protected com.mirafen.collation.ModelView create()
      {
         com.mirafen.drawing.ViewRegistry book = Region.this.workbook.takeDrawContext();
         SheetView view = new SheetView(Region.this.handle(), book);

         if (Region.this.isHidden())
         {
            view.setActive(true);
         }

         book.addDisposable(view);

         return view;
      }

      @Override
      protected com.mirafen.collation.Model getOwner()
      {
         return Region.this.handle();
      }
   };

   private com.mirafen.collation.LazyView formatProvider = new com.mirafen.collation.LazyView()
   {
      @Override
      protected com.mirafen.collation.ModelView create()
      {
         com.mirafen.drawing.ViewRegistry book = Region.this.workbook.takeFormulaContext();
         SheetView view = new SheetView(Region.this.handle(), book);

         if (Region.this.isHidden())
         {
            view.setActive(true);
         }

         book.addDisposable(view);

         return view;
      }

      @Override
      protected com.mirafen.collation.Model getOwner()
      {
         return Region.this.handle();
      }
   };

   private com.mirafen.collation.NestedArray functionRegistry = new com.mirafen.biff.region.RegionArray();

   private com.mirafen.collation.NestedArray chartRegistry = new com.mirafen.collation.NestedArray(com.mirafen.biff.records.Worksheet.class);
   HeaderFooter charts;

   private com.mirafen.collation.LazyView clipboard = new com.mirafen.collation.LazyView() {
      @Override
      protected com.mirafen.collation.ModelView create()
      {
         return new com.mirafen.biff.filter.FilterView(Region.this);
      }
   };

   private final WorkbookHost formatter;

   CellStyle2 boxA;
   CellStyle2 boxC;

   CellStyle matrix;

   public final com.mirafen.collation.NestedArray mergeRanges = new com.mirafen.collation.NestedArray(com.mirafen.drawing.FormattedCell.class);

   public final RegionFactory cellGrid = new RegionFactory();

   public final RegionFactory colListeners = new RegionFactory();

   boolean dirty;

   public GRObject selectedObject;

   private class RecalcTask extends CellRecord.ChangeSet
   {
      @Override
      protected void finishAll()
      {
         // The pending count is read before super.finishAll() runs, so duplicates are merged only
         // when work was pending on entry.
         boolean pending = pendingCount() > 0;

         super.finishAll();

         if (pending)
         {
            Region.this.dependencies.mergeDuplicates();
         }
      }
   }

   public static class RangeCollector
   {
      /**
       * Adds the area to the record unless the record already contains it.
       */
      protected boolean collect(CellRecord record, CellRecord.Area area) throws com.mirafen.collation.ModelException
      {
         if (!record.contains(area.getTop(), area.getLeft(), area.getBottom(), area.getRight()))
         {
            record.add(area);
         }
         // Always returns true, whether or not the area was added.
         return true;
      }
   }

   public class RegionLink extends com.mirafen.collation.SharedItem
   {
      public final Region getRegion()
      {
         return Region.this;
      }

      @Override
      public com.mirafen.collation.ItemHandle createHandle(com.mirafen.biff.CopyContext context)
      {
         return ((Region) getRegion().newInstance(context)).new RegionLink(this, context);
      }

      @Override
      public void copyFrom(com.mirafen.collation.SharedRef source, com.mirafen.biff.CopyContext context)
      {
         SheetCopyContext outer = (SheetCopyContext) context;
         RegionLink link = (RegionLink) source;
         // A fresh context between the two regions carries over only the moving flag of the outer
         // context.
         SheetCopyContext inner = new SheetCopyContext(getRegion(), link.getRegion());
         if (outer.isMoving())
         {
            inner.markMoving();
         }
         getRegion().copy(((RegionLink) source).getRegion(), inner);
      }

      @Override
      public int compare(com.mirafen.collation.SharedRef other)
      {
         // Returns 0 only for the same instance and 1 otherwise, so it gives equality, not an
         // order.
         return other != this ? 1 : 0;
      }

      RegionLink()
      {
      }

      protected RegionLink(RegionLink source, com.mirafen.biff.CopyContext context)
      {
         super(source, context);
      }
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
         // When there is no cell, the style from colModel at y is used. If that style is the
         // workbook's anchor style or is not applied, the style from columnInfo at x is used
         // instead.
         format = colModel.nodeAt(y).getStyle();

         if (format == workbook.getCellsAnchor() || !format.applied)
         {
            format = columnInfo.nodeAt(x).getStyle();
         }
      }

      return format.numberFormat.getId();
   }

   /**
    * Returns the row at the index, creating it if needed.
    */
   public final CellRow getOrCreateColumn(int x)
   {
      if (cellFormats.size() <= x)
      {
         // The list grows to x + 1 entries so that index x is valid; rows are created only when
         // first asked for.
         cellFormats.resize(x + 1, true);
      }
      CellRow list = cellFormats.get(x);
      if (list == null)
      {
         list = new CellRow(this);
         cellFormats.set(x, list);
      }
      return list;
   }

   public boolean isRowHidden(int x)
   {
      return colModel.nodeAt(x).isHidden();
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
            ParsedFormula misc = c3.getFormula();
            if (misc != null)
            {
               if (misc.hasError())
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
      return columnInfo.nodeAt(x).isHidden();
   }

   public boolean isVisibleAt(Selection2 axis, int index)
   {
      // The result is true when the row or column is hidden. Any axis other than COLUMN is treated
      // as a row.
      if (axis != Selection2.COLUMN)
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
      // The cell must exist. getCell can return null, and in that case this call throws.
      getCell(x, y).setDirty(true);
   }

   /**
    * Copies the cell's value into out; returns false for a cell that holds neither a value nor nothing.
    */
   public boolean fillCell(int x, int y, com.mirafen.collation.ValueHolder out)
   {
      if (x < cellFormats.size())
      {
         CellRow row = cellFormats.get(x);

         if (row != null)
         {
            Cell cell = row.getCell(y);

            if (cell != null)
            {
               if (cell.isValue())
               {
                  out.setValue(cell.value);
                  return true;
               }
               else if (cell.isEmpty())
               {
                  out.setEmpty();
                  return true;
               }
               return false;
            }
         }
      }

      // Rows past the end, missing rows and missing cells all count as empty, and the method
      // returns true.
      out.setEmpty();
      return true;
   }

   public void flushPending()
   {
      workbook.commitEdit();
   }

   public void setFormulaRange(int row, int col, int lastRow, int lastCol, com.mirafen.collation.StringParser parser, com.mirafen.collation.FormulaContext sourceCell)
      throws CellException
   {
      setFormat(row, col, lastRow, lastCol, (short) 16);

      // Only the top-left cell is parsed, as an array formula; the rest of the range receives
      // copies of it.
      evaluateAndSet(row, col, true, parser, false, sourceCell);

      Cell cell = getCell(row, col);

      cell.setPosition(row, col);

      cell.getFormula().setArrayRange(workbook.getRecalcEngine(), row, col, lastRow, lastCol);

      CellRange range1 = new CellRange(row, col);
      CellRange range2 = new CellRange();

      // The top-left cell is copied into the rest of its row, then into every later row. For rows
      // 0..2 and columns 0..1, the first copy fills (0,1) and the second fills (1,0) to (2,1).
      if (lastCol > col)
      {
         range2.set(row, col + 1, row, lastCol);

         copyCells(range2, this, range1, null,
                        (short) 0, false, (short) 1, false);
      }

      if (lastRow > row)
      {
         range2.set(row + 1, col, lastRow, lastCol);

         copyCells(range2, this, range1, null,
                        (short) 0, false, (short) 1, false);
      }
   }

   public void setFormula(int x, int y, String str, com.mirafen.collation.FormulaContext sheet2)
         throws CellException
   {
      setFormulaText(x, y, false, str, sheet2);
   }

   public void setFormulaText(int x, int y, boolean arrayFormula, String str, com.mirafen.collation.FormulaContext sheet2)
      throws CellException
   {
      // The parser is borrowed from the workbook's pool and handed back once evaluateAndSet
      // returns.
      com.mirafen.collation.CollationSource source = workbook.getParserPool();

      com.mirafen.collation.StringParser dataSet = source.obtain(str);

      evaluateAndSet(x, y, arrayFormula, dataSet, false, sheet2);

      source.release(dataSet);
   }

   /**
    * Stores a parsed formula in the cell.
    *
    * @return flags describing what was changed.
    */
   private int applyResult(int x, int y, ParsedFormula misc,
                             int destFormatCIndex)
                         throws CellException
   {
      Cell cell;
      // Flags: 64 is always set, 0x20 is added when the format was replaced, and 0x10 when the
      // formula has an error.
      int retval = 64;

      cell = getCell(x, y);

      boolean isPlaceholder = (cell != null && cell.isFormula());

      // A cell that already holds a formula is reused and given a new change id. Any other cell is
      // obtained through obtainCell.
      if (isPlaceholder)
      {
         cell.setChangeId(workbook.changeStamp.nextChangeId());
         workbook.noteChange();
      }
      else
      {
         cell = obtainCell(x, y, false, true, false);
      }

      com.mirafen.collation.FormatCombination destCellCombination = cell.getFormatCombination();

      if (destFormatCIndex >= 0)
      {
         com.mirafen.collation.FormatCombination replacement = workbook.getStyleAt(destFormatCIndex);

         if (replacement != destCellCombination && replacement.getIndex() != destCellCombination.getIndex())
         {
            // The format is replaced only when the new one differs from the current one by both
            // identity and index, and the current index is not 1.
            if (destCellCombination.getIndex() != 1)
            {
               fillRange(new CellRange(x, y, x, y), replacement);
               retval |= 0x20;
            }
         }
      }

      if (misc.hasError())
      {
         ensureRenderer(x, y, x, y);
         retval |= 0x10;
      }

      cell.setFormula(misc);

      workbook.setDirty(false);

      endUpdate();

      // In batch mode afterCellChange is skipped.
      if (!workbook.batchMode)
      {
         afterCellChange(x, y);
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
         com.mirafen.formula.FormulaCell cell2 = (com.mirafen.formula.FormulaCell) cell;

         com.mirafen.formula.CellObjectMapper psr = new com.mirafen.formula.CellObjectMapper(this);
         psr.walkSheet(cell2, x, y);

         // The mapper's results are copied into a new map before release(), so the returned map is
         // a separate object from the mapper's own.
         retval = new HashMap<>();
         retval.putAll(psr.getResultMap());

         psr.release();
      }

      return retval;
   }

   public int evaluateAndSet(int x, int y, boolean arrayFormula, com.mirafen.collation.StringParser dataSet,
                               boolean getStyle, com.mirafen.collation.FormulaContext sheet2)
      throws CellException
   {
      setFormat(x, y, x, y, (short) 8);

      // columnFlags[0] is reset to -1 before parsing. If the parser reports no style, applyResult
      // gets -1 and leaves the cell's format as it is.
      columnFlags[0] = -1;

      ParsedFormula misc =
         workbook.getRecalcEngine().parse(dataSet, workbook, this, x, y, 0x3000 | (arrayFormula ? 16384 : 0),
                                          columnFlags, sheet2);

      // Only a non-array formula can go through the editor state. When applyEditorState accepts
      // it, 0 is returned and applyResult does not run.
      if (!arrayFormula)
      {
         if (isForcedFormula())
         {
            EditorCellState evalState = getEditorState();
            evalState.setFormula(misc);

            if (applyEditorState(x, y, evalState, true))
            {
               return 0;
            }
         }
      }

      // When getStyle is false, the parser's style index is ignored.
      return applyResult(x, y, misc, getStyle ? (int) columnFlags[0] : -1);
   }

   public void setCellValue(int x, int y, com.mirafen.collation.StringSink data, CellStyle2 col, boolean getCell)
   {
      Cell cell = prepareCell(x, y, false, false, getCell);

      // A null data leaves the cell's text as it is; the style is set either way.
      if (data != null)
      {
         cell.setText(data);
      }

      cell.setStyle(col);
   }

   public void setNumericValue(int x, int y, double value, CellStyle2 col, boolean getCell)
   {
      Cell cell = prepareCell(x, y, false, false, getCell);

      cell.setNumber(value);
      cell.setStyle(col);
   }

   public void setShortValue(int x, int y, short data, CellStyle2 col, boolean getCell)
   {
      Cell cell = prepareCell(x, y, false, false, getCell);

      cell.setCode(data);
      cell.setStyle(col);
   }

   /**
    * Fill a range of cells with same fmt.
    *
    * @param box            The range
    * @param fmt         new format
    */
   public void fillRange(CellRange box, com.mirafen.collation.FormatCombination fmt)
   {
      ShapeBinding f = new ShapeBinding(this, box, fmt);
      f.apply(false);
   }

   @Override
   public void shrink()
   {
      super.shrink();

      cellFormats.trim();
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
    * Reorders the rows (transpose) or columns of the range by the 1-based positions
    * in the first countIn entries of order; a negative entry counts by its absolute value.
    */
   public void setIndexedValuesCount(int firstCol, int firstRow, int lastCol, int lastRow,
                                     boolean transpose, int[] order, int countIn)
      throws CellException
   {
      boolean usingFormula;
      CellRange range;
      int rowcol_size_of_range;
      int maxIndex;
      Cell[] tmpRow;
      com.mirafen.biff.region.RegionCollection pRecalcGraph;

      // rowCountHint is recorded even when countIn is zero or negative; in that case nothing else
      // happens.
      rowCountHint = countIn;
      if (countIn <= 0)
         return;

      prepareRangeChange(firstCol, firstRow, lastCol, lastRow);

      keyCache = order;
      activeRange = range = new CellRange(firstCol, firstRow, lastCol, lastRow);
      recalcPending2 = transpose;

      boolean horizontal = range.spansAllColumns();

      maxIndex = 1;
      rowcol_size_of_range = transpose ? range.getWidth() : range.getHeight();

      // The absolute value of each entry must lie in 1..rowcol_size_of_range, or
      // throwBadArgument() is called. maxIndex tracks the largest; for example, order {3, -1, 2}
      // on a range three high gives maxIndex 3.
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
      // For a range covering all columns, the right edge becomes the used bounds. When transposing
      // it is widened to include maxIndex - 1.
      if (horizontal)
      {
         CellRange tempRange = new CellRange();

         accumulateBounds(tempRange);

         if (transpose && maxIndex - 1 > tempRange.getRight())
         {
            tempRange.setRight(maxIndex - 1);
         }

         range.setRight(tempRange.getRight());
      }

      // For a range covering all rows, the bottom becomes the last used index. When not
      // transposing it is widened to maxIndex - 1.
      if (range.spansAllRows())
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

      // A cell that belongs to an array, or holds an array formula, aborts the reorder with a
      // CellException before anything has moved.
      if (iter.first())
      {
         do
         {
            if (iter.cell.style.partOfArray)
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
                  // i is the cell's 1-based position along the reordered axis, on the same scale
                  // as the entries of order. Recalculation is requested only when a formula sits
                  // at a position the order names.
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
         } while (iter.next());
      }

      if (usingFormula)
      {
         workbook.setRecalcNeeded(true);
      }

      int row_size_of_range = range.getHeight();
      int col_size_of_range = range.getWidth();

      if (!transpose)
      {
         row_size_of_range = col_size_of_range;
      }

      try
      {
         colWidths = new int[row_size_of_range];

         // Every cell of the row or column is read into tmpRow before any is written back. Writing
         // a target position first would overwrite a cell that a later offset still has to read.
         tmpRow = new Cell[row_size_of_range];

         ensureRowCount(range.getBottom());

         for (int i = range.getTop(); i <= range.getBottom(); ++i)
         {
            // Every row from top to bottom is created here, so the loops below can use getRow()
            // without a null check.
            getOrCreateColumn(i).reserve(range.getRight());
         }

         int offset_pos = transpose ? range.getTop() : range.getLeft();

         for (int i = 0; i < row_size_of_range; ++i)
         {
            // colWidths starts as the positions offset_pos .. offset_pos + n - 1, and mergeSort
            // gets a copy of it as its source while writing into colWidths. The loops below then
            // read colWidths[i] as the source position whose cell moves to offset_pos + i.
            colWidths[i] = offset_pos + i;
         }

         if (row_size_of_range > 1)
            mergeSort(((int[]) colWidths.clone()), colWidths, 0, row_size_of_range);
         int index;
         int offset;

         ChangeStamp af = workbook.changeStamp;

         pRecalcGraph = com.mirafen.biff.region.RegionCollection.findCellRegions(this, range);

         Cell pCell;
         boolean insertedCells = false;
         boolean updatedCells = false;

         // One change id is drawn for the whole reorder, so every moved cell carries the same id.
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
                     // A position whose source equals its target is left untouched, so an identity
                     // order moves nothing.
                     if (offset_pos + offset != colWidths[offset])
                     {
                        pCell = tmpRow[offset];
                        if (pCell != null)
                        {
                           // A moved cell with version 0 or 1, or an empty slot moved while the
                           // stamp's version is 0 or 1, sets updatedCells, which leads to
                           // af.invalidate() after the moves. Moving an empty slot also sets
                           // insertedCells, which leads to snapshotVersion().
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

                        putCell(offset_pos + offset, index, pCell);
                        if (pRecalcGraph != null)
                           pRecalcGraph.update(pCell, offset_pos + offset, index);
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

                        putCell(offset_pos + offset, index, pCell);
                        if (pCell == null)
                        {
                           // On the last column, compact rows that may have become sparse.
                           CellRow cellrow = getRow(offset_pos + offset);
                           cellrow.shrink();
                        }
                        if (pRecalcGraph != null)
                           pRecalcGraph.update(pCell, offset_pos + offset, index);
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
                        pRecalcGraph.update(pCell, index, offset_pos + offset);
                  }
               }
               cell_row.shrink();
            }
         }
         // Only the inherited shrink runs here. Region's own override, which also trims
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
         // Workbook memory is released before the error is rethrown, and the finally block still
         // clears the reorder fields.
         workbook.releaseMemory();
         throw e;
      }
      finally
      {
         // These fields hold the order only while the reorder runs. They are cleared even when it
         // throws, so a later call never sees a stale order.
         activeRange = null;
         keyCache = null;
         colWidths = null;
      }
   }

   public com.mirafen.collation.StringSink renderFormula(Cell pCell, int col,
                                          int row, com.mirafen.collation.FormulaContext sheet2)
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
         updateLastChange(row1, col1);
      }

      if (pub_chng_help)
      {
         workbook.setDirty(false);
      }

      // A negative sheetIndex skips the notification. fOnlyStale adds bit 0x10 to lastcol before
      // it is sent.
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
                         boolean fEvaluate, com.mirafen.io.ByteOutput os,
                         com.mirafen.collation.StringSink strEOL,
                         short charCodePage)
      throws Exception
   {
      // When strEOL is given, text goes to it and no encoder is made. Otherwise the code page's
      // encoder writes bytes to os.
      com.mirafen.collation.CharEncoder psc = strEOL != null ? null :
         com.mirafen.collation.Encodings.forCodePage(charCodePage);
      CellRange pRect;
      CellRow pRow;
      Cell pCell;
      com.mirafen.collation.TextBuffer cell_value = new com.mirafen.collation.TextBuffer();
      int row_index;
      int column_index;

      int lastColc;
      int sizeUsed;
      int offset;

      byte[] buffer = new byte[48];

      pRect = new CellRange(row, col, lastRow, lastCol);

      boolean allColumns = pRect.spansAllColumns();
      boolean allRows = pRect.spansAllRows();

      // lastColc is the index of the last stored row, capped at the range's bottom.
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
            // The right edge starts at -1 and grows to the last cell of the longest row. If no row
            // has cells, it stays -1.
            pRect.setLeftRight(0, -1);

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

         // The top row is kept even when it has no cells, because the trimming loop stops at it.
         pRect.setBottom(lastColc);
      }

      // An invalid range becomes 0..-1 in both directions, so the row loop below runs zero times.
      if (pRect.isInvalid())
         pRect.set(0, 0, -1, -1);

      sizeUsed = psc == null ? 0 :
         psc.header(buffer, cell_value, 0, 0);

      // A negative size means the 48-byte buffer is too small. Calling with a null buffer returns
      // the size needed, and the call is repeated into a buffer of that size.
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

         // The loop runs from left to right inclusive, and the break at the right column is its
         // only exit.
         for (column_index = pRect.getLeft(); true;)
         {
            if (pRow != null)
            {
               pCell = pRow.getCell(column_index);

               if (pCell != null)
               {
                  if (fEvaluate)
                  {
                     pCell.writeFormula((com.mirafen.collation.StringSink) cell_value, getCalcEngine());
                  }
                  else
                  {
                     pCell.style.numberFormat.formatValue(
                        getCalcEngine(), pCell, cell_value);
                  }

                  if (strEOL != null) {
                     strEOL.ensureCapacity(cell_value.count);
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

            // Cells are separated by tabs, and the last column ends the line: '\n' into strEOL, or
            // "\r\n" encoded into os. Empty cells still get their tab, so the columns stay
            // aligned.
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
                  strEOL.append('\t');
               } else {
                  cell_value.clear();
                  cell_value.append('\t');
                  os.write(buffer, 0, psc.encode(buffer, cell_value, 0, 1));
               }
            }
         }
      }
   }

   private void initFields()
   {
      dataSet = new com.mirafen.collation.StringParser(workbook.getParserPool());
      columnModels = new CellStyle2[3];
      auxFormats = new CellStyle2[3];
      defaultFormats = new CellStyle2[3];

      // Only columnModels is filled; auxFormats and defaultFormats keep null entries.
      for (int i = 0; i < 3; i++)
      {
         columnModels[i] = new CellStyle2();
      }
   }

   protected Region(Workbook workbook, int index, boolean dirty)
   {
      // workbook must be set before initFields(), which takes the parser pool from it.
      this.workbook = workbook;
      formatter = new WorkbookHost();
      initFields();

      this.dirty = dirty;
      sheetIndex = index;
      sheetName2 = "";
      sheetName = "";

      columnInfo = new RunList(this, false);
      colModel = new RunList(this, true);

      resetDefaults();

      charts = new HeaderFooter(this);

      initSheetObjects();
      endUpdate();
   }

}
