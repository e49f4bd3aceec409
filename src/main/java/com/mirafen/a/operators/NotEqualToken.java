/*
 * Opcode 14 comparison token created by emitFunc for operator code 14; running it advances the
 * evaluator to the next token and calls compareNotEqual.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class NotEqualToken extends Token {
  public NotEqualToken(int argument) {
    super((short) 14, argument);
  }

  public Token withContext(CopyContext context) {
    return new NotEqualToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareNotEqual();
  }
}
