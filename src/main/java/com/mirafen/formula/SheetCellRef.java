/*
 * A formula token for one cell on another sheet or on a span of sheets, reached through a
 * RangeRef2. The RangeRef2's store gives the workbook, and its startCol and endCol give the first
 * and last sheet indices. Relative row and column values are offsets added to the evaluator's
 * current cell, or to the writer's start cell when rendering. execute pushes a value or a
 * reference for a single sheet and a sheet range for several, and advance checks the same target.
 * writeTo and serialize add the cell part after the base class's own output.
 */
package com.mirafen.formula;

public class SheetCellRef extends com.mirafen.formula.RefToken {

   public int row;
   public short column;
   public boolean colRelative;
   public boolean rowRelative;
   /**
    * Recomputed from isValueToken in the constructor and in setOpcodeType; when true, execute
    * pushes the value instead of a reference.
    */
   public boolean wide;

   @Override
   public com.mirafen.formula.Token withContext(com.mirafen.biff.CopyContext p) {
      // The range reference is resolved through the copy context, while the coordinates and flags
      // are copied as they are.
      return new SheetCellRef(this.resolveRef(p), this.row, this.column, this.rowRelative, this.colRelative, this.getOpcodeValue(), this.getArgument());
   }

   @Override
   public boolean sameAs(com.mirafen.formula.Token p1) {
      if(!super.sameAs(p1)) {
         return false;
      } else {
         SheetCellRef other = (SheetCellRef)p1;
         return this.row != other.row?false:(this.column != other.column?false:(this.rowRelative != other.rowRelative?false:this.colRelative == other.colRelative));
      }
   }

   @Override
   public void execute(com.mirafen.formula.FormulaEvaluator eval) throws InterruptedException {
      eval.currentOp = this.next;
      com.mirafen.biff.Workbook refBook = this.ref.store.sheet;
      if(refBook != null) {
         // Offsets wrap at 20 bits for rows and 14 bits for columns. A stored row of 1048574 at
         // current row 3 gives 1048577 & 1048575 = 1, and a column of -1 at column 0 gives 16383.
         int row = this.rowRelative?this.row + eval.curRow & 1048575:this.row;
         int col = this.colRelative?this.column + eval.curCol & 16383:this.column;
         short sheetFrom = this.ref.startCol;
         short sheetTo = this.ref.endCol;
         // Both sheet indices must be non-negative; a missing workbook or a negative index falls
         // through to an error cell with code 4.
         if(sheetFrom >= 0 && sheetTo >= 0) {
            if(sheetFrom == sheetTo) {
               com.mirafen.biff.Sheet2 target = refBook.getSheetForce(sheetFrom);
               if(this.wide) {
                  eval.pushValue(target, row, col);
               } else {
                  eval.pushReference(target, row, col);
               }
            } else {
               // Across several sheets, the same cell serves as both corners of the range on each
               // sheet.
               eval.pushSheetRange(refBook, sheetFrom, row, col, sheetTo, row, col);
            }

            return;
         }
      }

      eval.nextCell().setError((short)4);
   }

   @Override
   public void attach(com.mirafen.formula.CalcEngine engine) {
      engine.handleSheetCellRef(this);
   }

   @Override
   public int getFlags() {
      // Adds 128 when both parts are relative, 192 when exactly one is, and 64 when neither is, on
      // top of the base flags.
      return super.getFlags() | (this.rowRelative & this.colRelative?128:(this.rowRelative | this.colRelative?192:64));
   }

   @Override
   public void hashInto(com.mirafen.formula.FormulaCell p1) {
      super.hashInto(p1);
      p1.mixHash(this.column);
      p1.mixHash(this.row);
   }

   @Override
   public void advance(com.mirafen.formula.FormulaEvaluator eval) throws InterruptedException {
      eval.nextOp = this.next;
      com.mirafen.biff.Workbook refBook = this.ref.store.sheet;
      // Unlike execute, an unresolved workbook or a negative sheet index checks nothing and pushes
      // no error.
      if(refBook != null) {
         int row = this.rowRelative?this.row + eval.curRow & 1048575:this.row;
         int col = this.colRelative?this.column + eval.curCol & 16383:this.column;
         short sheetFrom = this.ref.startCol;
         short sheetTo = this.ref.endCol;
         if(sheetFrom >= 0 && sheetTo >= 0) {
            if(sheetFrom == sheetTo) {
               com.mirafen.biff.Sheet2 target = refBook.getSheetForce(sheetFrom);
               eval.checkReference(target, row, col);
            } else {
               eval.checkSheetRange(refBook, sheetFrom, row, col, sheetTo, row, col);
            }

         }
      }
   }

   @Override
   public void setOpcodeType(short p1) {
      super.setOpcodeType(p1);
      this.wide = this.isValueToken();
   }

   public SheetCellRef(com.mirafen.formula.RangeRef2 r, int rownum, int col, boolean isRowRelative, boolean isColRelative, short type, int intValue) {
      super(r, type, intValue);
      this.row = rownum;
      this.column = (short)col;
      this.rowRelative = isRowRelative;
      this.colRelative = isColRelative;
      this.wide = this.isValueToken();
   }

   @Override
   public void writeTo(com.mirafen.formula.FormulaWriter writer) {
      super.writeTo(writer);
      boolean externalRef = writer.source.getDocProps().getKind() == 15;
      short startSheet = this.ref.startCol;
      short endSheet = this.ref.endCol;
      // When the document kind is 15 and either sheet index is -1, only the base output is
      // written, with no cell address.
      if(!externalRef || startSheet != -1 && endSheet != -1) {
         int r = this.rowRelative?this.row + writer.getStartRow() & 1048575:this.row;
         int c = this.colRelative?this.column + writer.getStartColumn() & 16383:this.column;
         // The address goes into the current slot rather than a new one, so it follows the base
         // output in the same text.
         com.mirafen.biff.CellReferenceUtil.appendRange(r, c, !this.rowRelative, !this.colRelative, writer.outputs[writer.index]);
      }
   }

   @Override
   public void serialize(com.mirafen.formula.RecordBuffer p1) {
      super.serialize(p1);
      p1.setRelativeRef(this.row, this.column, this.rowRelative, this.colRelative, p1.extended?-3:-15, (short)60);
   }

   @Override
   com.mirafen.biff.Workbook getRefTarget() {
      return this.ref.store.sheet;
   }

   @Override
   public int getFirstColumn() {
      return this.column;
   }

   @Override
   public int getFirstRow() {
      return this.row;
   }

   @Override
   com.mirafen.formula.RangeRef2 getRangeRef() {
      return this.ref;
   }

   @Override
   public boolean isColumnRelative() {
      return this.colRelative;
   }

   @Override
   public boolean isCellOperand() {
      return true;
   }

   @Override
   public boolean isOperand() {
      return true;
   }

   @Override
   public boolean isRowRelative() {
      return this.rowRelative;
   }

   @Override
   void setFirstColumn(int value) {
      this.column = (short)value;
   }

   @Override
   void setFirstRow(int value) {
      this.row = value;
   }

   @Override
   void bind(com.mirafen.formula.RangeRef2 range) {
      // Rebinding changes the workbook and sheet span that execute, advance and writeTo read.
      this.ref = range;
   }
}
