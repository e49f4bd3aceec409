/*
 * Constant token with opcode 28 holding a short reference index, built by emitCell for type 4
 * cells; it pushes, hashes, prints and serializes that index.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;
import com.mirafen.formula.CellRange;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.RecordBuffer;
import com.mirafen.formula.Token;

public class RefToken extends Token {
  public short ref;

  public RefToken(short ref, int argument) {
    super((short) 28, argument);
    this.ref = ref;
  }

  public Token withContext(CopyContext context) {
    return new RefToken(this.ref, getArgument());
  }

  /**
   * Tokens match only when the base check passes and both indexes are equal.
   */
  public boolean sameAs(Token other) {
    if (!super.sameAs(other))
      return false;
    RefToken otherRef = (RefToken) other;
    return this.ref == otherRef.ref;
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.nextCell().setRefIndex(this.ref);
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    cell.mixHash((int) this.ref);
  }

  public void writeTo(FormulaWriter writer) {
    // Reuses the writer's shared buffer cell to render the index, so whatever that buffer held
    // before is overwritten.
    Cell cell = writer.buffer;
    cell.setRefIndex(this.ref);
    StringSink sink = writer.outputs[(++writer.index)];
    // The next output slot is cleared before the cell writes its text there.
    sink.clear();
    cell.writeTo(sink, writer.sheet.host,
        writer.context);
  }

  public void serialize(RecordBuffer buffer) {
    buffer.writeRefIndex(getOpcodeValue());
    // Serialized as the opcode value plus one byte derived from the index by Cell.errorCodeOf.
    buffer.writeByte(com.mirafen.collation.Cell.errorCodeOf(this.ref));
  }
}
