/*
 * Models one column of a sheet's automatic filter. It collects the values under the header cell
 * into a sorted list of distinct items, and holds either up to two comparison criteria, a top or
 * bottom N rule, a list of selected item texts, or an operand mode. It hides rows through the
 * owning AutoFilterRange. Criteria arrive from the binary record parsed by read, from setFilter,
 * setTopFilter and setSelectedIndexes, or through the FilterHandle adapter, and write emits them
 * in the layout read expects. Most setters end in apply. apply rebuilds the item list when the
 * dirty flag is set, turns a top-N rule into a threshold criterion, then asks the range to hide
 * rows, recalculate and notify. Copying is split between the copy constructor, which builds empty
 * containers, and copyFrom, which fills them.
 */
package com.mirafen.filter;

import com.mirafen.CellException;
import com.mirafen.FilterColumn;
import com.mirafen.biff.BiffWriter;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.SizedState;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.CellEditor;
import com.mirafen.biff.SelectionState;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Range;
import com.mirafen.biff.RecordReader;
import com.mirafen.biff.CellRecord;
import com.mirafen.biff.RecordBuffer;
import com.mirafen.biff.SelectionState;
import com.mirafen.biff.SheetRegion;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.TextSink;
import com.mirafen.collation.SortedItemList;
import com.mirafen.collation.ObjectCopier;
import com.mirafen.collation.CopyRef;
import com.mirafen.collation.util.IntBuilder;

import java.util.Arrays;

public class AutoFilter extends AbstractArray {
   /**
    * Typed list of filter columns; getItem reads the AutoFilter[] alias kept by setItems instead
    * of casting each element.
    */
   public static class FilterList extends NestedArray {
      private AutoFilter[] items;
      protected AutoFilter getItem(int index) { 
         return items[index];
      }
      
      public FilterList() {
         super(AutoFilter.class);
      }
      
      /**
       * Keeps a typed alias of the array the superclass stores; the cast throws ClassCastException
       * unless the array's runtime type is AutoFilter[].
       */
      @Override
      protected void setItems(Object[] value) {
         super.setItems(value);
         items = (AutoFilter[])value;
      }
   }
   
    /**
     * One comparison of the column. type indexes operatorNames (1 to 6, 0 for none), and code is
     * the value kind used in the record's ten-byte criterion block. value is the operand, and
     * result is the operand text with its operator in front, built by writeTo. As an inner class,
     * each criterion belongs to one AutoFilter.
     */
    class FilterCriterion extends AbstractArray {
      @Override
      public void clear() {
          type = 0;
          code = 0;
          value.clear();
          result.clear();
      }
      
      /**
       * Emptiness looks only at the operand, so a criterion that has an operator but no value
       * counts as empty.
       */
      @Override
      public boolean isEmpty() {
         return value.isEmpty();
      }
      
      int type;
      int code;
      Cell value = new Cell();
      Cell result = new Cell();

      /**
       * The new criterion is created inside the AutoFilter the copier maps this filter to, so a
       * copied criterion belongs to the copied column rather than the source.
       */
      @Override
      public CellArray newInstance(CopyInfo toCopier) {
         return ((AutoFilter) toCopier.resolve(AutoFilter.this)).new FilterCriterion();
      }
      
      @Override
      public void copy(CopyableValue copyFrom, CopyInfo toCopier) {
         FilterCriterion source = (FilterCriterion)copyFrom;
         this.type = source.type;
         this.code = source.code;
         value.copyValue(source.value);
         result.copyValue(source.result);
      }

      /**
       * Derives the record code from the value and the operator.
       */
      protected void computeType() {
         // Mapping traced from the branches: an empty value gives 12 for type 2, 14 for type 5 and
         // 10 otherwise. A number gives 4, a boolean or error gives 8, and any other value gives
         // 6. For example, type 4 with the number 5 yields code 4.
         if (value.isEmpty()) {
            if (type == 2)
               code = 12;
            else if (type == 5)
               code = 14;
            else        
               code = 10;
         }
         else {
            switch (value.getValueType()) {
               case Cell.NUMBER: 
                  code = 4;
                  break;
               case Cell.BOOLEAN: 
               case Cell.ERROR: 
                  code = 8;
                  break;
                  default: 
                     code = 6;
            }
         }
      }
      
      /**
       * Must run after value, type or code change so result matches them. The operator goes in
       * front only when a type is set and the criterion has a code or the column is in top-N mode.
       * So type 4 with the value 5 gives ">" before the formatted 5, while code 0 outside top-N
       * leaves the bare text.
       */
      protected void writeTo() {         
         StringSink s = new StringSink();
         value.format(s, getFormatter());
         
         if ((code != 0  ||  usesTopN)  &&  type != 0)
            s.insert(operatorNames[type], 0);
         
         result.setValue(s);
      }
      
   }
   protected FilterCriterion getFirstCriterion() {
      return firstCriterion;
   }
   protected FilterCriterion getSecondCriterion() {
      return secondCriterion;
   }
   
   /**
    * Adapter exposing this column through FilterColumn. It keeps no filter state; each call
    * reaches the enclosing AutoFilter, and getHandle caches one instance per column.
    */
   protected class FilterHandle extends AbstractArray implements FilterColumn {
      private final short[] codeHolder = new short[1];
      private final String[] textHolder = new String[1];

      /**
       * Returns the column label.
       */
      @Override
      public String getFilterText() {
         return getOwner().getLabel();
      }

      /**
       * The text of the first criterion.
       * @return The text, including its operator.
       */
      public String getFirstText() {
         // Reads result rather than value, so unlike AutoFilter.getFirstText the text keeps its
         // operator; for a type 6 criterion it starts with ">=". Returns null when no result text
         // exists.
         if (firstCriterion.result.isEmpty() == false)
            return firstCriterion.result.text.toString();
         
         return null;
      }
      /**
       * Return the operand of the filter.
       */
      @Override
      public int getOperand() {
         return getOwner().getOperand();
      }
      
      /**
       * Routes through setOperator with mode 8, which stores the value as the operand and
       * reapplies at once. writeCriteria later emits it as a single integer cell.
       */
      @Override
      public void setOperandCode(int value) throws CellException {
         getOwner().setOperator(8, value);
      }
      
      /**
       * Formats into the shared textBuffer after clearing it, and takes the String before any
       * later call reuses the buffer.
       */
      @Override
      public String getItemText(int index) {
         textBuffer.clear();
         getItem(index).format(textBuffer, getFormatter());
         return textBuffer.toString();
      }

      /**
       * The number of distinct start rows.
       * @return The count.
       */
      @Override
      public int getRowStartCount() {
         return getOwner().getRowStartCount();
      }

      /**
       * Return the start row number
       */
      @Override
      public int getRowStart(int rowIndex) {
         return getOwner().getRowStartAt(rowIndex);
      }

      /**
       * Return the end row number
       */
      @Override
      public int getRowEnd(int rowIndex) {
         return getOwner().getRowEndAt(rowIndex);
      }

      /**
       * The text of the second criterion.
       * @return The text, including its operator.
       */
      public String getSecondText() {
         if (secondCriterion.result.isEmpty() == false)
            return secondCriterion.result.text.toString();
         
         return null;
      }

      @Override
      public int getItemCount() {
         return getOwner().getItemCount();
      }
      
      protected AutoFilter getOwner() {
         return AutoFilter.this;
      }

      /**
       * Two steps: dropping the selection applies once with no selected texts, then clearFilter
       * resets the criteria to show everything and applies again.
       */
      @Override
      public void clearFilter() throws CellException {
         getOwner().setSelectedIndexes((int[])null);
         getOwner().clearFilter();
      }

      @Override
      public void setSelectedIndexes(int[] indexes) throws CellException {
         getOwner().setSelectedIndexes(indexes);
      }

      @Override
      public int[] getSelectedIndexes() {
         return getOwner().getSelectedIndexes();
      }

      @Override
      public void setTextFilter(Operator operator1, String operand1, Operator operator2, String operand2, boolean andFlag) throws CellException {
         // The enum ordinal becomes the internal criterion type, so Operator's declaration order
         // must line up with operatorNames, where 2 is equality and 0 means no second criterion.
         int internalOperator1 = operator1.ordinal();
         int internalOperator2 = operator2.ordinal();
         getOwner().setFilter((short)internalOperator1, operand1, andFlag, (short)internalOperator2, operand2);
      }


      @Override
      public void setNumericFilter(Operator operator1, double operand1, Operator operator2, double operand2, boolean filterOr) throws CellException {
         int internalOperator1 = operator1.ordinal();
         int internalOperator2 = operator2.ordinal();
         // Both operands are turned into text first, because setFilter takes strings and parses
         // them back with the workbook formatter.
         String operand1ToString = formatOperand(internalOperator1, operand1);
         String operand2ToString = formatOperand(internalOperator2, operand2);
         getOwner().setFilter((short)internalOperator1, operand1ToString, filterOr, (short)internalOperator2, operand2ToString);
      }

      /**
       * Convert an operand to a string for a numeric filter.
       * @param operator The operator.  For operator 2 the text of the
       * matching item is used, else a number format.
       * @param operand The operand to be converted.
       */
      private String formatOperand(int operator, double operand) {
         // For equality the display text of a matching numeric item is reused, so the operand
         // reads like the listed value. Other operators get a plain number, with whole finite
         // values written without a fraction: 3.0 becomes "3" and 2.5 stays "2.5".
         if (operator == 2) {
            return getOwner().formatNumber(operand);
         }
         else if (operand == Math.floor(operand)  &&  Double.isInfinite(operand) == false) {
            //convert to integer 
            return Integer.toString((int)operand);
         }
         else 
            return Double.toString(operand);
      }

      @Override
      public void setTopFilter(boolean top, int count, boolean isPercent) throws CellException {
         getOwner().setTopFilter(top, count, isPercent);
      }


      @Override
      public int getRowCount() {
         return getOwner().getRowEndCount();
      }


      @Override
      public boolean isFilterSet() {
         return getOwner().computeAverage();
      }


      @Override
      public double getAverage() {
         return getOwner().getAverage();
      }

      @Override
      public int getFilterKind() {
         return getOwner().getFilterType();
      }

      @Override
      public String getFirstTextValue() {
         return getFirstText();
      }

      @Override
      public String getSecondTextValue() {
         return getSecondText();
      }

      @Override
      public void setVisibleFlag(boolean value) throws CellException {
         // Sorts the filter range's visible rows by this column through buildGrid; the flag picks
         // ascending or descending ranks.
         buildGrid(value);
      }
   }
   
   /**
    * Indexed by criterion type; slot 0 stands for no operator, so writeTo never prefixes a type 0
    * criterion.
    */
   private static final String[] operatorNames = {null, "<", "=", "<=", ">", "<>", ">="};
   private static final short[][] operatorChars = {{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};
   private static final short[] operatorCodes = {3, 6, 5, 1, 2, 4};

   /**
    * One count per merged item, filled by groupRows; apply sums these to size top-N thresholds, so
    * its indexes must match items after a rebuild.
    */
   private int[] rowHeights;
   /**
    * Re-entry guard for rebuild, which calls getItemCount, which itself calls refresh and so
    * rebuild.
    */
   private boolean computing;
   /**
    * Tells rebuild the item list must be reread; getItemCount sets it on every call.
    */
   private boolean dirty;
   
   /**
    * Set when the filter view has been detached.
    */
   private transient boolean inactive;

   /**
    * Created by the first getHandle call and reused afterwards.
    */
   private transient FilterHandle handle;
   
   /**
    * Built lazily from the workbook formatter; used to sort items and to find equal neighbours in
    * locateItem.
    */
   private transient CollateInfo comparisonCache;
   
   /**
    * Scratch range shared by fillRange callers; its contents hold only what the last fillRange or
    * attach put there.
    */
   private final transient Range bounds = new Range();
   private final FilterView visibleRows;

   final transient Cell cellValue = new Cell();
   /**
    * Shared scratch text used by getItemText and formatNumber; each clears it before writing.
    */
   final transient TextSink textBuffer = new TextSink();

   public CollationSource getFormatter() {
      return getModel().getFormatter();
   }
   protected void markDirty() {
      this.dirty = true;
   }

   
   /**
    * Sheet region standing for this column's rows; it follows attach and detach of the column and
    * tells the selector its group.
    */
   public class FilterView extends SheetRegion {
      @Override
      public CellRecord copyWith(CopyInfo toCopier) {
         // An in-place copy keeps this view. Otherwise the view of the filter at the same position
         // in the target sheet's auto filter is returned, so positions in both filter lists must
         // agree.
         if (toCopier.isInPlace() == true)
            return this;
         
         return ((CopyContext)toCopier).getTargetSheet()
            .getAutoFilter()
            .getFilter(filterList.indexOf(AutoFilter.this))
            .visibleRows;
      }

      @Override
      protected void onAttach() {
         // Pushes the column's position as the selector's group; nothing is set while there is no
         // selector.
         int value = getGroupId();
         if (selector != null)
            selector.setGroup(value);
      }

      @Override
      protected void onDetach() {
         // Marks the column inactive so a later detach does not clear the range a second time.
         inactive = true;
      }

      @Override
      public boolean removeProperty(short value) {
         // Reports a removal only when the superclass removed the property and the value has its 4
         // bit set; any other case returns false.
         return super.removeProperty(value)  &&  (value & 4) != 0;
      }

      FilterView(Sheet2 sheet) {
         // Starts as an empty range at the origin; attach later sets the real bounds.
         super(sheet, 0, 0, 0, 0, null, 126);
      }

      /**
       * The group of the view's rows: the position of its column in the filter.
       */
      int getGroupId() {
         return filterList.indexOf(AutoFilter.this);
      }
   }
   
   /**
    * Builds fresh, empty containers that copyFrom later fills. filterList must be assigned before
    * the FilterView is made, because getSheetRef reads it.
    */
   protected AutoFilter(AutoFilter source, CopyInfo toCopier) {
      super(source, toCopier);
      this.dirty = true;
      items = new SortedItemList(Cell.class);
      firstCriterion = new FilterCriterion();
      secondCriterion = new FilterCriterion();
      label = new StringSink();
      selector = new Selector(null);
      this.filterList = (AutoFilterRange)ObjectCopier.copy((CopyRef) source.filterList, toCopier);
      this.visibleRows = new FilterView(getSheetRef());
   }

   @Override
   protected CellArray createCopy(CopyInfo toCopier) {
      return new AutoFilter(this, toCopier);
   }
   
   /**
    * Copies the state of another filter into this one.
    * @param toCopier 
    */
   @Override
   protected void copyFrom(CopyableValue copyFrom, CopyInfo toCopier) {
      // Copies the column's own state, then runs super.copyFrom. After that, anchor and selector
      // are resolved through ObjectCopier, so the copy refers to the copied editor and selector.
      AutoFilter source = (AutoFilter) copyFrom;

      inactive = source.inactive;
      visibleRows.copy(source.visibleRows, toCopier);
      items.copy(source.items, toCopier);
      firstCriterion.copy(source.firstCriterion, toCopier);
      secondCriterion.copy(source.secondCriterion, toCopier);
      includeBlanks = source.includeBlanks;
      allVisible = source.allVisible;
      label.copyFrom(source.label);
      usesTopN = source.usesTopN;
      top = source.top;
      percent = source.percent;
      topCount = source.topCount;
      blanksOnly = source.blanksOnly;

      super.copyFrom(copyFrom, toCopier);
      
      anchor = (CellEditor)ObjectCopier.copy((CopyRef) source.anchor, toCopier);
      selector = (Selector)ObjectCopier.copy((CopyRef) source.selector, toCopier);
   }

   private final CollateInfo getComparisonCache() {
      if (comparisonCache == null)
         comparisonCache = new CollateInfo(getFormatter());
      return comparisonCache;
   }
   private Selector selector;
   
   private final Sheet2 getSheetRef() {
      return filterList.getSheet();
   }
   private final Workbook getModel() {
      return getSheetRef().getWorkbook();
   }
   protected int getRowOffset() {
      // Column position inside the filter range: with a range starting at column 3 and the
      // selector on column 5, this returns 2. rebuild passes it to getCursor.
      return getSelector().getColumn() - filterList.getRange().getFirstColumn();
   }
   protected void fillRange(Range range) {
      // Leaves range covering the adjusted filter rows but only the selector's column. The first
      // row is the header, and callers treat the rest as data.
      range.set(filterList.getRange());
      filterList.adjust(range);
      
      range.setColumns(getSelector().getColumn(), getSelector().getColumn());
   }
   
   protected String getLabel() {
      return label.toString(); 
   }
   
   protected boolean hasBlankItem() { 
      return includeBlanks; 
   }
   
   protected boolean isAutoFilterEnabled() {
      return getSheetRef().hasFlag(4096);
   }
   
   protected boolean isBlankFilter() {
      return blanksOnly;
   }
   
   public boolean isTopN() {
      return usesTopN;
   }
   
   protected boolean isTop() {
      return top;
   }
   
   protected boolean isPercent() {
      return percent;
   }
   private void refresh() {
      rebuild(false);
   }
   
   private void locateItem(int action, Cell cell, StringSink sink) {
      // Restores the list selection after a rebuild. With no saved item, the action is an offset
      // past the end of the list and is added to the new count. Otherwise the saved item is found
      // by collation. If its text differs from the saved text, equal neighbours above and then
      // below are tried for a text match, and -1 is selected when none matches.
      if (action > -1  &&  cell == null)
         getSelector().setSelectedIndex(getItemCount() + action);
      else {
         int matchIndex = items.indexOf(cell);
         int index = matchIndex;

         // Items equal under collation may still format differently, so the text decides which of
         // them was the selected one.
         if (matchIndex >= 0  &&  sink.compare(getFormatter(), getItemAsSink(matchIndex), true) != 0) {
            boolean found = false;
            index = matchIndex + 1;
            CollateInfo comparer = getComparisonCache();
            
            // Search up and down for values whose string matches.
            for (; index < getItemCount()  &&  cell.compare(getItem(index), comparer) == 0; index++) {
               if (sink.compare(getFormatter(), getItemAsSink(index), true) == 0) {
                  found = true;
                  break;
               }
            }
            
            // If not found yet, search down.
            if (found == false) {
               for (index = matchIndex - 1; index >= 0  &&  cell.compare(getItem(index), comparer) == 0; index--) {
                  if (sink.compare(getFormatter(), getItemAsSink(index), true) == 0) {
                     found = true;
                     break;
                  }
               }
            }
            
            if (found == false)
               index = -1;
         }
         
         getSelector().setSelectedIndex(index);
      }
   }
   
   protected int getLeftCount() {
      return visibleRows.getGroupId();
   }
   
   protected CellEditor getAnchor() {
      return anchor;
   }
   
   protected SelectionState getAnchorFormat() {
      return anchor.getCellState();
   }
   
   protected Selector getSelector() {
      return selector;
   }
   
   protected void setSelector(Selector selector) {
      this.selector = selector;
   }

   /**
    * The sorted column values.  The data type is Cell.
    */
   private final SortedItemList items;
   
   /**
    * True when the column contains blank cells.
    */
   private boolean includeBlanks;   
   private boolean allVisible;

   /**
    * Created once and reused; clear, copy and the setters change their contents in place.
    */
   private final FilterCriterion firstCriterion;
   private final FilterCriterion secondCriterion;
   private final StringSink label;
   /**
    * True for a top or bottom N rule; apply then sets the first criterion to a computed threshold
    * when numeric items exist.
    */
   private boolean usesTopN;
   private boolean top;
   // True filter is based on percent.
   // Note: when percent is true then 10 means 10%.
   private boolean percent;
   /**
    * Row count, or the percentage when percent is set; reset restores 10, and write keeps only the
    * bits that fit in nine bits.
    */
   private int topCount;
   /**
    * Stored inverted as bit 0 of the record options, which is set when this is false. setFilter
    * stores its and flag here and sets it true when only one criterion is given.
    */
   private boolean blanksOnly;
   /**
    * Owning range; it supplies the sheet, the row cursor, the data range and the row hiding.
    */
   private final transient AutoFilterRange filterList;
   /**
    * Editor at the header cell, set by attach; null after detach.
    */
   private CellEditor anchor;
   
   AutoFilter(AutoFilterRange filterList) {
      // filterList must be set before getSheetRef runs. reset(true) starts with no criteria and
      // everything visible.
      this.dirty = true;
      items = new SortedItemList(Cell.class);
      firstCriterion = new FilterCriterion();
      secondCriterion = new FilterCriterion();
      label = new StringSink();
      selector = new Selector(null);
      this.filterList = filterList;
      this.visibleRows = new FilterView(getSheetRef());

      reset(true);
   }

   private void reset(boolean aSelectedFlag) {
      // Restores the default top-N settings (top, 10, not percent) and clears both criteria; the
      // flag sets allVisible. filterType and the selected texts are left alone.
      usesTopN = false;
      top = true;
      percent = false;
      topCount = 10;
      blanksOnly = false;
      allVisible = aSelectedFlag;
      firstCriterion.clear();
      secondCriterion.clear();
   }

   protected void read(RecordReader input) throws Exception {
      // Reads an options short, two ten-byte criterion blocks, then the text of each string
      // criterion. For example, options 0x0531 give top-N on, top on and percent off. The count is
      // 0x0500 >> 7 = 10, and bit 0 is set, so blanksOnly is false.
      short bits = input.readShort();

      // Both blocks must be read before either string, because the strings follow the second
      // block; each call returns a string length or 0.
      int len1 = readCriterion(input, firstCriterion);
      int len2 = readCriterion(input, secondCriterion);

      if (len1 > 0)
         firstCriterion.value.setValue(new StringSink(input.readChars(len1)));

      if (len2 > 0)
         secondCriterion.value.setValue(new StringSink(input.readChars(len2)));

      // Builds display texts from the values just read, so number, boolean and string criteria all
      // get a result.
      firstCriterion.writeTo();
      secondCriterion.writeTo();

      // Flags.
      usesTopN = (bits & 0x10) != 0;

      if (usesTopN) {
         top = (bits & 0x20) != 0;
         percent = (bits & 0x40) != 0;
         topCount = (bits & 0xFF80) >> 7;
      }

      // A clear bit 0 means blanksOnly; write sets the bit only when blanksOnly is false.
      blanksOnly = (bits & 0x1) == 0;
   }

   private int readCriterion(RecordReader input, FilterCriterion filter) throws Exception {
      // Reads one block: code byte, type byte, then eight bytes of payload. Code 2 holds a
      // four-byte RK number and is stored as code 4, so write only ever emits code 4 numbers. For
      // code 6 the payload's fifth byte is the string length, which is returned; the text itself
      // follows later.
      int len = 0;

      filter.code = input.readByte();
      filter.type = input.readByte();

      switch (filter.code) {
         case 0:
         case 10:
         case 12:
         case 14:
            input.skip(8);
            break;
         case 2:
            filter.value.setValue(input.readRk());
            input.skip(4);
            filter.code = 4;
            break;
         case 4:
            filter.value.setValue(input.readDouble());
            break;
         case 6:
            input.skip(4);
            len = input.readByte();
            input.skip(3);
            break;
         // One byte picks boolean or error and one gives its value; six padding bytes complete the
         // block.
         case 8:
         {
            // A first byte of 0 marks a boolean, otherwise an error code.
            if (input.readByte() == 0)
               filter.value.setBoolean(input.readByte() == 1);
            else 
               filter.value.setError((short) input.readByte());
            input.skip(6);
         }
         break;
      }

      return len;
   }

   private void setIncludeBlanks(boolean flag) {
      this.includeBlanks = flag;
   }
   
   protected void attach(CellEditor anchor) {
      // Binds the selector to this column and takes allVisible from it. It then narrows the view
      // to the anchor's top-left cell before placing the view on the sheet. Marks dirty so the
      // next rebuild rereads the column.
      this.anchor = anchor;
      getSelector().bind(this);
      allVisible = getSelector().isAllSelected();

      SizedState size = this.anchor.getSize();
      bounds.set(size.getFirstRow(), size.getFirstColumn(), size.getFirstRow(), size.getFirstColumn());
      visibleRows.set(bounds);
      
      visibleRows.setRange(getSheetRef(), false);
      markDirty();
   }

   protected void createAnchor(int row, int column) {
      // attach overwrites allVisible from the selector, so the value saved here is put back
      // afterwards and drives the header indicator.
      boolean savedAllVisible = allVisible;
      
      SizedState anchorSize = new SizedState();
      
      // The anchor is a fixed, absolute one-cell editor whose state is pinned and shared with the
      // selector before the editor is registered and attached.
      anchorSize.setFirstRow(row);
      anchorSize.setFirstColumn(column);
      
      anchorSize.setLastRow(row + 1);
      anchorSize.setLastColumn(column + 1);
      
      anchorSize.absolute = true;
      CellEditor newAnchor = new CellEditor(getSheetRef(), anchorSize);
      newAnchor.setFixed(true);
      
      SelectionState format = newAnchor.getCellState();
      format.setType(2);
      format.setSelector(selector);
      format.setPinned(true);
      selector.setState(format);

      getSheetRef().getCurrentState().register(newAnchor);
      newAnchor.setEnabled(true);
      attach(newAnchor);
      
      allVisible = savedAllVisible;
      setOperator(!allVisible);
   }
   
   protected void detach(boolean isDelete) throws CellException {
      // Unregisters the anchor unless it is already removed, and clears the view unless onDetach
      // already did. A second call does nothing, because anchor is null by then.
      if (anchor != null) {
         if (anchor.isRemoved() == false) 
            getSheetRef().getCurrentState().unregister(anchor);
         
         anchor = null;
         
         if (inactive == false) 
            //When inactive the view has been detached already.
            visibleRows.clearRange(getSheetRef(), isDelete);
      }
   }
   
   protected void write(BiffWriter output, int columnIndex) throws Exception {
      // No record is written for a column without criteria, the same test hasNoCriteria makes.
      // Otherwise column index, options, two blocks and the strings follow, mirroring read.
      if (firstCriterion.code == 0  &&  secondCriterion.code == 0)
         return;
      
      output.beginRecord(0x009E);
      output.write((short)columnIndex);
      
      int options = 0;
      if (blanksOnly == false)
         options |= 0x1;
      
      if (usesTopN) {
         options |= 0x10;
         
         if (top)
            options |= 0x20;
         
         if (percent)
            options |= 0x40;
         
         // Count occupies bits 7 to 15: topCount 10 gives 0x0500, and counts above 511 lose their
         // high bits.
         options |= ((topCount << 7) & 0xFF80);
      }
      else {
         // Outside top-N mode, bits 0x4 and 0x8 flag an equality criterion (type 2) in the first
         // and second block.
         if (firstCriterion.code != 0  &&  firstCriterion.type == 2)
            options |= 0x4;
         
         if (secondCriterion.code != 0  &&  secondCriterion.type == 2)
            options |= 0x8;
      }
      
      output.write((short)options);
      
      int len1 = writeCriterion(output, firstCriterion);
      int len2 = writeCriterion(output, secondCriterion);
      
      // Strings are prepared again here because writeCriterion only put their lengths in the
      // blocks; both use the 255 limit so lengths agree.
      if (len1 > 0) {
         output.prepareString(firstCriterion.value.text, 255);
         output.writePreparedString();
      }

      if (len2 > 0) {
         output.prepareString(secondCriterion.value.text, 255);
         output.writePreparedString();
      }

      output.endRecord();
   }
   
   private int writeCriterion(BiffWriter output, FilterCriterion filter) throws Exception {
      // Writes the ten-byte block readCriterion expects and returns the prepared string length, 0
      // when there is no text, so write can append the text.
      int len = 0;
      
      switch (filter.code) {
         case 0:
            // No criterion: ten zero bytes keep the second block at a fixed position.
            output.writeZeros(10);
            break;
         case 4:
            output.write((byte)filter.code);
            output.write((byte)filter.type);
            output.write(filter.value.value);
            break;
         case 10:
         case 12: 
         case 14: 
            // The value is cleared and written like code 6.
            filter.value.setBlank();
         case 6:
            output.write((byte)filter.code);
            output.write((byte)filter.type);
            output.writeZeros(4);
            if (filter.value.isEmpty() == false) {
               len = output.prepareString(filter.value.text, 255);
            }
            output.write((byte)len);
            output.writeZeros(3);
            break;
         case 8: {
            // Boolean or error value.
            output.write((byte)filter.code);
            output.write((byte)filter.type);
            
            boolean isError = filter.value.isError();
            // The first payload byte is 1 for an error and 0 for a boolean, as readCriterion
            // expects.
            output.write((byte)RecordBuffer.toInt(isError));
            
            output.write(isError ? (byte)filter.value.getErrorCode() : (byte)RecordBuffer.toInt(filter.value.getBoolean()));
            output.writeZeros(6);
         }
         break;
      }
      return len;
   }

   private int[] groupRows() {
      // Collapses runs of neighbouring items whose text compares equal, keeping the first of each
      // run, and returns the run lengths. Texts "5","5","7" become "5","7" with counts [2,1].
      // Items must already be sorted, since only adjacent entries merge.
      IntBuilder rowIndexStarts = new IntBuilder();
      int length = items.size();
      rowIndexStarts.ensureCapacity(length);

      if (length > 1) {
         int count = 0;
         int i = 0;
         
         while (i < items.size()) {
            int origin = i;
            StringSink base = getItemAsSink(i);
            
            // Whenever consecutive values match as text, merge them.
            for (i++; i < items.size() && base.compare(getFormatter(), getItemAsSink(i), true) == 0; i++);
                  
            count = i - origin;
            
            if (count > 1) {
               items.removeRange(origin + 1, count - 1);
               // After count-1 entries are removed, the next run starts count-1 places earlier: a
               // run at 2 to 4 leaves i at 5, which becomes 3.
               i -= count - 1;
            }
            
            rowIndexStarts.add(count);
         }
         
         rowIndexStarts.shrink();
      }
      else {
         // With zero or one item the single entry is the item count, so an empty list yields [0].
         rowIndexStarts.add(items.size());
      }
      
      return rowIndexStarts.toArray();
   }
   
   private void setFirstValue(short type, Cell value) {
      firstCriterion.type = type;
      firstCriterion.value.copyValue(value);
      firstCriterion.writeTo();
      // code becomes 4 only after writeTo, so the text is built with the previous code. apply
      // calls this only in top-N mode, where writeTo adds the operator anyway.
      firstCriterion.code = 4;
   }

   private void applyFilter() throws CellException {
      apply(false);
   }

   protected void setOperator(boolean active) {
      getAnchorFormat().setActive(active);
   }
   
   protected int getTopCount() {
      return topCount;
   }
   
   public boolean isAllVisible() {
      return allVisible;
   }
   
   protected void setSimpleFilter(short code, String value) throws CellException {
      // Type 0 for the second criterion makes setFilter treat this as a single test and set
      // blanksOnly.
      setFilter(code, value, false, (short)0, null);
   }
   
   protected void setFilter(short type1, String value1, boolean and, short type2, String value2) throws CellException {
      // Replaces the filter with one or two criteria and applies it. Empty operands become blanks,
      // and type 2 keeps the text as given. Other types try to parse the text with the workbook
      // formatter and fall back to text when parsing fails.
      reset(false);
      filterType = 1;
      
      firstCriterion.type = type1;
      if (value1 == null  ||  value1.length() == 0)
         firstCriterion.value.setBlank();
      else if (type1 == 2)
         firstCriterion.value.setText(value1);
      else if (firstCriterion.value.parse(getFormatter(), value1, null) == false)
         firstCriterion.value.setText(value1);

      firstCriterion.computeType();
      firstCriterion.writeTo();

      // Without a second operator only the first criterion counts; otherwise the and flag is kept
      // in blanksOnly for the record options.
      if (type2 == 0)
         blanksOnly = true;
      else {
         secondCriterion.type = type2;

         if (value2 == null  ||  value2.equals(""))
            secondCriterion.value.setBlank();
         else if (type2 == 2) 
            secondCriterion.value.setText(value2);
         else if (secondCriterion.value.parse(getFormatter(), value2, null) == false)
            secondCriterion.value.setText(value2);
         
         secondCriterion.computeType();
         secondCriterion.writeTo();
         
         this.blanksOnly = and;
      }
      
      applyFilter();
   }
   protected void setTopFilter(boolean top, int topCount, boolean percent) throws CellException {
      // Switches to top or bottom N and clears both criteria; apply then computes the threshold
      // from the rebuilt item counts.
      usesTopN = true;
      firstCriterion.clear();
      secondCriterion.clear();
      this.top = top;
      this.topCount = topCount;
      this.percent = percent;
      allVisible = false;
      blanksOnly = true;
      filterType = 1;
      applyFilter();
   }
   
   public FilterColumn getHandle() {
      if (handle == null)
         handle = new FilterHandle();
      return handle;
   }
   private void setFilterFull(int condition1, int condition2, String textValue1, String textValue2, boolean filterAnd) {
      // Sets both criteria like setFilter, but without reset, without changing filterType and
      // without applying, so rows change only on a later apply. Result texts are written after
      // both codes are computed.
      firstCriterion.type = condition1;
      if (textValue1 == null  ||  textValue1.length() == 0)
         firstCriterion.value.setBlank();
      else if (condition1 == 2)
         firstCriterion.value.setText(textValue1);
      else if (firstCriterion.value.parse(getFormatter(), textValue1, null) == false)
         firstCriterion.value.setText(textValue1);
      
      firstCriterion.computeType();

      secondCriterion.type = condition2;
      if (textValue2 == null  ||  textValue2.length() == 0)
         secondCriterion.value.setBlank();
      else if (condition2 == 2) 
         secondCriterion.value.setText(textValue2);
      else if (secondCriterion.value.parse(getFormatter(), textValue2, null) == false)
         secondCriterion.value.setText(textValue2);

      secondCriterion.computeType();
      firstCriterion.writeTo();
      secondCriterion.writeTo();

      this.blanksOnly = filterAnd;
      usesTopN = false;
      allVisible = false;
   }

   public void setFilterText(String text1, String text2) throws CellException {
      // Both criteria become equality tests; a null second text gives type 0.
      int condition1 = 2;
      int condition2 = text2 == null ? 0 : 2;
      setFilterFull(condition1, condition2, text1, text2, false);
   }
   
   public void setFilterValues(int condition1, int condition2, String textValue1, String textValue2, boolean filterAnd) throws CellException {
      setFilterFull(condition1, condition2, textValue1, textValue2, filterAnd);
   }
   
   public void setTopValue(String textValue, boolean booleanValue1, boolean booleanValue2, int int4) {
      // Stores a top-N setting with a ready threshold: top uses type 6 (>=) and bottom type 3
      // (<=). Nothing is applied. Double.parseDouble throws NumberFormatException for non-numeric
      // text and NullPointerException for null.
      allVisible = false;
      usesTopN = true;
      if (booleanValue1)
         firstCriterion.type = 6;
      else
         firstCriterion.type = 3;
      double value1 = Double.parseDouble(textValue);
      firstCriterion.value.setValue(value1);
      firstCriterion.code = 4;
      top = booleanValue1;
      percent = booleanValue2;
      topCount = int4;
      firstCriterion.writeTo();
      secondCriterion.writeTo();
   }
   
   private String formatValue(Cell value) {
      // Operand text without its operator. Text goes through the formatter, and whole numbers drop
      // the fraction: 3.0 gives "3", while 1e10 overflows the int cast and prints "1.0E10".
      // Booleans print as true or false, and empty or error values give null.
      if (value == null || value.isEmpty()) {
         return null;
      }
      else if (value.isText()) {
         StringSink s = new StringSink();
         value.format(s, getFormatter());
         return s.toString();
      } 
      else if (value.isNumber()) {
         double doubleValue = value.getNumber();
         int intValue = (int)doubleValue;
         return doubleValue == intValue ? String.valueOf(intValue) : String.valueOf(doubleValue);
      } 
      else if (value.isBoolean()) {
         return String.valueOf(value.getBoolean());
      }
      else
         return null;
   }
   
   public String getFirstText() {
      return formatValue(firstCriterion.value);
   }
   
   public String getSecondText() {
      return formatValue(secondCriterion.value);
   }
   
   public int getFirstOperator() {
      return firstCriterion.type;
   }
   
   public int getSecondOperator() {
      return secondCriterion.type;
   }
   
   public boolean isBlankSelected() {
      return isBlankFilter();
   }
   
   public boolean isTopSelected() {
      return isTop();
   }
   
   public boolean isPercentSelected() {
      return isPercent();
   }
   
   public int getTopCountValue() {
      return getTopCount();
   }
   
   public boolean hasNoCriteria() {
      if (firstCriterion.code == 0  &&  secondCriterion.code == 0)
         return true;
      else
         return false;
   }

   protected void apply(boolean isClearFilter) throws CellException {
      //Refresh.
      rebuild(isClearFilter);
      
      if (usesTopN) {
         int topHeight = -1;
         int topIndex = -1;
         int countAll = 0;
         
         // Finds the first and last numeric item positions and the rows they stand for, using
         // rowHeights so a merged value counts once per source row.
         for (int i = 0; i < items.size(); i++) {
            Cell item = (Cell)items.get(i);
            if (item.isNumber()) {
               if (topHeight < 0)
                  topHeight = i;
               countAll += rowHeights[i];
               topIndex = i;
            }
         }
         
         if (countAll > 0) {
            // Integer arithmetic: 10 percent of 45 rows gives 450/100 = 4. A target of 0 is met by
            // the first item visited.
            int toProcess = percent ? (topCount * countAll) / 100 : topCount;
            int itemsProcessed = 0;
            
            // Top walks from the last numeric item toward the first, adding row counts; the item
            // where the total first reaches the target becomes a >= threshold. Counts [1,2,3] with
            // target 4 give 3, then 5, so it stops at the middle item.
            if (top) {
               for (int i = topIndex; i >= topHeight; i--) {
                  itemsProcessed += rowHeights[i];
                  if (itemsProcessed >= toProcess) {
                     setFirstValue((short) 6, (Cell)items.get(i));
                     break;
                  }
               }
               
               // When all numeric rows together fall short of the target, the threshold drops to
               // the first numeric item so every numeric row passes.
               if (itemsProcessed > 0  &&  itemsProcessed < toProcess)
                  setFirstValue((short) 6, (Cell)items.get(topHeight));
            }
            else {
               // Bottom mirrors this from the first numeric item upward with a <= threshold.
               for (int i = topHeight; i <= topIndex; i++) {
                  itemsProcessed += rowHeights[i];
                  if (itemsProcessed >= toProcess) {
                     setFirstValue((short) 3, (Cell)items.get(i));
                     break;
                  }
               }
               
               if (itemsProcessed > 0  &&  itemsProcessed < toProcess)
                  setFirstValue((short) 3, (Cell)items.get(topIndex));
            }
         }
      }
      
      filterList.adjust(bounds);
      filterList.hideRows(bounds);
      
      filterList.recalc();
      // The header indicator is active whenever not all rows are visible.
      setOperator(!allVisible);
      
      filterList.notifyChanged();
   }
   
   /**
    * Write the criteria of this column to the filter range.
    */
   protected void saveCriteria() throws CellException {
      fillRange(bounds);
      
      FilterBuilder namedRange = filterList.createBuilder(true, false);
      namedRange.define(getSheetRef(), bounds.toString());
      CriteriaWriter cw = namedRange.createWriter(firstCriterion.result, secondCriterion.result, getSelector().getColumn(), blanksOnly);

      writeCriteria(cw);
      
      namedRange.write(cw);
   }
   
   protected void clearFilter() throws CellException {
      // filterType 0 and reset(true) come before applying, so writeCriteria emits type 0 and the
      // indicator turns off.
      filterType = 0;
      reset(true);
      applyFilter();
   }
   
   private StringSink getItemAsSink(int index) {
      return toText(getItem(index));
   }

   private StringSink toText(Cell value) {
      TextSink textSink = new TextSink();
      
      if (value != null)
         value.format(textSink, getFormatter());
      
      return textSink;
   }
   
   private boolean displayAll = false;
   private boolean listAll = false;
   private int[] selectedIndexes;
   private String[] selectedItems; // selected items as text
   private int[] rowStarts; // mapped start rows of the filter items
   private int[] rowEnds; // mapped end rows of the filter items
   private int operand = 0;
   private int filterType = 0;
   private double average = 0;

   public int getItemCount() {
      // Marks dirty first, so every call rebuilds; inside rebuild the computing guard turns this
      // into a plain count. At most 1000 items count, plus one for blanks: 1500 distinct values
      // with blanks give 1001.
      markDirty();
      refresh();
      // Display at most the first 1000 unique items.
      int itemsDisplayed = items.size() <= 1000 ? items.size() : 1000;
      return includeBlanks ? itemsDisplayed + 1 : itemsDisplayed;
   }
   
   public Cell getItem(int index) {
      // Past the stored items, a column with blanks returns a new "(Blanks)" text cell, so blanks
      // act as a last list entry.
      if (includeBlanks  &&  index >= items.size()) {
         Cell blank = new Cell();
         blank.setText("(Blanks)");
         return blank;
      }
      return (Cell)items.get(index);
   }

   public void setDisplayAll(boolean isSelectAll) {
      displayAll = isSelectAll;
   }

   public int[] getSelectedIndexes() {
      return computeSelectedIndexes();
   }

   public String[] getSelectedItems() {
      return selectedItems;
   }

   private int[] computeSelectedIndexes() {
      //Return selection indexes for this filter.
      Selector sel = getSelector();
      Range rng = bounds;
      fillRange(rng);
      // The text list holds one entry per item, while the row loop below covers every data row
      // below the header.
      int count = rng.getRowCount() - 1;
      // getItemCount triggers a rebuild, so the texts come from the current item list.
      int itemCount = getItemCount();
      String[] textList = new String[itemCount];//item texts
      boolean[] addedList = new boolean[itemCount];
      for (int i = 0; i < itemCount; i++) {
         String text = getItemAsSink(i).toString();
         if (text.equalsIgnoreCase("(Blanks)"))
            text = "";

         textList[i] = text;
      }

      Sheet2 sheet = getSheetRef();

      for (int i = 1; i <= count; i++) {
         int row = rng.getFirstRow() + i;
         if (sheet.isRowHidden(row))
            continue;
         StringSink temp = toText(sheet.getCell(row, sel.getColumn()));

         // First equal text wins; items with equal text were already merged by groupRows.
         for (int k = 0; k < textList.length; k++) {
            if (textList[k].equals(temp.toString())) {
               addedList[k] = true;
               break;
            }
         }
      }

      int selectedItemCount = 0;
      for (int i = 0; i < addedList.length; i++) {
         if (addedList[i]) {
            selectedItemCount++;
         }
      }

      int[] selectedIndexes = new int[selectedItemCount];
      for (int i = 0, j = 0; i < addedList.length; i++) {
         if (addedList[i]) {
            selectedIndexes[j++] = i;
         }
      }
      return selectedIndexes;
   }

   public double getAverage() {
      // Returns 0.0 when any data cell holds text other than "N/A" or "-".
      if (computeAverage() == true)
         return average;
      
      return 0.0;
   }

   public boolean computeAverage() {
      // Scans every data row, hidden ones included. Missing cells are skipped but still counted,
      // so 2, 4 and a missing cell give 6/3 = 2. With no data rows the division is 0/0, which
      // gives NaN.
      boolean isNumeric = true;
      Selector sel = getSelector();
      Range rng = bounds;
      fillRange(rng);
      int count = rng.getRowCount() - 1;
      double sum = 0;
      Sheet2 sheet = getSheetRef();
      for (int i = 1; i <= count; i++) {
         com.mirafen.biff.Cell cell = sheet.getCell(rng.getFirstRow() + i, sel.getColumn());
         if (cell == null)
            continue;
         if (cell.isText() && !(cell.text.equalsText("N/A")) && !cell.text.equalsText("-"))
            isNumeric = false;
         else
            sum += cell.getNumber();
      }
      if (isNumeric)
         average = sum / count;
      return isNumeric;
   }

   public int getRowStartCount() {
      // Row lists come from the last rebuild; out-of-range indexes and a list not yet built give
      // 0.
      return rowStarts != null ? rowStarts.length : 0;
   }

   public int getRowStartAt(int index) {
      return rowStarts != null && rowStarts.length > index ? rowStarts[index] : 0;
   }

   public int getRowEndCount() {
      return rowEnds != null ? rowEnds.length : 0;
   }

   public int getRowEndAt(int index) {
      return rowEnds != null && rowEnds.length > index ? rowEnds[index] : 0;
   }

   public void setSelectedIndexes(int[] indexes) throws CellException {
      // Turns indexes into item texts and switches to list mode (filterType 2), then applies at
      // once. A null or empty array clears the texts but leaves filterType as it was. Each index
      // must lie within getItem's range.
      selectedIndexes = indexes;
      displayAll = false;
      selectedItems = null;
      if (selectedIndexes != null && selectedIndexes.length > 0) {
         selectedItems = new String[selectedIndexes.length];
         for (int i = 0; i < selectedItems.length; i++)
            selectedItems[i] = getItemAsSink(selectedIndexes[i]).toString();
         displayAll = true;
         listAll = false;
         filterType = 2;
      }
      apply(false);
   }

   public void writeCriteria(CriteriaWriter criteria) {
      // Types 4 and 8 write the operand as one integer cell, type 2 writes one "=" criterion per
      // selected text, and any other mode leaves type 0. Modes 2, 4 and 8 clear allVisible.
      int operandValue = operand; 
      criteria.setType(0);
      if ((filterType == 2) || (filterType == 4) || (filterType == 8))
         allVisible = false;

      if ((filterType == 4) || (filterType == 8)) {
         criteria.setType(filterType);
         Cell[] cells = new Cell[1];
         Cell cell = new Cell();
         cell.setInteger(operandValue);
         cells[0] = cell;
         criteria.setValues(cells);
      }

      if (filterType == 2) {
         if (selectedItems == null || selectedItems.length == 0) {
            displayAll = false;
            criteria.setType(0);
            return;
         }
         criteria.setType(2);
         int length = selectedItems.length;
         // allVisible comes back only when the selection has as many texts as there are items and
         // the column has no blanks.
         allVisible = length == items.size() && !includeBlanks;
         Cell[] cells = new Cell[length];
         for (int i = 0; i < cells.length; i++) {
            FilterCriterion crit = new FilterCriterion();
            String text = selectedItems[i];
            // The blanks entry becomes an empty operand, which computeType codes as 12 under the =
            // operator.
            if (text.equalsIgnoreCase("(Blanks)"))
               text = "";
            crit.value.setText(text);
            crit.type = 2;
            crit.computeType();
            crit.writeTo();
            cells[i] = crit.result;
         }
         criteria.setValues(cells);
      }
   }

   private void rebuild(boolean aClearFilter) {
      // Rereads the column when dirty. The header text goes into label, each row's value into
      // items or the blanks flag, and its row into rowStarts and rowEnds; then it sorts, merges
      // equal texts and restores the selection. Rows come from the range's cursor for this column,
      // or from every data row when the cursor covers all.
      if (dirty == false  ||  computing == true)
         return;
      
      Selector sel = getSelector();
      computing = true; // Guards against re-entry while the list is rebuilt.

      fillRange(bounds);
      int currentIndex = sel.getSelectedIndex();
      Cell currentItem = null;
      // An index inside the list is kept as its item; one at or past the end is kept as an offset
      // past the end, which locateItem adds back to the new count.
      if (currentIndex > -1  &&  currentIndex < getItemCount())
         currentItem = getItem(currentIndex);
      else if (currentIndex >= getItemCount())
         currentIndex -= getItemCount();
      
      boolean matchFound = false;
      
      items.clear();
      setIncludeBlanks(false);
      // Values are added unsorted and sorted once by items.sort below.
      items.setSorted(false);

      Sheet2 sheet = getSheetRef();
      // One slot per data row below the header. Slots left unused when the cursor returns fewer
      // rows stay 0 and are dropped by uniqueSorted.
      int count = bounds.getRowCount() - 1;
      rowStarts = new int[count];
      rowEnds = new int[count];
      int k = 0;

      label.assign(toText(getSheetRef().getCell(bounds.getFirstRow(), sel.getColumn())));

      RowCursor hidden = filterList.getCursor(getRowOffset());
      if (hidden.coversAll()) {
         for (int i = 1; i <= count; i++)
            addItem(sheet.getCell(bounds.getFirstRow() + i, sel.getColumn()), bounds.getFirstRow() + i, k++);
      }
      else {
         // Selection is restored only on this path; when the cursor covers all rows the selector
         // keeps whatever index it has.
         matchFound = currentItem != null || currentIndex > -1;
         while (hidden.next())
            addItem(sheet.getCell(hidden.getRow(), sel.getColumn()), hidden.getRow(), k++);
      }

      // Both arrays hold the same rows, since setRowBounds writes each row into both.
      Arrays.sort(rowStarts);
      Arrays.sort(rowEnds);
      rowStarts = uniqueSorted(rowStarts);
      rowEnds = uniqueSorted(rowEnds);

      items.sort(true, false, getComparisonCache());
      
      // Must follow the sort, because groupRows merges only neighbours and its counts line up with
      // the merged items.
      rowHeights = groupRows();

      // Runs after grouping so the restored index refers to the final, merged list.
      if (matchFound)
         locateItem(currentIndex, currentItem, toText(currentItem));

      dirty = false;
      computing = false;
   }

   private void addItem(com.mirafen.biff.Cell sheetCell, int row, int index) {
      Cell cell = valueOf(sheetCell);
      // Missing cells, empty values and empty text only set the blanks flag; every row is still
      // recorded in the row lists.
      if (cell == null || cell.isEmpty() || cell.type == Cell.TEXT && (cell.text == null || cell.text.length() == 0))
         setIncludeBlanks(true);
      else
         items.add(cell);
      
      setRowBounds(row, index);
   }

   /**
    * Records the sheet row the index-th item of the column came from.
    */
   private void setRowBounds(int row, int index) {
      rowStarts[index] = row;
      rowEnds[index] = row;
   }

   /**
    * The value of a sheet cell as the filter lists it; null for no cell.
    */
   private Cell valueOf(com.mirafen.biff.Cell sheetCell) {
      // Copies a number, text, boolean or error; any other kind yields a new Cell with nothing
      // set.
      if (sheetCell == null)
         return null;
      Cell value = new Cell();
      if (sheetCell.isNumber())
         value.setValue(sheetCell.getNumber());
      else if (sheetCell.isText())
         value.setText(sheetCell.text);
      else if (sheetCell.isBoolean())
         value.setBoolean(sheetCell.getBoolean());
      else if (sheetCell.isError())
         value.setError(sheetCell.getErrorCode());
      return value;
   }

   private StringSink toText(com.mirafen.biff.Cell value) {
      return toText(valueOf(value));
   }

   private int[] uniqueSorted(int[] a) {
      // Expects sorted input, so equal values are adjacent. It drops repeats, zeros and values
      // whose low 24 bits are zero: [0,0,5,5,7] becomes [5,7].
      int[] b = new int[a.length];
      int j = 0;
      int last = -1;
      for (int i = 0; i < b.length; i++) {
         int current = a[i];
         if (last != current && current != 0 && (current & 0xFFFFFF) != 0)
            b[j++] = last = current;
      }
      int[] c = new int[j];
      for (int i = 0; i < c.length; i++)
         c[i] = b[i];
      return c;
   }

   public void setOperator(int operator, int operandValue) throws CellException {
      // Sets the mode and its operand and applies at once; mode 8 comes from
      // FilterHandle.setOperandCode.
      filterType = operator;
      operand = operandValue;
      apply(false);
   }

   public int getOperand() {
      return operand;
   }

   public int getFilterType() {
      return filterType;
   }

   public void setSelectedItems(String[] arg) throws CellException {
      // List mode straight from texts; unlike setSelectedIndexes the display flags are left
      // unchanged, and the array reference is stored as given.
      filterType = 2;
      selectedItems = arg;
      apply(false);
   }
   
   protected String formatNumber(double value) {
      // An exact numeric match gives the item's display text, so an equality operand reads like
      // the listed value. Without a match, Double.toString gives for example "2.5".
      for (int i = 0; i < items.size(); i++) {
         Cell data = (Cell) items.get(i);
         if (data.isNumber() && data.value == value) {
            textBuffer.clear();
            data.format(textBuffer, getFormatter());
            return textBuffer.toString();
         }
      }
      return Double.toString(value);
   }
   
   private void buildGrid(boolean ascendingOrder) throws CellException {
      // Reorders the visible data rows of the filter range by this column. apply(true) refreshes
      // first, and each visible row gets a rank from its cell's position in a non-unique list.
      // Ranks are made consecutive with ties kept in row order, then rows are copied into grid by
      // rank and written back over the visible rows. Hidden rows keep their cells.
      apply(true);
      
      Selector sel = getSelector();
      fillRange(bounds);
      Range range = filterList.getDataRange();

      // A local list shadowing the items field; it keeps every visible row's cell, duplicates
      // included.
      SortedItemList items = new SortedItemList(Cell.class);
      items.setUnique(false);
      com.mirafen.biff.Cell[][] grid;
      final int length = bounds.getRowCount();
      final int columnCount = range.getColumnCount();
      grid = new com.mirafen.biff.Cell[length][columnCount];
      for (int i = 0; i < length; i++)
         grid[i] = new com.mirafen.biff.Cell[columnCount];
      int[] indexes = new int[length];
      // One entry per data row: a rank, or -1 for a hidden row.
      int[] oldIndexes = new int[indexes.length - 1];

      Sheet2 sheet = getSheetRef();
      final int firstRow = range.getFirstRow();
      final int firstColumn = range.getFirstColumn();

      for (int i = 1; i < length; i++) {
         int row = range.getFirstRow() + i;
         if (sheet.isRowHidden(row))
            indexes[i - 1] = -1;
         else {
            com.mirafen.biff.Cell item = sheet.getCell(row, sel.getColumn());
            items.add(item);
            indexes[i - 1] = row;
            toText(item);
         }
      }

      for (int i = 1; i < length; i++) {
         int row = firstRow + i;
         if (sheet.isRowHidden(row))
            oldIndexes[i - 1] = -1;
         else {
            com.mirafen.biff.Cell item = sheet.getCell(row, sel.getColumn());
            int index = items.indexOf(item);

            int maxIndex = items.size();
            // Descending ranks are the list size minus the position, so the largest position gets
            // the smallest rank.
            if (ascendingOrder)
               oldIndexes[i - 1] = index;
            else
               oldIndexes[i - 1] = maxIndex - index;

            toText(item);
         }
      }

      boolean processed[] = new boolean[indexes.length - 1];
      int currentIndex = 0;

      // Renumber the sort positions consecutively.
      for (int i = 0; i < length; i++) {
         for (int j = 0; j < oldIndexes.length; j++) {
            // processed stops a renumbered entry from matching again at a later i. Example:
            // [1,0,1,-1] becomes [1,0,2,-1]; -1 never matches, since i starts at 0.
            if (oldIndexes[j] == i  &&  processed[j] == false) {
               oldIndexes[j] = currentIndex++;
               processed[j] = true;
            }
         }
      }

      for (int i = 0; i < oldIndexes.length; i++) {
         int oldIndex = oldIndexes[i];

         if (oldIndex == -1)
            continue;

         // oldIndexes has one entry per data row, so the + 1 skips the header.
         int row = firstRow + i + 1;
         for (int j = 0; j < columnCount; j++) {
            grid[oldIndex][j] = sheet.getCell(row, firstColumn + j);
         }
      }

      // next walks grid in rank order while rows are visited top to bottom, so the k-th visible
      // row receives the k-th ranked row's cells.
      int next = 0;
      for (int i = 1; i < length; i++) {
         int row = firstRow + i;
         if (sheet.isRowHidden(row) == false) {
            CellRow rowCells = sheet.getRow(row);
            for (int j = 0; j < grid[next].length; j++) {
               rowCells.setCell(j, grid[next][j]);
            }
            next++;
         }
      }
   }
}
