/*
 * Lays one axis of a pivot table (rows when rowMode is set, columns otherwise) out of an ordered
 * list of fields reached through size() and getCell(i). Locked cells stand for the data-values
 * field; the others are cast to FormulaChain. From cache records it builds ChainNode lines with
 * buildSpans and buildChain, one line per item combination plus its subtotal, blank and
 * grand-total lines. ChainCache merges duplicate combinations by keyOf. normalizeItems,
 * removeMarked, clearBroken and CellSorter then prune and order the lines. rebuild places the
 * header, left and main areas on the sheet, writeToSheet fills them, and getCellAt, checkMove,
 * setFormula and collectConditions map sheet cells back to fields and lines. beginRecalc runs
 * rebuildAll before releaseRanges, and the bufferA, bufferB and resultList scratch lists are
 * shared by many methods, so their contents do not survive a nested call.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.pivot.BiffWriter;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.Copyable;
import com.mirafen.core.Element;
import com.mirafen.core.SortContext;
import com.mirafen.core.SortedArray;
import com.mirafen.collation.TextBuffer;
import com.mirafen.core.WorkBuffer;

/**
 * The axis keeps its fields in the ArrayBase list; items holds the lines built from them, and each
 * line stores one slot per field, so slot level i always refers to getCell(i).
 */
public class SpillRange extends ArrayBase {
   /**
    * Reused by writeToSheet and collectConditions for intersections and partial areas, so neither
    * allocates a range per call.
    */
   private final Range scratchRange = new Range();
   /**
    * The list buildSpans returns. It is cleared at the start of every buildSpans and expandItem
    * call, so a caller must copy what it needs before the next call, as collectSpans does into
    * spanGroup.
    */
   private ChainNode.NodeList resultList;
   /**
    * Finds an existing line by key, depth, kind, collapsed flag and slots, so records with the
    * same item combination add to one line rather than creating another.
    */
   private ChainCache cache;
   /**
    * Scratch slot list sized to the field count in rebuildAll; buildSpans, isValidFor and
    * expandItem fill it with a record's items and pass it on to buildChain.
    */
   private ChainNode.ItemList bufferA;
   /**
    * Second scratch slot list. buildChain fills it with subtotal and total variants while the
    * first one still holds the record; flushSaved and addItemSubtotals also use it, so it must
    * never be the same list as bufferA.
    */
   private ChainNode.ItemList bufferB;
   private ArrayBase.Area mainRange;
   private ArrayBase.Area leftRange;
   private ArrayBase.Area headerRange;
   /**
    * Set by rebuildAll when a locked cell (the data field) is on the axis; anchorPos is then its
    * position, otherwise -1.
    */
   private boolean anchored;
   /**
    * Position of the deepest field carrying a filter, taken from both the field filters and the
    * cache filter terms in rebuildAll; -1 when none.
    */
   private int anchorIndex;
   private int anchorPos;
   private Cell.CellList tmpCells;
   private PivotItem.ItemList tmpItems;
   /**
    * Next line id. Ids are handed out in addChain and addLine and reset by rebuildAll and
    * resetSpans; lines that share a combination apart from their data value share one id.
    */
   private int nextId;
   /**
    * Set when a cache filter names an item that is hidden; clearBroken does nothing unless it is
    * set.
    */
   private boolean hasSpecial;
   /**
    * Stays true while no field of the axis is broken or grouped; buildChain only adds own-total
    * lines for the last field while it holds.
    */
   private boolean noGroup;
   /**
    * Only used on the column axis: the part of the header row right of the last field label, or,
    * with no fields, the cells where the values caption goes.
    */
   private Range overflowRange;
   /**
    * Set by releaseRanges when only the first field is broken; isValidFor then accepts a record
    * only through that field's item.
    */
   private boolean singleRoot;
   /**
    * Lines and their lookup kept by rebuildSaved after the pruning pass; isValidFor checks each
    * later record against both these and the current cache.
    */
   private ChainNode.NodeList savedList;
   private ChainCache savedCache;
   /**
    * Created on first use in setChanged and then kept for the life of the axis.
    */
   private FormulaEvaluator.Scope evaluator;
   /**
    * True while there are no data values; collectFields then skips the evaluator check.
    */
   private boolean noValues;
   private final boolean rowMode;
   private ChainNode.NodeList items;

   SpillRange(Worksheet model, boolean rowMode) {
      // The super constructor receives one of two kind constants chosen by the mode, and rowMode
      // is final, so an axis never changes side.
      super(model, rowMode ? 1073741889 : 1073741890);
      this.rowMode = rowMode;
      this.items = new ChainNode.NodeList();
      this.cache = new ChainCache();
      this.resultList = new ChainNode.NodeList();
      this.bufferA = new ChainNode.ItemList();
      this.bufferB = new ChainNode.ItemList();
   }

   @Override
   protected Copyable newInstance(CopyInfo context) {
      // A copy gets its own duplicated model and the same mode; the lines are filled in by
      // writeTo.
      return new SpillRange(this.getModel().duplicate(context), this.rowMode);
   }

   @Override
   protected void writeTo(Element source, CopyInfo context) {
      SpillRange other = (SpillRange) source;
      // Lines are copied before the super state, through the copy context, so the copied lines
      // refer to the copied fields.
      this.items.copy(other.items, context);
      super.writeTo(source, context);
   }

   @Override
   protected void rebuild() throws ModelException, CellException {
      // Recomputes the three areas from the model bounds and the first data row and column after
      // the base class has laid itself out.
      super.rebuild();
      Worksheet model = this.getModel();
      Range bounds = model.getBounds();
      int dataRow = model.getFirstDataRow();
      int dataColumn = model.getFirstDataColumn();
      if (this.isRowMode()) {
         // Row axis: the region starts one row above the first data row when there are fields,
         // which puts the field captions there, and ends one column left of the data area.
         this.writeCell(dataRow - (this.size() <= 0 ? 0 : 1), bounds.getLeft(), bounds.getBottom(), dataColumn - 1);
         this.insertRange(bounds.getTop(), bounds.getLeft(), bounds.getBottom(), dataColumn - 1);
         Range region = this.getRegion();
         // The left area is the region's top row, holding one field caption per column.
         this.leftRange = this.addRangeAt(region.getTop(), region.getLeft(), region.getTop(), region.getRight(), true, Integer.MAX_VALUE, region.getRowCount(), 1, false);
         // The main area starts one row below the top; for a one-row region the bottom row is
         // used, so the area is never empty.
         this.mainRange = this.addRangeAt(region.getTop() + 1 <= region.getBottom() ? region.getTop() + 1 : region.getBottom(), region.getLeft(), region.getBottom(), region.getRight(), true, Integer.MAX_VALUE, region.getRowCount(), 1, false);
         // In row mode headerRange covers the whole region, and getRangeOrDefault and getCellBase
         // then always answer with it.
         this.headerRange = this.addRangeAt(region.getTop(), region.getLeft(), region.getBottom(), region.getRight(), true, Integer.MAX_VALUE, region.getRowCount(), 1, false);
         int count = this.size();

         // One header cell per field, in the row above the data, one column per field from the
         // left bound.
         for (int i = 0; i < count; ++i) {
            this.addCellAt(dataRow - 1, bounds.getLeft() + i);
         }
      } else {
         // Column axis: the region runs from the first data column to the right bound, over the
         // rows above the first data row.
         this.writeCell(bounds.getTop(), dataColumn, dataRow - 1, bounds.getRight());
         this.insertRange(bounds.getTop(), bounds.getLeft(), dataRow - 1, bounds.getRight());
         Range region = this.getRegion();
         this.mainRange = this.addRangeAt(region.getTop() + 1 <= region.getBottom() ? region.getTop() + 1 : region.getBottom(), region.getLeft(), region.getBottom(), region.getRight(), true, Integer.MAX_VALUE, 1, region.getColumnCount(), true);
         int count = this.size();
         // Field captions only get their own row when the model is named; otherwise leftRange is
         // cleared and getCellAt and checkMove treat the whole region as the main area.
         if (model.isNamed()) {
            this.leftRange = this.addRangeAt(region.getTop(), region.getLeft(), region.getTop(), region.getRight(), true, Integer.MAX_VALUE, 1, 1, false);

            for (int i = 0; i < count; ++i) {
               this.addCellAt(bounds.getTop(), dataColumn + i);
            }
         } else {
            this.leftRange = null;
         }

         int otherCount = model.getFirstAxis().size();
         int valueCount = model.getDataFields().getValueCount();
         // An overflow strip is needed when the bounds reach past the last field column, or when
         // there are no fields but a values caption must show (one value with fields on the other
         // axis, or several values).
         if (count > 0 && bounds.getRight() > dataColumn + (count - 1) || count == 0 && (valueCount == 1 && otherCount > 0 || valueCount > 1)) {
            if (this.overflowRange == null) {
               this.overflowRange = new Range();
            }

            this.overflowRange.setTop2(bounds.getTop());
            // The strip starts right after the last field, or at the first data column with no
            // fields; for example with the data column at 3, two fields and a right bound of 6 it
            // covers columns 5 to 6 of the top row.
            this.overflowRange.setLeft2(count <= 0 ? dataColumn : dataColumn + count);
            this.overflowRange.setBottom(bounds.getTop());
            this.overflowRange.setRight(bounds.getRight());
         } else {
            this.overflowRange = null;
         }
      }

   }

   @Override
   protected ArrayBase.Area getRangeOrDefault(int index) {
      // A header range, set only in row mode, stands in for every index.
      if (this.headerRange != null) {
         return this.headerRange;
      }

      // Index 1 asks for the field-caption area; every other index for the main area.
      return index != 1 ? this.mainRange : this.leftRange;
   }

   @Override
   protected int getCellBase() {
      return this.headerRange != null ? 1 : 2;
   }

   int getCount() {
      int count = this.size();
      // An axis without fields that still has lines (such as a lone grand total) counts as one
      // level.
      return count == 0 && this.itemCount() > 0 ? 1 : count;
   }

   /**
    * Maps a sheet cell to the field whose label or item shows there, or null when no field owns
    * it.
    */
   @Override
   protected Cell getCellAt(int row, int column) {
      int count = this.size();
      Worksheet model = this.getModel();
      // A column axis with no captions row, at most one field and the data values on it hands
      // every cell lookup to the data fields.
      if (!this.isRowMode() && !model.isNamed() && count <= 1 && model.getDataAxis() == this && model.getDataFields().getValueCount() > 0) {
         return model.getDataFields().getCellAt(row, column);
      }

      if (count == 0) {
         return null;
      }

      // In the captions area the field is picked by its column offset; a caption cell with no
      // field falls through to null.
      if (this.leftRange != null && this.leftRange.getRange().containsCell(row, column)) {
         Cell cell = this.getCell(column - this.leftRange.getRange().getLeft());
         if (cell != null) {
            return cell;
         }
      } else if (this.itemCount() > 0 && this.mainRange.getRange().containsCell(row, column)) {
         int itemIndex = this.mainRange.isTall() ? column - this.mainRange.getRange().getLeft() : row - this.mainRange.getRange().getTop();
         int level = this.mainRange.isTall() ? row - this.mainRange.getRange().getTop() : column - this.mainRange.getRange().getLeft();
         // With no records and no values, there are no lines to consult, so the level alone picks
         // the field, unless it is the locked data field.
         if (!model.hasRecords() && model.getDataFields().getValueCount() == 0) {
            Cell cell = this.getCell(level);
            return cell != null && !cell.isLocked() ? cell : null;
         }

         if (itemIndex >= this.itemCount()) {
            return null;
         }

         ChainNode node = this.getItem(itemIndex);
         if (node.isSpecial()) {
            return null;
         }

         // Total lines take the data field as their owner.
         if (node.isCells()) {
            return model.getDataField();
         }

         Slot slot = node.getItem(level);
         if (slot != null && !slot.isGroup()) {
            // A merged line draws its label at its last level, so levels below that map to their
            // own field and deeper levels to the field at rowStart - 1.
            if (node.isMerged()) {
               if (level < node.getRowStart() - 1) {
                  Cell cell = this.getCell(level);
                  if (cell != null && cell.isLocked()) {
                     return model.getDataField();
                  }

                  return cell;
               }

               return this.getCell(node.getRowStart() - 1);
            }

            Cell cell = this.getCell(level);
            if (cell != null && cell.isLocked()) {
               return model.getDataField();
            }

            return cell;
         }

         // A group slot on a full-depth line maps to the deepest field; on a shorter line to the
         // field where the line stops.
         if (node.isFullDepth()) {
            return this.getCell(count - 1);
         }

         return this.getCell(node.getRowStart() - 1);
      }

      return null;
   }

   protected PivotValue getRegionValue(int row, int column) {
      // Uses the same line-index mapping as getCellAt, then reads the slot at the data field's
      // level; lines that are special, or whose slot there is not a value, give null.
      int itemIndex = this.mainRange.isTall() ? column - this.mainRange.getRange().getLeft() : row - this.mainRange.getRange().getTop();
      if (this.itemCount() > 0) {
         ChainNode node = this.getItem(itemIndex);
         if (node != null && !node.isSpecial()) {
            Slot slot = node.getItem(this.getIndexValue());
            if (slot.isValue()) {
               return (PivotValue) slot;
            }
         }
      }

      return null;
   }

   protected void setFlagRow(int index) {
      this.items.setIndex(index);
   }

   /**
    * Creates and lists a line without a cache lookup or an id; only createChain uses it.
    */
   protected ChainNode addNew(int value, short kind, int depth) {
      ChainNode node = new ChainNode(value, kind, depth);
      node.attach(this);
      this.items.add(node);
      return node;
   }

   /**
    * Returns the line for this combination, creating it on a cache miss. The caller's slots are
    * copied into a new line, so the list may be reused afterwards.
    */
   protected ChainNode addChain(short kind, boolean total, boolean collapsed, int depth, boolean marked, boolean noValues, ChainNode.ItemList slots) {
      long key = this.keyOf(kind, collapsed, depth, slots);
      ChainNode node = this.cache.find(key, depth, kind, collapsed, slots);
      if (node == null) {
         // When the data field is on the axis, the new line records the index of its data value.
         node = new ChainNode(key, total, collapsed, kind, depth, this.anchored, this.anchored ? slots.get(this.anchorPos).getIndex() : 0);
         if (this.anchored) {
            node.setAnchorIndex(this.anchorPos);
         }

         node.setMarked(marked);
         node.setNoValues(noValues);
         node.setIdSource(this.items.size());
         node.attach(this);
         this.items.add(node);
         this.cache.add(node);
         int size = slots.size();

         for (int i = 0; i < size; ++i) {
            node.addItem(slots.get(i));
         }

         // Blank lines (kind 14) never get an id, and item totals (kind 0 with total set) only get
         // one when isTrue holds for the field just above their depth.
         if (kind != 14 && (kind != 0 || !total || this.isTrue((FormulaChain) this.getCell(depth - 1)))) {
            // A line whose data value is not the first looks for the same combination under each
            // earlier value, in order, and takes the id of the first one found, so all data-value
            // variants of one combination share an id.
            if (this.hasAnchorIndex() && slots.get(this.anchorPos).getIndex() > 0) {
               int dataIndex = slots.get(this.anchorPos).getIndex();

               int i;
               // Works on the caller's slots in place; both exits put the line's own data value
               // back. For example, with value index 2 it tries values 0 and 1, and if none exists
               // the line gets a fresh id.
               for (i = 0; i < dataIndex; ++i) {
                  slots.set(this.anchorPos, this.getModel().getDataFields().getValueAt(i));
                  long otherKey = this.keyOf(kind, collapsed, depth, slots);
                  ChainNode other = this.cache.find(otherKey, depth, kind, collapsed, slots);
                  if (other != null) {
                     node.setId(other.getId());
                     slots.set(this.anchorPos, this.getModel().getDataFields().getValueAt(dataIndex));
                     break;
                  }
               }

               if (i == dataIndex) {
                  slots.set(this.anchorPos, this.getModel().getDataFields().getValueAt(dataIndex));
                  node.setId(this.nextId++);
               }

               return node;
            }

            node.setId(this.nextId++);
         }
      } else if (!marked) {
         node.setMarked(marked);
      }

      return node;
   }

   protected ChainNode addChainCollapsed(short kind, boolean collapsed, int depth, boolean marked, ChainNode.ItemList slots) {
      return this.addChain(kind, false, collapsed, depth, marked, false, slots);
   }

   protected ChainNode addChainMarked(short kind, int depth, boolean marked, boolean noValues, ChainNode.ItemList slots) {
      return this.addChain(kind, false, false, depth, marked, noValues, slots);
   }

   // Mixed-radix key over the item indexes of each level, then the kind and the depth.
   private long keyOf(short kind, boolean collapsed, int depth, ChainNode.ItemList slots) {
      // Each level is a digit whose radix is its field's item count plus one (or the value count
      // for the data field), and a group slot uses the top digit, one past any item index. For
      // example, sizes 3 and 4 with slots (2, group) give 2 * 5 + 4 = 14.
      long key = 0L;
      int size = slots.size();

      for (int i = 0; i < size; ++i) {
         Slot slot = slots.get(i);
         Cell cell = this.getCell(i);
         if (i > 0) {
            key *= (long) ((cell.isLocked() ? this.getModel().getDataFields().getValueCount() : ((FormulaChain) cell).getSize()) + 1);
         }

         if (slot.isGroup()) {
            if (cell.isLocked()) {
               key += (long) this.getModel().getDataFields().getValueCount();
            } else {
               key += (long) ((FormulaChain) cell).getSize();
            }
         } else {
            key += (long) slot.getIndex();
         }
      }

      // The combination number is then widened by the collapse code (radix 5), the depth (radix of
      // the field count) and the kind (radix 15), so lines that differ only in these still get
      // different keys.
      return ((key * 5L + ChainNode.kindCode(kind, collapsed)) * this.size() + depth) * 15L + kind;
   }

   protected boolean isRowMode() {
      return this.rowMode;
   }

   protected boolean hasAnchorIndex() {
      return this.anchored;
   }

   protected int getAnchorPos() {
      return this.anchorPos;
   }

   /**
    * The position of the deepest field with a filter, or -1.
    */
   public int getAnchorIndex() {
      return this.anchorIndex;
   }

   protected boolean hasAnchorFlag() {
      // True when some field of the axis carries a filter; buildSpans and isValidFor then keep the
      // real items below a collapsed item.
      return this.anchorIndex >= 0;
   }

   /**
    * True when the data fields (the values field) are placed on this axis: its lines then show
    * one data field each (the data area, the summaries and the pivot-area rules read the line's
    * data field from it).
    */
   protected boolean isAnchored() {
      return this.anchored;
   }

   @Override
   protected void setCell(Cell cell) throws ModelException, PivotException, CellException {
      // Only range cells may be placed on an axis, and a field placed on the column axis may have
      // at most 8000 cache items.
      if (!cell.isRange()) {
         throw new PivotException(PivotException.cellsOnly);
      }

      if (!this.isRowMode() && !cell.isLocked() && ((FormulaChain) cell).getCacheField().getItemCount() > 8000) {
         throw new PivotException(PivotException.tooManyValues);
      }

      // The header state of the old layout is cleared before the list changes, and the new field
      // is made to point back at this axis after it is added.
      this.clearCellRanges();
      super.setCell(cell);
      cell.setOwner(this);
   }

   protected void syncStyles() {
      Formatting formatting = this.getModel().getFormatting();
      FormattingOptions.Align align = formatting.getAlign();
      // Wrap settings are only pushed to the fields when the formatting is in use; the locked data
      // field is skipped.
      if (formatting.isFormatted() || formatting.isSet()) {
         int count = this.size();

         for (int i = 0; i < count; ++i) {
            Cell cell = this.getCell(i);
            if (!cell.isLocked()) {
               FormulaChain field = (FormulaChain) cell;
               if (align == FormattingOptions.Align.NEVER) {
                  field.setWrapText(false);
               } else if (align == FormattingOptions.Align.ALWAYS) {
                  field.setWrapText(true);
               } else if (align == FormattingOptions.Align.FIRST) {
                  // FIRST wraps only the outermost field, and only when there is more than one
                  // field.
                  field.setWrapText(i == 0 && count > 1);
               }
            }
         }
      }

   }

   @Override
   protected void setCellWith(ArrayBase source, Cell cell, int position, boolean release) throws ModelException, PivotException, CellException {
      if (!cell.isRange()) {
         throw new PivotException(PivotException.cellsOnly);
      }

      if (!this.isRowMode() && !cell.isLocked() && ((FormulaChain) cell).getCacheField().getItemCount() > 8000) {
         throw new PivotException(PivotException.tooManyValues);
      }

      this.clearCellRanges();
      ArrayBase previous = cell.getOwner();
      // Release is held back until the owner and styles are updated, and the model recalculates
      // last, once the axis is consistent.
      super.setCellWith(source, cell, position, false);
      cell.setOwner(this);
      if (!cell.isLocked()) {
         FormulaChain field = (FormulaChain) cell;
         if (previous == null && field.getSize() == 0) {
            field.reloadFormula();
         }
      }

      this.syncStyles();
      if (release) {
         cell.release();
      }

      this.getModel().recalc();
   }

   @Override
   protected void removeCell(Cell cell, boolean release) throws ModelException, CellException {
      this.clearCellRanges();
      // The base removal is told not to release; the cell loses its owner first and is released at
      // the end when asked.
      super.removeCell(cell, false);
      cell.setOwner((ArrayBase) null);
      this.syncStyles();
      if (release) {
         cell.release();
      }

   }

   @Override
   protected short getKindFlag() {
      return this.isRowMode() ? (short) 1 : (short) 2;
   }

   protected void releaseCellRanges() throws ModelException, CellException {
      // Each range of the layout is assigned to the field at the same index, shrunk to its
      // top-left cell, starting from the last one.
      Sheet2 sheet = this.getSheet();
      Region ranges = this.getRanges();
      this.clearCellRanges();
      int index = ranges.size();

      while (--index >= 0) {
         Range range = ranges.rangeAt(index);
         this.getCell(index).setSheetRange(sheet, range.getTop(), range.getLeft(), range.getTop(), range.getLeft(), true);
      }

   }

   protected void clearCellRanges() throws ModelException, CellException {
      Sheet2 sheet = this.getSheet();
      // Field state is only cleared when a sheet exists and is locked; otherwise this does
      // nothing.
      if (sheet != null && sheet.isLocked()) {
         int index = this.size();

         while (--index >= 0) {
            this.getCell(index).clearState();
         }
      }

   }

   /**
    * Merges the label cells of an outline group; a merge the sheet refuses (over part of an array
    * formula or another merged block) is skipped, the pivot area having just been cleared.
    */
   private static void mergeLabels(Sheet2 sheet, int top, int left, int bottom, int right) {
      try {
         sheet.mergeCells(top, left, bottom, right, false);
      } catch (CellException e) {
      }
   }

   @Override
   protected void writeToSheet() {
      Worksheet model = this.getModel();
      Sheet2 sheet = this.getSheet();
      StyleSource styles = model.getStyles();
      int count = this.size();
      // The captions row exists on the row axis, and on the column axis only when the model is
      // named.
      int withHeader = !this.isRowMode() && !model.isNamed() ? 0 : 1;
      // Only lines that are not marked are rendered, so visible can be lower than itemCount.
      int visible = this.countItems();
      if (count > 0) {
         int lastRow = model.getBounds().getBottom();
         int lastColumn = model.getBounds().getRight();
         if (withHeader != 0) {
            Range header = this.leftRange.getRange();

            for (int i = 0; i < count; ++i) {
               int row = header.getTop();
               int column = header.getLeft() + i;
               // Captions that would fall outside the model bounds are skipped.
               if (row <= lastRow && column <= lastColumn) {
                  Cell cell = this.getCell(i);
                  CellStyle2 style = styles.cellStyle(row, column, cell);
                  sheet.putCell(row, column, cell.getCaption(), style, false);
               }
            }

            // On the column axis, the captions row right of the last field is blanked with the
            // default style up to the right bound.
            if (!this.isRowMode()) {
               int row = header.getTop();
               int first = header.getLeft() + count;
               int last = lastColumn;

               for (int column = first; column <= last; ++column) {
                  sheet.putCell(row, column, null, styles.defaultStyle(row, column), false);
               }
            }
         }

         if (model.hasRecords() || model.getDataFields().getValueCount() > 0) {
            Range area = this.mainRange.getRange();
            // With no visible lines, the whole main area is handed to the model as one range
            // reference.
            if (visible == 0) {
               model.setRangeRef(area);
            } else {
               boolean tall = this.mainRange.isTall();

               for (int i = 0; i < visible; ++i) {
                  // Each visible line draws its own labels by its place in the list; the first
                  // visible lines are taken in list order.
                  this.getItem(i).render(i, model, area, tall);
               }

               // When the column axis shows fewer lines than it has fields, the rest of the area
               // after the last line goes to the model as a range reference.
               if (!this.isRowMode() && visible < count) {
                  this.scratchRange.assignFrom(area);
                  this.scratchRange.setLeft2(area.getLeft() + visible);
                  model.setRangeRef(this.scratchRange);
               }
            }
         }
      } else if (model.getDataFields().getValueCount() > 0) {
         // No fields but data values: a lone value on the column axis blanks the top-right cell,
         // and the main area's first cell gets the data caption (with captions) or the single
         // value's name.
         if (!this.isRowMode() && model.getDataFields().getValueCount() == 1) {
            int row = model.getBounds().getTop();
            int column = model.getBounds().getRight();
            CellStyle2 style = styles.defaultStyle(row, column);
            this.getSheet().putCell(row, column, null, style, false);
         }

         Range area = this.mainRange.getRange();
         if (withHeader != 0) {
            TextBuffer text = this.getIndexList();
            text.append(model.getDataCaption());
            CellStyle2 style = styles.defaultStyle(area.getTop(), area.getLeft());
            this.getSheet().putCell(area.getTop(), area.getLeft(), text, style, false);
         } else {
            TextBuffer text = model.getDataFields().getValueAt(0).getName();
            CellStyle2 style = styles.defaultStyle(area.getTop(), area.getLeft());
            this.getSheet().putCell(area.getTop(), area.getLeft(), text, style, false);
         }
      } else {
         // No fields and no values: the whole region is handed to the model as a range reference.
         model.setRangeRef(this.getRegion());
      }

      // Outline layout: labels are merged across the levels a line leaves empty and down the runs
      // of lines that share an item.
      if (model.isOutlined() && !styles.isDisabled()) {
         Range area = this.mainRange.getRange();
         int top = area.getTop();
         int left = area.getLeft();
         int[] groupStarts = new int[this.size()];
         int depth = 0;

         // The loop runs once past the last line with offset 0, which closes every group still
         // open.
         for (int i = 0; i <= visible; ++i) {
            int offset = 0;
            if (i < visible) {
               ChainNode node = this.getItem(i);
               offset = node.getSharedDepth();
               int rowStart = node.getRowStart();
               // A line that stops above the deepest field gets its label spread from its last
               // level to the last field.
               if (rowStart < count) {
                  if (this.isRowMode()) {
                     mergeLabels(sheet, top + i, left + rowStart - 1, top + i, left + count - 1);
                  } else {
                     mergeLabels(sheet, top + rowStart - 1, left + i, top + count - 1, left + i);
                  }
               }
            }

            if (offset > depth) {
               for (int level = depth; level < offset; ++level) {
                  // A group at a level starts at the line before the first one that shares it,
                  // since shared depth is measured against the previous line.
                  groupStarts[level] = i - 1;
               }

               depth = offset;
            } else if (offset < depth) {
               for (int level = offset; level < depth; ++level) {
                  if (this.isRowMode()) {
                     mergeLabels(sheet, top + groupStarts[level], left + level, top + i - 1, left + level);
                  } else {
                     mergeLabels(sheet, top + level, left + groupStarts[level], top + level, left + i - 1);
                  }
               }

               depth = offset;
            }
         }
      }

   }

   protected void rebuildAll() throws ModelException, CellException {
      // The outer loop repeats the whole pass when a field is found not to be a range and the
      // model rebuilds it from that field.
      while (true) {
         int count = this.size();
         this.cache.clear();
         this.items.clear();
         this.singleRoot = false;
         this.savedList = null;
         // Lines are cleared first, so a model with no records and no values leaves the axis with
         // no lines.
         if (!this.getModel().hasRecords() && this.getModel().getDataFields().getValueCount() == 0) {
            return;
         }

         // The scratch slot lists are sized to the field count captured at the top of this pass.
         this.bufferA.setSize(count, true);
         this.bufferB.setSize(count, true);
         this.collectCells();
         this.anchored = false;
         this.anchorPos = -1;
         this.nextId = 0;
         this.anchorIndex = -1;
         this.hasSpecial = false;
         this.noGroup = true;
         // Fields are visited from last to first, so each filtered field only raises anchorIndex
         // when it is deeper than the current one.
         int index = this.size();

         while (true) {
            if (--index < 0) {
               // After the fields, the cache filter terms are applied: each enabled term can raise
               // anchorIndex to its field's position on this axis.
               PivotCache pivotCache = this.getModel().getCache();
               int filterCount = pivotCache.getFilterCount();

               for (int i = 0; i < filterCount; ++i) {
                  PivotFilter.Conditions conditions = pivotCache.getFilter(i).getConditions();
                  int termCount = conditions.size();

                  for (int t = 0; t < termCount; ++t) {
                     FilterTerm term = conditions.get(t);
                     if (!term.isDisabled()) {
                        FormulaChain filtered = this.getModel().getPivotField(term.getField().getIndex());
                        int position = this.indexOfCell(filtered);
                        if (position > this.anchorIndex) {
                           this.anchorIndex = position;
                        }

                        // A term naming one item (not inverted) on a field of this axis makes that
                        // item editable; a hidden one sets hasSpecial for clearBroken.
                        if (term.hasItem() && !term.isInverted() && position >= 0) {
                           PivotItem item = filtered.findItemByIndex(term.getItem().getIndex());
                           item.setEditable(true);
                           if (item.isHidden()) {
                              this.hasSpecial = true;
                           }
                        }
                     }
                  }
               }

               return;
            }

            Cell cell = this.getCell(index);
            cell.update();
            // The data field only records the anchor; it has no items to prepare.
            if (cell.isLocked()) {
               this.anchored = true;
               this.anchorPos = index;
               continue;
            }

            FormulaChain field = (FormulaChain) cell;
            if (!field.isRange()) {
               this.getModel().setInvalid(true);
               this.rebuildFromCell(field);
               break;
            }

            field.prepare();
            // A field that needs a refresh rebuilds its item cache and is updated again before it
            // is sorted.
            if (field.needsRefresh()) {
               field.getItemCache().rebuild();
               cell.update();
            }

            if (field.isBroken()) {
               this.noGroup = false;
            }

            if (field.isGrouped()) {
               this.noGroup = false;
            }

            field.sortItems();
            if (field.hasFilter() && index > this.anchorIndex) {
               this.anchorIndex = index;
            }
         }
      }
   }

   /**
    * Tells whether a record can show on this axis. Without saved lines or a single broken root,
    * every record is accepted.
    */
   protected boolean isValidFor(Worksheet.CellBuffer values) {
      if (this.savedList != null) {
         int count = this.size();
         ChainNode.ItemList slots = this.bufferA;
         int depth = 0;
         RangeSelection.SelectionView dataField = null;
         boolean collapsed = false;

         // Builds the record's slots the same way buildSpans does, so the key matches the one the
         // line was stored under.
         for (int i = 0; i < count; ++i) {
            Cell cell = this.getCell(i);
            if (cell.isLocked()) {
               depth = i + 1;
               dataField = (RangeSelection.SelectionView) cell;
            } else {
               FormulaChain field = (FormulaChain) cell;
               CacheField cacheField = field.getCacheField();
               // Below a collapsed item, unless some field is filtered, the all-item stands in and
               // the depth stops growing.
               if (collapsed && !this.hasAnchorFlag()) {
                  slots.set(i, cell.getAllItem());
               } else {
                  ++depth;
                  PivotItem item = field.getItemByIndex(((CacheItem) values.getValue(cacheField.getIndex())).getIndex());
                  slots.set(i, item);
                  if (!collapsed) {
                     collapsed = item.isCollapsed();
                  }
               }
            }
         }

         // The data field slot is set to its first value, so the key is that of the first
         // data-value variant.
         if (dataField != null) {
            slots.set(dataField.getIndex(), dataField.getValue(0));
         }

         long key = this.keyOf((short) 0, false, depth, slots);
         // The record is refused when its line is in neither the current cache nor the saved one.
         if (this.cache.find(key, depth, (short) 0, false, slots) == null && this.savedCache.find(key, depth, (short) 0, false, slots) == null) {
            return false;
         }
      } else if (this.singleRoot) {
         FormulaChain field = (FormulaChain) this.getCell(0);
         int itemIndex = ((CacheItem) values.getValue(field.getCacheField().getIndex())).getIndex();
         PivotItem item = ((FormulaChain) this.getCell(0)).getItemByIndex(itemIndex);
         // With a single broken root, only the record's item in the first field decides: it must
         // exist, not be sorted, and be accepted by the field's owner.
         return item != null && !item.isSorted() && field.getOwner().acceptsItem(field, item);
      }

      return true;
   }

   /**
    * Prepares the value sort of each field and counts the broken ones, then picks how records will
    * be checked.
    */
   protected void releaseRanges() throws PivotException {
      int sorted = 0;
      int index = this.size();

      while (--index >= 0) {
         Cell cell = this.getCell(index);
         if (!cell.isLocked()) {
            FormulaChain field = (FormulaChain) cell;
            field.prepareSort();
            if (field.isBroken()) {
               ++sorted;
            }
         }
      }

      // One broken field that is the first field needs no saved pass: its items are sorted by
      // value and isValidFor checks them directly. Any other case runs rebuildSaved, so isValidFor
      // checks against its saved lines.
      if (sorted == 1 && !this.getCell(0).isLocked() && ((FormulaChain) this.getCell(0)).isBroken()) {
         this.singleRoot = true;
         ((FormulaChain) this.getCell(0)).sortByValue();
      } else if (sorted > 0) {
         this.rebuildSaved();
      }

   }

   /**
    * A full layout pass over every record, run so that value sorts and limits can be applied
    * before the real pass. Its pruned lines are kept in savedList and savedCache, and items is
    * left empty for the next pass.
    */
   protected void rebuildSaved() throws PivotException {
      this.savedList = null;
      this.savedCache = null;
      Worksheet.CellBuffer values = new Worksheet.CellBuffer();
      Worksheet model = this.getModel();
      PivotCache pivotCache = model.getCache();
      int recordCount = pivotCache.getRecordCount();
      RangeSelection dataFields = model.getDataFields();
      int valueCount = dataFields.getValueCount();
      int fieldCount = pivotCache.getFieldCount();
      dataFields.beginLayout(this);
      values.setSize(model.getCacheFieldCount(), true);

      // Each record is loaded into a buffer indexed by cache field, then checked against the
      // model's row filters.
      for (int record = 0; record < recordCount; ++record) {
         int field = fieldCount;

         while (--field >= 0) {
            CacheField cacheField = pivotCache.getField(field);
            CacheItem item = cacheField.getRecordValue(record);
            values.set(cacheField.getIndex(), item);
         }

         if (model.validateRow(values)) {
            // Spans are built without expansion; their nodes are handed to the data fields in
            // reverse order for summing.
            ChainNode.NodeList spans = this.buildSpans(values, valueCount, false);
            int span = spans.size();

            while (--span >= 0) {
               dataFields.addRecord(spans.get(span), null, record);
            }
         }
      }

      this.flushSaved();
      model.setDirty(false);
      // With cache filters, lines for calculated items are added, the lines are flushed again, the
      // filters are applied, and lines with hidden filtered items are dropped.
      if (pivotCache.getFilterCount() > 0) {
         this.setChanged(false);
         this.flushSaved();
         dataFields.applyFilters(this);
         this.clearBroken();
      }

      int itemCount = this.itemCount();
      if (pivotCache.getFormulaCount() > 0) {
         for (int i = 0; i < itemCount; ++i) {
            ChainNode node = this.getItem(i);
            // Formula values are only added to root lines, once per data value unless the line
            // carries its own data value.
            if (node.isPlainItem() && this.isRootChain(node) && this.size() > 0) {
               if (this.hasAnchorIndex()) {
                  dataFields.addFormulaValue(this, node, dataFields.getValueAt(node.getDataIndex()));
               } else {
                  for (int value = 0; value < dataFields.getValueCount(); ++value) {
                     dataFields.addFormulaValue(this, node, dataFields.getValueAt(value));
                  }
               }
            }
         }
      }

      for (int i = 0; i < itemCount; ++i) {
         ChainNode node = this.getItem(i);
         if (node.isPlainItem()) {
            dataFields.finishItem(node);
         }
      }

      // Marked lines are dropped before running totals, so the running sums only cover lines that
      // stay.
      this.removeMarked(false);
      if (dataFields.hasRunningTotals()) {
         int count = this.itemCount();

         for (int i = 0; i < count; ++i) {
            dataFields.computeRunning(i, this, this.isRowMode() ? 1 : 2);
         }
      }

      // The sorter does all its work in its constructor: it value-sorts the lines and marks those
      // past each field's limit; the object itself is not kept.
      new CellSorter(this);
      this.savedCache = new ChainCache();
      int count = this.itemCount();

      for (int i = 0; i < count; ++i) {
         this.savedCache.add(this.getItem(i));
      }

      // The pruned lines become the saved set, and a fresh empty list and cache are left for the
      // pass that follows.
      this.savedList = this.items;
      this.items = new ChainNode.NodeList();
      this.cache.clear();
      dataFields.endLayout();
   }

   protected boolean isTrue(FormulaChain field) {
      if (!this.isRowMode()) {
         return false;
      }

      // True only on the row axis for an outline field with one active entry that sits after the
      // data field, or on an axis without a data field.
      return field.isOutline() && this.isRowMode() && field.getActiveCount() == 1 && (!this.anchored || field.getIndex() > this.anchorPos);
   }

   /**
    * Adds the line for a record's slots and, the first time that line is seen, its subtotal,
    * grand-total, blank and strict-total children. A line that is hidden and selected, or already
    * built, gets no children. slots must not be bufferB, which is used as the work list.
    */
   private ChainNode buildChain(int depth, int lastLevel, ChainNode.ItemList slots, boolean hiddenSelected, boolean belowCollapsed, boolean noValues, boolean expand) {
      int count = this.size();
      // Subtotals only apply when the axis has more than one field besides the data field.
      int multiLevel = count - (this.anchored ? 1 : 0) > 1 ? 1 : 0;
      ChainNode node = this.addChainMarked((short) 0, depth, hiddenSelected || belowCollapsed, noValues, slots);
      ChainNode result = node;
      if (!hiddenSelected && !node.isBuilt()) {
         node.markBuilt();
         ChainNode.ItemList work = this.bufferB;
         // Without expansion, only the subtotal lines of broken fields are added, for each level
         // above the last one filled. Each is built from the record's items down to that level,
         // with subtotal items below it.
         if (!expand) {
            if (multiLevel != 0) {
               int stopped = 0;

               for (int level = 0; level <= lastLevel; ++level) {
                  if (level != this.anchorPos && !slots.get(level).isGroup()) {
                     // firstLevel marks the outermost item level: level 0, or level 1 when the
                     // data field takes level 0.
                     int firstLevel = level == (this.anchorPos != 0 ? 0 : 1) ? 1 : 0;
                     int isLast = level == lastLevel ? 1 : 0;
                     FormulaChain field = (FormulaChain) this.getCell(level);
                     PivotItem item = (PivotItem) slots.get(level);
                     if (stopped == 0 && item.isCollapsed()) {
                        isLast = 1;
                     }

                     if (field.isBroken() && (firstLevel != 0 && isLast == 0 || isLast == 0) && stopped == 0) {
                        work.copyFrom(slots);

                        for (int below = level + 1; below < count; ++below) {
                           if (below != this.anchorPos) {
                              work.set(below, ((FormulaChain) this.getCell(below)).getSubtotalItem());
                           }
                        }

                        result.addChild(this.addChainCollapsed(ChainNode.subtotalKind(field.getFormula().getPosition()), false, level + 1, false, work));
                     }
                  }
               }
            }

            return result;
         }

         int collapsedAt = count;
         // With items below a collapsed one, collapsedAt is the first collapsed level; otherwise
         // it stays past the last field.
         if (belowCollapsed) {
            for (int level = 0; level < count; ++level) {
               Slot slot = slots.get(level);
               if (!slot.isGroup() && slot instanceof PivotItem && ((PivotItem) slot).isCollapsed()) {
                  collapsedAt = level;
                  break;
               }
            }
         }

         boolean collapsed = false;

         for (int level = 0; level <= lastLevel; ++level) {
            if (level != this.anchorPos && !slots.get(level).isGroup()) {
               int nextDepth = level + 1;
               int firstLevel = level == (this.anchorPos != 0 ? 0 : 1) ? 1 : 0;
               int lastField = level + 1 == count ? 1 : 0;
               int isLast = level == lastLevel ? 1 : 0;
               FormulaChain field = (FormulaChain) this.getCell(level);
               PivotItem item = (PivotItem) slots.get(level);
               if (!collapsed && item.isCollapsed()) {
                  isLast = 1;
               }

               // The outermost level adds the grand-total line, built from each field's first
               // visible item (or its default), marked when this axis does not show its grand
               // total.
               if (firstLevel != 0) {
                  work.copyFrom(slots);
                  int other = count;

                  while (--other >= 0) {
                     if (other != this.anchorPos) {
                        PivotItem first = ((FormulaChain) this.getCell(other)).getVisibleItem(0);
                        if (first == null) {
                           first = ((FormulaChain) this.getCell(other)).getDefaultItem();
                        }

                        work.set(other, first);
                     }
                  }

                  result.addChild(this.addChainMarked((short) 13, nextDepth, (this.isRowMode() ? this.getModel().hasRowGrandTotal() ? 0 : 1 : this.getModel().hasColumnGrandTotal() ? 0 : 1) != 0, false, work));
               }

               if (multiLevel != 0) {
                  boolean ownTotal = false;
                  int subtotal = 0;
                  int collapsedTotal = 0;
                  // The last field with its own totals adds a total over all other fields. While
                  // some field is broken or grouped, the level is skipped entirely, including its
                  // blank and strict lines.
                  if (lastField != 0 && field.hasOwnTotals()) {
                     if (!this.noGroup) {
                        continue;
                     }

                     ownTotal = true;
                     work.copyFrom(slots);
                     int other = count;

                     while (--other >= 0) {
                        if (other != level && other != this.anchorPos) {
                           work.set(other, this.getCell(other).getAllItem());
                        }
                     }
                  } else if ((firstLevel != 0 && isLast == 0 || isLast == 0) && !this.isTrue(field) && !collapsed) {
                     subtotal = 1;
                     work.copyFrom(slots);

                     for (int below = level + 1; below < count; ++below) {
                        if (below != this.anchorPos) {
                           work.set(below, ((FormulaChain) this.getCell(below)).getSubtotalItem());
                        }
                     }
                  } else if ((isLast != 0 && !collapsed && level == collapsedAt || level > collapsedAt && level < this.size() - (this.anchorPos != this.size() - 1 ? 2 : 1)) && belowCollapsed) {
                     collapsedTotal = 1;
                     work.copyFrom(slots);

                     for (int below = level + 1; below < count; ++below) {
                        if (below != this.anchorPos) {
                           work.set(below, this.getCell(below).getAllItem());
                        } else {
                           nextDepth = level + 1;
                        }
                     }
                  }

                  if (!collapsed) {
                     collapsed = item.isCollapsed();
                  }

                  if (!ownTotal && subtotal == 0) {
                     if (collapsedTotal != 0) {
                        // A collapsed total reaches at least past the data field, so it still
                        // carries a data value.
                        ChainNode total = this.addChainCollapsed((short) 0, false, this.anchorPos <= nextDepth ? nextDepth : this.anchorPos + 1, level != collapsedAt, work);
                        total.setCollapsedTotal(true);
                        result.addChild(total);
                        collapsed = true;
                     }
                  } else {
                     // Automatic subtotals add one line of kind 1; custom ones add one line per
                     // enabled function out of the 11.
                     ChainSettings.Type mode = field.getSubtotalMode();
                     if (mode == ChainSettings.Type.AUTOMATIC) {
                        result.addChild(this.addChainCollapsed((short) 1, ownTotal, nextDepth, false, work));
                     } else if (mode == ChainSettings.Type.CUSTOM) {
                        for (int function = 0; function < 11; ++function) {
                           if (field.hasSubtotal(function)) {
                              result.addChild(this.addChainCollapsed(ChainNode.subtotalKind(function), ownTotal, nextDepth, false, work));
                           }
                        }
                     }
                  }
               }

               // Row axis only: a field that inserts blank lines adds a kind 14 line below its
               // items. Its data level is set to the first value, and it gets no id.
               if (lastField == 0 && !collapsed && field.insertsBlankLine() && this.isRowMode()) {
                  work.copyFrom(slots);

                  for (int below = level + 1; below < count; ++below) {
                     if (below != this.anchorPos) {
                        work.set(below, ((FormulaChain) this.getCell(below)).getSubtotalItem());
                     } else {
                        work.set(below, this.getModel().getDataField().getValue(0));
                     }
                  }

                  result.addChild(this.addChainMarked((short) 14, nextDepth, false, false, work));
               }

               // Row axis only: a strict field builds its item total line, but it is only attached
               // as a child when isTrue holds for the field.
               if (lastField == 0 && !collapsed && field.isStrict() && this.isRowMode()) {
                  work.copyFrom(slots);

                  for (int below = level + 1; below < count; ++below) {
                     work.set(below, this.getCell(below).getAllItem());
                  }

                  ChainNode total = this.addChain((short) 0, true, false, nextDepth, false, false, work);
                  if (this.isTrue(field)) {
                     result.addChild(total);
                  }
               }
            }
         }

         return result;
      }

      return result;
   }

   /**
    * Turns one record into its line or lines. With the data field on the axis it builds one line
    * per data value, while only the first goes into the result.
    */
   protected ChainNode.NodeList buildSpans(Worksheet.CellBuffer values, int valueCount, boolean expand) {
      this.resultList.clear();
      int count = this.size();
      if (count == 0 && valueCount == 0) {
         return this.resultList;
      }

      ChainNode.ItemList slots = this.bufferA;
      int depth = 0;
      int lastLevel = -1;
      RangeSelection.SelectionView dataField = null;
      boolean collapsed = false;
      boolean hiddenSelected = false;
      boolean belowCollapsed = false;

      for (int i = 0; i < count; ++i) {
         Cell cell = this.getCell(i);
         if (cell.isLocked()) {
            depth = i + 1;
            dataField = (RangeSelection.SelectionView) cell;
         } else {
            FormulaChain field = (FormulaChain) cell;
            CacheField cacheField = field.getCacheField();
            // Once an item is collapsed, deeper fields take their all-item, unless some field is
            // filtered; in that case deeper items are kept and belowCollapsed records that they
            // lie under a collapse.
            if (collapsed && !this.hasAnchorFlag()) {
               slots.set(i, field.getAllItem());
            } else {
               ++depth;
               // lastLevel ends at the deepest field that took a real item, and depth counts those
               // levels plus the data field.
               lastLevel = i;
               PivotItem item = field.getItemByIndex(((CacheItem) values.getValue(cacheField.getIndex())).getIndex());
               slots.set(i, item);
               // A hidden item that is still selected makes the line marked and keeps it from
               // adding children.
               if (item.isHidden() && item.isSelected()) {
                  hiddenSelected = true;
               }

               if (collapsed) {
                  belowCollapsed = true;
               } else {
                  collapsed = item.isCollapsed();
               }
            }
         }
      }

      if (dataField == null) {
         ChainNode node = this.buildChain(depth, lastLevel, slots, hiddenSelected, belowCollapsed, false, expand);
         this.resultList.add(node);
      } else {
         int position = dataField.getIndex();
         int dataCount = dataField.getItemCount();

         // The data slot is set to each value in turn before its line is built. For example, two
         // values build two lines and cache both, but only the first is returned.
         for (int i = 0; i < dataCount; ++i) {
            slots.set(position, dataField.getValue(i));
            ChainNode node = this.buildChain(depth, lastLevel, slots, hiddenSelected, belowCollapsed, false, expand);
            if (i == 0) {
               this.resultList.add(node);
            }
         }
      }

      return this.resultList;
   }

   // Stores for each chain how many leading items it shares with the previous one and drops repeated blank chains.
   private void normalizeItems() {
      int count = this.items.size();
      if (count == 0) {
         return;
      }

      int removed = 0;
      ChainNode previous = null;

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         int shared = 0;
         compare: {
            if (previous != null) {
               // Total lines keep a shared depth of 0, so their labels are always drawn.
               if (node.isCells()) {
                  break compare;
               }

               // When two special lines follow each other, the second is dropped and the previous
               // line stays the reference.
               if (previous.isSpecial() && node.isSpecial()) {
                  this.items.set(i, null);
                  removed = 1;
                  continue;
               }

               // A flagged line compares all its levels up to rowStart; other lines compare one
               // fewer. Items are compared by identity; for example (x, p) after (x, q) shares
               // depth 1.
               int previousDepth = previous.getRowStart() - (previous.isFlagged() ? 0 : 1);
               int nodeDepth = node.getRowStart() - (node.isFlagged() ? 0 : 1);
               int common = previousDepth <= nodeDepth ? previousDepth : nodeDepth;
               int level = 0;

               while (true) {
                  if (level >= common || node.getItem(level) != previous.getItem(level)) {
                     break compare;
                  }

                  ++shared;
                  ++level;
               }
            }
         }

         previous = node;
         previous.setSharedDepth(shared);
      }

      if (removed != 0) {
         this.items.compact(0);
         count = this.items.size();
         removed = 0;
      }

      // After compacting, the search for a trailing special line skips back over marked total
      // lines; only that last special line is dropped.
      int back = 1;
      ChainNode last = this.items.get(count - back);

      while (last.isCells() && last.isMarked() && back < count) {
         ++back;
         last = this.items.get(count - back);
      }

      if (last != null && last.isSpecial()) {
         this.items.set(count - back, null);
         removed = 1;
      }

      if (removed != 0) {
         this.items.compact(0);
      }

   }

   /**
    * Refreshes and normalizes the lines, then adds a grand total when nothing else showed. It also
    * runs on an empty list, so the grand total still appears when no record matched.
    */
   protected void flushSaved() {
      this.items.refresh();
      this.normalizeItems();
      RangeSelection dataFields = this.getModel().getDataFields();
      if (this.itemCount() == 0 && (this.isRowMode() ? this.getModel().hasRowGrandTotal() : this.getModel().hasColumnGrandTotal())) {
         int valueCount = dataFields.getValueCount();
         ChainNode.ItemList slots = this.bufferB;
         // Without the data field on the axis, one kind 13 line is added with each field's first
         // item.
         if (!this.hasAnchorIndex()) {
            int index = slots.size();

            while (index-- > 0) {
               Cell cell = this.getCell(index);
               if (!cell.isLocked()) {
                  slots.set(index, ((FormulaChain) cell).getItem(0));
               }
            }

            this.addChainMarked((short) 13, 0, false, false, slots);
            return;
         }

         // With the data field on the axis, one kind 13 line is added per data value, each with
         // the first item of every other field.
         for (int value = 0; value < valueCount; ++value) {
            PivotValue dataValue = dataFields.getValueAt(value);
            slots.set(this.getAnchorPos(), dataValue);
            int index = slots.size();

            while (index-- > 0) {
               Cell cell = this.getCell(index);
               if (!cell.isLocked()) {
                  slots.set(index, ((FormulaChain) cell).getItem(0));
               }
            }

            this.addChainMarked((short) 13, 0, false, false, slots);
         }
      }

   }

   protected int getSpanCount() {
      int count = this.itemCount();
      if (count == 0) {
         // An axis with no lines reports a fixed span count, 12 on the row axis and 5 on the
         // column axis.
         return this.isRowMode() ? 12 : 5;
      }

      return count;
   }

   protected int itemCount() {
      return this.items.size();
   }

   protected int countItems() {
      int count = this.itemCount();
      int visible = 0;

      for (int i = 0; i < count; ++i) {
         if (!this.items.get(i).isMarked()) {
            ++visible;
         }
      }

      return visible;
   }

   protected ChainNode getItem(int index) {
      return this.items.get(index);
   }

   protected Slot getSlot(Cell cell, int index) {
      // Reads the line's slot at the level where the given field sits on the axis.
      return this.getItem(index).getItem(this.indexOfCell((BaseField) cell));
   }

   @Override
   protected boolean checkMove(int row1, int column1, int row2, int column2) throws PivotException {
      // A move that starts or ends outside the region is not an axis move and returns false; a
      // diagonal one is refused.
      if (!this.getRegion().containsBounds(row1, column1, row2, column2)) {
         return false;
      }

      if (row1 != row2 && column1 != column2) {
         throw new PivotException(PivotException.invalidCell);
      }

      // In the captions area the source cell must hold a field.
      if (this.leftRange != null && this.leftRange.getRange().containsCell(row1, column1)) {
         if ((FormulaChain) this.getCellAt(row1, column1) == null) {
            throw new PivotException(PivotException.invalidCell);
         }
      } else {
         Range area = this.mainRange.getRange();
         int itemIndex = this.mainRange.isTall() ? column1 - area.getLeft() : row1 - area.getTop();
         int level = this.mainRange.isTall() ? row1 - area.getTop() : column1 - area.getLeft();
         ChainNode node = this.items.get(itemIndex);
         // A label can only be moved from a cell where it is drawn: not on special or full-depth
         // lines, not at levels shared with the line before, not on group slots, and on total or
         // merged lines only at their label level.
         if (node.isSpecial() || node.isFullDepth() || level < node.getSharedDepth()) {
            throw new PivotException(PivotException.invalidCell);
         }

         if (node.getItem(level).isGroup()) {
            throw new PivotException(PivotException.invalidCell);
         }

         if ((node.isCells() || node.isMerged()) && level != node.getRowStart() - 1) {
            throw new PivotException(PivotException.invalidCell);
         }
      }

      return true;
   }

   /**
    * Applies typed text to a label cell. Range references and empty text are refused, and the text
    * is built from getIndexList plus the typed value.
    */
   @Override
   protected boolean setFormula(int row, int column, EditorCellState input) throws ModelException, PivotException, ChainException, CellException {
      if (input.hasRangeRef()) {
         throw new PivotException(PivotException.noFormulas);
      }

      Worksheet model = this.getModel();
      TextBuffer text = this.getIndexList();
      text.append(input.getFormatState().getText(this.getModel().getCollationSource()));
      if (text.isEmpty()) {
         throw new PivotException(PivotException.emptyValue);
      }

      Range area = this.mainRange.getRange();
      if (area.containsCell(row, column)) {
         int itemIndex = this.mainRange.isTall() ? column - area.getLeft() : row - area.getTop();
         int level = this.mainRange.isTall() ? row - area.getTop() : column - area.getLeft();
         ChainNode node = this.items.get(itemIndex);
         Slot slot = node.getItem(level);
         int dataPosition = this.getIndexValue();
         // At the data field level, text that names no data field relabels the value; text naming
         // another value moves that value into this one's place.
         if (dataPosition != -1 && level == dataPosition) {
            PivotValue value = (PivotValue) slot;
            RangeSelection dataFields = model.getDataFields();
            int found = dataFields.indexOf(text);
            if (found == -1) {
               value.setLabel(text);
            } else if (value != dataFields.getValueAt(found)) {
               dataFields.move(found, dataFields.indexOfValue(value));
            }
         } else if (node.isCells()) {
            model.getFormatting().setCaption(text.toString());
         } else if (node.isMerged()) {
            ((FormulaChain) this.getCellAt(row, column)).setCaption(text.toString());
         } else {
            PivotItem item = (PivotItem) slot;
            FormulaChain field = (FormulaChain) this.getCellAt(row, column);
            // On an item, unknown text renames it; the name of another item of the same field
            // moves that item into this one's place.
            int found = field.findItem(text);
            if (found == -1) {
               item.setName(text);
            } else {
               PivotItem other = field.getItem(found);
               if (item != other) {
                  other.moveTo(field.indexOfItem(item));
               }
            }
         }
      } else if (this.leftRange != null) {
         // In the captions area, the position follows the area's orientation. Text naming another
         // field places that field here.
         Range header = this.leftRange.getRange();
         FormulaChain field = (FormulaChain) this.getCellAt(row, column);
         int position = this.leftRange.isTall() ? row - header.getTop() : column - header.getLeft();
         int found = model.findField(text);
         if (found == -1) {
            RangeSelection.SelectionView dataField = model.getDataField();
            // Text that is no field name but that the data field's names lookup returns 0 for
            // places the data field here, refused while the data field has no owner; other text
            // renames the field.
            if (dataField.getNames().find(this.getModel().getContext(), text, true) == 0) {
               if (dataField.getOwner() == null) {
                  throw new ChainException(ChainException.cellContainsVal);
               }

               this.placeCell(null, dataField, position);
            } else {
               field.rename(text);
            }
         } else {
            FormulaChain other = model.getPivotField(found);
            if (other != field) {
               this.placeCell(null, other, position);
            }
         }
      }

      return true;
   }

   /**
    * Finds the line whose value is shown for the given fields and items, or -1 when there is none
    * or it is ambiguous. Fields not on this axis are ignored.
    */
   protected int findAnchor(PivotValue value, Cell.CellList fields, PivotItem.ItemList fieldItems) {
      if (this.tmpCells == null) {
         this.tmpCells = new Cell.CellList();
      }

      if (this.tmpItems == null) {
         this.tmpItems = new PivotItem.ItemList();
      }

      this.tmpCells.reset();
      this.tmpItems.reset();
      int dataPosition = this.getIndexValue();
      boolean hasData = dataPosition > -1;
      // Both scratch lists are sized to the field count and filled by position; depth becomes one
      // past the deepest named field or the data field.
      this.tmpCells.setSize(this.size(), true);
      this.tmpItems.setSize(this.size(), true);
      int depth = 0;
      // allOutline stays 1 only when every named field is in outline form, no data field is on the
      // axis and at least one field is named.
      int allOutline = 1;
      if (hasData) {
         this.tmpCells.set(dataPosition, this.getModel().getDataField());
         allOutline = 0;
         depth = dataPosition + 1;
      }

      for (int i = 0; i < fields.size(); ++i) {
         FormulaChain field = (FormulaChain) fields.get(i);
         if (field.getOwner() == this) {
            int position = this.indexOfCell(field);
            this.tmpCells.set(position, field);
            this.tmpItems.set(position, fieldItems.get(i));
            if (position + 1 > depth) {
               depth = position + 1;
            }

            if (!field.isOutline()) {
               allOutline = 0;
            }
         }
      }

      if (depth == 0) {
         allOutline = 0;
      }

      int count = this.itemCount();
      int found = -1;
      int leafFound = 0;
      int subtotalFound = 0;
      boolean[] free = new boolean[this.size()];

      for (int i = 0; i < this.size(); ++i) {
         free[i] = true;
      }

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         // A leaf is a matching line that ends exactly at that depth and passes the flag test; a
         // second leaf makes the result ambiguous (-1).
         int leaf = this.isMatchingFlag(node) && node.getRowStart() == depth && node.matches(value, this.tmpItems, hasData) ? 1 : 0;
         // A subtotal candidate is a merged line with subtotal function 1, or any line when all
         // named fields are outline; free marks the levels whose subtotal may still be used.
         int subtotal = (node.isMerged() && node.getSubtotalFunction() == 1 || allOutline != 0) && (hasData || depth == node.getRowStart()) && node.matches(value, this.tmpItems, hasData) ? 1 : 0;
         // A grand-total line only wins when no leaf or subtotal decided first (or, with data,
         // none settled on a line), and with data only for the line's own data value.
         int total = this.isTotalChain(node) && (hasData || depth == 0) && (!hasData || value == this.getModel().getDataFields().getValueAt(node.getDataIndex()))
               && (leafFound == 0 || hasData && leafFound != 0 && found == -1) && (subtotalFound == 0 || hasData && subtotalFound != 0 && found == -1) ? 1 : 0;
         if (leaf != 0) {
            if (leafFound != 0) {
               found = -1;
            } else {
               leafFound = 1;
               found = i;
            }
         } else if (subtotal != 0) {
            if (leafFound != 0 && (!hasData || leafFound == 0 || found != -1)) {
               free[node.getRowStart() - 1] = false;
            } else if (free[node.getRowStart() - 1]) {
               if (found == -1) {
                  subtotalFound = 1;
                  found = i;
                  free[node.getRowStart() - 1] = false;
               }
            } else if (subtotalFound != 0) {
               found = -1;
            }
         } else if (total != 0) {
            found = i;
         }
      }

      return found;
   }

   protected boolean isMatchingFlag(ChainNode node) {
      // A flagged line counts when it reaches the last field, ends on a collapsed item, or ends on
      // a strict field for which isTrue holds.
      if (node.isFlagged() && this.size() != 0) {
         if (node.getRowStart() == this.size()) {
            return true;
         }

         int level = node.getRowStart() - 1;
         // When the line stops at the data field, the test moves up to the nearest level above it
         // that is not a group slot.
         if (this.hasAnchorIndex() && this.getCell(level).isLocked()) {
            do {
               --level;
            } while (node.getItem(level).isGroup());
         }

         if (((PivotItem) node.getItem(level)).isCollapsed()) {
            return true;
         }

         return ((FormulaChain) this.getCell(level)).isStrict() && this.isTrue((FormulaChain) this.getCell(level));
      }

      return false;
   }

   protected boolean isOpenEndFlag(ChainNode node) {
      int level = node.getRowStart() - 1;
      // True for a flagged, not excluded line with an id that ends at the last level, on a
      // non-item slot, on a line that cannot expand, or on a collapsed item.
      return node.isFlagged() && !node.isExcluded() && this.size() != 0 && node.getId() != -1
            && (level == this.size() - 1 || !(node.getItem(level) instanceof PivotItem) || !node.isExpandable() || ((PivotItem) node.getItem(level)).isCollapsed());
   }

   protected boolean isRootChain(ChainNode node) {
      int level = node.getRowStart() - 1;
      // Like isOpenEndFlag, but also true on an axis with no fields or only the data field.
      return node.isFlagged() && !node.isExcluded() && node.getId() != -1 && (this.size() == 0 || this.size() == 1 && this.getCell(0).isLocked() || level == this.size() - 1
            || !(node.getItem(level) instanceof PivotItem) || !node.isExpandable() || ((PivotItem) node.getItem(level)).isCollapsed());
   }

   protected boolean isMergedNonLast(ChainNode node) {
      int level = node.getRowStart() - 1;
      // A visible flagged line that ends on an item which can still expand and is not collapsed.
      return !node.isMarked() && node.isFlagged() && this.size() != 0 && node.getId() != -1 && node.getItem(level) instanceof PivotItem && node.isExpandable()
            && !((PivotItem) node.getItem(level)).isCollapsed();
   }

   protected boolean isTotalChain(ChainNode node) {
      // Total lines, or flagged lines of an axis with no fields.
      return node.isCells() || node.isFlagged() && this.size() == 0;
   }

   private int findCollapsed(ChainNode.ItemList slots, int from, int to) {
      int size = slots.size();

      for (int i = from; i < to; ++i) {
         Slot slot = slots.get(i);
         if (!slot.isGroup() && slot instanceof PivotItem && ((PivotItem) slot).isCollapsed()) {
            return i;
         }
      }

      // With no collapsed item between from and to, the slot count is returned, which is past
      // every level, so a check pos >= collapsedAt stays false.
      return size;
   }

   /**
    * Walks every combination of accepted items depth-first, from this position to the last field,
    * and builds spans for each. The values buffer and slots are overwritten level by level, so
    * each combination sees the items chosen above it.
    */
   private void collectFields(Worksheet.CellBuffer values, ChainNode.ItemList slots, int position, boolean expand) {
      Object none = null;
      // The data field takes no item here; the walk passes through it.
      if (this.getCell(position).isLocked()) {
         if (position == this.size() - 1) {
            this.buildSpans(values, this.getModel().getDataFields().getValueCount(), expand);
         } else {
            this.collectFields(values, slots, position + 1, expand);
         }
      } else {
         FormulaChain field = (FormulaChain) this.getCell(position);

         for (int i = 0; i < field.getSize(); ++i) {
            PivotItem item = ((FormulaChain) this.getCell(position)).getItem(i);
            slots.set(position, item);
            // Hidden, sorted and calculated items and items without a cache item are skipped, as
            // is any item the evaluator rejects while there are values.
            if (!item.isHidden() && !item.isSorted() && !item.isCalculated() && item.getCacheItem() != null && (this.noValues || this.evaluator.accepts(this, slots, position))) {
               values.set(field.getCacheField().getIndex(), item.getCacheItem());
               if (position == this.size() - 1) {
                  this.buildSpans(values, this.getModel().getDataFields().getValueCount(), expand);
               } else {
                  this.collectFields(values, slots, position + 1, expand);
               }
            }
         }
      }

   }

   /**
    * Adds lines for calculated items, which no record produces, and, when the other axis has a
    * filtered field, lines for every accepted item combination.
    */
   protected void setChanged(boolean expand) {
      RangeSelection dataFields = this.getModel().getDataFields();
      if (this.evaluator == null) {
         this.evaluator = this.getModel().getCache().createEvaluator(this.getModel());
      }

      ChainNode.ItemList slots = new ChainNode.ItemList();
      slots.setSize(this.size(), false);
      int[] positions = new int[this.size()];
      SpillRange axis = this.isRowMode() ? this.getModel().getSecondAxis() : this.getModel().getFirstAxis();
      this.noValues = dataFields.getValueCount() == 0;
      // The data slot starts at the first value, so evaluator checks see a valid data value.
      if (this.hasAnchorIndex()) {
         slots.set(this.getAnchorPos(), dataFields.getValueAt(0));
      }

      if (axis.anchorIndex >= 0 && this.size() > 0) {
         Worksheet.CellBuffer values = new Worksheet.CellBuffer();
         values.setSize(this.getModel().getCacheFieldCount(), true);
         this.collectFields(values, slots, 0, expand);
         this.flushSaved();
      }

      int count = this.items.size();
      int valueCount = dataFields.getValueCount();
      // Per level, the calculated items that are visible or selected; groupedFrom is the first
      // grouped field, where the search for collapsed items starts.
      PivotItem.ItemList[] extraItems = new PivotItem.ItemList[this.size()];
      int groupedFrom = this.size();

      for (int i = 0; i < this.size(); ++i) {
         extraItems[i] = new PivotItem.ItemList();
         if (!this.getCell(i).isLocked()) {
            FormulaChain field = (FormulaChain) this.getCell(i);
            if (i < groupedFrom && field.isGrouped()) {
               groupedFrom = i;
            }

            int size = field.getSize();

            for (int j = 0; j < size; ++j) {
               PivotItem item = field.getItem(j);
               if (item.isCalculated() && (!item.isHidden() || item.isSelected())) {
                  extraItems[i].add(item);
               }
            }
         }
      }

      int seen = 0;
      int previousIndex = -2;
      int previousDepth = -2;

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         if (node.isFlagged() && this.size() != 0 && !node.isSpecial()) {
            // A line's calculated items are inserted below each level from where it stops up to
            // where it differs from the previous line; the first line goes up to level 0 (lowest
            // -1 keeps level 0 in range).
            int lowest = seen != 0 ? node.getSharedDepth() : -1;
            // When this line follows the previous kept line directly and goes deeper, one more
            // level is covered.
            if (previousIndex == i - 1 && previousDepth < node.getRowStart() - 1 && lowest > 0) {
               --lowest;
            }

            int startLevel = node.getRowStart() - 1;
            // A line ending at the data field starts from the nearest level above it that is not a
            // group slot.
            if (this.getCell(startLevel).isLocked() && startLevel > 0 && node.getItem(startLevel - 1).isGroup()) {
               --startLevel;

               for (; startLevel > 0 && node.getItem(startLevel - 1).isGroup(); --startLevel) {
               }
            }

            seen = 1;
            previousIndex = i;
            previousDepth = node.getRowStart() - 1;

            for (int level = startLevel; level >= lowest; --level) {
               if (level < this.size() - 1 && extraItems[level + 1].size() > 0) {
                  for (int prefix = 0; prefix <= level; ++prefix) {
                     slots.set(prefix, node.getItem(prefix));
                  }

                  for (int extra = 0; extra < extraItems[level + 1].size(); ++extra) {
                     slots.set(level + 1, extraItems[level + 1].get(extra));
                     // When the calculated item is not at the last field, every combination below
                     // it is enumerated like an odometer: positions hold the current index per
                     // level, and exhausting a level resets it and steps back one.
                     if (level != this.size() - 2) {
                        for (int pos = 0; pos < this.size(); ++pos) {
                           positions[pos] = -1;
                        }

                        int pos = level + 2;

                        // The walk ends once it steps back to the calculated item's own level. For
                        // example, with 4 fields and the item at level 1, levels 2 and 3 are
                        // cycled.
                        while (pos > level + 1) {
                           Cell cell = this.getCell(pos);
                           if (cell.isLocked()) {
                              // A data field level cycles through the value count, not through
                              // items.
                              int next = ++positions[pos];
                              if (next < valueCount) {
                                 slots.set(pos, this.getModel().getDataFields().getValueAt(next));
                                 if (pos < this.size() - 1) {
                                    ++pos;
                                    positions[pos] = -1;
                                    continue;
                                 }

                                 int collapsedAt = this.findCollapsed(slots, groupedFrom, pos + 1);
                                 int checkLevel = pos;
                                 // The evaluator is asked at the level above when the check would
                                 // land on the data field.
                                 if (this.hasAnchorIndex() && this.getAnchorPos() == checkLevel) {
                                    --checkLevel;
                                 }

                                 if (valueCount != 0 && !this.evaluator.accepts(this, slots, checkLevel)) {
                                    continue;
                                 }

                                 // Lines built here carry no values of their own (noValues true),
                                 // and the belowCollapsed flag says whether a collapsed item lies
                                 // at or above this level.
                                 this.buildChain(pos + 1, checkLevel, slots, false, pos >= collapsedAt, true, expand);
                                 continue;
                              }

                              int current = pos;
                              pos = current - 1;
                              positions[current] = -1;
                              continue;
                           }

                           FormulaChain field = (FormulaChain) cell;
                           int nextItem = field.nextVisible(positions[pos]);
                           if (nextItem == -1) {
                              int current = pos;
                              pos = current - 1;
                              positions[current] = -1;
                              continue;
                           }

                           positions[pos] = nextItem;
                           slots.set(pos, field.getItem(nextItem));
                           if (pos < this.size() - 1) {
                              ++pos;
                              positions[pos] = -1;
                              continue;
                           }

                           int collapsedAt = this.findCollapsed(slots, groupedFrom, pos + 1);
                           int checkLevel = pos;
                           if (this.hasAnchorIndex() && this.getAnchorPos() == checkLevel) {
                              --checkLevel;
                           }

                           if (valueCount != 0 && !this.evaluator.accepts(this, slots, checkLevel)) {
                              continue;
                           }

                           this.buildChain(pos + 1, checkLevel, slots, false, pos >= collapsedAt, true, expand);
                        }
                     } else {
                        // At the last field, the calculated item completes the combination and its
                        // line is built directly.
                        int collapsedAt = this.findCollapsed(slots, groupedFrom, level + 2);
                        int checkLevel = level + 1;
                        if (this.hasAnchorIndex() && this.getAnchorPos() == checkLevel) {
                           --checkLevel;
                        }

                        if (valueCount == 0 || this.evaluator.accepts(this, slots, checkLevel)) {
                           this.buildChain(level + 2, checkLevel, slots, false, level + 1 >= collapsedAt, true, expand);
                        }
                     }
                  }
               }
            }
         }
      }

      // The slots were built fresh for this call; reset drops them.
      slots.reset();
   }

   protected void removeMarked(boolean keepTotals) {
      int count = this.itemCount();
      int kept = 0;

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         // Marked lines are dropped, except marked totals when keepTotals is set; CellSorter asks
         // for that.
         if (!node.isMarked() || keepTotals && node.isCells()) {
            this.items.set(kept++, node);
         }
      }

      this.items.setSize(kept, false);
      this.normalizeItems();
   }

   protected void clearBroken() {
      if (!this.hasSpecial) {
         return;
      }

      int count = this.itemCount();
      int kept = 0;

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         int hidden = 0;

         // A line is dropped when one of its item slots, above its first group slot and within its
         // own depth, is hidden; value slots are skipped.
         for (int level = 0; level < node.getRowStart(); ++level) {
            Slot slot = node.getItem(level);
            if (slot.isGroup()) {
               break;
            }

            if (!slot.isValue() && ((PivotItem) slot).isHidden()) {
               hidden = 1;
               break;
            }
         }

         if (hidden == 0) {
            this.items.set(kept++, node);
         }
      }

      this.items.setSize(kept, false);
      this.normalizeItems();
   }

   private int findGroupStart(int index, int level) {
      // Walks back to the nearest line whose shared depth is at most level, which is the line
      // where that level's group begins; the index itself when none does.
      for (int i = index; i >= 0; --i) {
         if (this.getItem(i).getSharedDepth() <= level) {
            return i;
         }
      }

      return index;
   }

   /**
    * Adds conditions describing which fields, items and lines the area covers, for the captions,
    * the overflow strip and the main area.
    */
   @Override
   protected void collectConditions(ConditionList sink, RangeBase area) {
      int count = this.size();
      if (count == 0) {
         return;
      }

      int lastLevel = count - 1;
      Worksheet model = this.getModel();
      if (this.leftRange != null) {
         Range header = this.leftRange.getRange();
         if (area.intersects(header)) {
            for (int i = 0; i < count; ++i) {
               if (area.containsCell(header.getTop(), header.getLeft() + i)) {
                  sink.add(CellCondition.forCell(this.getModel(), this.getCell(i)));
               }
            }

            // Only the part of the area inside the overflow strip counts; a strip covered only in
            // part records its first column and, when it stops early, its last.
            if (!this.isRowMode() && this.overflowRange != null && area.intersects(this.overflowRange)) {
               this.scratchRange.assign(area);
               this.scratchRange.intersect(this.overflowRange);
               boolean partial = this.scratchRange.getLeft() > this.overflowRange.getLeft() || this.scratchRange.getRight() < this.overflowRange.getRight();
               CellCondition condition = CellCondition.forRange(model, partial);
               if (partial) {
                  condition.setFrom(this.scratchRange.getLeft());
                  if (this.scratchRange.getRight() != this.overflowRange.getRight()) {
                     condition.setTo(this.scratchRange.getRight());
                  }
               }

               sink.add(condition);
            }
         }
      }

      Range itemArea = this.mainRange.getRange();
      if (area.intersects(itemArea)) {
         this.scratchRange.assign(area);
         this.scratchRange.intersect(itemArea);
         this.scratchRange.shift(-itemArea.getTop(), -itemArea.getLeft());
         if (this.mainRange.isTall()) {
            this.scratchRange.transpose();
         }

         if (model.hasRecords() || model.getDataFields().getValueCount() > 0) {
            int itemCount = this.items.size();
            if (itemCount == 0) {
               return;
            }

            for (int level = this.scratchRange.getLeft(); level <= this.scratchRange.getRight(); ++level) {
               boolean firstLevel = level == this.scratchRange.getLeft();

               for (int index = this.scratchRange.getTop(); index <= this.scratchRange.getBottom(); ++index) {
                  ChainNode node = this.getItem(index);
                  int offset = node.getSharedDepth();
                  // A total line yields one whole-row (tall) or whole-column condition, filtered
                  // on its data value when it carries one.
                  if (firstLevel && node.isCells()) {
                     boolean partial = this.scratchRange.getLeft() != 0 || this.scratchRange.getRight() < lastLevel;
                     CellCondition condition = CellCondition.create(model, partial, false, false);
                     if (this.mainRange.isTall()) {
                        condition.setWholeRows(true);
                     } else {
                        condition.setWholeColumns(true);
                     }

                     if (node.hasDataField()) {
                        int dataPosition = this.indexOfCell(model.getDataField());
                        PivotItemFilter filter = new PivotItemFilter(condition, this.getCell(dataPosition), false);
                        filter.addItem(node.getItem(dataPosition));
                        condition.addFilter(filter);
                     }

                     if (partial) {
                        condition.setFrom(this.scratchRange.getLeft() - offset);
                        if (this.scratchRange.getRight() < lastLevel) {
                           condition.setTo(this.scratchRange.getRight() - offset);
                        }

                        if (this.mainRange.isTall()) {
                           condition.transpose();
                        }
                     }

                     sink.add(condition);
                  } else {
                     // Merged, full-depth and special lines yield one condition that filters each
                     // shared level on its item and the first own level on its item and subtotal
                     // function.
                     if (firstLevel && (node.isMerged() || node.isFullDepth() || node.isSpecial())) {
                        boolean partial = this.scratchRange.getLeft() > offset || this.scratchRange.getRight() < lastLevel;
                        CellCondition condition = CellCondition.create(model, partial, false, false);
                        if (node.hasDataField()) {
                           int dataPosition = this.indexOfCell(model.getDataField());
                           if (dataPosition > offset) {
                              PivotItemFilter filter = new PivotItemFilter(condition, this.getCell(dataPosition), false);
                              filter.addItem(node.getItem(dataPosition));
                              condition.addFilter(filter);
                           }
                        }

                        for (int i = 0; i < offset; ++i) {
                           PivotItemFilter filter = new PivotItemFilter(condition, this.getCell(i), false);
                           filter.addItem(node.getItem(i));
                           condition.addFilter(filter);
                        }

                        PivotItemFilter filter = new PivotItemFilter(condition, this.getCell(offset), true);
                        filter.setFunction(node.getSubtotalFunction(), true);
                        filter.addItem(node.getItem(offset));
                        condition.addFilter(filter);
                        if (partial) {
                           if (this.scratchRange.getLeft() <= offset) {
                              condition.setFrom(0);
                           } else {
                              condition.setFrom(this.scratchRange.getLeft() - offset);
                           }

                           if (this.scratchRange.getRight() < lastLevel) {
                              condition.setTo(this.scratchRange.getRight() - offset);
                           }

                           if (this.mainRange.isTall()) {
                              condition.transpose();
                           }
                        }

                        sink.add(condition);
                     }

                     // For a flagged line, or a level the line shares with the one before, the run
                     // of lines in the same group is gathered into one condition whose filter at
                     // this level collects each line's item.
                     if (node.isFlagged() || offset > level) {
                        CellCondition condition = null;
                        PivotItemFilter filter = null;
                        int groupStart = this.findGroupStart(index, level);
                        int sameStart = groupStart == index ? 1 : 0;

                        while (true) {
                           // Lines nested deeper than this level belong to the current item and
                           // are skipped over.
                           for (int next = index + 1; next <= this.scratchRange.getBottom(); ++next) {
                              ChainNode nextNode = this.getItem(next);
                              int nextOffset = nextNode.getSharedDepth();
                              if (nextOffset <= level) {
                                 break;
                              }

                              node = nextNode;
                              int skipped = nextOffset;
                              index = next;
                           }

                           if (condition == null) {
                              // A condition is partial when the run does not start at its group's
                              // first line or the group goes on past it; the span is then counted
                              // from the group start.
                              boolean partial = sameStart == 0 || index != itemCount - 1 && this.getItem(index + 1).getSharedDepth() > level;
                              condition = CellCondition.create(model, partial, false, false);

                              for (int i = 0; i < level; ++i) {
                                 PivotItemFilter parent = new PivotItemFilter(condition, this.getCell(i), false);
                                 parent.addItem(node.getItem(i));
                                 condition.addFilter(parent);
                              }

                              filter = new PivotItemFilter(condition, this.getCell(level), true);
                              condition.addFilter(filter);
                              if (partial) {
                                 condition.setSpanFrom(index - groupStart);
                              }

                              sink.add(condition);
                           }

                           filter.addItem(node.getItem(level));
                           if (index < this.scratchRange.getBottom()) {
                              ChainNode nextNode = this.getItem(index + 1);
                              int nextOffset = nextNode.getSharedDepth();
                              // A following line at the same level with the same subtotal function
                              // continues the same filter.
                              if (nextOffset == level && nextNode.getSubtotalFunction() == node.getSubtotalFunction()) {
                                 node = nextNode;
                                 int skipped = nextOffset;
                                 ++index;
                                 continue;
                              }
                           }

                           if (condition != null && condition.isPartial()) {
                              if (index != itemCount - 1 && this.getItem(index + 1).getSharedDepth() > level) {
                                 condition.setSpanTo(index - groupStart);
                              }

                              if (this.mainRange.isTall()) {
                                 condition.transpose();
                              }
                           }

                           break;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Adds lines for the items of fields that show all items, so items with no records still get
    * lines. positions holds, per level, the last item index already covered.
    */
   protected void expandItems(boolean expand) {
      int found = 0;
      boolean[] expandable = new boolean[this.size()];

      for (int i = 0; i < this.size(); ++i) {
         if (this.getCell(i).showsAllItems()) {
            expandable[i] = true;
            found = 1;
         }
      }

      if (found == 0) {
         return;
      }

      int[] positions = new int[this.size()];

      for (int i = 0; i < this.size(); ++i) {
         positions[i] = -1;
      }

      int count = this.itemCount();
      int started = 0;

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.items.get(i);
         if (this.isOpenEndFlag(node)) {
            if (started != 0) {
               int common;
               for (common = 0; common < node.getRowStart(); ++common) {
                  Slot slot = node.getItem(common);
                  // The prefix this line has in common with the lines already covered runs up to
                  // the first level whose item lies beyond what was covered.
                  if (slot == null || slot.isGroup() || positions[common] < slot.getIndex()) {
                     break;
                  }
               }

               int level;
               // Before moving on, deeper show-all levels finish their remaining items; a broken
               // field just jumps to its end.
               for (level = this.size() - 1; level > common; --level) {
                  Cell cell = this.getCell(level);
                  if (positions[level] != -1 && cell.showsAllItems()) {
                     if (!cell.isLocked() && ((FormulaChain) cell).isBroken()) {
                        positions[level] = ((FormulaChain) cell).getSize();
                     } else {
                        FormulaChain field = (FormulaChain) cell;

                        while (++positions[level] < field.getSize()) {
                           this.expandItem(positions, level, expand);
                        }
                     }
                  }
               }

               ++level;

               for (; level < this.size(); ++level) {
                  positions[level] = -1;
               }
            }

            started = 1;

            for (int level = 0; level < node.getRowStart(); ++level) {
               Cell cell = this.getCell(level);
               // Each level is then advanced to this line's item, creating lines for the skipped
               // items of show-all fields that are not broken.
               if (positions[level] < node.getItem(level).getIndex()) {
                  if (cell.showsAllItems() && (cell.isLocked() || !((FormulaChain) cell).isBroken())) {
                     while (positions[level] + 1 < node.getItem(level).getIndex()) {
                        ++positions[level];
                        this.expandItem(positions, level, expand);
                     }

                     ++positions[level];
                  } else {
                     positions[level] = node.getItem(level).getIndex();
                  }

                  if (level < this.size() - 1) {
                     positions[level + 1] = -1;
                  }
               }
            }
         }
      }

      // After the last line, every show-all level finishes its remaining items.
      for (int level = this.size() - 1; level >= 0; --level) {
         if (positions[level] != -1 && this.getCell(level).showsAllItems()) {
            FormulaChain field = (FormulaChain) this.getCell(level);

            while (++positions[level] < field.getSize()) {
               this.expandItem(positions, level, expand);
            }
         }
      }

      this.flushSaved();
   }

   /**
    * Creates the lines for one position combination. If the item is not at the last level and is
    * not collapsed, it recurses over every item or value of the next level.
    */
   private void expandItem(int[] positions, int level, boolean expand) {
      PivotItem item = null;
      if (!this.getCell(level).isLocked()) {
         item = ((FormulaChain) this.getCell(level)).getItem(positions[level]);
         // Hidden and calculated items, and items with no cache item, add no lines.
         if (item.isHidden() || item.isCalculated() || item.getCacheItem() == null) {
            return;
         }
      }

      if (level != this.size() - 1 && (item == null || !item.isCollapsed())) {
         if (this.getCell(level + 1).isLocked()) {
            RangeSelection dataFields = this.getModel().getDataFields();

            for (int i = 0; i < dataFields.getValueCount(); ++i) {
               positions[level + 1] = i;
               this.expandItem(positions, level + 1, expand);
            }
         } else {
            FormulaChain field = (FormulaChain) this.getCell(level + 1);

            for (int i = 0; i < field.getSize(); ++i) {
               positions[level + 1] = i;
               this.expandItem(positions, level + 1, expand);
            }
         }
      } else {
         ChainNode.ItemList slots = this.bufferA;

         for (int i = 0; i <= level; ++i) {
            if (this.getCell(i).isLocked()) {
               slots.set(i, this.getModel().getDataFields().getValueAt(positions[i]));
            } else {
               slots.set(i, ((FormulaChain) this.getCell(i)).getItem(positions[i]));
            }
         }

         this.resultList.clear();
         // When the data field lies deeper, the levels in between take all-items and one line is
         // built per data value.
         if (this.hasAnchorIndex() && this.getAnchorPos() > level) {
            int dataPosition = this.getAnchorPos();

            for (int i = level + 1; i < dataPosition; ++i) {
               slots.set(i, this.getCell(i).getAllItem());
            }

            for (int i = 0; i < this.getModel().getDataFields().getValueCount(); ++i) {
               slots.set(dataPosition, this.getModel().getDataFields().getValueAt(i));
               this.buildChain(dataPosition + 1, level, slots, false, false, false, expand);
            }
         } else {
            this.buildChain(level + 1, level, slots, false, false, false, expand);
         }
      }

   }

   protected void prepareItems() {
      this.items.reindex();
   }

   /**
    * Adds a custom subtotal line per enabled function for each shown, expanded item of the last
    * field. This needs at least two fields, a last field that is not the data field, and an item
    * field above it.
    */
   protected void addItemSubtotals() {
      int count = this.size();
      if (count >= 2) {
         Cell last = this.getCell(count - 1);
         if (!last.isLocked() && (count != 2 || !this.getCell(0).isLocked())) {
            FormulaChain field = (FormulaChain) last;
            if (field.hasCustomSubtotals()) {
               ChainNode.ItemList slots = this.bufferB;
               int level = count - 1;

               while (--level >= 0) {
                  if (level != this.anchorPos) {
                     slots.set(level, this.getCell(level).getAllItem());
                  }
               }

               RangeSelection dataFields = this.getModel().getDataFields();
               int valueCount = dataFields.getValueCount();

               for (int i = 0; i < field.getSize(); ++i) {
                  PivotItem item = field.getItem(i);
                  if (!item.isHidden() && !item.isSorted() && item.isExpanded()) {
                     for (int function = 0; function < 11; ++function) {
                        slots.set(count - 1, item);
                        if (field.hasSubtotal(function)) {
                           if (this.hasAnchorIndex()) {
                              for (int value = 0; value < valueCount; ++value) {
                                 slots.set(this.getAnchorPos(), dataFields.getValueAt(value));
                                 this.addChainCollapsed(ChainNode.subtotalKind(function), true, count, false, slots);
                              }
                           } else {
                              this.addChainCollapsed(ChainNode.subtotalKind(function), true, count, false, slots);
                           }
                        }
                     }
                  }
               }

               return;
            }
         }
      }
   }

   /**
    * Replaces each run of flagged lines' widths with the widest seen so far. For example, widths
    * 2, 5, 1, 3 on flags F, F, N, F become 5, 5, 1, 5.
    */
   protected void fillSpans(int[] spans) {
      int from = 0;
      int widest = 0;
      // Only entries for existing lines are read; the tail loop then fills every remaining entry
      // up to the array's length.
      int limit = spans.length <= this.itemCount() ? spans.length : this.itemCount();

      for (int i = 0; i < limit; ++i) {
         if (this.items.get(i).isFlagged()) {
            if (spans[i] > widest) {
               widest = spans[i];
            }
         } else {
            if (from < i) {
               do {
                  spans[from] = widest;
               } while (++from < i);
            }

            from = i + 1;
         }
      }

      if (from < this.items.size()) {
         do {
            spans[from] = widest;
            ++from;
         } while (from < spans.length);
      }

   }

   /**
    * A field refused with a CellException is left off.
    */
   public void addCellQuietly(Cell cell) {
      try {
         this.setCell(cell);
      } catch (CellException e) {
      }

   }

   public ChainNode createChain(int kind) {
      // Appends a kind line with every field's all-item, no cache entry and no id.
      ChainNode node = this.addNew(0, (short) kind, 0);

      for (int i = 0; i < this.size(); ++i) {
         node.addItem(this.getCell(i).getAllItem());
      }

      return node;
   }

   /**
    * Points every line back at this axis.
    */
   void attachItems() {
      for (int i = 0; i < this.itemCount(); ++i) {
         this.getItem(i).attach(this);
      }

   }

   public int getItemCount() {
      return this.itemCount();
   }

   // ---------------------------------------------------------------------------------------------
   // The axis as the pivot sheet, the data area and the grid tools drive it
   // ---------------------------------------------------------------------------------------------

   private final ChainNode.NodeList spanGroup = new ChainNode.NodeList();
   /**
    * Stored only for callers that set and read them.
    */
   private boolean sorted;
   private boolean totals;
   private boolean updating;
   private int spanOffset;

   /**
    * Makes the fields of the axis ready for a recalculation: their items are brought up to date
    * and sorted, and the value sorts of the fields are worked out.
    */
   protected void beginRecalc() throws CellException {
      // rebuildAll must run before releaseRanges, which reads the sorted fields it prepared.
      this.rebuildAll();
      this.releaseRanges();
      this.sorted = false;
      this.totals = false;
   }

   /**
    * Drops the lines, so the records build them again.
    */
   protected void resetSpans() {
      this.items.clear();
      this.cache.clear();
      this.nextId = 0;
   }

   /**
    * True when the record's items may show on this axis.
    */
   protected boolean acceptsRow(Worksheet.CellBuffer data) {
      return this.isValidFor(data);
   }

   /**
    * Builds the lines of the record and returns them with the total lines they add to.
    */
   protected ChainNode.NodeList collectSpans(Worksheet.CellBuffer data, int valueCount, boolean expand) {
      // The result list and its children are gathered into spanGroup, without repeats and without
      // lines that have no id.
      ChainNode.NodeList built = this.buildSpans(data, valueCount, expand);
      this.spanGroup.clear();

      for (int i = 0; i < built.size(); ++i) {
         ChainNode node = built.get(i);
         this.addSpan(node);

         for (int c = 0; c < node.childCount(); ++c) {
            this.addSpan(node.childAt(c));
         }
      }

      return this.spanGroup;
   }

   private void addSpan(ChainNode node) {
      // Lines without an id (blank lines among them) are never returned.
      if (node.getId() == -1) {
         return;
      }

      for (int i = 0; i < this.spanGroup.size(); ++i) {
         if (this.spanGroup.get(i) == node) {
            return;
         }
      }

      this.spanGroup.add(node);
   }

   /**
    * Puts the lines in their order. The automatic shows were applied to the records the lines were
    * built from (releaseRanges, isValidFor), as the values they keep by are not summed yet.
    */
   protected void sortSpans() {
      this.items.refresh();
   }

   /**
    * Ends the lines: the grand total is added where it is shown, hidden lines are dropped and the
    * lines are numbered by their places.
    */
   protected void finishSpans() {
      // flushSaved runs first, so the grand total and the shared depths are in place before marked
      // lines go and the lines are numbered.
      this.flushSaved();
      this.removeMarked(false);
      this.items.reindex();
   }

   protected void setSorted(boolean sorted) {
      this.sorted = sorted;
   }

   protected boolean isSorted() {
      return this.sorted;
   }

   protected void setTotals(boolean totals) {
      this.totals = totals;
   }

   /**
    * Adds the subtotal lines of the items that show their own subtotals.
    */
   protected void addTotals() {
      this.addItemSubtotals();
      this.items.reindex();
   }

   protected CellSpan getSpan(int index) {
      // An index past the end appends a new all-items line on each call.
      return index < this.itemCount() ? this.getItem(index) : this.createChain(0);
   }

   protected boolean isSpanVisible(CellSpan span) {
      return !span.isMarked() && !span.isHidden();
   }

   protected void setUpdating(boolean updating) {
      this.updating = updating;
   }

   protected boolean isUpdating() {
      return this.updating;
   }

   /**
    * The number of lines the axis shows.
    */
   protected int getExtent() {
      return this.countItems();
   }

   public int effectiveCount() {
      return this.countItems();
   }

   /**
    * The first line the grid shows when the axis scrolls by lines.
    */
   public void setSpanOffset(int offset) {
      this.spanOffset = offset;
   }

   public int getSpanOffset() {
      return this.spanOffset;
   }

   /**
    * The position of the values field on the axis, or -1.
    */
   protected int getDataFieldLevel() {
      return this.hasAnchorIndex() ? this.getAnchorPos() : -1;
   }

   /**
    * True for an item line that shows the values of its own items: it goes down to every field of
    * the axis, or stops at a collapsed item.
    */
   protected boolean isRunHead(ChainNode node) {
      if (node.getKind() != 0) {
         return false;
      }

      // getCol gives the line's depth; its last level decides whether the line stops at a
      // collapsed item.
      int level = node.getCol() - 1;
      return node.isFullDepth() || level >= 0 && node.getItem(level) instanceof PivotItem && ((PivotItem) node.getItem(level)).isCollapsed();
   }

   /**
    * True for an item line that stops above the deepest field: its values are totals.
    */
   protected boolean isInsertable(ChainNode node) {
      return node.getKind() == 0 && !node.isFullDepth() && this.size() > 0;
   }

   protected boolean isDataItem(ChainNode node) {
      return node.hasDataField();
   }

   /**
    * The item of the field on the line at the index, or null.
    */
   public PivotElement getDataAt(FilterableField field, int index) {
      int level = this.indexOfCell(field);
      if (level < 0 || index < 0 || index >= this.itemCount()) {
         return null;
      }

      Slot slot = this.getItem(index).getItem(level);
      return slot instanceof PivotElement ? (PivotElement) slot : null;
   }

   /**
    * Drops the lines, making room for the count of lines a file lists.
    */
   public void removeAt(int count) {
      // The count is ignored; the lines and cache are emptied.
      this.items.clear();
      this.cache.clear();
      this.items.setSize(0, false);
   }

   /**
    * Adds a line read from a file: its type (0 item, 1 to 12 subtotal, 13 grand total, 14 blank),
    * the number of lines it repeats and the first level whose item differs from the line before.
    */
   public ChainNode addLine(short type, short repeat, int firstChanged) {
      // Each line read spans all fields. A blank line (type 14) gets index and id -1, so addSpan
      // skips it, and the others take their place and the next id.
      ChainNode node = new ChainNode(this.items.size(), type, this.size());
      node.setSharedDepth(firstChanged);
      node.setIndex(type == 14 ? -1 : this.items.size());
      node.setId(type == 14 ? -1 : this.nextId++);
      node.attach(this);
      this.items.add(node);
      return node;
   }

   /**
    * The field whose label is at the cell, or null.
    */
   protected BaseField getItem(int row, int column) {
      Cell cell = this.getCellAt(row, column);
      // Resolves like getCellAt and keeps the result only when it is a BaseField.
      return cell instanceof BaseField ? (BaseField) cell : null;
   }

   /**
    * The pivot selection of the sheet the axis belongs to.
    */
   public PivotView getSelection() {
      return this.getModel().getPivotView();
   }

   public CellEntry getEntry(int index) {
      // Callers must only ask for positions whose cell really is of the cast type.
      return (CellEntry) this.getCell(index);
   }

   public SheetFormula getFormulaAt(int index) {
      return (SheetFormula) this.getCell(index);
   }

   public FormulaChain chainAt(int index) {
      return (FormulaChain) this.getCell(index);
   }

   public int getAnchor() {
      // Flat alias for the position of the data field on the axis, -1 without one.
      return this.getAnchorPos();
   }

   public int defaultSize() {
      return this.size();
   }

   public com.mirafen.biff.Range getRange() {
      return this.getRegion();
   }

   public com.mirafen.biff.Range getArea() {
      return this.getRegion();
   }

   /**
    * Writes the labels of the axis into the sheet.
    */
   public void render() {
      this.writeToSheet();
   }

   /**
    * Lays the areas of the axis out for the new bounds of the sheet.
    */
   public void clearRules() {
      try {
         this.rebuild();
      } catch (CellException e) {
         // A failed layout leaves an empty region whose bottom and right lie before its top and
         // left.
         this.writeCell(-1, -1, -2, -2);
      }
   }

   /**
    * Puts the fields' header cells on the sheet.
    */
   public void applyRules() {
      try {
         this.releaseCellRanges();
      } catch (CellException e) {
         // The header cells stay where they were.
      }
   }

   /**
    * Lets go of the cells the fields' headers took.
    */
   public void release() {
      try {
         this.clearCellRanges();
      } catch (CellException e) {
         // The cells keep their state.
      }
   }

   /**
    * Makes the fields ready again after the sheet came back to its canvas.
    */
   public void restore() {
      try {
         this.rebuildAll();
      } catch (CellException e) {
         // The lines are built by the next recalculation.
      }
   }

   public void applyStyle() {
      this.syncStyles();
   }

   /**
    * True when a field of the axis is laid out in outline form.
    */
   public boolean hasRelatedCell() {
      for (int i = 0; i < this.size(); ++i) {
         Cell cell = this.getCell(i);
         if (!cell.isLocked() && ((FormulaChain) cell).isOutline()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Puts the fields in the order the positions give: columns[i] is the position of the field that
    * goes i-th.
    */
   public void applyColumnOrder(int[] columns) {
      // Fields are taken into a snapshot first, because each placement changes positions in the
      // live list. Entries outside the field range are skipped; for example {2, 0, 1} places the
      // third field first.
      Cell[] fields = new Cell[this.size()];
      for (int i = 0; i < fields.length; ++i) {
         fields[i] = this.getCell(i);
      }

      try {
         for (int i = 0; i < columns.length && i < fields.length; ++i) {
            if (columns[i] >= 0 && columns[i] < fields.length) {
               this.setCellWith(this, fields[columns[i]], i, false);
            }
         }
      } catch (CellException e) {
         // The fields keep the order reached.
      }
   }

   public boolean validateMove(int row1, int column1, int row2, int column2) {
      try {
         return this.checkMove(row1, column1, row2, column2);
      } catch (PivotException e) {
         return false;
      }
   }

   public void removeNode(FormulaChain field, boolean release) {
      try {
         this.removeCell(field, release);
      } catch (CellException e) {
         // A field that cannot be taken off stays.
      }
   }

   public void removeField(BaseField field) {
      if (field instanceof Cell) {
         try {
            this.removeCell((Cell) field, false);
         } catch (CellException e) {
            // A field that cannot be taken off stays.
         }
      }
   }

   /**
    * The place of the line that shows the data field for the items a lookup names, or -1: on
    * the fields of the axis the lookup names, the line shows the named item; on the others it is
    * a total.
    */
   protected int indexOfData(DataField field, ChainNode.Builder nodes, PivotItem.Array items) {
      int count = this.countItems();
      // An axis without fields answers with its first line, if any.
      if (this.size() == 0) {
         return count > 0 ? 0 : -1;
      }

      for (int i = 0; i < count; ++i) {
         ChainNode node = this.getItem(i);
         // Marked lines and blank lines never answer a lookup.
         if (node.isMarked() || node.getKind() == 14) {
            continue;
         }

         boolean match = true;
         boolean total = false;

         for (int level = 0; level < this.size() && match; ++level) {
            Cell cell = this.getCell(level);
            Slot slot = level < node.getLevelCount() ? node.getItem(level) : null;
            if (cell.isLocked()) {
               // The data field level must hold the requested data field when the data field is on
               // the axis.
               if (this.hasAnchorIndex() && slot != field) {
                  match = false;
               }

               continue;
            }

            PivotItem wanted = null;
            for (int k = 0; k < nodes.size(); ++k) {
               if (nodes.get(k) == cell) {
                  wanted = items.get(k);
               }
            }

            if (wanted != null) {
               // A named field needs exactly the named item, and no level above it may have been
               // treated as a total.
               match = !total && slot == wanted;
            } else {
               total = true;
               // An unnamed field counts as total: it matches an empty, group, non-item or
               // automatic slot, or any slot on a non-item line or past a short line's depth.
               match = slot == null || slot.isGroup() || !(slot instanceof PivotItem) || ((PivotItem) slot).isAutomatic()
                     || node.getKind() != 0 || !node.isFullDepth() && level >= node.getCol();
            }
         }

         // A total match must be on a total or short line; an exact match on a full item line.
         if (match && (total ? node.getKind() != 0 || !node.isFullDepth() : node.getKind() == 0)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Value-sorts the lines of each broken field and marks those beyond the field's height.
    * Everything runs in the constructor, which changes the owner's lines.
    */
   public static class CellSorter extends SortedArray {
      private SpillRange owner;
      private ChainNode[] cells;
      /**
       * One summary value per line, indexed by the line index set by prepareItems, which is also
       * used as an array subscript.
       */
      private double[] values;
      /**
       * The field level being sorted; compare and markRange read it.
       */
      private int pass;
      private boolean useSecondary;
      WorkBuffer scratch = new WorkBuffer();

      private void computeValues() {
         // Reindexing first makes each line's index its position, so the values array can be
         // addressed by it.
         this.owner.prepareItems();
         int count = this.owner.itemCount();
         this.values = new double[count];
         RangeSelection dataFields = this.owner.getModel().getDataFields();

         for (int i = 0; i < count; ++i) {
            int fieldIndex = this.rankOf(this.owner.getItem(i));
            // A line above every field (the line of an axis without fields) has no field to sort by.
            if (fieldIndex < 0) {
               continue;
            }

            FormulaChain field = (FormulaChain) this.owner.getCell(fieldIndex);
            if (field.isBroken()) {
               PivotValue value = field.getFormula();
               // Only lines ranked at a broken field get a value, taken from the data fields by
               // line id and the field's sort formula; the others stay 0.
               this.values[i] = dataFields.evaluate(this.owner.getItem(i).getId(), 0, value.getSourceField().getCacheField().getIndex(), value.getPosition(), field.getSort());
            }
         }

      }

      // Sorts each group of chains on a value-sorted level and marks the chains beyond the field's limit.
      private void groupCells() {
         int count = this.owner.itemCount();
         this.pass = 0;

         // Each field level is one pass; locked and not broken fields are skipped.
         while (this.pass < this.owner.size()) {
            if (this.owner.getCell(this.pass).isLocked()) {
               ++this.pass;
               continue;
            }

            FormulaChain field = (FormulaChain) this.owner.getCell(this.pass);
            if (!field.isBroken()) {
               ++this.pass;
               continue;
            }

            int start = 0;
            int unusedEnd = -1;

            while (true) {
               ChainNode first;
               int end;
               try {
                  while (true) {
                     // Past the last chain the level is done (the catch below goes on to the next).
                     if (start >= count) {
                        throw new IndexOutOfBoundsException();
                     }

                     first = this.owner.getItem(start);
                     // A group begins at the first unmarked line ranked at or below this level.
                     if (this.rankOf(first) >= this.pass && !first.isMarked()) {
                        this.reset();
                        end = start;

                        do {
                           // Lines nested deeper (or merged at this level) are skipped, so each
                           // item of the level is represented by the last line of its block.
                           for (; end < count - 1
                                 && (this.owner.getItem(end + 1).getSharedDepth() > this.pass || this.owner.getItem(end + 1).getSharedDepth() == this.pass && this.owner.getItem(end + 1).isMerged()); ++end) {
                           }

                           this.add(this.owner.getItem(end));
                        } while (++end < count && this.owner.getItem(end).getSharedDepth() >= this.pass);

                        --end;
                        this.useSecondary = true;
                        field.setEvaluating(true);
                        // Sorted by value, then item index; the argument asks for the other
                        // direction when the field's sort is not 0.
                        this.sort(field.getSort() != 0);
                        break;
                     }

                     ++start;
                  }
               } catch (Exception e) {
                  field.setEvaluating(false);
                  ++this.pass;
                  break;
               }

               double lastValue = Double.NaN;
               int size = this.size();
               int kept = 0;

               for (int i = 0; i < size; ++i) {
                  // Neighbours with the same item at this level mark the group's first line.
                  if (i > 0 && this.get(i - 1).getItem(this.pass) == this.get(i).getItem(this.pass)) {
                     first.setMarked(true);
                  } else if (kept++ >= field.getHeight() && this.values[this.get(i).getIndex()] != lastValue) {
                     this.get(i).setMarked(true);
                  } else {
                     lastValue = this.values[this.get(i).getIndex()];
                  }
               }

               // Marked lines leave the sorter, and the survivors go back to line order so
               // markRange can walk them with the owner's lines.
               this.compact(0);
               this.useSecondary = false;
               this.sort(false);
               this.markRange(start, end);
               start = end + 1;
            }
         }

         // Marked total lines are kept; only item lines the limit cut are removed.
         this.owner.removeMarked(true);
      }

      /**
       * Walks the owner's lines alongside the surviving lines in order. A line whose prefix up to
       * the pass matches the current survivor stays; one that matches no survivor is marked.
       */
      protected void markRange(int from, int to) {
         int index = 0;
         ChainNode current = this.get(index);
         int matched = 0;

         for (int i = from; i <= to; ++i) {
            ChainNode node = this.owner.getItem(i);
            if (!node.isMarked()) {
               int level = Integer.MIN_VALUE;
               if (current != null) {
                  // Counts how many levels from the top the line shares with the survivor,
                  // stopping at any non-item slot.
                  for (level = 0; level <= this.pass && current.getItem(level) instanceof PivotItem && current.getItem(level) == node.getItem(level); ++level) {
                  }
               }

               if (level > this.pass) {
                  // A merged line that starts at this level is marked even when it matches.
                  if (node.isMerged() && node.getRowStart() - 1 == this.pass) {
                     node.setMarked(true);
                  }

                  matched = 1;
               } else if (matched == 0) {
                  node.setMarked(true);
               } else {
                  // After a run of matches, a mismatch moves to the next survivor, and the same
                  // line is tried again against it.
                  ++index;
                  if (index < this.size()) {
                     current = this.get(index);
                  } else {
                     current = null;
                  }

                  --i;
                  matched = 0;
               }
            }
         }

      }

      protected int rankOf(ChainNode node) {
         if (this.owner.hasAnchorIndex()) {
            if (node.getRowStart() - 1 == this.owner.getAnchorPos()) {
               int level = this.owner.getAnchorPos();

               do {
                  // A chain that starts at the data field ranks at the last item level before it,
                  // skipping group slots (-1 when the data field is the first level).
                  --level;
               } while (level >= 0 && node.getItem(level).isGroup());

               return level;
            }

            return node.getRowStart() - 1;
         }

         // Without the data field on the axis, a line ranks at the last level it reaches.
         return node.getRowStart() - 1;
      }

      @Override
      public void compact(int from) {
         // Clears every slot it passes and keeps only unmarked lines, packed from the given start.
         int kept = from;
         int size = this.size();

         for (int i = from; i < size; ++i) {
            ChainNode node = this.cells[i];
            this.cells[i] = null;
            if (node != null && !node.isMarked()) {
               this.cells[kept++] = node;
            }
         }

         this.setSize(kept, false);
      }

      @Override
      protected void setArray(Object[] array) {
         super.setArray(array);
         // A typed view of the backing array, so get and compact avoid casts.
         this.cells = (ChainNode[]) array;
      }

      public ChainNode get(int index) {
         return this.cells[index];
      }

      @Override
      protected int compare(Element first, Element second, SortContext context) {
         ChainNode left = (ChainNode) first;
         ChainNode right = (ChainNode) second;
         // In the value pass, lines order by their value and ties by item index at the current
         // level; never 0, so equal lines keep a fixed relative order.
         if (this.useSecondary) {
            if (this.values[left.getIndex()] > this.values[right.getIndex()]) {
               return 1;
            }

            if (this.values[left.getIndex()] < this.values[right.getIndex()]) {
               return -1;
            }

            return ((PivotItem) left.getItem(this.pass)).getIndex() <= ((PivotItem) right.getItem(this.pass)).getIndex() ? -1 : 1;
         }

         // Outside the value pass, lines return to their list order.
         return left.getIndex() <= right.getIndex() ? -1 : 1;
      }

      public CellSorter(SpillRange owner) {
         super(ChainNode.class);
         this.owner = owner;
         this.computeValues();
         this.groupCells();
      }
   }
}
