/*
 * Parses one pivot rule and the records after it into a CellCondition with PivotItemFilter objects
 * attached. readFormula reads the rule header from the current record and picks a CellCondition
 * factory by a 4-bit rule type. It then pulls pendingCount element records (id 242), each
 * optionally followed by a values record (id 245), and an extra record (id 259) when the rule is
 * flagged. The rule and filter under construction sit in fields shared by the private readers, so
 * those readers only work inside that nested sequence.
 */
package com.mirafen.pivot;

import com.mirafen.biff.RecordReader;
import com.mirafen.biff.RecordStream;
import com.mirafen.collation.RecordFormatException;

import java.io.IOException;

public class RecordParserBase {
   private RecordStream reader;
   /**
    * State code advanced by subclasses; readFormula accepts only 14, 22 or -1, and -1 makes it
    * return null without reading.
    */
   private short recordType;
   private SheetModel sheet;
   private Worksheet drawObject;
   /**
    * The rule being built; readFormula resets it to null on each call, and the element, values and
    * extra readers all write into it.
    */
   private CellCondition currentExpr;
   /**
    * The filter last created by readFormulaElement; readFormulaValues fills it and then clears it.
    */
   private PivotItemFilter currentFormula;
   /**
    * Number of 242 records the current rule announces, and the cap on filters an element record
    * may add.
    */
   private int pendingCount;
   private int rowCount;

   public RecordParserBase() {
   }

   public RecordParserBase(RecordReader reader) {
      this.reader = reader;
   }

   protected final RecordStream getReader() {
      return this.reader;
   }

   protected final short getRecordType() {
      return this.recordType;
   }

   protected final SheetModel getSheet() {
      return this.sheet;
   }

   protected final Worksheet getDrawObject() {
      return this.drawObject;
   }

   protected void setReader(RecordStream reader) {
      this.reader = reader;
   }

   protected void setRecordType(short recordType) {
      this.recordType = recordType;
   }

   protected void setSheet(SheetModel sheet) {
      this.sheet = sheet;
   }

   protected void setDrawObject(Worksheet drawObject) {
      this.drawObject = drawObject;
   }

   /**
    * Advances to the next record and reports a bad record unless its id equals recordId, so each
    * caller demands one exact next record.
    */
   protected void expectRecord(int recordId) throws RecordFormatException, IOException {
      this.getReader().nextRecord();
      if (this.getReader().recordId() != recordId) {
         RecordStream.badRecord();
      }
   }

   protected CellCondition readFormula() throws RecordFormatException, IOException {
      this.currentExpr = null;
      this.currentFormula = null;
      // -1 passes this check and then returns null below, so the rule is skipped without reading
      // its bytes.
      if ((this.recordType == 14 || this.recordType == 22 || this.recordType == -1) == false) {
         RecordStream.badRecord();
      }

      if (this.recordType == -1) {
         return null;
      }

      this.getReader().readByte();
      int fieldIndex = this.getReader().readByte();
      // Values below -2 are masked to their low byte, so only -1 and -2 stay negative; for example
      // -3 becomes 253.
      if (fieldIndex < -2) {
         fieldIndex &= 255;
      }

      int ruleFlags = this.getReader().readUShort();
      int moreFlags = this.getReader().readUShort();
      this.pendingCount = this.getReader().readUShort();
      // Bits 4-7 give the rule type; for example ruleFlags 1312 (1024 + 256 + 32) gives ruleType
      // 2, with hasArea and enabled true and hidden false.
      short ruleType = (short)((ruleFlags & 240) >> 4);
      boolean hasArea = (ruleFlags & 256) != 0;
      boolean hidden = (ruleFlags & 512) != 0;
      boolean enabled = (ruleFlags & 1024) != 0;
      boolean startsOpen = (ruleFlags & 2048) != 0;
      boolean endsOpen = (ruleFlags & 4096) != 0;
      boolean flagged = (ruleFlags & 16384) != 0;
      boolean locked = (moreFlags & 2) != 0;
      // Types outside 1-6 are reported as bad; flagged type 1 builds on the sheet, every other
      // case on drawObject.
      switch (ruleType) {
         case 1:
            if (flagged) {
               this.currentExpr = CellCondition.createFlagged(this.sheet, hasArea, flagged);
               this.currentExpr.setIndex(fieldIndex);
            } else {
               this.currentExpr = CellCondition.createFull(this.drawObject, hasArea, false, flagged);
            }
            break;
         case 2:
            this.currentExpr = CellCondition.createLinked(this.drawObject, hasArea);
            break;
         case 3:
            this.currentExpr = CellCondition.createRange(this.drawObject);
            break;
         case 4:
            this.currentExpr = CellCondition.createSelection(this.drawObject, hasArea);
            break;
         case 5:
            // -2 refers to the data field
            BaseField target = fieldIndex != -2 ? this.fieldByIndex(fieldIndex) : this.drawObject.getDataField();
            this.currentExpr = CellCondition.createTargeted(this.drawObject, target);
            break;
         case 6:
            this.currentExpr = CellCondition.createSpan(this.drawObject, hasArea);
            break;
         default:
            RecordStream.badRecord();
      }

      this.currentExpr.setHidden(hidden);
      this.currentExpr.setEnabled(enabled);
      this.currentExpr.setStartsOpen(startsOpen);
      this.currentExpr.setEndsOpen(endsOpen);
      this.currentExpr.setLocked(locked);
      // The four area bytes are present only when bit 256 is set.
      if (hasArea) {
         this.currentExpr.setStartRow(this.getReader().readByte());
         this.currentExpr.setStartCol(this.getReader().readByte());
         this.currentExpr.setEndRow(this.getReader().readByte());
         this.currentExpr.setEndCol(this.getReader().readByte());
      }

      for(int index = 0; index < this.pendingCount; ++index) {
         this.expectRecord(242);
         this.readFormulaElement();
      }

      // A flagged rule carries one more record whose index replaces the one set from fieldIndex
      // for flagged type 1.
      if (flagged) {
         this.expectRecord(259);
         this.readFormulaExtra();
      }

      return this.currentExpr;
   }

   private void readFormulaElement() throws RecordFormatException, IOException {
      // Rejected when no rule is open or the rule's getCount() has already reached pendingCount.
      if (this.currentExpr == null || this.currentExpr.getCount() >= this.pendingCount) {
         RecordStream.badRecord();
      }

      this.getReader().readUShort();
      int fieldFlags = this.getReader().readUShort();
      int itemFlags = this.getReader().readUShort();
      this.rowCount = this.getReader().readUShort();
      boolean grouped = (fieldFlags & 1024) != 0;
      // 10-bit signed field index; -2 refers to the data field
      int fieldIndex = RecordStream.signExtend(fieldFlags & 1023, 10);
      // Match-all rules get no field and keep the raw index as a group index; for example the
      // 10-bit value 1022 sign-extends to -2 and selects the data field.
      BaseField field = this.currentExpr.isMatchAll() ? null : (fieldIndex != -2 ? this.fieldByIndex(fieldIndex) : this.drawObject.getDataField());
      this.currentFormula = new PivotItemFilter(this.currentExpr, (SourceField)field, grouped);
      if (this.currentExpr.isMatchAll()) {
         this.currentFormula.setGroupIndex(fieldIndex);
      }

      this.currentExpr.addFilter(this.currentFormula);
      this.currentFormula.setFlags(itemFlags);
      // The values record is optional, but a filter whose rowCount is above zero must have one as
      // its next record.
      if (this.getReader().peekRecordId() == 245) {
         this.expectRecord(245);
         this.readFormulaValues();
      } else if (this.rowCount > 0) {
         RecordStream.badRecord();
      }
   }

   private void readFormulaValues() throws RecordFormatException, IOException {
      if (this.currentFormula == null) {
         RecordStream.badRecord();
      }

      int index;
      // Match-all filters store the raw unsigned values as indices; other filters look each read
      // index up on the field that resolveTarget returns.
      if (this.currentExpr.isMatchAll()) {
         this.currentFormula.ensureIndexCapacity(this.rowCount);

         for(index = 0; index < this.rowCount; ++index) {
            int value = this.getReader().readUShort();
            this.currentFormula.addIndex(value);
         }
      } else {
         this.currentFormula.ensureItemCapacity(this.rowCount);
         BaseField target = this.currentFormula.resolveTarget(this.drawObject);

         for(index = 0; index < this.rowCount; ++index) {
            FieldItem item = target.getItem(this.getReader().readItemIndex());
            this.currentFormula.addItem(item);
         }
      }

      // Clearing the filter makes a second values record for it fail the null check above.
      this.currentFormula = null;
   }

   /**
    * Accepts only 0 to getFieldCount() - 1 on drawObject; with three fields, 3 or -1 is reported
    * as a bad record.
    */
   private FormulaChain fieldByIndex(int fieldIndex) throws RecordFormatException, IOException {
      if (fieldIndex < 0 || fieldIndex >= this.drawObject.getFieldCount()) {
         RecordStream.badRecord();
      }

      return this.drawObject.getField(fieldIndex);
   }

   private void readFormulaExtra() throws RecordFormatException, IOException {
      if (this.currentExpr == null) {
         RecordStream.badRecord();
      }

      // Discards two bytes and stores the next signed short as the open rule's index.
      this.getReader().skip(2);
      this.currentExpr.setIndex(this.getReader().readShort());
   }
}
