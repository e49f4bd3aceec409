package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringSink;

/**
* Uses argument as int.
*/
public class IntArgNode extends Token {
   /** Value. */
    private int value;

   @Override
    public Token withContext(CopyContext j) {
      return new IntArgNode(value, getOpcodeValue(), getArgument());
   }

    @Override
    public boolean sameAs(Token p) {
       if (!super.sameAs(p)) return false;
       return value == ((IntArgNode)p).value; 
    }

    /**
    * Passes the value and the next cell to the evaluator's listener.
    * @param z evaluation context
    */
   @Override
    public void execute(FormulaEvaluator z) throws InterruptedException {
      // currentOp moves on before the listener runs, and the local variable "next" hides the field
      // from here to the end of the method.
      z.currentOp = next;      
      final CellRange next = z.nextCell();
      z.listener.visitEntry(value, next);
   }
   
    /**
    * Calls super then adds <code>value</code>.
    */
   @Override
    public void hashInto(FormulaCell f) {
      super.hashInto(f);
      f.mixHash(value);
   }
   
   @Override
    public void writeTo(FormulaWriter bp) {
      // Each run fills the following output slot, so bp.index goes up by one per token.
      StringSink out = bp.outputs[++bp.index];
      FallbackFont x = FallbackFont.getInstance(bp.sheet.host, bp.context.locale);
      bp.sink.writeEntry(value, x, out);
   }

   @Override
    public int getFlagMaskA() {
      // Type code and subtype are the same fixed value.
      return 0x3030;
   }

   @Override
    public int getFlagMaskB() {
      return 0x3030;
   }

   /**
    * Creates an IntArgNode
    * @param value value of node
    * @param opcode opcode
    * @param firstRun position
    */
   public IntArgNode(int value, short opcode, int firstRun) {
      super(opcode, firstRun);
      
      this.value = value;
   }

   /**
    * Creates an IntArgNode
    * @param opcode opcode
    * @param value value of node
    * @param firstRun position
    */
   public IntArgNode(short opcode, int value, int firstRun) {
      super(opcode, firstRun);
      
      this.value = value;
   }

   @Override
    public void serialize(RecordBuffer buffer) {
      buffer.writeRefShort(getOpcodeValue());
      // The value is written as a reference index right after the opcode.
      buffer.writeRefIndex(value);
   }

}
