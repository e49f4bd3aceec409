/*
 * Holds a text constant of a formula as a token with opcode 23 and its own char array. Evaluating
 * it puts the text into the evaluator's next cell, writeTo renders it quoted for formula text, and
 * serialize writes the opcode and the string to a record buffer.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.StringSink;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.RecordBuffer;
import com.mirafen.formula.Token;

/**
 * Text literal token (opcode 23): pushes its text; written as the opcode followed by the
 * string.
 */
public class StringLiteral extends Token {
  public char[] text;

  /**
   * Takes length characters of text from start on.
   */
  public StringLiteral(StringSink text, int start, int length, int argument) {
    super((short) 23, argument);
    // The characters are copied one by one, so the token keeps no link to the sink; start + length
    // must stay within it.
    this.text = new char[length];
    for (int i = 0; i < length; i++)
      this.text[i] = text.charAt(start + i);
  }

  public StringLiteral(String text, int argument) {
    super((short) 23, argument);
    this.text = text.toCharArray();
  }

  public Token withContext(CopyContext context) {
    // The context goes unused: the copy is a fresh token with the same text and argument.
    return new StringLiteral(new String(this.text), getArgument());
  }

  public boolean sameAs(Token other) {
    if (!super.sameAs(other))
      return false;
    // Compares the characters, not the arrays' identity.
    return java.util.Arrays.equals(this.text, ((StringLiteral) other).text);
  }

  public String getText() {
    return new String(this.text);
  }

  public void execute(FormulaEvaluator evaluator) {
    // Moves the evaluator on to the following token before the text is pushed.
    evaluator.currentOp = this.next;
    evaluator.nextCell().setText(new String(this.text));
  }

  public void hashInto(FormulaCell cell) {
    super.hashInto(cell);
    for (int i = this.text.length; i-- > 0; )
      cell.mixHash(this.text[i]);
  }

  /**
   * Writes the text in quotes; a quote inside the text is doubled.
   */
  public void writeTo(FormulaWriter writer) {
    // Advances the writer's index first, then appends to that output sink.
    StringSink sink = writer.outputs[(++writer.index)];
    sink.append('"');
    for (int i = 0; i < this.text.length; i++) {
      char c = this.text[i];
      // A doubled quote keeps the text readable: a"b is written as "a""b".
      if (c == '"')
        sink.append('"');
      sink.append(c);
    }
    sink.append('"');
  }

  public void serialize(RecordBuffer buffer) {
    buffer.writeRefIndex(23);
    buffer.writeString(this.text, false);
  }
}
