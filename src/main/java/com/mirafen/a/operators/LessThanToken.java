/*
 * Opcode 9 comparison token created by emitFunc for operator code 9; running it advances the
 * evaluator to the next token and calls compareLess.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class LessThanToken extends Token {
  public LessThanToken(int argument) {
    super((short) 9, argument);
  }

  public Token withContext(CopyContext context) {
    return new LessThanToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareLess();
  }
}
