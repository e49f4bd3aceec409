/*
 * Consumes sheet-level pivot records one at a time through handle, building SheetModel caches and
 * Worksheet tables and attaching each finished table to the target sheet. The inherited record
 * type acts as a state code: each reader checks that the current state allows it, then advances
 * it. Records must therefore arrive in order: group 1-3, table start 4, fields and items 5, layout
 * 6-7, view 14, then style and rule records. The value -1 marks a skipped group or table, and
 * readers then return without reading. Counts read when a table starts size the later field, page
 * and line loops, and finish refreshes the collected tables.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.CacheSource;
import com.mirafen.biff.RecordReader;
import com.mirafen.biff.RecordStream;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.BitIterator;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.RecordFormatException;
import com.mirafen.collation.StringSink;

import java.io.IOException;
import java.util.Iterator;

public class SheetRecordParser extends RecordParserBase implements RecordStream.Handler {
   private final Workbook book;
   /**
    * Every Worksheet created by readDimensions, kept so finish can refresh each one.
    */
   private final NestedArray drawObjects;
   private FormulaChain currentCell;
   /**
    * Position of the most recent field; reset to -1 per table so the first field record gets index
    * 0.
    */
   private int cellIndex;
   /**
    * Counts from the table start record, in order: row fields, column fields, page entries and
    * data fields.
    */
   private int firstCount;
   private int secondCount;
   private int fontCount;
   private int formatCount;
   /**
    * Line counts for the row and column layouts consumed by readConditionalFormats.
    */
   private int rowCountA;
   private int rowCountB;
   /**
    * Upper bound on formats, read in readSheetView and checked by readArrayFormula.
    */
   private int rowLimit;
   private RuleView pendingRecord;

   public SheetRecordParser(Workbook book, RecordReader reader) {
      super(reader);
      // State 0 lets the first group record pass readFormulaGroup's check.
      this.setRecordType((short)0);
      this.book = book;
      this.drawObjects = new NestedArray(Worksheet.class);
      this.setSheet((SheetModel)null);
   }

   protected RecordReader getRecordReader() {
      // Casts the stream back to the RecordReader given to the constructor, for its source and
      // format readers.
      return (RecordReader)this.getReader();
   }

   protected Workbook getWorkbook() {
      return this.book;
   }

   /**
    * Returns true when recordId was consumed here; the four ids that readFormulaGroup also reads,
    * and any unknown id, return false.
    */
   public boolean handle(int recordId, Sheet2 target) throws Exception {
      boolean handled = true;
      switch (recordId) {
         case 81:
         case 82:
         case 227:
         case 437:
            handled = false;
            break;
         case 176:
            this.readDimensions(target);
            break;
         case 177:
            this.readCell();
            break;
         case 178:
            this.readCellValue();
            break;
         case 180:
            this.readColumnInfo();
            break;
         case 181:
            this.readConditionalFormats();
            break;
         case 182:
            this.readCellStyles(target);
            break;
         case 197:
            this.readSharedCell();
            break;
         case 213:
            this.readFormulaGroup();
            break;
         case 240:
            this.readFormula();
            break;
         case 241:
            this.readSheetView(target);
            break;
         case 247:
            this.skipFields();
            break;
         case 251:
            this.readArrayFormula();
            break;
         case 256:
            this.readRowBounds();
            break;
         case 2064:
            this.readDefinedName();
            break;
         case 2148:
            this.readWindowOptions();
            break;
         default:
            handled = false;
      }

      return handled;
   }

   public void finish() throws CellException {
      // Skipped entirely when the book has no pivot tables; otherwise the chart set is resolved
      // and rebuilt before any table is refreshed.
      if (this.book.hasPivotTables()) {
         this.book.getChartSet().resolveAll();
         this.book.getChartSet().rebuildAll();
         Iterator iterator = this.drawObjects.iterator();

         while (iterator.hasNext()) {
            ((Worksheet)iterator.next()).refresh();
         }
      }
   }

   private void readFormulaGroup() throws Exception {
      // Starts a new cache: allowed first, after a source has been read (3) or after a skip (-1),
      // and leaves state 1.
      if ((this.getRecordType() == 0
            || this.getRecordType() == 3
            || this.getRecordType() == -1)
         == false) {
         RecordStream.badRecord();
      }

      this.setRecordType((short)1);
      this.setSheet(new SheetModel(this.book));
      short streamId = this.getReader().readShort();
      // The model joins the chart set before loading, which is where readDimensions later finds it
      // by index.
      this.book.getChartSet().add(this.getSheet());
      SheetLoader loader = new SheetLoader(this, streamId);

      // closeStream runs in finally, even when processRecords fails.
      try {
         loader.processRecords(this.getSheet());
      } finally {
         loader.closeStream();
      }

      // A 227 record must follow, and skipRecord requires the state 1 set above.
      this.expectRecord(227);
      this.skipRecord();
      // The next record id decides the ending: 81, 82 and 437 read a type-0 source and 63448 a
      // type-3 source; 208 and 220 drop the model and switch to the skip state -1.
      switch (this.getReader().peekRecordId()) {
         case 81:
            this.expectRecord(81);
            this.readOptional(0);
            break;
         case 82:
            this.expectRecord(82);
            this.readOptional(0);
            break;
         case 208:
            this.expectRecord(208);

            // Every following 81 record is consumed, and the model stays in the chart set.
            while (this.getReader().peekRecordId() == 81) {
               this.expectRecord(81);
            }

            this.setSheet((SheetModel)null);
            this.setRecordType((short)-1);
            break;
         case 220:
            this.expectRecord(220);

            while (this.getReader().peekRecordId() == 205) {
               this.expectRecord(205);
            }

            // Unlike the 208 case, the model is also taken out of the chart set.
            this.book.getChartSet().remove(this.getSheet());
            this.setSheet((SheetModel)null);
            this.setRecordType((short)-1);
            break;
         case 437:
            this.expectRecord(437);
            this.readOptional(0);
            break;
         case 63448:
            this.expectRecord(63448);
            this.readOptional(3);
            break;
         default:
            RecordStream.badRecord();
      }
   }

   // Reads the cache source only when the sheet expects this kind of source
   private boolean readOptional(int sourceType) throws Exception {
      // On a source-type mismatch nothing is read and the state stays 2.
      if (this.getSheet().getSourceType() == sourceType) {
         this.setRecordType((short)3);
         Object source;
         // A type-3 source is two strings passed to ExpressionRef.create; any other type goes
         // through the reader's source reader.
         if (sourceType == 3) {
            String first = this.getReader().readString();
            String second = this.getReader().readString();
            source = ExpressionRef.create(this.getWorkbook(), this.getSheet(), first, second);
         } else {
            source = this.getRecordReader().getSourceReader().read(this.getRecordReader(), true);
         }

         this.getSheet().setSource((CacheSource)source);
         return true;
      } else {
         return false;
      }
   }

   private void skipRecord() throws RecordFormatException, IOException {
      // Moves state 1 to 2 and discards one short; any other current state is a bad record.
      if (this.getRecordType() != 1) {
         RecordStream.badRecord();
      }

      this.setRecordType((short)2);
      this.getReader().readShort();
   }

   private void readDimensions(Sheet2 target) throws RecordFormatException, IOException {
      // Starts a table: reads its area and starting rows, looks up its cache by index and, when
      // the cache is found, creates the Worksheet and reads counts, options and names.
      int firstRow = this.getReader().readRow();
      int lastRow = this.getReader().readRow();
      int firstColumn = this.getReader().readColumn();
      int lastColumn = this.getReader().readColumn();
      int headerRow = this.getReader().readRow();
      // rows read as smaller than the first row have wrapped around
      if (headerRow < firstRow) {
         // For example, firstRow 100 and headerRow read as 5 give 5 + 268435456 = 268435461.
         headerRow += 268435456;
      }

      int dataRow = this.getReader().readRow();
      if (dataRow < firstRow) {
         dataRow += 268435456;
      }

      int dataColumn = this.getReader().readColumn();
      int cacheIndex = this.getReader().readUShort();
      this.setSheet(this.book.getChartSet().get(cacheIndex));
      // An index with no model switches to state -1 and clears the draw object, so the table's
      // later records are skipped and the rest of this record goes unread.
      if (this.getSheet() == null) {
         this.setRecordType((short)-1);
         this.setDrawObject((Worksheet)null);
      } else {
         this.setRecordType((short)4);
         this.setDrawObject(new Worksheet(this.book, target, this.getSheet()));
         this.drawObjects.add((Object)this.getDrawObject());
         this.getDrawObject().setArea(firstRow, firstColumn, lastRow, lastColumn);
         this.getDrawObject().setFirstHeaderRow(headerRow);
         this.getDrawObject().setFirstDataRow(dataRow);
         this.getDrawObject().setFirstDataColumn(dataColumn);
         this.getReader().skip(2);
         // Only a stored 1 selects axis 1; every other value, including 0, gives 2.
         this.getDrawObject().setDataAxis(this.getReader().readUShort() != 1 ? (short)2 : (short)1);
         this.getDrawObject().setDataPosition(this.getReader().readShort());
         this.getReader().readUShort();
         this.firstCount = this.getReader().readUShort();
         this.secondCount = this.getReader().readUShort();
         this.fontCount = this.getReader().readUShort();
         this.formatCount = this.getReader().readUShort();
         // These counts also drive later loops: firstCount and secondCount for line fields,
         // fontCount for page entries.
         this.getDrawObject().getRowFields().ensureCapacity(this.firstCount);
         this.getDrawObject().getColumnFields().ensureCapacity(this.secondCount);
         this.getDrawObject().getPageFields().ensureCapacity(this.fontCount);
         this.getDrawObject().getDataFields().ensureCapacity(this.formatCount);
         this.rowCountA = this.getReader().readWord();
         this.rowCountB = this.getReader().readUShort();
         int options = this.getReader().readWord();
         // Option bits 1 and 2 and bits 8 to 512 map to totals and format flags; bit 4 is not
         // read.
         this.getDrawObject().setRowGrandTotals((options & 1) != 0);
         this.getDrawObject().setColumnGrandTotals((options & 2) != 0);
         this.getDrawObject().setAutoFormat((options & 8) != 0);
         this.getDrawObject().setApplyNumberFormat((options & 16) != 0);
         this.getDrawObject().setApplyFont((options & 32) != 0);
         this.getDrawObject().setApplyAlignment((options & 64) != 0);
         this.getDrawObject().setApplyBorder((options & 128) != 0);
         this.getDrawObject().setApplyPattern((options & 256) != 0);
         this.getDrawObject().setApplySize((options & 512) != 0);
         this.getReader().skip(2);
         short nameLength = this.getReader().readShort();
         short dataNameLength = this.getReader().readShort();
         // Lengths of zero or below leave the name and the data caption unset.
         if (nameLength > 0) {
            this.getDrawObject().setName(new StringSink(this.getReader().readChars(nameLength)));
         }

         if (dataNameLength > 0) {
            this.getDrawObject().getDataField().setCaption(new StringSink(this.getReader().readChars(dataNameLength)));
         }

         this.cellIndex = -1;
      }
   }

   private void readCell() throws CellException, IOException {
      // Reads one field: allowed after the table start or after another field, and leaves state 5.
      if ((this.getRecordType() == 4
            || this.getRecordType() == 5
            || this.getRecordType() == -1)
         == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.setRecordType((short)5);
      ++this.cellIndex;
      int axisFlags = this.getReader().readWord();
      short subtotalCount = this.getReader().readShort();
      int subtotalFlags = this.getReader().readUShort();
      int itemCount = this.getReader().readWord();
      short nameLength = this.getReader().readShort();
      // A length of -1 means no name and gives null.
      StringSink name = nameLength == -1 ? null : new StringSink(this.getReader().readChars(nameLength));
      this.currentCell = this.getDrawObject().addField(this.cellIndex, itemCount, name);
      this.currentCell.setSubtotalCount(subtotalCount);
      // A flags value of 0 means no subtotals and exactly 1 the default; any other value, for
      // example 3, is custom and sets one flag per recognized bit.
      if (subtotalFlags == 0) {
         this.currentCell.setSubtotalKind(ChainSettings.Type.NONE);
      } else if (subtotalFlags == 1) {
         this.currentCell.setSubtotalKind(ChainSettings.Type.DEFAULT);
      } else {
         this.currentCell.setSubtotalKind(ChainSettings.Type.CUSTOM);
         BitIterator bits = new BitIterator(subtotalFlags);

         while(bits.hasNext()) {
            // Subtraction binds tighter than shift, so an iterator value n maps to 1 << (n - 1): n
            // = 2 gives 2 and sets flag 0, n = 12 gives 2048 and sets flag 10, and n = 1 gives 1,
            // which no case matches.
            switch (1 << bits.next() - 1) {
               case 2:
                  this.currentCell.setFlag(0, true);
                  break;
               case 4:
                  this.currentCell.setFlag(1, true);
                  break;
               case 8:
                  this.currentCell.setFlag(2, true);
                  break;
               case 16:
                  this.currentCell.setFlag(3, true);
                  break;
               case 32:
                  this.currentCell.setFlag(4, true);
                  break;
               case 64:
                  this.currentCell.setFlag(5, true);
                  break;
               case 128:
                  this.currentCell.setFlag(6, true);
                  break;
               case 256:
                  this.currentCell.setFlag(7, true);
                  break;
               case 512:
                  this.currentCell.setFlag(8, true);
                  break;
               case 1024:
                  this.currentCell.setFlag(9, true);
                  break;
               case 2048:
                  this.currentCell.setFlag(10, true);
            }
         }
      }

      SelectionBase axis = null;
      // The first set bit among 1, 2 and 4 picks the axis; with none set, the field gets a null
      // axis.
      if ((axisFlags & 1) != 0) {
         axis = this.getDrawObject().getRowFields();
      } else if ((axisFlags & 2) != 0) {
         axis = this.getDrawObject().getColumnFields();
      } else if ((axisFlags & 4) != 0) {
         axis = this.getDrawObject().getPageFields();
      }

      this.currentCell.setAxis(axis);
      // Bit 8 is read independently of the axis bits.
      this.currentCell.setOnDataAxis((axisFlags & 8) != 0);
   }

   private void readCellValue() throws RecordFormatException, IOException {
      // Adds one item to the field opened by readCell; valid only in state 5, which it keeps.
      if ((this.getRecordType() == 5 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      short itemType = this.getReader().readShort();
      int itemFlags = this.getReader().readWord();
      int cacheIndex = this.getReader().readIndex();
      short nameLength = this.getReader().readShort();
      StringSink name = nameLength == -1 ? null : new StringSink(this.getReader().readChars(nameLength));
      // A missing item also marks the cache item at cacheIndex as missing, unless that item
      // already is.
      if ((itemFlags & 8) != 0 && !this.currentCell.getModel().getItem(cacheIndex).isMissing()) {
         this.currentCell.getModel().getItem(cacheIndex).setMissing(true);
      }

      PivotItem item = this.currentCell.addItem(itemType, cacheIndex, name);
      item.setHidden((itemFlags & 1) != 0);
      item.setDetailHidden((itemFlags & 2) != 0);
      item.setMissing((itemFlags & 8) != 0);
      item.setCalculated((itemFlags & 16) != 0);
      // Only items that are hidden but not missing set the field's hidden-items flag, and the flag
      // is only ever switched on.
      if (item.isHidden() && !item.isMissing() && !this.currentCell.hasHiddenItems()) {
         this.currentCell.setHasHiddenItems(true);
      }

      if (item.isDetailHidden() && !this.currentCell.hasHiddenDetail()) {
         this.currentCell.setHasHiddenDetail(true);
      }
   }

   private void readRowBounds() throws RecordFormatException, IOException {
      // Reads the options of the field opened by readCell; valid in state 5 and leaves the state
      // unchanged.
      if ((this.getRecordType() == 5 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      int options = this.getReader().readWord();
      this.currentCell.setShowAllItems((options & 1) != 0);
      this.currentCell.setDragToRow((options & 2) != 0);
      this.currentCell.setDragToColumn((options & 4) != 0);
      this.currentCell.setDragToPage((options & 8) != 0);
      this.currentCell.setDragToHide((options & 16) != 0);
      this.currentCell.setServerBased((options & 512) != 0);
      this.currentCell.setAutoSort((options & 1024) != 0);
      this.currentCell.setSortAscending((options & 2048) != 0);
      this.currentCell.setAutoShow((options & 4096) != 0);
      this.currentCell.setShowTopItems((options & 8192) != 0);
      this.currentCell.setCalculatedField((options & 16384) != 0);
      int layoutFlags = this.getReader().readByte();
      // an outline field's subtotal line stands above its items
      this.currentCell.setCopyPending((layoutFlags & 16) != 0);
      this.currentCell.setInsertBlankRow((layoutFlags & 32) != 0);
      this.currentCell.setInsertPageBreak((layoutFlags & 64) != 0);
      this.currentCell.setOutlineForm((layoutFlags & 128) != 0);
      int autoShowCount = this.getReader().readInt();
      int sortField = this.getReader().readUShort();
      // 65535 marks an unset field index
      if (sortField == 65535) {
         sortField = -1;
      }

      int showField = this.getReader().readUShort();
      if (showField == 65535) {
         showField = -1;
      }

      this.currentCell.setAutoShowCount(autoShowCount);
      this.currentCell.setAutoShowField(showField);
      this.currentCell.setAutoSortField(sortField);
      int numberFormat = this.getReader().readUShort();
      this.currentCell.setNumberFormat(numberFormat);
      // Only a record longer than 14 carries the subtotal name, and a -1 length inside it stores
      // null.
      if (this.getReader().recordLength() > 14) {
         short nameLength = this.getReader().readShort();
         this.getReader().readOptionByte();
         String subtotalName = nameLength == -1 ? null : this.getReader().readChars(nameLength);
         this.currentCell.setSubtotalName(subtotalName);
      }
   }

   private void readColumnInfo() throws CellException, IOException {
      // Fills one line layout with field references: the row lines while the state is not yet 6
      // and there are row fields, otherwise the column lines.
      if ((this.getRecordType() == 5 || this.getRecordType() == 6 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      // For example, with firstCount 2 and secondCount 1, the first record reads two indices into
      // the row lines and the next, now in state 6, reads one into the column lines; with
      // firstCount 0, the first record already goes to the columns.
      boolean rowAxis = this.getRecordType() != 6 && this.firstCount > 0;
      this.setRecordType((short)6);
      int count = rowAxis ? this.firstCount : this.secondCount;
      SpillRange lines = this.getDrawObject().getLines(rowAxis);

      for (int index = 0; index < count; ++index) {
         int fieldIndex = this.getReader().readUShort();
         // 65534 refers to the data field
         if (fieldIndex == 65534) {
            lines.addField(this.getDrawObject().getDataFields().getDataLabel());
         } else {
            lines.addField((BaseField)this.fieldByIndex(fieldIndex));
         }
      }
   }

   private void readCellStyles(Sheet2 target) throws CellException, IOException {
      // Reads fontCount page entries, each a field index, a page item and a cell editor index
      // looked up on target; leaves state 6.
      if ((this.getRecordType() == 5 || this.getRecordType() == 6 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.setRecordType((short)6);
      PivotTable pageFields = this.getDrawObject().getPageFields();

      for (int index = 0; index < this.fontCount; ++index) {
         FormulaChain field = this.fieldByIndex(this.getReader().readShort());
         pageFields.addField(field);
         field.setPageItem(this.getReader().readShort());
         field.setCellEditor(target.getCellEditor(this.getReader().readUShort()));
      }
   }

   private void readSharedCell() throws CellException, IOException {
      // Adds one data item built from a field, function, base type, base field index, base item,
      // number format and optional name.
      if ((this.getRecordType() == 5 || this.getRecordType() == 6 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.setRecordType((short)6);
      FormulaChain field = this.fieldByIndex(this.getReader().readShort());
      short function = this.getReader().readShort();
      int baseType = this.getReader().readUShort();
      int baseFieldIndex = this.getReader().readUShort();
      int baseItem = this.getReader().readIndex();
      int numberFormat = this.getReader().readUShort();
      short nameLength = this.getReader().readShort();
      StringSink name = nameLength != -1 ? new StringSink(this.getReader().readChars(nameLength)) : null;
      DataItem dataItem = this.getDrawObject().getDataFields().addDataItem(field, function, baseType, name);
      // A base field is resolved only for base types 1 to 4, and it must exist for types 1 to 3
      // because getBaseField is used below.
      if (baseType == 1 || baseType == 2 || baseType == 3 || baseType == 4) {
         dataItem.setBaseField(this.fieldByIndex(baseFieldIndex));
      }

      dataItem.setBaseItemIndex(baseItem);
      // For types 1-3, 32763 and 32764 store -1 and -2 as the index, and any other value sets
      // index 0 and stores the matching item; other types keep the raw value.
      if (baseType == 1 || baseType == 2 || baseType == 3) {
         if (baseItem == 32763) {
            dataItem.setBaseItemIndex(-1);
         } else if (baseItem == 32764) {
            dataItem.setBaseItemIndex(-2);
         } else {
            dataItem.setBaseItemIndex(0);
            dataItem.setBaseItem(dataItem.getBaseField().findItem(baseItem));
         }
      }

      dataItem.setNumberFormat(numberFormat);
   }

   private void readConditionalFormats() throws RecordFormatException, IOException {
      // Reads lineCount layout lines; a record arriving in state 5 or 6 fills the row lines, and
      // one arriving in state 7 fills the column lines.
      if ((this.getRecordType() == 5 || this.getRecordType() == 6 || this.getRecordType() == 7 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      boolean rowAxis = this.getRecordType() != 7;
      this.setRecordType((short)7);
      SpillRange lines = this.getDrawObject().getLines(rowAxis);
      int fieldCount = rowAxis ? this.firstCount : this.secondCount;
      int lineCount = rowAxis ? this.rowCountA : this.rowCountB;
      lines.removeAt(lineCount);

      for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) {
         short lineType = this.getReader().readShort();
         short repeatCount = this.getReader().readShort();
         int firstChanged = this.getReader().readUShort();
         int lineFlags = this.getReader().readWord();
         CellSpan line = lines.addLine(lineType, repeatCount, firstChanged);
         line.setFlags(lineFlags);
         // Bits 1-8 of lineFlags hold the indent: for example 6 gives (6 & 510) >> 1 = 3.
         line.setIndent((lineFlags & 510) >> 1);
         // A grand-total line is partial when it changes before the last field.
         line.setPartial(line.isGrandTotal() && firstChanged < fieldCount);

         // One item index is read for every field position, whether or not it is used, so the
         // record stays aligned.
         for (int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
            int itemIndex = this.getReader().readItemIndex();
            BaseField field = lines.fieldAt(fieldIndex);
            // Order of choice: non-data fields from firstChanged on get a blank; the data field on
            // a data line takes the view item at lineIndex - lineCount + offset, for example 1 - 4
            // + 5 = 2; a negative index gives a blank; anything else looks up the field's item.
            if (fieldIndex >= firstChanged && !field.isDataField()) {
               line.addItem(field.blankItem());
            } else if (line.isDataLine() && field.isDataField()) {
               RangeSelection.SelectionView view = (RangeSelection.SelectionView)field;
               line.addItem(view.itemAt(lineIndex - lineCount + view.getOffset()));
            } else if (itemIndex < 0) {
               line.addItem(field.blankItem());
            } else {
               line.addItem(field.getItem(itemIndex));
            }
         }
      }
   }

   private void readSheetView(Sheet2 target) throws CellException, IOException {
      // Ends a table's layout: moves to state 14, reads the view options and strings, attaches the
      // table to target and builds its layout.
      if ((this.getRecordType() == 5 || this.getRecordType() == 6 || this.getRecordType() == 7 || this.getRecordType() == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.setRecordType((short)14);
      this.rowLimit = this.getReader().readUShort();
      // Three string lengths come first and three more follow the option words; all six strings
      // are read at the end in the same order, and a -1 length gives null.
      short errorLength = this.getReader().readShort();
      short nullLength = this.getReader().readShort();
      short tagLength = this.getReader().readShort();
      this.getReader().readUShort();
      // Java evaluates arguments left to right, so the first unsigned short read becomes the first
      // argument.
      this.getDrawObject().setPageLayout(this.getReader().readUShort(), this.getReader().readUShort());
      int options = this.getReader().readWord();
      this.getDrawObject().setAcrossPageLayout((options & 1) != 0);
      this.getDrawObject().setWizardEnabled((options & 512) != 0);
      this.getDrawObject().setDrillDownEnabled((options & 1024) != 0);
      // Bits 1-8 give the page wrap; for example, options 20 yields (20 & 510) >> 1 = 10.
      this.getDrawObject().setPageWrap((options & 510) >> 1);
      int moreOptions = this.getReader().readUShort();
      this.getDrawObject().setFieldDialogEnabled((moreOptions & 1) != 0);
      this.getDrawObject().setPreserveFormatting((moreOptions & 2) != 0);
      this.getDrawObject().setMergeLabels((moreOptions & 4) != 0);
      this.getDrawObject().setShowErrorString((moreOptions & 8) != 0);
      this.getDrawObject().setShowNullString((moreOptions & 16) != 0);
      this.getDrawObject().setSubtotalHiddenItems((moreOptions & 32) != 0);
      this.getDrawObject().setPageOverThenDown((moreOptions & 64) != 0);
      this.getDrawObject().setShowDataSource((moreOptions & 128) != 0);
      short pageStyleLength = this.getReader().readShort();
      short tableStyleLength = this.getReader().readShort();
      short vacatedStyleLength = this.getReader().readShort();
      this.getDrawObject().setErrorString(errorLength != -1 ? new StringSink(this.getReader().readChars(errorLength)) : null);
      this.getDrawObject().setNullString(nullLength != -1 ? new StringSink(this.getReader().readChars(nullLength)) : null);
      this.getDrawObject().setTag(tagLength != -1 ? new StringSink(this.getReader().readChars(tagLength)) : null);
      this.getDrawObject().setPageFieldStyle(pageStyleLength != -1 ? new StringSink(this.getReader().readChars(pageStyleLength)) : null);
      this.getDrawObject().setTableStyleName(tableStyleLength != -1 ? new StringSink(this.getReader().readChars(tableStyleLength)) : null);
      this.getDrawObject().setVacatedStyle(vacatedStyleLength != -1 ? new StringSink(this.getReader().readChars(vacatedStyleLength)) : null);
      // After the table joins target, cached formats are resolved, the load state is set, the
      // cache is rebuilt and the layout is updated; then every field relinks its cells.
      target.addPivotTable(this.getDrawObject());
      this.resolveCellFormats();
      this.getDrawObject().setLoadState(1);
      this.getSheet().rebuildCache();
      this.getDrawObject().updateLayout();

      for (int index = 0; index < this.getDrawObject().getFieldCount(); ++index) {
         this.getDrawObject().getField(index).relinkCells();
      }
   }

   private void skipFields() throws RecordFormatException, IOException {
      // Valid only once the view is read; discards thirteen unsigned shorts and keeps state 14.
      if (this.getRecordType() != 14 && this.getRecordType() != -1) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
      this.getReader().readUShort();
   }

   private void readArrayFormula() throws PivotException, RecordFormatException, IOException {
      // Reads one format rule: the view must already be read, and the table's format count must
      // still be below rowLimit.
      if (this.getRecordType() != 14 && this.getRecordType() != -1) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      if (this.getDrawObject().getFormatCount() >= this.rowLimit) {
         RecordStream.badRecord();
      }

      int flags = this.getReader().readUShort();
      this.getReader().readUShort();
      this.pendingRecord = new RuleView(this.getDrawObject());
      this.pendingRecord.setMarked((flags & 1) != 0);
      // The rule must be the very next record, 240, and is parsed by the inherited readFormula,
      // which accepts state 14.
      this.expectRecord(240);
      CellCondition rule = this.readFormula();
      this.pendingRecord.setRule(rule);
      // The rule and its RuleView point at each other before the optional 244 record is read into
      // the view.
      rule.setFormat(this.pendingRecord);
      if (this.pendingRecord.hasExtension()) {
         this.expectRecord(244);
         ((RecordReader)this.getReader()).readFormat(this.pendingRecord);
      }

      this.getDrawObject().addFormat(rule);
   }

   private void readDefinedName() throws CellException, IOException {
      // Reads the table style and header options; valid only in state 14.
      if (this.getRecordType() != 14 && this.getRecordType() != -1) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      this.getReader().readUShort();
      this.getReader().skip(2);
      this.getReader().skip(2);
      int options = this.getReader().readWord();
      this.getReader().skip(2);
      int styleFlags = this.getReader().readUShort();
      short nameLength = this.getReader().readShort();
      // A length of 0 leaves the name null.
      String styleName = nameLength != 0 ? this.getReader().readChars(nameLength) : null;
      // With bit 4096 clear the style is cleared; otherwise, when low bits 21 are all set the
      // index is 21, and any other low byte gives itself plus one. For example, 0x1015 and 0x1035
      // both give 21, and 0x1003 gives 4.
      boolean noStyle = (styleFlags & 4096) == 0;
      TableStyle style = this.getDrawObject().getTableStyle();
      if (noStyle) {
         style.clear();
      } else if ((styleFlags & 21) == 21) {
         style.setStyleIndex((short)21);
      } else {
         style.setStyleIndex((short)((styleFlags & 255) + 1));
      }

      style.setName(styleName);
      style.setRowHeaders((options & 2) != 0);
      style.setColumnHeaders((options & 32) != 0);
      this.getDrawObject().setLoadState(1);
   }

   private void readWindowOptions() throws RecordFormatException, IOException {
      // The option type is read before any state check, so types with bit 1 or 2 set return in
      // every state.
      this.getReader().skip(2);
      int optionType = this.getReader().readUShort();
      if ((optionType & 3) != 0) {
         return;
      }

      if (this.getRecordType() != 14 && this.getRecordType() != -1) {
         RecordStream.badRecord();
      }

      if (this.getRecordType() == -1) {
         return;
      }

      short nameLength = 0;
      // Only type 0 reads a name length, so only it reaches the trailing string read; 512 reads
      // the compact flag and 65280 skips two bytes.
      switch (optionType) {
         case 0:
            nameLength = this.getReader().readShort();
            break;
         case 512:
            short flags = this.getReader().readShort();
            this.getDrawObject().setCompactLayout((flags & 256) != 0);
            break;
         case '\uff00':
            this.getReader().skip(2);
      }

      this.getReader().skip(2);
      this.getReader().skip(2);
      // The trailing string is read and discarded.
      if (nameLength > 0) {
         short length = this.getReader().readShort();
         this.getReader().readChars(length);
      }
   }

   private FormulaChain fieldByIndex(int fieldIndex) throws RecordFormatException, IOException {
      // Applies the same bounds check as the base class's private helper: only 0 to
      // getFieldCount() - 1 are accepted.
      if (fieldIndex < 0 || fieldIndex >= this.getDrawObject().getFieldCount()) {
         RecordStream.badRecord();
      }

      return this.getDrawObject().getField(fieldIndex);
   }

   private void resolveCellFormats() {
      // Walks the fields from last to first and swaps each cached row and column index for the
      // data item at that index, with -1 giving null.
      RangeSelection dataFields = this.getDrawObject().getDataFields();
      int index = this.getDrawObject().getFieldCount();

      while(--index >= 0) {
         FormulaChain field = this.getDrawObject().getField(index);
         int columnIndex = field.cachedColIndex(false);
         int rowIndex = field.cachedRowIndex(false);
         field.setCachedColumn(columnIndex != -1 ? dataFields.getDataItem(columnIndex) : null);
         field.setCachedRow(rowIndex != -1 ? dataFields.getDataItem(rowIndex) : null);
      }
   }
}
