/*
 * Folds a numeric constant and the opcode 3 operator into one token. TokenRewriter.emitFunc builds
 * it when the preceding token is a constant and copies that constant's number into it; hashing,
 * writing and serializing all emit the constant and then opcode 3.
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

public class AddToNumberToken extends NumberToken {
  public AddToNumberToken(int argument) {
    super(argument);
  }

  public Token withContext(CopyContext context) {
    AddToNumberToken copy = new AddToNumberToken(getArgument());
    copy.number = this.number;
    return copy;
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    CellRange range = evaluator.getCell();
    // The number is added only when the target cell is blank or evaluateInto reports success;
    // otherwise the cell keeps its value.
    if ((range.isBlank()) || (range.evaluateInto(evaluator)))
      range.value += this.number;
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    cell.mixHash(3);
  }

  public void writeTo(FormulaWriter writer) {
    super.writeTo(writer);
    Operator.apply((short) 3, writer);
  }

  public void serialize(RecordBuffer buffer) {
    super.serialize(buffer);
    buffer.writeRefIndex(3);
  }
}
