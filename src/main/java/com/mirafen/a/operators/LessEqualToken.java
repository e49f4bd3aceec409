/*
 * Opcode 10 comparison token created by emitFunc for operator code 10; running it advances the
 * evaluator to the next token and calls compareLessEqual.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class LessEqualToken extends Token {
  public LessEqualToken(int argument) {
    super((short) 10, argument);
  }

  public Token withContext(CopyContext context) {
    return new LessEqualToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareLessEqual();
  }
}
