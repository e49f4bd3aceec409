/*
 * Opcode 11 comparison token created by emitFunc for operator code 11; running it advances the
 * evaluator to the next token and calls compareEqual.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class EqualToken extends Token {
  public EqualToken(int argument) {
    super((short) 11, argument);
  }

  public Token withContext(CopyContext context) {
    return new EqualToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareEqual();
  }
}
