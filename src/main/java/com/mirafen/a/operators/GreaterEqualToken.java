/*
 * Opcode 12 comparison token created by emitFunc for operator code 12; running it advances the
 * evaluator to the next token and calls compareGreaterEqual.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class GreaterEqualToken extends Token {
  public GreaterEqualToken(int argument) {
    super((short) 12, argument);
  }

  public Token withContext(CopyContext context) {
    return new GreaterEqualToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.compareGreaterEqual();
  }
}
