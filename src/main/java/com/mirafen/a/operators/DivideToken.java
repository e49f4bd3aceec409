/*
 * Opcode 6 token that emitFunc uses when folding is not possible, including a zero constant
 * divisor; running it advances the evaluator and calls divideOperand.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class DivideToken extends Token {
  public DivideToken(int argument) {
    super((short) 6, argument);
  }

  public Token withContext(CopyContext context) {
    return new DivideToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.divideOperand();
  }
}
