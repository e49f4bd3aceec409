/*
 * Numeric constant folded with the opcode 6 operator. emitFunc builds it only when the preceding
 * constant is non-zero, so a zero constant divisor stays a separate DivideToken.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.CellRange;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.Operator;
import com.mirafen.formula.RecordBuffer;
import com.mirafen.formula.Token;

public class DivideNumberToken extends NumberToken {
  public DivideNumberToken(int argument) {
    super(argument);
  }

  public Token withContext(CopyContext context) {
    DivideNumberToken copy = new DivideNumberToken(getArgument());
    copy.number = this.number;
    return copy;
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    CellRange range = evaluator.peekNumber();
    // Divides the top numeric value by the constant in place, and does nothing when there is no
    // numeric top value; for example, a top of 9 with constant 3 leaves 3.
    if (range != null)
      range.value /= this.number;
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    cell.mixHash(6);
  }

  public void writeTo(FormulaWriter writer) {
    super.writeTo(writer);
    Operator.apply((short) 6, writer);
  }

  public void serialize(RecordBuffer buffer) {
    super.serialize(buffer);

    buffer.writeRefIndex(6);
  }
}
