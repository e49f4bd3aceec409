/*
 * Holds one chart sheet: a layout model, an ordered list of sections (SheetState) that own blocks
 * and axis styles, an ordered list of columns (CellBorderInfo) used as the series, and view
 * settings such as zoom, scale and first row. Queries mostly walk one of the two lists: listRows
 * joins the blocks of every section in section order, while counts, widths and snapshot passes
 * loop over the columns. Mutators resize those lists, renumber columns through rebuildColumns, and
 * then report to the shared workbook by clearing its cache, setting its modified flag or passing a
 * bit mask to its invalidate method. Many accessors go through the first section, so at least one
 * section must exist; resetDefaults and ensureSectionCount provide it.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.Visitor;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableBase;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.ClipRect;

public class Worksheet extends CopyableBase {
   /**
    * Shared owner of cache, modified flag and invalidation; most mutators here end by reporting to
    * it.
    */
   public Config workbook;
   /**
    * Becomes true only through setExtended, and only when the class lookup there succeeds.
    */
   private boolean extended;
   public LayoutModel layout;
   public CellMetrics panes;
   public BorderCell headerArea;
   public BorderCell footerArea;
   public BlockStyle viewState;
   /**
    * setZoom changes it only when the value differs, then marks the workbook modified and requests
    * a refresh.
    */
   public short zoom;
   public short gridStep;
   /**
    * Any value above zero makes hasAnyContent return true; getClampedOffset passes it through
    * MathUtil.clamp with bounds 0 and 1000.
    */
   public int firstRow;
   /**
    * Both scales reset to 1.0 in resetDefaults; setScale flags the workbook layout as changed only
    * when one of them differs.
    */
   public double scaleX;
   public double scaleY;
   /** How blank cells are plotted: 0 as gaps, 1 as zero, 2 interpolated (lines). */
   public short blankMode;
   /** The leader lines of pie labels placed away from their slices. */
   public BlockStyle leaderLines;
   /**
    * Elements are SheetState; getFirstSection reads position 0, so the list must hold at least one
    * section before any call that uses it.
    */
   private NestedArray sections;
   /**
    * Elements are CellBorderInfo. A column's list position and the index it stores can differ:
    * findColumnById searches by the stored index, and rebuildColumns reassigns those indices after
    * sorting.
    */
   private NestedArray columns;
   private ClipRect defaultRange;

   /**
    * Both lists start empty, so a caller must run ensureSectionCount or resetDefaults before any
    * method that reads the first section.
    */
   Worksheet(Config workbook) {
      this.workbook = workbook;
      this.defaultRange = new ClipRect(-1, -1, -1, -1);
      this.layout = new LayoutImpl(this.workbook);
      this.viewState = new BlockStyle(this);
      this.leaderLines = new BlockStyle(this);
      this.panes = new CellMetrics(this);
      this.headerArea = new BorderCell(this.workbook);
      this.footerArea = new BorderCell(this.workbook);
      this.columns = new NestedArray(CellBorderInfo.class);
      this.sections = new NestedArray(SheetState.class);
   }

   /**
    * Copies exist only by copying into an existing instance through copyFrom; asking the base
    * class to create one throws.
    */
   @Override
   protected CellArray createCopy(CopyInfo info) {
      throw new UnsupportedOperationException();
   }

   /**
    * The column list's prepareCopy runs before the sections are copied and the column contents are
    * copied after them; the base class copy runs last, once every field here is set.
    */
   @Override
   protected void copyFrom(CopyableValue value, CopyInfo info) {
      Worksheet other = (Worksheet)value;
      this.columns.prepareCopy(other.columns, info);
      this.sections.copy(other.sections, info);
      this.columns.copy(other.columns, info);
      this.viewState.copy(other.viewState, info);
      this.layout.copy(other.layout, info);
      this.headerArea.copy(other.headerArea, info);
      this.footerArea.copy(other.footerArea, info);
      // panes uses its own copyFrom without the CopyInfo, unlike the other sub-objects.
      this.panes.copyFrom(other.panes);
      this.extended = other.extended;
      this.gridStep = other.gridStep;
      this.zoom = other.zoom;
      this.firstRow = other.firstRow;
      this.scaleX = other.scaleX;
      this.scaleY = other.scaleY;
      this.blankMode = other.blankMode;
      this.freeAspect = other.freeAspect;
      this.fixed = other.fixed;
      this.leaderLines.copy(other.leaderLines, info);
      super.copyFrom(value, info);
   }

   /**
    * The new column is initialized but not added anywhere; setColumnCount puts it into the list
    * and registers it with the first section.
    */
   public CellBorderInfo newColumn(int index) {
      CellBorderInfo column = new CellBorderInfo(this.workbook, index);
      column.initialize();
      return column;
   }

   /**
    * The return value tells whether the requested state took effect. Turning the mode off always
    * succeeds, and setLayoutMode skips its follow-up work when this returns false.
    */
   public boolean setExtended(boolean extended) {
      this.extended = extended;
      if(extended) {
         // extended mode is only available when its optional implementation class is present
         try {
            Class.forName("com.mirafen.b.a.e");
         } catch (ClassNotFoundException ex) {
            // The flag was set above, so it must be cleared again when the lookup fails.
            this.extended = false;
            return false;
         }
      }

      return true;
   }

   public SheetState newSection(int index) {
      SheetState section = new SheetState(this, index);
      section.initialize();
      return section;
   }

   /**
    * && binds tighter than ||, so this is active mode OR (extended AND workbook support).
    */
   public boolean isActive() {
      return this.workbook.isActiveMode() || this.extended && this.workbook.supportsExtended();
   }

   public boolean canPrint() {
      // Both the view state and the workbook have to allow printing.
      return this.viewState.isPrintable() && this.workbook.isPrintable();
   }

   public int getSectionCount() {
      return this.sections.size();
   }

   public SheetState getSection(int index) {
      return (SheetState)this.sections.get(index);
   }

   /**
    * kind 0 gives the row style, kind 1 the column style, and any other value the header item;
    * index selects the section.
    */
   public ChartContext2 getItem(short kind, int index) {
      switch(kind) {
      case 0:
         return this.getRowStyle(index);
      case 1:
         return this.getColumnStyle(index);
      default:
         return this.getHeaderItem(index);
      }
   }

   public ClipRect getRange(int index) {
      return this.getSection(index).getRange();
   }

   public Bounds2 getLayout() {
      return this.layout;
   }

   /**
    * Returns the height field of the first block in unsorted order, which is the first block of
    * the first non-empty section, or 0 when no section has blocks.
    */
   public int getFirstRowIndex() {
      NestedArray blocks = this.listRows(false);
      return blocks.size() > 0?((Block)blocks.get(0)).height:0;
   }

   public short getZoom() {
      return this.zoom;
   }

   public int getOffset() {
      return this.firstRow;
   }

   public int getClampedOffset() {
      return MathUtil.clamp(0, this.firstRow, 1000);
   }

   /**
    * Scans blocks in section order and returns the first one that reports isPlainOnly, or null
    * when none does.
    */
   public Block findVisibleRow() {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         Block block = (Block)blocks.get(i);
         if(block.isPlainOnly()) {
            return block;
         }
      }

      return null;
   }

   /**
    * The layout writes its part into the snapshot first, then every column adds its own through
    * applySnapshot.
    */
   public Snapshot createSnapshot() {
      Snapshot snapshot = new Snapshot(this.workbook);
      this.layout.saveTo(snapshot);
      this.applySnapshot(snapshot);
      return snapshot;
   }

   public Bounds2 getFormats() {
      return this.footerArea;
   }

   public LayoutState getViewport() {
      return this.viewState;
   }

   public PageSetup getPageSetup() {
      return this.layout.pageSetup;
   }

   public double getScaleX() {
      return this.scaleX;
   }

   public double getScaleY() {
      return this.scaleY;
   }

   /**
    * Each call builds a list from the workbook: section 0's blocks first, then section 1's, and so
    * on. sorted applies the list's own sort, which getVisibleCells uses to get a stable block
    * order.
    */
   public NestedArray listRows(boolean sorted) {
      NestedArray blocks = this.workbook.newBlockList();
      int sectionCount = this.getSectionCount();

      for(int i = 0; i < sectionCount; ++i) {
         SheetState section = this.getSection(i);
         int blockCount = section.getBlockCount();

         for(int j = 0; j < blockCount; ++j) {
            blocks.add(section.getBlock(j));
         }
      }

      if(sorted) {
         blocks.sort();
      }

      return blocks;
   }

   /**
    * Starts from the full count and subtracts each inactive column. Example: 5 columns with 2
    * inactive give 3, but a single-series workbook caps that at 1, and 0 stays 0.
    */
   public int getVisibleColumnCount() {
      int count = this.getColumnCount();
      int visible = count;

      for(int i = 0; i < count; ++i) {
         if(!this.getColumn(i).active) {
            --visible;
         }
      }

      return this.workbook.isSingleSeries()?MathUtil.min(visible, 1):visible;
   }

   /**
    * Gathers active columns for drawing. A single-series workbook yields only one entry, the first
    * active column, or column 0 when none is active.
    */
   public NestedArray getVisibleCells(boolean ordered) {
      NestedArray cells = this.workbook.newColumnList();
      // Empties the list before it is filled, whatever the workbook's list held.
      cells.setSize(0, false);
      if(this.workbook.isSingleSeries()) {
         cells.add(this.findFirstVisibleColumn());
      } else {
         NestedArray blocks = this.listRows(true);
         int blockCount = blocks.size();

         for(int i = 0; i < blockCount; ++i) {
            Block block = (Block)blocks.get(i);
            int childCount = block.getChildCount();
            boolean reverse = false;
            // Reversing only matters for blocks with two or more children and only when ordered is
            // requested.
            if(ordered && childCount > 1) {
               boolean active = block.isActive();
               // For any chart type other than 4, active blocks are reversed. For type 4, inactive
               // blocks are reversed while section 0's row style settings are disabled. Example:
               // type 4, settings disabled, inactive block with children A, B gives B, A.
               if(this.usesCustomUnits()) {
                  reverse = active;
               } else {
                  reverse = !this.getRowStyle(0).settings.isEnabled() && !active;
               }
            }

            CellBorderInfo column;
            if(reverse) {
               int j = childCount;

               while(j-- > 0) {
                  column = block.getChildAt(j);
                  if(column.active) {
                     cells.add(column);
                  }
               }
            } else {
               for(int j = 0; j < childCount; ++j) {
                  column = block.getChildAt(j);
                  if(column.active) {
                     cells.add(column);
                  }
               }
            }
         }
      }

      return cells;
   }

   public SheetState getFirstSection() {
      return this.getSection(0);
   }

   public Block getCurrentRow() {
      return this.getCurrentCellRow();
   }

   /**
    * The active block of the first section, which getCurrentRow, getActiveCellCount and
    * setActiveRow all use.
    */
   public Block getCurrentCellRow() {
      return this.getFirstSection().getActiveBlock();
   }

   public NestedArray getColumns() {
      return this.columns;
   }

   public int getColumnCount() {
      return this.columns.size();
   }

   /**
    * Looks up by stored index, not by position, and can grow the column list as a side effect.
    */
   public CellBorderInfo getColumnAt(int id) {
      return this.findColumnById(id);
   }

   public CellBorderInfo getColumn(int index) {
      return (CellBorderInfo)this.columns.get(index);
   }

   public short getGridStep() {
      return this.gridStep;
   }

   /**
    * Counts the cells of the first section's active block, not of the whole sheet.
    */
   public int getActiveCellCount() {
      return this.getCurrentCellRow().getCellCount();
   }

   /**
    * Unlike findVisibleRow, collects every plain-only block into a new list instead of stopping at
    * the first.
    */
   public NestedArray getVisibleRows() {
      NestedArray result = new NestedArray(Block.class);
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         Block block = (Block)blocks.get(i);
         if(block.isPlainOnly()) {
            result.add(block);
         }
      }

      return result;
   }

   public CellMetrics getFreezePanes() {
      return this.panes;
   }

   /**
    * The sum is built in the loop header, which walks from the last column to the first and adds
    * each column's entry count; the loop body is empty.
    */
   public int getTotalHeight() {
      int total = 0;

      int index;
      for(index = this.getColumnCount(); index-- > 0; total += this.getColumn(index).getEntryCount()) {
         ;
      }

      return total;
   }

   public Bounds2 getFrozenTop() {
      return this.headerArea;
   }

   public ChartContext2 getRowEntry(int index) {
      return this.getRowStyle(index);
   }

   /**
    * index is a section index; the row style belongs to that section.
    */
   public RowStyle getRowStyle(int index) {
      return this.getSection(index).getRowStyle();
   }

   public ChartContext2 getColumnEntry(int index) {
      return this.getColumnStyle(index);
   }

   /**
    * Returns the section's row pane, typed as ColumnStyle.
    */
   public ColumnStyle getColumnStyle(int index) {
      return this.getSection(index).getRowPane();
   }

   public int getSectionTotal() {
      return this.getSectionCount();
   }

   public ChartContext2 getHeaderEntry(int index) {
      return this.getSection(index).getHeaderItem();
   }

   public HeaderItem getHeaderItem(int index) {
      return this.getSection(index).getHeaderItem();
   }

   public boolean isExtended() {
      return this.extended;
   }

   /**
    * A positive first row counts as content on its own; otherwise the first item label that is not
    * empty, in any column, settles it.
    */
   public boolean hasAnyContent() {
      if(this.firstRow > 0) {
         return true;
      } else {
         int columnCount = this.getColumnCount();

         for(int i = 0; i < columnCount; ++i) {
            CellBorderInfo column = this.getColumn(i);
            int itemCount = column.getItemCount();

            for(int j = 0; j < itemCount; ++j) {
               // An item whose label is empty does not count.
               if(column.getItem(j).getLabel().length() > 0) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Reads the expanded field of every block; with no blocks the loop never runs and the result is
    * true.
    */
   public boolean allBFlagSet() {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         if(!((Block)blocks.get(i)).expanded) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same pattern as allBFlagSet, but reads the selected field.
    */
   public boolean allAFlagSet() {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         if(!((Block)blocks.get(i)).selected) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same pattern again, reading the locked field.
    */
   public boolean allCFlagSet() {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         if(!((Block)blocks.get(i)).locked) {
            return false;
         }
      }

      return true;
   }

   /**
    * Chart type 4 is the only value for which this returns false.
    */
   public boolean usesCustomUnits() {
      return this.workbook.getChartType() != 4;
   }

   /**
    * The id is a stored index, not a position; an id at or past the count first grows the list
    * through findColumnById. A column with that index must exist, since the result is used without
    * a null check.
    */
   public void removeColumn(int id) {
      CellBorderInfo column = this.findColumnById(id);
      column.dispose();
      // Section caches are cleared after the column is disposed and before it leaves the list.
      this.invalidateCaches();
      this.columns.remove(column);
      this.columns.shrink();
      // Renumbers the surviving columns so their stored indices run 0..count-1 with no gap.
      this.rebuildColumns();
   }

   /**
    * Sorts a separate array of the columns with a Calculator comparator and stores each column's
    * rank as its index; the columns list itself keeps its order. Example: three columns that sort
    * as C, A, B get indices A=1, B=2, C=0.
    */
   public void rebuildColumns() {
      NestedArray sorted = new NestedArray(CellBorderInfo.class);
      int count = this.getColumnCount();
      sorted.setSize(count, true);

      for(int i = 0; i < count; ++i) {
         sorted.set(i, this.getColumn(i));
      }

      Calculator comparator = new Calculator();
      comparator.initialize();
      sorted.sort(comparator);

      for(int i = 0; i < count; ++i) {
         ((CellBorderInfo)sorted.get(i)).setIndex(i);
      }

   }

   /**
    * Does nothing when the mode already matches the request.
    */
   public void setLayoutMode(boolean enable, boolean refresh) {
      if(this.extended != enable) {
         // Evaluated before the switch, because needsRelayout reads isActive, which depends on the
         // extended flag.
         boolean relayout = this.needsRelayout();
         // When the switch is refused, no format, layout or cache work follows.
         if(this.setExtended(enable)) {
            if(relayout) {
               // Runs after the switch, so resetFormats picks its branch under the new mode.
               this.resetFormats();
            }

            this.commitLayout();
            this.touchCache();
            if(refresh) {
               this.setLayoutFlags(true);
            }

         }
      }
   }

   /**
    * setSize both grows and truncates. Only new slots get fresh sections, so existing sections
    * keep their state. Example: 1 to 3 creates sections 1 and 2.
    */
   public void ensureSectionCount(int count) {
      int current = this.getSectionCount();
      if(current != count) {
         this.sections.setSize(count, true);

         for(int i = current; i < count; ++i) {
            this.sections.set(i, this.newSection(i));
         }

      }
   }

   /**
    * With update set, a workbook without multiple-section support leaves the count unchanged;
    * without update the count is applied anyway.
    */
   public void setSectionCount(int count, boolean update) {
      int current = this.getSectionCount();
      if(current != count) {
         if(update && !this.workbook.supportsMultipleSections()) {
            return;
         }

         // Before shrinking, columns assigned to a section that will disappear move back to
         // section 0.
         if(count < current) {
            int columnCount = this.getColumnCount();

            for(int i = 0; i < columnCount; ++i) {
               CellBorderInfo column = this.getColumn(i);
               if(column.isSectionAssigned() && column.getSectionIndex() >= count) {
                  column.setSectionIndex(0, update);
               }
            }
         }

         this.ensureSectionCount(count);
         ChartContext2 first = this.getFirstSection().getRowPane();

         int i;
         // Newly added sections copy fill, line, text and area formats from the first section's
         // row pane, except the one at position 1. Example: growing from 1 to 3 copies into
         // section 2 only.
         for(i = current; i < count; ++i) {
            if(i != 1) {
               ChartContext2 pane = this.getSection(i).getRowPane();
               pane.fillFormat.copyFrom(first.fillFormat);
               pane.lineFormat.copyFrom(first.lineFormat);
               pane.textFormat.copyFrom(first.textFormat);
               pane.areaFormat.copyFrom(first.areaFormat);
            }
         }

         // Clears the cache, remeasures sections, and requests layout with the extra bit.
         if(update) {
            this.touchCache();
            this.updateMeasures();
            this.setLayoutFlags(true);
         }

      }
   }

   /**
    * Passes the value to every block of every section.
    */
   public void setFlagAt(int flag) {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         ((Block)blocks.get(i)).setFlagAt(flag);
      }

   }

   /**
    * Requests a refresh with the extra bit set, so the mask sent is 3 | 0x800.
    */
   public void setZoom(short zoom) {
      if(this.zoom != zoom) {
         this.zoom = zoom;
         this.workbook.modified = true;
         this.setRefreshFlags(true);
      }
   }

   /** The series are worked out again for a new way of plotting blank cells. */
   public void applyBlankMode() {
      int n = this.getColumnCount();
      for (int i = 0; i < n; i++) {
         this.getColumn(i).reload();
      }
      this.setLayoutFlags(false);
   }

   /**
    * Unlike setZoom, this does not mark the workbook modified and requests the refresh without the
    * extra bit.
    */
   public void setFirstRow(int firstRow) {
      if(this.firstRow != firstRow) {
         this.firstRow = firstRow;
         this.setRefreshFlags(false);
      }
   }

   /**
    * prepare runs before the layout reads the snapshot; the columns then revert from it, last
    * column first, before layout is requested. The method declares CellException.
    */
   public void pasteSnapshot(Snapshot snapshot) throws CellException {
      snapshot.prepare();
      this.layout.loadFrom(snapshot);
      this.revertSnapshot(snapshot);
      this.setLayoutFlags(false);
   }

   public void setFlagB(boolean flag) {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         ((Block)blocks.get(i)).setFlagB(flag);
      }

   }

   /**
    * The view is refreshed even when neither scale changed.
    */
   public void setScale(double scaleX, double scaleY) {
      if(this.scaleX != scaleX || this.scaleY != scaleY) {
         this.scaleX = scaleX;
         this.scaleY = scaleY;
         this.workbook.layoutChanged = true;
      }

      this.workbook.refreshView();
   }

   /**
    * No change when the count already matches.
    */
   public void setColumnCount(int count) {
      int current = this.getColumnCount();
      if(count != current) {
         if(count < current) {
            // Columns being cut are disposed and section caches cleared before the list is
            // truncated.
            for(int i = count; i < current; ++i) {
               this.getColumn(i).dispose();
            }

            this.invalidateCaches();
         }

         this.columns.setSize(count, true);
         // After truncation the remaining columns are renumbered so their indices stay contiguous.
         if(count < current) {
            this.rebuildColumns();
         }

         // New columns are appended at the end with their position as index and registered with
         // the first section under the current chart type. Example: 2 to 4 creates columns 2 and
         // 3. Growing needs a first section.
         for(int i = current; i < count; ++i) {
            CellBorderInfo column = this.newColumn(i);
            this.columns.set(i, column);
            this.getFirstSection().addColumn(column, this.workbook.getChartType());
         }

      }
   }

   public void setFlagC(boolean flag) {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         ((Block)blocks.get(i)).setFlagC(flag);
      }

   }

   /**
    * Sets the indent of the first section's active block; no flags are raised.
    */
   public void setActiveRow(int indent) {
      this.getCurrentCellRow().setIndent(indent);
   }

   public void setFlagE(boolean flag) {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         ((Block)blocks.get(i)).setFlagE(flag);
      }

   }

   /**
    * Odd positions 1, 3, 5 … get style 2 when alternate is set and style 1 otherwise; even
    * positions keep their style.
    */
   void setHeaderStyle(boolean alternate) {
      short style = (short)(alternate?2:1);
      int count = this.getColumnCount();

      // only every second column gets the style
      for(int i = 0; i < count; ++i) {
         if((i & 1) != 0) {
            this.getColumn(i).setStyle(style, true);
         }
      }

   }

   /**
    * Visits the layout first, then each section in order, then each column in order; refreshAll,
    * clearAll and refreshLayout use the same order.
    */
   void acceptVisitor(Visitor visitor) {
      this.layout.accept(visitor);
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).accept(visitor);
      }

      count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).accept(visitor);
      }

   }

   void refreshAll() {
      this.layout.refresh();
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).refresh();
      }

      count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).refresh();
      }

   }

   /**
    * Passes update as false, so the single-section support check in setSectionCount is skipped and
    * no cache or flag work runs.
    */
   void ensureSingleSection() {
      if(!this.workbook.supportsMultipleSections()) {
         this.setSectionCount(1, false);
      }

   }

   void clearAll() {
      this.layout.clear();
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).clear();
      }

      count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).clear();
      }

   }

   DataRange getDefaultRange() {
      return this.workbook.getDataRange();
   }

   /**
    * Position 0 in the list, unlike getFirstItem, which looks up stored index 0.
    */
   CellBorderInfo getFirstColumn() {
      return this.getColumn(0);
   }

   CellBorderInfo getFirstItem() {
      // Looking up index 0 grows the list to one column when it is empty.
      return this.findColumnById(0);
   }

   /**
    * Falls back to position 0 even when that column is inactive, so the list must not be empty.
    */
   CellBorderInfo findFirstVisibleColumn() {
      int count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         CellBorderInfo column = this.getColumn(i);
         if(column.active) {
            return column;
         }
      }

      return this.getFirstColumn();
   }

   /**
    * An id at or past the count grows the list to id + 1 columns first. Example: id 5 with 3
    * columns creates columns 3, 4 and 5. A negative id, or one that no column holds, gives null.
    */
   CellBorderInfo findColumnById(int id) {
      if(id >= this.getColumnCount()) {
         this.setColumnCount(id + 1);
      }

      int count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         CellBorderInfo column = this.getColumn(i);
         if(column.getIndex() == id) {
            return column;
         }
      }

      return null;
   }

   /**
    * Starts from 0.0, so with no entries, or only negative widths, the result is 0.0. Columns are
    * walked from last to first.
    */
   double computeMaxWidth(boolean flag) {
      double max = 0.0D;
      int index = this.getColumnCount();

      while(index-- > 0) {
         CellBorderInfo column = this.getColumn(index);
         int entryCount = column.getEntryCount();

         for(int i = 0; i < entryCount; ++i) {
            max = Math.max(max, column.getEntry(i).getWidth(flag));
         }
      }

      return max;
   }

   /**
    * Clears the columns, then ensures one section and reinitializes it even if it already existed,
    * so the first section is fresh before the layout and view state reset.
    */
   void resetDefaults() {
      this.gridStep = 0;
      this.zoom = 0;
      this.firstRow = 0;
      this.extended = false;
      this.scaleY = 1.0D;
      this.scaleX = 1.0D;
      this.columns.clear();
      this.ensureSectionCount(1);
      this.getFirstSection().initialize();
      this.layout.reset(true, false);
      // Page setup bounds are set after the layout reset, which would otherwise replace them.
      this.layout.pageSetup.setBounds(100, 100, 3800, 3800);
      this.viewState.reset();
      this.viewState.options.setMode(1);
      this.panes.resetDefaults();
      this.headerArea.reset(false);
      this.footerArea.reset(false);
   }

   void clearColumnFlags() {
      int count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).clearFlags();
      }

   }

   /**
    * Mask 3, or 3 | 0x800 = 0x803 when clear is set.
    */
   void setRefreshFlags(boolean clear) {
      this.setFlagBits(3, clear);
   }

   /**
    * Mask 1536 (0x600), or 0xE00 = 3584 when clear is set.
    */
   void setLayoutFlags(boolean clear) {
      this.setFlagBits(1536, clear);
   }

   /**
    * clear adds bit 0x800 to whatever mask the caller passes; the workbook receives the combined
    * value.
    */
   void setFlagBits(int flags, boolean clear) {
      if(clear) {
         flags |= 0x800;
      }

      this.workbook.invalidate(flags);
   }

   /**
    * Returns true only when the page setup is at its default and, for workbooks with section
    * formats, every section is too. The loop stops at the first section that is not default,
    * leaving false in result.
    */
   boolean hasEditableContent() {
      boolean result = this.layout.pageSetup.isDefault();
      if(result && this.workbook.usesSectionFormats()) {
         int count = this.getSectionCount();

         for(int i = 0; i < count && (result = this.getSection(i).isDefault()); ++i) {
            ;
         }
      }

      return result;
   }

   /**
    * Every block must report isProtected; an empty block list gives true.
    */
   boolean allCellsLocked() {
      NestedArray blocks = this.listRows(false);

      for(int i = 0; i < blocks.size(); ++i) {
         if(!((Block)blocks.get(i)).isProtected()) {
            return false;
         }
      }

      return true;
   }

   /**
    * The result decides whether setLayoutMode resets formats after a switch.
    */
   boolean needsRelayout() {
      ColumnFormat columnFormat = this.layout.columnFormat;
      RowFormat rowFormat = this.layout.rowFormat;
      boolean plain = rowFormat.isDefault() && columnFormat.isDefault();
      if(this.isActive()) {
         // In active mode, the layout's own formats must be default, the footer's formats auto,
         // and the header's formats must match the standard row and column style.
         return plain && this.footerArea.rowFormat.isAuto() && this.footerArea.columnFormat.isAuto()?this.isStandardRowFormat(this.headerArea.rowFormat) && this.isStandardColumnFormat(this.headerArea.columnFormat):false;
      } else {
         // Otherwise, with section formats the layout's formats must be standard, and without them
         // both must be default.
         return this.workbook.usesSectionFormats()?this.isStandardRowFormat(rowFormat) && this.isStandardColumnFormat(columnFormat):plain;
      }
   }

   boolean isStandardRowFormat(RowFormat format) {
      // Style 22 is the value setRowFormat writes.
      return !format.isAuto() && format.isVisible() && format.getStyle() == 22;
   }

   boolean isStandardColumnFormat(ColumnFormat format) {
      // Style 23 and size 15 are the values setColumnFormat writes.
      return !format.isAuto() && format.isVisible() && format.getStyle() == 23 && format.getSize() == 15 && !format.isAuto();
   }

   /**
    * Takes the same three branches as needsRelayout. In active mode the layout formats are reset,
    * the header formats get the standard styles and the footer is restored to defaults.
    */
   void resetFormats() {
      if(this.isActive()) {
         this.layout.rowFormat.reset();
         this.layout.columnFormat.reset();
         this.setRowFormat(this.headerArea.rowFormat);
         this.setColumnFormat(this.headerArea.columnFormat);
         this.footerArea.restoreDefaults();
      } else if(this.workbook.usesSectionFormats()) {
         this.setRowFormat(this.layout.rowFormat);
         this.setColumnFormat(this.layout.columnFormat);
      } else {
         this.layout.rowFormat.reset();
         this.layout.columnFormat.reset();
      }

   }

   void setRowFormat(RowFormat format) {
      format.setStyle(22, 8);
   }

   void setColumnFormat(ColumnFormat format) {
      format.setStyle(1, 23, 15, false);
   }

   /**
    * Only sections hold the caches cleared here; columns are not touched.
    */
   void invalidateCaches() {
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).invalidateCache();
      }

   }

   /**
    * Same mask handling as setFlagBits with a fixed mask of 1.
    */
   void setExtendedFlag(boolean clear) {
      int flags = 1;
      if(clear) {
         flags |= 0x800;
      }

      this.workbook.invalidate(flags);
   }

   /**
    * The page setup is flagged first, then each section in order.
    */
   void setAllFlags(boolean flag) {
      this.layout.pageSetup.setFlags(flag);
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).setFlags(flag);
      }

   }

   void refreshLayout() {
      this.layout.relayout();
      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).relayout();
      }

      count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).relayout();
      }

   }

   /**
    * Columns apply in forward order; the revert, restore, merge and replay passes below walk from
    * the last column to the first.
    */
   void applySnapshot(Snapshot snapshot) {
      int count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).applySnapshot(snapshot);
      }

   }

   void revertSnapshot(Snapshot snapshot) {
      int index = this.getColumnCount();

      while(index-- > 0) {
         this.getColumn(index).revertSnapshot(snapshot);
      }

   }

   void restoreSnapshot(Snapshot snapshot) {
      int index = this.getColumnCount();

      while(index-- > 0) {
         this.getColumn(index).restoreSnapshot(snapshot);
      }

   }

   void mergeSnapshot(Snapshot snapshot) {
      int index = this.getColumnCount();

      while(index-- > 0) {
         this.getColumn(index).mergeSnapshot(snapshot);
      }

   }

   void replaySnapshot(Snapshot snapshot) {
      int index = this.getColumnCount();

      while(index-- > 0) {
         this.getColumn(index).replaySnapshot(snapshot);
      }

   }

   /**
    * The column count follows the data range's count, so extra columns are disposed and missing
    * ones created before each column fits itself, last first, and then each section fits.
    */
   void growToFit() {
      int count = this.getDefaultRange().getCount();
      this.setColumnCount(count);

      int index;
      for(index = count; index-- > 0; this.getColumn(index).fitToData()) {
         ;
      }

      int sectionCount = this.getSectionCount();

      for(int i = 0; i < sectionCount; ++i) {
         this.getSection(i).fitToData();
      }

   }

   /**
    * Clears the workbook-wide cache, not the sections' caches.
    */
   void touchCache() {
      this.workbook.cache.clear();
   }

   /**
    * Clears the cache only when exactly one column exists.
    */
   void maybeReset() {
      if(this.getColumnCount() == 1) {
         this.touchCache();
      }

   }

   /**
    * The workbook decides whether a measure pass is needed at all.
    */
   void updateMeasures() {
      if(this.workbook.needsMeasure()) {
         int count = this.getSectionCount();

         for(int i = 0; i < count; ++i) {
            this.getSection(i).updateMeasures();
         }
      }

   }

   /**
    * Collapses to one section when the workbook cannot hold several, then passes the extended flag
    * to the first section and marks the workbook modified.
    */
   void commitLayout() {
      this.ensureSingleSection();
      this.getFirstSection().setExtended(this.extended);
      this.workbook.modified = true;
   }

   /**
    * Order: sections resize, columns release, columns resize, then the panes scale; with reset
    * set, the sheet first drops to one section where multiple sections are unsupported.
    */
   void resizeRange(short from, short to, boolean reset, boolean update) {
      if(reset) {
         this.ensureSingleSection();
      }

      int count = this.getSectionCount();

      for(int i = 0; i < count; ++i) {
         this.getSection(i).resize(from, to, reset, update);
      }

      this.releaseAll();
      count = this.getColumnCount();

      for(int i = 0; i < count; ++i) {
         this.getColumn(i).resize(from, to, reset);
      }

      this.panes.applyScale(from, to, reset);
   }

   void releaseAll() {
      int index = this.getColumnCount();

      while(index-- > 0) {
         this.getColumn(index).release();
      }

   }

   /**
    * A position past the end grows the list with fresh sections first; the slot at index is then
    * replaced by the given section.
    */
   public void setSection(SheetState section, int index) {
      if(this.getSectionCount() <= index) {
         this.ensureSectionCount(index + 1);
      }

      this.sections.set(index, section);
   }

   /**
    * The new column sits at the old count, which is the position returned.
    */
   public CellBorderInfo appendColumn() {
      int count = this.getColumnCount();
      this.setColumnCount(count + 1);
      return this.getColumn(count);
   }

   // ------------------------------------------------------------------ passes of the chart document

   /** Whether the chart is drawn in 3-D (its 3-D view is on). */
   public boolean isChart() {
      return this.panes != null && this.panes.visible;
   }

   /** Whether the data labels of the points are shown. */
   public boolean isDisplayed() {
      // A missing view state counts as shown.
      return this.viewState == null || this.viewState.isVisible();
   }

   public boolean isLocked() {
      return this.layout.isLocked();
   }

   public void setLocked(boolean locked) {
      this.layout.locked = locked;
   }

   /**
    * Editable exactly when the layout is not locked.
    */
   public boolean isTextEditable() {
      return !isLocked();
   }

   /** Pies keep their round shape unless the aspect is free. */
   public boolean isFreeAspect() {
      return this.freeAspect;
   }

   /** The options of pies: whether pie sizes follow their totals. */
   public Options getPieOptions() {
      return this.workbook.getOptions();
   }

   /** The axis of the first axis group: 0 categories, 1 values, 2 series. */
   public ChartContext2 getAxis(int index) {
      SheetState section = this.getFirstSection();
      switch(index) {
      case 1:
         return section.getValueAxis();
      case 2:
         return section.getSeriesAxis();
      default:
         return section.getCategoryAxis();
      }
   }

   /** The largest number of points of a series. */
   public int getPointTotal() {
      int max = 0;
      for(int i = this.getColumnCount(); i-- > 0; ) {
         max = Math.max(max, this.getColumn(i).getPointCount());
      }
      return max;
   }

   public void addFormats(com.mirafen.collation.ArrayBuilder formats) {
      this.layout.addFormats(formats);
   }

   public void applyStyle(Snapshot snapshot) {
      this.layout.applyStyle(snapshot);
   }

   public void collectStyle(Snapshot snapshot) {
      this.layout.collectStyle(snapshot);
   }

   /** The category axis of the first group takes the style of the snapshot. */
   public void setPrimaryStyle(Snapshot snapshot) {
      this.getFirstSection().getCategoryAxis().applySnapshotStyle(snapshot);
   }

   /** The value axis of the first group takes the style of the snapshot. */
   public void setSecondaryStyle(Snapshot snapshot) {
      this.getFirstSection().getValueAxis().applySnapshotStyle(snapshot);
   }

   public void readLayout(Snapshot snapshot) {
      this.layout.loadFrom(snapshot);
   }

   public void commit() {
      this.layout.commit();
   }

   public void flush() {
      this.layout.flush();
      this.invalidateCaches();
   }

   /** The series are read again: one for each series of the data, fitted to its points. */
   public void rebuild() {
      SheetModel model = this.workbook.getModel();
      if(model != null && model.getSeriesCount() != this.getColumnCount()) {
         this.setColumnCount(model.getSeriesCount());
      }
      for(int i = this.getColumnCount(); i-- > 0; ) {
         this.getColumn(i).fitToData();
      }
      this.invalidateCaches();
   }

   /**
    * recalc and refresh both run the same pass over layout, sections and columns.
    */
   public void recalc() {
      this.refreshAll();
   }

   public void refresh() {
      this.refreshAll();
   }

   /** Every series goes into the chart group of the new type. */
   public void changeMode(short from, short to, boolean initialize, boolean lazy) {
      // Without initialize only the chart's type changes (a file names a combination chart this
      // way after its groups are read): the series stay in their groups.
      for(int i = 0; initialize && i < this.getColumnCount(); ++i) {
         CellBorderInfo column = this.getColumn(i);
         column.applyStyle(column.getDefaultSize(), to, false);
      }
      // lazy skips clearing the section caches, leaving that to the caller.
      if(!lazy) {
         this.invalidateCaches();
      }
   }

   /** A combination chart plots its first group against categories, or against values. */
   public void setCategory(boolean category) {
      // true sets scale type 0 on the first section's category axis and false sets 1.
      this.getFirstSection().getCategoryAxis().setScaleType((short)(category ? 0 : 1));
   }

   public void setFixed(boolean fixed) {
      this.fixed = fixed;
   }

   public boolean isFixed() {
      return this.fixed;
   }

   /**
    * Every column gets the level; refresh only decides whether section caches are cleared
    * afterwards.
    */
   public void setLevel(int level, boolean refresh) {
      for(int i = 0; i < this.getColumnCount(); ++i) {
         this.getColumn(i).setLevel(level);
      }
      if(refresh) {
         this.invalidateCaches();
      }
   }

   /** Pies keep their round shape unless this is set. */
   public boolean freeAspect;
   private boolean fixed;
}
