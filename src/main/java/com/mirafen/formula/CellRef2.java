/*
 * A formula token for a single cell reference that carries no sheet of its own. It holds a row, a
 * column and a relative flag for each. The evaluator calls execute to push either the cell's value
 * or a reference to it, as chosen by wide, and calls advance to check that reference. writeTo
 * renders the reference as text against the writer's start cell, and serialize emits it into a
 * record buffer.
 */
package com.mirafen.formula;

public class CellRef2 extends com.mirafen.formula.Token {

   public int row;
   public short column;
   public boolean colRelative;
   public boolean rowRelative;
   /**
    * Derived from isValueToken in each constructor and in setOpcodeType so it follows the opcode
    * type; when true, execute pushes the value instead of a reference.
    */
   public boolean wide;

   @Override
   public com.mirafen.formula.Token withContext(com.mirafen.biff.CopyContext p) {
      // Coordinates and flags are copied unchanged without using the copy context, and the
      // constructor recomputes wide from the opcode.
      return new CellRef2(this.row, this.column, this.rowRelative, this.colRelative, this.getOpcodeValue(), this.getArgument());
   }

   @Override
   public boolean sameAs(com.mirafen.formula.Token p1) {
      if(!super.sameAs(p1)) {
         return false;
      } else {
         CellRef2 other = (CellRef2)p1;
         // Equal only when the base comparison passes and the row, the column and both relative
         // flags all match; wide is not compared here.
         return this.row != other.row?false:(this.column != other.column?false:(this.rowRelative != other.rowRelative?false:this.colRelative == other.colRelative));
      }
   }

   @Override
   public void execute(com.mirafen.formula.FormulaEvaluator eval) throws InterruptedException {
      // The next token is stored before pushing, so evaluation continues along the chain after
      // this operand.
      eval.currentOp = this.next;
      if(this.wide) {
         eval.pushValue(this.row, this.rowRelative, this.column, this.colRelative);
      } else {
         eval.pushReference(this.row, this.rowRelative, this.column, this.colRelative);
      }

   }

   @Override
   public void attach(com.mirafen.formula.CalcEngine engine) {
      engine.handleCellRef(this);
   }

   @Override
   public int getFlags() {
      // Both parts relative gives 32, exactly one relative gives 48, and neither gives 16.
      return this.rowRelative & this.colRelative?32:(byte)(this.rowRelative | this.colRelative?48:16);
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
      eval.checkReference(this.row, this.rowRelative, this.column, this.colRelative);
   }

   public void set(int row, int col, boolean isRowRelative, boolean isColRelative) {
      this.row = row;
      this.column = (short)col;
      this.rowRelative = isRowRelative;
      this.colRelative = isColRelative;
   }

   @Override
   public void setOpcodeType(short p1) {
      super.setOpcodeType(p1);
      // Keeps wide in step with the new opcode type.
      this.wide = this.isValueToken();
   }

   public CellRef2(short type, int intValue) {
      super(type, intValue);
      this.wide = this.isValueToken();
   }

   public CellRef2(int row, int col, boolean isRowRelative, boolean isColRelative, short type, int intValue) {
      super(type, intValue);
      this.row = row;
      this.column = (short)col;
      this.rowRelative = isRowRelative;
      this.colRelative = isColRelative;
      this.wide = this.isValueToken();
   }

   @Override
   public void writeTo(com.mirafen.formula.FormulaWriter writer) {
      // relative parts are offset from the writer's start cell and wrap at the sheet limits
      int r = this.rowRelative?this.row + writer.getStartRow() & 1048575:this.row;
      // A relative part is an offset that wraps. A stored row of -1 at start row 0 gives -1 &
      // 1048575 = 1048575, and a column of 16380 at start column 10 gives 16390 & 16383 = 6.
      int c = this.colRelative?this.column + writer.getStartColumn() & 16383:this.column;
      // The negated relative flags go to appendRange, and the text lands in a fresh output slot
      // because the writer's index is pre-incremented.
      com.mirafen.biff.CellReferenceUtil.appendRange(r, c, !this.rowRelative, !this.colRelative, writer.outputs[++writer.index]);
   }

   @Override
   public void serialize(com.mirafen.formula.RecordBuffer p1) {
      short op = this.getOpcodeValue();
      // Unless bit 8192 of the buffer's flags is set, the opcode is written raised by 8.
      p1.writeRefIndexEx((p1.flags & 8192) == 0?op + 8:op);
      p1.setRelativeRef(this.row, this.column, this.rowRelative, this.colRelative, -1, (short)42);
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
}
