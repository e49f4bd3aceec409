/*
 * Numeric constant token with opcode 31, created by emitCell for type 1 cells. The folded
 * number-operator tokens extend it and reuse its number, hashing and output before adding their
 * own operator code.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.RecordBuffer;
import com.mirafen.formula.Token;

public class NumberToken extends Token {
  public double number;

  public NumberToken(int argument) {
    super((short) 31, argument);
  }

  public NumberToken(double number, int argument) {
    super((short) 31, argument);
    this.number = number;
  }

  public Token withContext(CopyContext context) {
    return new NumberToken(this.number, getArgument());
  }

  public boolean sameAs(Token other) {
    if (!super.sameAs(other))
      return false;
    NumberToken otherNumber = (NumberToken) other;
    // Uses exact double equality, so 2.3 and 2.7 do not match here even though hashInto truncates
    // both to 2.
    return this.number == otherNumber.number;
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    Cell cell = evaluator.nextCell();
    // Type 1 marks the pushed cell as numeric, the same type that emitCell turns into a
    // NumberToken.
    cell.type = 1;

    cell.value = this.number;
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    cell.mixHash((int) this.number);
  }

  public void writeTo(FormulaWriter writer) {
    StringSink sink;
    // With flag bit 0x40000 set, the raw number is printed after two '#' characters; otherwise the
    // host formats it using its settings.
    if ((writer.flags & 0x40000) != 0) {
      sink = writer.outputs[(++writer.index)];
      sink.append('#');
      sink.append('#');
      sink.append(this.number);
    } else {
      writer.sheet.host.formatNumber(this.number,
          writer.outputs[(++writer.index)],
          writer.sheet.host.getSettings());
    }
  }

  public void serialize(RecordBuffer buffer) {
    // Whole numbers that fit in 16 bits use the short integer form
    int shortValue = (int) this.number & 0xFFFF;
    // The masked value equals the number only for whole values from 0 to 65535. For example, 42.0
    // gives 42 and takes the short form, while 70000.0 masks to 4464 and -1.0 masks to 65535, so
    // both take the double form.
    if (shortValue == this.number) {
      buffer.writeRefIndex(30);
      buffer.writeUShort(shortValue);
    } else {
      buffer.writeRefIndex(31);
      buffer.writeDouble(this.number);
    }
  }
}
