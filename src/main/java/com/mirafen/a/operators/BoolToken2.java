/*
 * Boolean constant token with opcode 29, built by TokenRewriter.emitCell for cells of type 3; it
 * pushes, hashes, prints and serializes its flag.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.RecordBuffer;
import com.mirafen.formula.Token;

public class BoolToken2 extends Token {
  public boolean flag;

  public BoolToken2(boolean flag, int argument) {
    super((short) 29, argument);
    this.flag = flag;
  }

  public Token withContext(CopyContext context) {
    return new BoolToken2(this.flag, getArgument());
  }

  /**
   * Two tokens match only if the base comparison passes and their flags are equal.
   */
  public boolean sameAs(Token other) {
    if (!super.sameAs(other))
      return false;
    BoolToken2 otherBool = (BoolToken2) other;
    return this.flag == otherBool.flag;
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.nextCell().setBoolean(this.flag);
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    cell.mixHash(this.flag ? 1 : 0);
  }

  public void writeTo(FormulaWriter writer) {
    // Pre-increments writer.index and writes into the new slot, so the slot that was current
    // before the call is left alone.
    writer.outputs[(++writer.index)].writeBool(this.flag,
        writer.sheet.host);
  }

  public void serialize(RecordBuffer buffer) {
    buffer.writeRefIndex(getOpcodeValue());
    // The record is the opcode value followed by one byte, 1 for true and 0 for false.
    buffer.writeByte(this.flag ? 1 : 0);
  }
}
