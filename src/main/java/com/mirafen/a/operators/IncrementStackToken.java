/*
 * Opcode 22 token from emitLit code 22 and from emitCell for unlisted cell types; running it
 * pushes a new cell and increments it.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.FormulaWriter;
import com.mirafen.formula.Token;

public class IncrementStackToken extends Token {
  public IncrementStackToken(int argument) {
    super((short) 22, argument);
  }

  public Token withContext(CopyContext context) {
    return new IncrementStackToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.nextCell().increment();
  }

  public void writeTo(FormulaWriter writer) {
    // Claims the next output slot without writing any text into it.
    writer.index += 1;
  }
}
