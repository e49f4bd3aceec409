/*
 * Opcode 13 comparison token created by emitFunc for operator code 13; running it advances the
 * evaluator to the next token and calls compareGreater.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class GreaterThanToken extends Token {
  public GreaterThanToken(int argument) {
    super((short) 13, argument);
  }

  public Token withContext(CopyContext context) {
    return new GreaterThanToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareGreater();
  }
}
