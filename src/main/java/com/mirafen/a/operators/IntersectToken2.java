/*
 * Opcode 15 token, constructed only within this package, that emitFunc creates for operator code
 * 15; running it advances the evaluator and calls mergeRange.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class IntersectToken2 extends Token {
  IntersectToken2(int argument) {
    super((short) 15, argument);
  }

  public Token withContext(CopyContext context) {
    return new IntersectToken2(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.mergeRange();
  }
}
